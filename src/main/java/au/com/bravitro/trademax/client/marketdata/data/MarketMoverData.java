/*
 * Holds one snapshot of market mover figures for an instrument, decoded from a feed message and
 * exposed as read-only JavaFX observable values for display. The constructor copies each field
 * only when the message reports it present, then derives the points change and percentage change
 * from the last and close prices. Nothing in the class writes the observables after construction,
 * so each instance is a fixed snapshot. The instrument id is supplied by the caller rather than
 * read from the message.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.jfx.observable.LiteObjectObservable;
import au.com.bravitro.trademax.client.jfx.observable.LiteStringObservable;

import com.dionglobal.trademax.mdp.protocol.MDPMarketMoverData;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableStringValue;

public class MarketMoverData {
    private final InstrumentId instrumentId;
    private final LiteStringObservable securityAndExchangeCode = new LiteStringObservable();
    private final LiteStringObservable instrumentDescription = new LiteStringObservable();
    private final LiteObjectObservable<BigDecimal> last = new LiteObjectObservable<>();
    private final LiteObjectObservable<BigDecimal> high = new LiteObjectObservable<>();
    private final LiteObjectObservable<BigDecimal> open = new LiteObjectObservable<>();
    private final LiteObjectObservable<BigDecimal> low = new LiteObjectObservable<>();
    private final LiteObjectObservable<BigDecimal> close = new LiteObjectObservable<>();
    /**
     * Turnover is held as a whole-number count while turnover value is a decimal amount.
     */
    private final LiteObjectObservable<Long> turnover = new LiteObjectObservable<>();
    private final LiteObjectObservable<BigDecimal> turnoverValue = new LiteObjectObservable<>();
    private final LiteObjectObservable<BigDecimal> pointsChange = new LiteObjectObservable<>();
    private final LiteObjectObservable<BigDecimal> percentageChange = new LiteObjectObservable<>();

    public MarketMoverData(InstrumentId instrumentId, MDPMarketMoverData marketMoverData) {
        this.instrumentId = instrumentId;
        // Each field is set only when its has-check passes, so any figure the message leaves out
        // keeps the observable's initial value instead of a decoded default.
        if (marketMoverData.hasSecurityAndExchangeCode()) {
            securityAndExchangeCode.setValue(marketMoverData.getSecurityAndExchangeCode());
        }
        if (marketMoverData.hasInstrumentDescription()) {
            instrumentDescription.setValue(marketMoverData.getInstrumentDescription());
        }
        if (marketMoverData.hasLastPrice()) {
            last.set(DataTypeUtils.decodeBigDecimal(marketMoverData.getLastPrice()));
        }
        if (marketMoverData.hasHighPrice()) {
            high.set(DataTypeUtils.decodeBigDecimal(marketMoverData.getHighPrice()));
        }
        if (marketMoverData.hasLowPrice()) {
            low.set(DataTypeUtils.decodeBigDecimal(marketMoverData.getLowPrice()));
        }
        if (marketMoverData.hasOpeningPrice()) {
            open.set(DataTypeUtils.decodeBigDecimal(marketMoverData.getOpeningPrice()));
        }
        if (marketMoverData.hasTurnover()) {
            turnover.set(marketMoverData.getTurnover());
        }
        if (marketMoverData.hasTurnoverValue()) {
            turnoverValue.set(DataTypeUtils.decodeBigDecimal(marketMoverData.getTurnoverValue()));
        }
        if (marketMoverData.hasClosePrice()) {
            close.set(DataTypeUtils.decodeBigDecimal(marketMoverData.getClosePrice()));
        }
        // Points change is last minus close and is computed only when both are present; for
        // example, last 10.50 and close 10.00 give 0.50.
        if (close.get() != null && last.get() != null) {
            pointsChange.set(last.get().subtract(close.get()));
        }
        // Scales the points change to four decimals, shifts it two places to express the ratio as
        // a percentage, then divides by close, keeping the dividend's scale of two. For example,
        // 0.50 becomes 0.5000, then 50.00, and 50.00 / 10.00 gives 5.00.
        if (pointsChange.get() != null && close.get() != null) {
            percentageChange.set(pointsChange.get().setScale(4, RoundingMode.HALF_EVEN).movePointRight(2).divide(close.get(), RoundingMode.HALF_EVEN));
        }
    }

    public InstrumentId getInstrumentId() {
        return instrumentId;
    }

    /**
     * Accessors return the observables typed as read-only values, so callers can bind to or listen
     * on them but cannot set them through this type.
     */
    public ObservableStringValue securityAndExchangeCodeProperty() {
        return securityAndExchangeCode;
    }

    public ObservableStringValue instrumentDescriptionProperty() {
        return instrumentDescription;
    }

    public ObservableObjectValue<BigDecimal> lastProperty() {
        return last;
    }

    public ObservableObjectValue<BigDecimal> highProperty() {
        return high;
    }

    public ObservableObjectValue<BigDecimal> lowProperty() {
        return low;
    }

    public ObservableObjectValue<BigDecimal> closeProperty() {
        return close;
    }

    public ObservableObjectValue<BigDecimal> openProperty() {
        return open;
    }

    public ObservableObjectValue<BigDecimal> pointsChangeProperty() {
        return pointsChange;
    }

    public ObservableObjectValue<BigDecimal> percentageChangeProperty() {
        return percentageChange;
    }

    public ObservableObjectValue<Long> turnoverProperty() {
        return turnover;
    }

    public ObservableObjectValue<BigDecimal> turnoverValueProperty() {
        return turnoverValue;
    }

    /**
     * Close price, security code and description are left out of this text form.
     */
    @Override
    public String toString() {
        return "MarketMoverData{" +
                "instrumentId=" + instrumentId +
                ", last=" + last.get() +
                ", high=" + high.get() +
                ", open=" + open.get() +
                ", low=" + low.get() +
                ", turnover=" + turnover.get() +
                ", turnoverValue=" + turnoverValue.get() +
                ", pointsChange=" + pointsChange.get() +
                ", percentageChange=" + percentageChange.get() +
                '}';
    }
}
