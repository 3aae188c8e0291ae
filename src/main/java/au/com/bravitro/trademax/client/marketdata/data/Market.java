/*
 * Describes one market from an MDPMarket message: its numeric code, name and identifier, a derived
 * id string, and a trading state property that this class creates but never sets. The constructor
 * runs updateFromPush, so every field is filled as soon as the object exists, and later pushes
 * overwrite all of them together.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.jfx.property.LiteObjectProperty;

import com.dionglobal.trademax.mdp.protocol.MDPMarket;

import javafx.beans.property.Property;

public class Market {
    /**
     * These fields are not final because every call to updateFromPush rewrites them.
     */
    private String marketId;

    private int code;
    private String name;
    private MarketIdentifier marketIdentifier;

    /**
     * Created empty in the constructor. Neither the constructor nor updateFromPush writes to it,
     * so its value comes only from whoever holds the returned property.
     */
    private final Property<TradingState> tradingStateProperty;

    public Market(final MDPMarket market) {
        this.tradingStateProperty = new LiteObjectProperty<>();
        updateFromPush(market);
    }

    public void updateFromPush(final MDPMarket market) {
        this.code = market.getCode();
        this.name = market.getName();
        this.marketIdentifier = MarketIdentifier.fromPush(market.getMarketIdentifier());
        // The id joins the country code and the market code with a dash; for example, country code
        // 61 and code 20 give "61-20".
        this.marketId = new StringBuilder(String.valueOf(market.getCountryCode())).append("-").append(market.getCode()).toString();
    }

    public int getCode() {
        return this.code;
    }

    public String getMarketId() {
        return this.marketId;
    }

    public MarketIdentifier getMarketIdentifier() {
        return this.marketIdentifier;
    }

    public String getName() {
        return this.name;
    }

    public Property<TradingState> tradingStateProperty() {
        return this.tradingStateProperty;
    }
}
