/*
 * Formats volume-axis tick numbers, scaled to thousands or millions with a suffix chosen from the
 * axis maximum passed to updateScaleFrom. Until that call, values are shown unscaled.
 */
package au.com.bravitro.trademax.client.widget.charts;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import javafx.util.StringConverter;

public class VolumeAxisTickLabelFormatter extends StringConverter<Number> {
    private static final NumberFormat FORMAT = new DecimalFormat("#,##0");
    private static final NumberFormat FORMAT_WITH_DECIMAL_PLACES = new DecimalFormat("#,##0.0");

    private int digitsToShiftRight = 0;
    private double powerOfTen = 0;
    private String suffix = "";

    public void updateScaleFrom(Number maxValue) {
        // The bounds are exclusive: a maximum of exactly 1000 keeps plain numbers, and exactly
        // 1,000,000 uses thousands.
        if (maxValue.doubleValue() > 1000000) {
            digitsToShiftRight = 6;
            suffix = "M";
        } else if (maxValue.doubleValue() > 1000) {
            digitsToShiftRight = 3;
            suffix = "T";
        } else {
            digitsToShiftRight = 0;
            suffix = "";
        }
        powerOfTen = Math.pow(10, digitsToShiftRight);
    }

    @Override
    public String toString(Number number) {
        double scaled = digitsToShiftRight > 0 ? (number.doubleValue() / powerOfTen) : number.doubleValue();
        // Whole scaled values print without decimals and others with one rounded place; on a
        // millions scale, 2,000,000 gives "2M" and 1,234,567 gives "1.2M".
        boolean hasDecimalPlaces = Math.floor(scaled) != scaled;
        NumberFormat format = hasDecimalPlaces ? FORMAT_WITH_DECIMAL_PLACES : FORMAT;

        return format.format(scaled) + suffix;
    }

    @Override
    public Number fromString(String s) {
        throw new UnsupportedOperationException("Not required");
    }
}
