package au.com.bravitro.trademax.client.widget.pims.holdings;

import java.math.BigDecimal;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ObservableValue;

/**
 * PositionMarketValueBinding represents the approximate value of a position based on the balance of units and the provided market price.
 */
class PositionMarketValueBinding extends ObjectBinding<BigDecimal> {

    private final ObservableValue<BigDecimal> instrumentMarketPrice;

    /**
     * Fixed at construction and not observed. A null value makes the result always null.
     */
    private final Integer units;

    PositionMarketValueBinding(final ObservableValue<BigDecimal> instrumentMarketPrice, Integer units) {
        this.instrumentMarketPrice = instrumentMarketPrice;
        this.units = units;
        bind(instrumentMarketPrice);
    }

    @Override
    protected BigDecimal computeValue() {
        // Null if either the units or the current price is missing.
        if (units == null || instrumentMarketPrice.getValue() == null) {
            return null;
        } else {
            // Price times units: price 2.50 × 100 units gives 250.00.
            return instrumentMarketPrice.getValue().multiply(BigDecimal.valueOf(units));
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        // Stops listening to the price so the binding can be discarded.
        unbind(this.instrumentMarketPrice);
    }
}
