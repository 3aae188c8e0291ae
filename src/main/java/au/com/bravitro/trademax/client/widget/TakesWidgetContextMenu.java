/*
 * Implemented by parts that accept a widget context menu source.
 */
package au.com.bravitro.trademax.client.widget;

public interface TakesWidgetContextMenu {
    void setWidgetContextMenu(HasWidgetContextMenu contextMenu);
}
