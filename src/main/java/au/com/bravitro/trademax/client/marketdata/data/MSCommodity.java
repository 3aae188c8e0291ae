/*
 * Holds observable market figures for one commodity, keyed by an instrument id that is fixed at
 * construction. updateFromPush applies a partial update: it writes a field only when the message
 * reports that field as present, so values from earlier pushes persist for any field a message
 * leaves out. Decimal values and the close date are decoded through DataTypeUtils, while strings
 * are stored as sent. Consumers read everything through read-only property accessors backed by the
 * same final observables for the object's whole life.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.jfx.observable.LiteObjectObservable;
import au.com.bravitro.trademax.client.jfx.observable.LiteStringObservable;
import au.com.bravitro.trademax.client.support.Disposable;

import com.dionglobal.trademax.mdp.protocol.MDPMSCommodity;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;

import java.math.BigDecimal;
import java.util.Date;

import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableStringValue;

public class MSCommodity implements Disposable {
    /**
     * The only plain field, and the one value a push never touches.
     */
    private final String instrumentId;

    private final LiteStringObservable symbol;
    private final LiteStringObservable name;
    private final LiteStringObservable tradedCurrency;

    private final LiteObjectObservable<BigDecimal> last;
    private final LiteObjectObservable<BigDecimal> netChange;
    private final LiteObjectObservable<BigDecimal> percentageChange;

    private final LiteObjectObservable<BigDecimal> high;
    private final LiteObjectObservable<BigDecimal> low;
    private final LiteObjectObservable<BigDecimal> close;

    private final LiteObjectObservable<Date> closeDate;

    public MSCommodity(final String instrumentId) {
        this.symbol = new LiteStringObservable();
        this.name = new LiteStringObservable();
        this.tradedCurrency = new LiteStringObservable();
        this.last = new LiteObjectObservable<BigDecimal>();
        this.netChange = new LiteObjectObservable<BigDecimal>();
        this.percentageChange = new LiteObjectObservable<BigDecimal>();

        this.high = new LiteObjectObservable<BigDecimal>();
        this.low = new LiteObjectObservable<BigDecimal>();
        this.close = new LiteObjectObservable<BigDecimal>();

        this.closeDate = new LiteObjectObservable<Date>();

        this.instrumentId = instrumentId;
    }

    public String getInstrumentId() {
        return instrumentId;
    }

    /**
     * The accessors narrow each observable to a read-only interface, so updateFromPush is the only
     * writer.
     */
    public ObservableStringValue symbolProperty() {
        return symbol;
    }

    public ObservableStringValue nameProperty() {
        return name;
    }

    public ObservableStringValue tradedCurrencyProperty() {
        return tradedCurrency;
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

    public ObservableObjectValue<BigDecimal> netChangeProperty() {
        return netChange;
    }

    public ObservableObjectValue<BigDecimal> percentageChangeProperty() {
        return percentageChange;
    }

    public ObservableObjectValue<Date> closeDateProperty() {
        return closeDate;
    }

    /**
     * Unlike InternationalIndexData, absent fields are not cleared. For example, a message that
     * carries only last updates last and leaves the other nine observables at their previous
     * values.
     */
    public void updateFromPush(final MDPMSCommodity commodity) {
        if (commodity.hasSymbol()) {
            this.symbol.setValue(commodity.getSymbol());
        }
        if (commodity.hasName()) {
            this.name.setValue(commodity.getName());
        }
        if (commodity.hasTradedCurrency()) {
            this.tradedCurrency.setValue(commodity.getTradedCurrency());
        }
        // Last, net change and percentage change are copied separately and never derived from one
        // another or from close. A message that updates only some of them can therefore leave the
        // set mutually inconsistent until later pushes arrive.
        if (commodity.hasLast()) {
            this.last.setValue(DataTypeUtils.decodeBigDecimal(commodity.getLast()));
        }
        if (commodity.hasNetChange()) {
            this.netChange.setValue(DataTypeUtils.decodeBigDecimal(commodity.getNetChange()));
        }
        if (commodity.hasPercentageChange()) {
            this.percentageChange.setValue(DataTypeUtils.decodeBigDecimal(commodity.getPercentageChange()));
        }

        if (commodity.hasHigh()) {
            this.high.setValue(DataTypeUtils.decodeBigDecimal(commodity.getHigh()));
        }
        if (commodity.hasLow()) {
            this.low.setValue(DataTypeUtils.decodeBigDecimal(commodity.getLow()));
        }
        if (commodity.hasClose()) {
            this.close.setValue(DataTypeUtils.decodeBigDecimal(commodity.getClose()));
        }

        // The close date is decoded into a java.util.Date, unlike the string fields, which are
        // stored without conversion.
        if (commodity.hasCloseDate()) {
            this.closeDate.setValue(DataTypeUtils.decodeDate(commodity.getCloseDate()));
        }
    }

    /**
     * The body is empty, so calling dispose leaves every observable and any listeners on it as
     * they were.
     */
    @Override public void dispose() {
    }
}
