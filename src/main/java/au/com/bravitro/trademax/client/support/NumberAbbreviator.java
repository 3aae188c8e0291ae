/*
 * Divides the number by a thousand until its magnitude is below a thousand or the largest suffix
 * is reached. It then rounds to two decimals, drops trailing zeros and appends the suffix for the
 * number of divisions.
 */
package au.com.bravitro.trademax.client.support;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Shortens large numbers with a thousands suffix: 1234 gives "1.23K", 5600000 gives "5.6M".
 */
public final class NumberAbbreviator {

    private static final String[] SUFFIXES = {"", "K", "M", "B", "T"};
    private static final BigDecimal THOUSAND = BigDecimal.valueOf(1000);

    private NumberAbbreviator() {
    }

    public static AbbreviationResult abbreviate(Number number) {
        BigDecimal value = number instanceof BigDecimal ? (BigDecimal) number : new BigDecimal(number.toString());
        int index = 0;
        // Negative numbers scale by their magnitude, so -2500 gives "-2.5K". The loop stops at
        // "T", so larger values keep all their digits: 5000000000000000 gives "5000T".
        while (index < SUFFIXES.length - 1 && value.abs().compareTo(THOUSAND) >= 0) {
            value = value.divide(THOUSAND);
            index++;
        }
        // Rounding comes after the loop, so 999999 becomes 999.999 and then "1000K" rather than
        // "1M".
        String text = value.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() + SUFFIXES[index];
        return new AbbreviationResult(text, index > 0);
    }

    public static final class AbbreviationResult {

        private final String text;
        private final boolean abbreviated;

        AbbreviationResult(String text, boolean abbreviated) {
            this.text = text;
            this.abbreviated = abbreviated;
        }

        public String getText() {
            return text;
        }

        /** Whether a suffix replaced digits, so the text is shorter than the number. */
        public boolean isAbbreviated() {
            return abbreviated;
        }
    }
}
