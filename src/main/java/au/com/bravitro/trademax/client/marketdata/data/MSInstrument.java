/*
 * Bundles an instrument id with name, last, net change, percentage change, high and low
 * observables that the caller supplies. The class creates no observables and never writes to them;
 * it only stores the references and hands them back, so its values move whenever their source
 * objects update.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import java.math.BigDecimal;

import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableStringValue;

public class MSInstrument {
    private final String instrumentId;
    private final ObservableStringValue name;
    private final ObservableObjectValue<BigDecimal> last;
    private final ObservableObjectValue<BigDecimal> netChange;
    private final ObservableObjectValue<BigDecimal> percentageChange;
    private final ObservableObjectValue<BigDecimal> high;
    private final ObservableObjectValue<BigDecimal> low;

    /**
     * Each argument is stored exactly as given, with no null checks. For example, passing an
     * MSCommodity's lastProperty() makes lastProperty() here report that commodity's pushes.
     */
    public MSInstrument(
        final String instrumentId,
        final ObservableStringValue name,
        final ObservableObjectValue<BigDecimal> last,
        final ObservableObjectValue<BigDecimal> netChange,
        final ObservableObjectValue<BigDecimal> percentageChange,
        final ObservableObjectValue<BigDecimal> high,
        final ObservableObjectValue<BigDecimal> low) {
        this.instrumentId = instrumentId;
        this.name = name;
        this.last = last;
        this.netChange = netChange;
        this.percentageChange = percentageChange;
        this.high = high;
        this.low = low;
    }

    public String getInstrumentId() {
        return this.instrumentId;
    }

    public ObservableStringValue nameProperty() {
        return this.name;
    }

    /**
     * Returns the caller-supplied reference itself, not a copy or a snapshot of its value.
     */
    public ObservableObjectValue<BigDecimal> lastProperty() {
        return this.last;
    }

    public ObservableObjectValue<BigDecimal> netChangeProperty() {
        return this.netChange;
    }

    public ObservableObjectValue<BigDecimal> percentageChangeProperty() {
        return this.percentageChange;
    }

    public ObservableObjectValue<BigDecimal> highProperty() {
        return this.high;
    }

    public ObservableObjectValue<BigDecimal> lowProperty() {
        return this.low;
    }
}
