/*
 * Converts between volatility entries and text, showing only the volatility to four decimals and
 * turning typed numbers back into value-only entries.
 */
package au.com.bravitro.trademax.client.widget.optionvaluation.component;

import au.com.bravitro.trademax.client.domain.ris.HistoricalVolatilityProxy;
import au.com.bravitro.trademax.client.support.format.Formats;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javafx.util.StringConverter;

class HistoricalVolatilityStringConverter extends StringConverter<HistoricalVolatilityProxy> {

    private static final NumberFormat VALUE_FORMAT = new DecimalFormat("#0.0000");

    @Override
    public String toString(HistoricalVolatilityProxy historicalVolatilityProxy) {
        if (historicalVolatilityProxy != null) {
            return Formats.formatNumber(historicalVolatilityProxy.getHistoricalVolatility(), VALUE_FORMAT);
        } else {
            // A null entry displays as empty text.
            return "";
        }
    }

    @Override
    public HistoricalVolatilityProxy fromString(String s) {
        // Text that BigDecimal rejects, such as "abc" or null, yields null instead of an
        // exception.
        try {
            BigDecimal parsed = new BigDecimal(s);
            // Typed text carries only a number, so the entry has no period.
            return new ValueOnlyVolatility(parsed);
        } catch (Exception e) {
            return null;
        }
    }
}
