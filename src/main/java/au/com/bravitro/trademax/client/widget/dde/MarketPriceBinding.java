/*
 * Derives one price from an InstrumentPriceData: the equilibrium price when present, else the last
 * price, else the close price, else null. The constructor binds to those three properties so the
 * cached value is recomputed after any of them changes, and dispose unbinds them. Equality by the
 * wrapped data lets hashed collections treat bindings over the same data as one key.
 */
package au.com.bravitro.trademax.client.widget.dde;

import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;

import java.math.BigDecimal;
import java.util.Objects;

import javafx.beans.Observable;
import javafx.beans.binding.ObjectBinding;

/**
 * A binding for the 'market price' - the equilibrium price if set, otherwise the last price, otherwise the close price
 */
public class MarketPriceBinding extends ObjectBinding<BigDecimal> {

    private final InstrumentPriceData instrumentPriceData;

    MarketPriceBinding(final InstrumentPriceData instrumentPriceData) {
        this.instrumentPriceData = instrumentPriceData;

        // With null data nothing is bound and the value is always null.
        if (instrumentPriceData != null) {
            bind(new Observable[]{
                    instrumentPriceData.equilibriumPriceProperty(),
                    instrumentPriceData.lastProperty(),
                    instrumentPriceData.closeProperty()});
        }
    }

    @Override
    protected BigDecimal computeValue() {
        if (instrumentPriceData != null) {
            // Example: equilibrium null, last 10.50 and close 10.20 give 10.50; once an
            // equilibrium price is set, it takes precedence.
            if (instrumentPriceData.equilibriumPriceProperty().getValue() != null) {
                return instrumentPriceData.equilibriumPriceProperty().getValue();
            }

            if (instrumentPriceData.lastProperty().getValue() != null) {
                return instrumentPriceData.lastProperty().getValue();
            }

            if (instrumentPriceData.closeProperty().getValue() != null) {
                return instrumentPriceData.closeProperty().getValue();
            }
        }

        return null;
    }

    @Override
    public void dispose() {
        super.dispose();
        if (instrumentPriceData != null) {
            unbind(new Observable[]{
                    instrumentPriceData.equilibriumPriceProperty(),
                    instrumentPriceData.lastProperty(),
                    instrumentPriceData.closeProperty()});
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(instrumentPriceData);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof MarketPriceBinding) {
            final MarketPriceBinding marketPriceBinding = (MarketPriceBinding) obj;
            return Objects.equals(instrumentPriceData, marketPriceBinding.instrumentPriceData);
        }

        return false;
    }
}
