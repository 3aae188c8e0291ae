/*
 * Holds observable summary figures for one instrument, keyed by a fixed instrument id: symbol,
 * name, instrument type, last price with its net and percentage change, and the close date.
 * updateFromPush writes only the fields the message marks as present, so missing fields keep their
 * earlier values. Last is held in a ChangingObjectProperty and exposed with that type; the other
 * values are exposed read-only.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.jfx.observable.LiteObjectObservable;
import au.com.bravitro.trademax.client.jfx.observable.LiteStringObservable;
import au.com.bravitro.trademax.client.marketdata.support.ChangingObjectProperty;
import au.com.bravitro.trademax.client.support.Disposable;

import com.dionglobal.trademax.mdp.protocol.MDPMSSummaryItem;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;

import java.math.BigDecimal;
import java.util.Date;

import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableStringValue;

public class MSSummaryItem implements Disposable {
    private final String instrumentId;

    private final LiteStringObservable symbol;
    private final LiteStringObservable name;
    /**
     * The instrument type is kept as the raw string from the message; nothing here interprets it.
     */
    private final LiteStringObservable instrumentType;

    /**
     * lastProperty returns this as a ChangingObjectProperty, so callers see that class's full API
     * rather than a read-only view.
     */
    private final ChangingObjectProperty<BigDecimal> last;
    private final LiteObjectObservable<BigDecimal> netChange;
    private final LiteObjectObservable<BigDecimal> percentageChange;

    private final LiteObjectObservable<Date> closeDate;

    public MSSummaryItem(final String instrumentId) {
        this.symbol = new LiteStringObservable();
        this.name = new LiteStringObservable();
        this.instrumentType = new LiteStringObservable();

        this.last = new ChangingObjectProperty<>();
        this.netChange = new LiteObjectObservable<BigDecimal>();
        this.percentageChange = new LiteObjectObservable<BigDecimal>();

        this.closeDate = new LiteObjectObservable<Date>();

        this.instrumentId = instrumentId;
    }

    public String getInstrumentId() {
        return instrumentId;
    }

    public ObservableStringValue symbolProperty() {
        return symbol;
    }

    public ObservableStringValue nameProperty() {
        return name;
    }

    public ObservableStringValue instrumentTypeProperty() {
        return instrumentType;
    }

    public ChangingObjectProperty<BigDecimal> lastProperty() {
        return last;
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
     * Absent fields are skipped, not cleared. For example, a message carrying only netChange and
     * percentageChange leaves last, the strings and closeDate unchanged.
     */
    public void updateFromPush(final MDPMSSummaryItem summaryItem) {
        if (summaryItem.hasSymbol()) {
            this.symbol.setValue(summaryItem.getSymbol());
        }
        if (summaryItem.hasName()) {
            this.name.setValue(summaryItem.getName());
        }
        if (summaryItem.hasInstrumentType()) {
            this.instrumentType.setValue(summaryItem.getInstrumentType());
        }

        if (summaryItem.hasLast()) {
            // Last is decoded and then written through ChangingObjectProperty.setValue, unlike the
            // other decimals, which are written through LiteObjectObservable.
            this.last.setValue(DataTypeUtils.decodeBigDecimal(summaryItem.getLast()));
        }
        if (summaryItem.hasNetChange()) {
            this.netChange.setValue(DataTypeUtils.decodeBigDecimal(summaryItem.getNetChange()));
        }
        if (summaryItem.hasPercentageChange()) {
            this.percentageChange.setValue(DataTypeUtils.decodeBigDecimal(summaryItem.getPercentageChange()));
        }

        // The close date is decoded into a java.util.Date only when the message marks it as
        // present.
        if (summaryItem.hasCloseDate()) {
            this.closeDate.setValue(DataTypeUtils.decodeDate(summaryItem.getCloseDate()));
        }
    }

    /**
     * The body is empty, so calling dispose changes nothing.
     */
    @Override public void dispose() {
    }
}
