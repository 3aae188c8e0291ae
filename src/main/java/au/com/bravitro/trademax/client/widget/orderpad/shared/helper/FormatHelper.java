/*
 * Static conversions between BigDecimal and display text, where null and empty text stand in for
 * each other, plus a blank-to-null helper.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared.helper;

import au.com.bravitro.trademax.client.support.format.Formats;

import java.math.BigDecimal;

public class FormatHelper {

    private FormatHelper() {}

    public static String bigDecimalToString(BigDecimal value) {
        return value != null ? Formats.CURRENCY_FORMAT.format(value) : "";
    }

    public static String bigDecimalToStringGrouped(BigDecimal value) {
        return value != null ? Formats.UNITS_FORMAT.format(value) : "";
    }

    /**
     * Any parse failure, null text included, returns null instead of throwing. With the suffix
     * allowed, text is trimmed and a trailing T or t multiplies by 1000: "1.5t" becomes 1500.
     * Without it, text is used untrimmed.
     */
    public static BigDecimal toBigDecimal(String text, boolean supportsSuffix) {
        try {
            boolean thousands = false;

            if(supportsSuffix) {
                text = text.trim().toUpperCase();
                thousands = 'T' == text.charAt(text.length() - 1);
                if(thousands) {
                    text = text.substring(0, text.length() - 1);
                }
            }

            BigDecimal value = new BigDecimal(text);
            if(thousands) {
                value = value.movePointRight(3);
            }
            return value;
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Non-blank values are returned as given, untrimmed.
     */
    public static String nullIfEmpty(String value) {
        return value != null && value.trim().length() != 0 ? value : null;
    }
}
