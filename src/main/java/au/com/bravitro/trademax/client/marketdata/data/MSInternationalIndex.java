/*
 * Holds observable figures for one international index, keyed by a fixed instrument id: the symbol
 * and name, last price with net and percentage change, the day's high and low, yesterday's close,
 * and the close date. updateFromPush writes a field only when the message marks it as present, so
 * any field the message omits keeps its value from earlier pushes. Numbers and the date are
 * decoded through DataTypeUtils. Last is held in a ChangingObjectProperty and exposed with that
 * type; every other value is exposed read-only.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.jfx.observable.LiteObjectObservable;
import au.com.bravitro.trademax.client.jfx.observable.LiteStringObservable;
import au.com.bravitro.trademax.client.marketdata.support.ChangingObjectProperty;
import au.com.bravitro.trademax.client.support.Disposable;

import com.dionglobal.trademax.mdp.protocol.MDPMSInternationalIndex;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;

import java.math.BigDecimal;
import java.util.Date;

import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableStringValue;

public class MSInternationalIndex implements Disposable {
    private final String instrumentId;

    private final LiteStringObservable symbol;
    private final LiteStringObservable name;

    /**
     * lastProperty returns this with its full ChangingObjectProperty type, not narrowed like the
     * other accessors, so callers get that class's whole API.
     */
    private final ChangingObjectProperty<BigDecimal> last;
    private final LiteObjectObservable<BigDecimal> netChange;
    private final LiteObjectObservable<BigDecimal> percentageChange;

    private final LiteObjectObservable<BigDecimal> high;
    private final LiteObjectObservable<BigDecimal> low;
    /**
     * Filled only from the message's own yesterdaysClose field; net change is not derived from it
     * here.
     */
    private final LiteObjectObservable<BigDecimal> yesterdaysClose;

    /**
     * Decoded into a java.util.Date when present in a push.
     */
    private final LiteObjectObservable<Date>       closeDate;

    public MSInternationalIndex(final String instrumentId) {
        this.symbol = new LiteStringObservable();
        this.name = new LiteStringObservable();

        this.last = new ChangingObjectProperty<>();
        this.netChange = new LiteObjectObservable<BigDecimal>();
        this.percentageChange = new LiteObjectObservable<BigDecimal>();

        this.high = new LiteObjectObservable<BigDecimal>();
        this.low = new LiteObjectObservable<BigDecimal>();
        this.yesterdaysClose = new LiteObjectObservable<BigDecimal>();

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

    public ChangingObjectProperty<BigDecimal> lastProperty() {
        return last;
    }

    public ObservableObjectValue<BigDecimal> highProperty() {
        return high;
    }

    public ObservableObjectValue<BigDecimal> lowProperty() {
        return low;
    }

    public ObservableObjectValue<BigDecimal> yesterdaysCloseProperty() {
        return yesterdaysClose;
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
     * A partial update with no clearing of missing fields. For example, a message that carries
     * only high and low leaves last, both change fields, yesterday's close and the close date as
     * they were.
     */
    public void updateFromPush(final MDPMSInternationalIndex internationalIndex) {
        if (internationalIndex.hasSymbol()) {
            this.symbol.setValue(internationalIndex.getSymbol());
        }
        if (internationalIndex.hasName()) {
            this.name.setValue(internationalIndex.getName());
        }
        // Last goes through ChangingObjectProperty.setValue, while the other values use
        // LiteObjectObservable.
        if (internationalIndex.hasLast()) {
            this.last.setValue(DataTypeUtils.decodeBigDecimal(internationalIndex.getLast()));
        }
        if (internationalIndex.hasNetChange()) {
            this.netChange.setValue(DataTypeUtils.decodeBigDecimal(internationalIndex.getNetChange()));
        }
        if (internationalIndex.hasPercentageChange()) {
            this.percentageChange.setValue(DataTypeUtils.decodeBigDecimal(internationalIndex.getPercentageChange()));
        }

        if (internationalIndex.hasHigh()) {
            this.high.setValue(DataTypeUtils.decodeBigDecimal(internationalIndex.getHigh()));
        }
        if (internationalIndex.hasLow()) {
            this.low.setValue(DataTypeUtils.decodeBigDecimal(internationalIndex.getLow()));
        }
        // Like every other field, this is written only when present, so an older close value can
        // remain alongside a newer last price.
        if (internationalIndex.hasYesterdaysClose()) {
            this.yesterdaysClose.setValue(DataTypeUtils.decodeBigDecimal(internationalIndex.getYesterdaysClose()));
        }

        if (internationalIndex.hasCloseDate()) {
            this.closeDate.setValue(DataTypeUtils.decodeDate(internationalIndex.getCloseDate()));
        }
    }

    /**
     * The body is empty, so disposing leaves the observables and their listeners untouched.
     */
    @Override public void dispose() {
    }
}
