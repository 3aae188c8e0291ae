package au.com.bravitro.trademax.client.support.format;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/**
 * The shared number formats: prices keep their scale within two to four decimals, percentages are
 * values already in percent, and null shows as nothing.
 */
class FormatsTest {

    @Test
    void priceDecimalsFollowTheScaleWithinTwoToFour() {
        assertEquals("15.7170", Formats.formatNumber(new BigDecimal("15.7170"), Formats.CURRENCY_FORMAT));
        assertEquals("2.50", Formats.formatNumber(new BigDecimal("2.5"), Formats.CURRENCY_FORMAT));
        assertEquals("1,234.1235", Formats.formatNumber(new BigDecimal("1234.123456"), Formats.CURRENCY_FORMAT));
    }

    @Test
    void percentagesAreNotMultipliedAndNullIsEmpty() {
        assertEquals("12.50%", Formats.formatNumber(new BigDecimal("12.5"), Formats.PERCENTAGE_FORMAT_2DP));
        assertEquals("", Formats.formatNumber(null, Formats.CURRENCY_FORMAT));
    }
}
