/*
 * Holds the widget-context key under which the dividends table's column order is loaded and saved.
 */
package au.com.bravitro.trademax.client.widget.dividends;

public enum DividendsTableConfig {

    DIVIDENDS_TABLE_ORDERING_KEY("dividends.dividendsTable.ordering");


    private final String key;

    DividendsTableConfig(String key) {
        this.key = key;
    }

    public String getValue() {
        return key;
    }

}
