/*
 * Holds observable quote data for one currency pair, keyed by a fixed instrument id: a symbol, the
 * two currency sides, a mid price, and its net and percentage change. updateFromPush writes only
 * the fields that the message marks as present, so omitted fields keep their values from earlier
 * pushes. Mid is held in a ChangingObjectProperty and exposed with that full type, while the other
 * values are exposed as read-only observables.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.jfx.observable.LiteObjectObservable;
import au.com.bravitro.trademax.client.jfx.observable.LiteStringObservable;
import au.com.bravitro.trademax.client.marketdata.support.ChangingObjectProperty;
import au.com.bravitro.trademax.client.support.Disposable;

import com.dionglobal.trademax.mdp.protocol.MDPMSCurrencyPair;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;

import java.math.BigDecimal;

import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableStringValue;

public class MSCurrencyPair implements Disposable {
    private final String instrumentId;

    private final LiteStringObservable symbol;
    /**
     * Left and right hold the two sides of the pair exactly as the message sends them.
     */
    private final LiteStringObservable left;
    private final LiteStringObservable right;

    /**
     * midProperty returns this as a ChangingObjectProperty rather than narrowing it to
     * ObservableObjectValue, so callers see that class's whole API.
     */
    private final ChangingObjectProperty<BigDecimal> mid;
    private final LiteObjectObservable<BigDecimal> netChange;
    private final LiteObjectObservable<BigDecimal> percentageChange;

    public MSCurrencyPair(final String instrumentId) {
        this.symbol = new LiteStringObservable();
        this.left = new LiteStringObservable();
        this.right = new LiteStringObservable();

        this.mid = new ChangingObjectProperty<>();
        this.netChange = new LiteObjectObservable<BigDecimal>();
        this.percentageChange = new LiteObjectObservable<BigDecimal>();

        this.instrumentId = instrumentId;
    }

    public String getInstrumentId() {
        return instrumentId;
    }

    public ObservableStringValue symbolProperty() {
        return symbol;
    }

    public ObservableStringValue leftProperty() {
        return left;
    }

    public ObservableStringValue rightProperty() {
        return right;
    }

    public ChangingObjectProperty<BigDecimal> midProperty() {
        return mid;
    }

    public ObservableObjectValue<BigDecimal> netChangeProperty() {
        return netChange;
    }

    public ObservableObjectValue<BigDecimal> percentageChangeProperty() {
        return percentageChange;
    }

    /**
     * This is a partial update with no clearing. A message that carries only mid moves the mid
     * while net and percentage change keep their older values.
     */
    public void updateFromPush(final MDPMSCurrencyPair currencyPair) {
        if (currencyPair.hasSymbol()) {
            this.symbol.setValue(currencyPair.getSymbol());
        }
        if (currencyPair.hasLeft()) {
            this.left.setValue(currencyPair.getLeft());
        }
        if (currencyPair.hasRight()) {
            this.right.setValue(currencyPair.getRight());
        }
        // The mid is written through ChangingObjectProperty.setValue, so it follows that class's
        // change handling rather than LiteObjectObservable's.
        if (currencyPair.hasMid()) {
            this.mid.setValue(DataTypeUtils.decodeBigDecimal(currencyPair.getMid()));
        }
        if (currencyPair.hasNetChange()) {
            this.netChange.setValue(DataTypeUtils.decodeBigDecimal(currencyPair.getNetChange()));
        }
        if (currencyPair.hasPercentageChange()) {
            this.percentageChange.setValue(DataTypeUtils.decodeBigDecimal(currencyPair.getPercentageChange()));
        }
    }

    /**
     * The body is empty; disposing leaves every value and its listeners in place.
     */
    @Override public void dispose() {
    }
}
