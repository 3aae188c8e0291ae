package au.com.bravitro.trademax.client.widget.watchlist;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;

import java.util.Date;

import javafx.beans.binding.ObjectBinding;

/**
 * Supplies the international price update date of an instrument. When its exchange market is none
 * of ASX, CXA or AU, the binding tracks priceUpdateDateIntlProperty and yields its value.
 * Otherwise it binds to nothing and yields null. The market is checked only once, in the
 * constructor, so a later market change has no effect on this binding.
 */
class InternationalPriceDateBinding extends ObjectBinding<Date> {

    private final InstrumentPriceData instrumentPriceData;

    private final boolean international;

    InternationalPriceDateBinding(InstrumentPriceData instrumentPriceData) {
        this.instrumentPriceData = instrumentPriceData;
        // Captured once so that computeValue and the bind decision agree for the whole life of the
        // binding.
        this.international = isInternationalInstrument(instrumentPriceData);
        if (international) {
            bind(instrumentPriceData.priceUpdateDateIntlProperty());
        }
    }

    private boolean isInternationalInstrument(InstrumentPriceData instrumentPriceData) {
        // A null market also counts as international, since null differs from all three constants.
        return instrumentPriceData.getExchangeMarket() != ExchangeMarket.ASX && instrumentPriceData.getExchangeMarket() != ExchangeMarket.CXA && instrumentPriceData.getExchangeMarket() != ExchangeMarket.AU;
    }

    @Override
    protected Date computeValue() {
        // Returns the priceUpdateDateIntl date, which is the property the binding listens to.
        if (international && instrumentPriceData.priceUpdateDateIntlProperty().getValue() != null) {
            return instrumentPriceData.priceUpdateDateIntlProperty().getValue();
        } else {
            return null;
        }
    }
}
