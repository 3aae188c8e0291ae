/*
 * Holds the live quote for one instrument, identified by its ric, as observable values that UI
 * code can bind to. updateFromPush merges each incoming MDPTRQuote into these values, passing
 * numeric fields through DataTypeUtils.decodeBigDecimal and storing text fields as they arrive.
 * Most fields keep their previous value when a push leaves them out, so one instance can take push
 * after push and build up a full quote from partial updates.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.jfx.observable.LiteObjectObservable;
import au.com.bravitro.trademax.client.jfx.observable.LiteStringObservable;
import au.com.bravitro.trademax.client.marketdata.support.ChangingObjectProperty;
import au.com.bravitro.trademax.client.support.Disposable;

import com.dionglobal.trademax.mdp.protocol.MDPTRQuote;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;

import java.math.BigDecimal;

import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableStringValue;

/**
 * Object representation of MDPTRQuote.
 *
 */

public class TRQuote implements Disposable {

    /**
     * The key for this quote; it is final and set only in the constructor, so a quote never
     * switches to another instrument.
     */
    private final String ric;                                   //shall be not null for all object of this class

    /**
     * Name, lots units, currency, timeliness and rate info are held as text; every other quote
     * field is a BigDecimal decoded from the push.
     */
    private final LiteStringObservable name = new LiteStringObservable();
    /**
     * last, bid and ask use ChangingObjectProperty rather than LiteObjectObservable, and their
     * getters return that concrete type instead of a read-only interface.
     */
    private final ChangingObjectProperty<BigDecimal> last = new ChangingObjectProperty<>();
    private final LiteObjectObservable<BigDecimal> high = new LiteObjectObservable<>();
    private final LiteObjectObservable<BigDecimal> low = new LiteObjectObservable<>();
    private final LiteObjectObservable<BigDecimal> open = new LiteObjectObservable<>();
    private final LiteObjectObservable<BigDecimal> close = new LiteObjectObservable<>();
    private final LiteObjectObservable<BigDecimal> netChange = new LiteObjectObservable<>();
    private final LiteObjectObservable<BigDecimal> percentageChange = new LiteObjectObservable<>();
    private final LiteStringObservable lotsUnits = new LiteStringObservable();
    private final LiteStringObservable currency = new LiteStringObservable();
    private final ChangingObjectProperty<BigDecimal> bid = new ChangingObjectProperty<>();
    private final ChangingObjectProperty<BigDecimal> ask = new ChangingObjectProperty<>();
    private final LiteObjectObservable<BigDecimal> scaling = new LiteObjectObservable<>();
    private final LiteObjectObservable<BigDecimal> tick = new LiteObjectObservable<>();
    private final LiteObjectObservable<BigDecimal> yield = new LiteObjectObservable<>();
    private final LiteObjectObservable<BigDecimal> yieldNetChange = new LiteObjectObservable<>();
    private final LiteStringObservable timeliness = new LiteStringObservable();
    private final LiteStringObservable rateInfo = new LiteStringObservable();

    //------------------------------------------
    //          Constructor
    //------------------------------------------

    /**
     *
     * @param ric not null
     */
    public TRQuote(String ric) {
        // No null check is made here, so the non-null rule for ric rests on the caller.
        this.ric = ric;
    }

    public String getRic() {
        return ric;
    }

    //-----------------------------------
    //          Properties
    //-----------------------------------

    public ObservableStringValue nameProperty() {
        return name;
    }

    /**
     * Returned as the concrete ChangingObjectProperty, so callers get its full API rather than
     * only the read-only view the other getters give; bid and ask are exposed the same way.
     */
    public ChangingObjectProperty<BigDecimal> lastProperty() {
        return last;
    }

    /**
     * Typed as ObservableObjectValue, so callers can read and listen through the returned
     * reference; within this class only updateFromPush writes the value.
     */
    public ObservableObjectValue<BigDecimal> highProperty() {
        return high;
    }

    public ObservableObjectValue<BigDecimal> lowProperty() {
        return low;
    }

