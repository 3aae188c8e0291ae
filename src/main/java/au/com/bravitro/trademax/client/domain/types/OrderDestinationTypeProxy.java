package au.com.bravitro.trademax.client.domain.types;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.Set;

/**
 * Where an order is sent to be worked. Listed in priority order: the smart order router first.
 */
public enum OrderDestinationTypeProxy {
    SOR("Smart Order Router", "SOR", EnumSet.allOf(ExchangeMarket.class), null),
    IRESS44("IRESS 4.4", "IRS", EnumSet.allOf(ExchangeMarket.class), null),
    FIX_SERVICE("FIX Service", "FIX", EnumSet.allOf(ExchangeMarket.class), null),
    UBS("UBS", "UBS", EnumSet.of(ExchangeMarket.ASX, ExchangeMarket.CXA), null),
    INSTINET("Instinet", "INS", EnumSet.of(ExchangeMarket.AU), StrategyTypeProxy.INSTINET_VWAP),
    VELOCITY_TRADE("VelocityTrade", "VT", EnumSet.of(ExchangeMarket.ASX, ExchangeMarket.CXA), null);

    /** Orders destinations by priority. */
    public static final Comparator<OrderDestinationTypeProxy> PRIORITY_COMPARATOR = Comparator.naturalOrder();

    private final String displayName;
    private final String shortText;
    private final Set<ExchangeMarket> tradeableExchangeMarkets;
    private final StrategyTypeProxy defaultAlgoStrategy;

    OrderDestinationTypeProxy(final String displayName, final String shortText, final Set<ExchangeMarket> tradeableExchangeMarkets,
            final StrategyTypeProxy defaultAlgoStrategy) {
        this.displayName = displayName;
        this.shortText = shortText;
        this.tradeableExchangeMarkets = tradeableExchangeMarkets;
        this.defaultAlgoStrategy = defaultAlgoStrategy;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getShortText() {
        return shortText;
    }

    /** The markets this destination takes orders for. */
    public Set<ExchangeMarket> getTradeableExchangeMarkets() {
        return EnumSet.copyOf(tradeableExchangeMarkets);
    }

    /** Whether orders to the destination can carry an algorithm strategy; false for null. */
    public static boolean supportsAlgos(final OrderDestinationTypeProxy destination) {
        return destination != null && destination.defaultAlgoStrategy != null;
    }

    /** The strategy an order to the destination gets when none was chosen, or null. */
    public static StrategyTypeProxy getDefaultAlgoStrategy(final OrderDestinationTypeProxy destination) {
        return destination == null ? null : destination.defaultAlgoStrategy;
    }
}
