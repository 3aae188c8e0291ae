/*
 * Chooses one price for an instrument: the equilibrium price if set, else the last price, else the
 * close. The value is recomputed whenever any of those three properties changes. With null price
 * data nothing is bound and the value is always null.
 */
package au.com.bravitro.trademax.client.widget.pims.holdings;

import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;

import java.math.BigDecimal;

import javafx.beans.binding.ObjectBinding;

/**
 * InstrumentMarketPriceBinding represents the best approximation of price for an instrument.
 */
public class InstrumentMarketPriceBinding extends ObjectBinding<BigDecimal> {

    private final InstrumentPriceData instrumentPriceData;

    public InstrumentMarketPriceBinding(final InstrumentPriceData instrumentPriceData) {
        this.instrumentPriceData = instrumentPriceData;

        // Without price data there is nothing to observe, so the binding is never invalidated and
        // stays null.
        if (instrumentPriceData != null) {
            bind(instrumentPriceData.equilibriumPriceProperty(),
                    instrumentPriceData.lastProperty(),
                    instrumentPriceData.closeProperty());
        }
    }

    @Override
    protected BigDecimal computeValue() {
        if (instrumentPriceData != null) {
            // The order sets priority. For example, equilibrium null, last 2.50 and close 2.40
            // give 2.50, and once an equilibrium price of 2.55 arrives the binding switches to
            // 2.55.
            if (instrumentPriceData.equilibriumPriceProperty().getValue() != null) {
                return instrumentPriceData.equilibriumPriceProperty().getValue();
            } else if (instrumentPriceData.lastProperty().getValue() != null) {
                return instrumentPriceData.lastProperty().getValue();
            } else if (instrumentPriceData.closeProperty().getValue() != null) {
                return instrumentPriceData.closeProperty().getValue();
            }
        }
        // Reached when there is no price data or when all three prices are null.
        return null;
    }

    @Override
    public void dispose() {
        super.dispose();

        if (instrumentPriceData != null) {
            // Must unbind the same three properties bound in the constructor, or the price data
            // keeps a listener on this binding.
            unbind(instrumentPriceData.equilibriumPriceProperty(),
                    instrumentPriceData.lastProperty(),
                    instrumentPriceData.closeProperty());
        }
    }

}