    public ObservableObjectValue<BigDecimal> openProperty() {
        return open;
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

    public ObservableStringValue lotsUnitsProperty() {
        return lotsUnits;
    }

    public ObservableStringValue currencyProperty() {
        return currency;
    }

    public ChangingObjectProperty<BigDecimal> bidProperty() {
        return bid;
    }

    public ChangingObjectProperty<BigDecimal> askProperty() {
        return ask;
    }

    public ObservableObjectValue<BigDecimal> scalingProperty() {
        return scaling;
    }

    public ObservableObjectValue<BigDecimal> tickProperty() {
        return tick;
    }

    public ObservableObjectValue<BigDecimal> yieldProperty() {
        return yield;
    }

    public ObservableObjectValue<BigDecimal> yieldNetChangeProperty() {
        return yieldNetChange;
    }

    public ObservableStringValue timelinessProperty() {
        return timeliness;
    }

    public ObservableStringValue rateInfoProperty() {
        return rateInfo;
    }

    //------------------------------------
    //          Update data
    //------------------------------------

    public void updateFromPush(MDPTRQuote caData) {
        // Each has-check guards its own field, so a push that omits a field leaves the stored
        // value unchanged. For example, a push carrying only bid updates bid and keeps last, high
        // and the rest as they were.
        if (caData.hasName()) {
            this.name.setValue( caData.getName());
        }

        if (caData.hasLast()) {
            // Numeric fields arrive in the protocol's encoded form and are turned into BigDecimal
            // by DataTypeUtils before being stored.
            last.setValue( DataTypeUtils.decodeBigDecimal(caData.getLast()) );
        }

        if (caData.hasHigh()) {
            high.setValue( DataTypeUtils.decodeBigDecimal(caData.getHigh()));
        }

        if (caData.hasLow()) {
            low.setValue( DataTypeUtils.decodeBigDecimal(caData.getLow()));
        }

        if (caData.hasOpen()) {
            open.setValue( DataTypeUtils.decodeBigDecimal(caData.getOpen()));
        }

        if (caData.hasClose()) {
            close.setValue( DataTypeUtils.decodeBigDecimal(caData.getClose()));
        }

        if (caData.hasNetChange()) {
            netChange.setValue( DataTypeUtils.decodeBigDecimal(caData.getNetChange()));
        }

        if (caData.hasPctChange()) {
            // The protocol names this field PctChange; it is stored in percentageChange.
            percentageChange.setValue( DataTypeUtils.decodeBigDecimal(caData.getPctChange()));
        }

        if (caData.hasLotsUnits()) {
            lotsUnits.setValue( caData.getLotsUnits() );
        }

        if (caData.hasCurrency()) {
            currency.setValue( caData.getCurrency() );
        }

        if (caData.hasBid()) {
            bid.setValue( DataTypeUtils.decodeBigDecimal(caData.getBid()) );
        }

        if (caData.hasAsk()) {
            ask.setValue( DataTypeUtils.decodeBigDecimal(caData.getAsk()) );
        }

        if (caData.hasScaling()) {
            scaling.setValue( DataTypeUtils.decodeBigDecimal(caData.getScaling()) );
        }

        if (caData.hasTick()) {
            tick.setValue( DataTypeUtils.decodeBigDecimal(caData.getTick()) );
        }

        if (caData.hasYield()) {
            yield.setValue( DataTypeUtils.decodeBigDecimal(caData.getYield()) );
        }

        if (caData.hasYieldNetChange()) {
            yieldNetChange.setValue( DataTypeUtils.decodeBigDecimal(caData.getYieldNetChange()) );
        }

        // Unlike the fields above, timeliness and rateInfo are reset to null when a push omits
        // them, so these two always reflect the latest push alone rather than an earlier one.
        timeliness.setValue( caData.hasTimeliness() ? caData.getTimeliness() : null );
        rateInfo.setValue( caData.hasRateInfo() ? caData.getRateInfo() : null );
    }


    /**
     * Has an empty body; this class registers no listeners of its own, so there is nothing here to
     * detach.
     */
    @Override
    public void dispose() {
    }

}
