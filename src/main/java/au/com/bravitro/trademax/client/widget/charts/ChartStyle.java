/*
 * Lists the chart drawing styles, each with fixed display text set at construction; CONVERTER
 * turns a style into that text for combo boxes.
 */
package au.com.bravitro.trademax.client.widget.charts;

import au.com.bravitro.trademax.client.support.ComboBoxStringConverter;

public enum ChartStyle {
    CANDLE_STICK("Candle"),
    LINE("Line"),
    OHLC("OHLC"),
    AREA("Area");

    private final String display;

    ChartStyle(final String display) {
        this.display = display;
    }

    public static final ComboBoxStringConverter<ChartStyle> CONVERTER = new ComboBoxStringConverter<ChartStyle>() {
        @Override
        public String toString(ChartStyle chartStyle) {
            return chartStyle.display;
        }
    };
}
