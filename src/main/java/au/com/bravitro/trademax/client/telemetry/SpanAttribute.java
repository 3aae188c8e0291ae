/*
 * Names the span attribute keys. Each constant carries the dotted key string that getAttribute
 * returns.
 */
package au.com.bravitro.trademax.client.telemetry;

public enum SpanAttribute {
    SOURCE_METHOD("source.method"),
    SOURCE_CLASS("source.class"),
    WIDGET_TYPE("widget.type"),
    DESKTOP_NAME("desktop.name"),
    CONFIG_TICKET_VISIBLE("config.ticker.visible"),
    ORDER_WIDGET_COMPONENT("orderwidget.component");

    /**
     * The recorded key is this string, not the constant's name, so renaming a constant leaves
     * recorded keys unchanged.
     */
    private final String attribute;

    SpanAttribute(String attribute) {
        this.attribute = attribute;
    }

    public String getAttribute() {
        return attribute;
    }
}
