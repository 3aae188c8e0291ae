/*
 * Lists the categories shown in the widget explorer's navigation bar, each with the label text
 * that toString and getDisplayValue return and that setDisplayValue can replace at runtime.
 */
package au.com.bravitro.trademax.client.widget.widgetexplorer;

public enum WidgetCategory {

    TOP_WIDGETS("Top Widgets"),
    TRADING("Trading"),
    MARKET_DATA("Market Data"),
    NEWS("News"),
    MARKETS("Markets"),
    CROSS_MARKET("Markets"),
    COMPANY_DATA("Company Data"),
    CUSTOM_COMPANY_MENU(null);

    private  String displayValue;

    WidgetCategory(String value) {
        this.displayValue = value;
    }

    @Override
    public String toString() {
        return displayValue;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }
}
