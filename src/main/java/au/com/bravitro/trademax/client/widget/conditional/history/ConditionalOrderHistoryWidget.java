/*
 * Registers the conditional order history presenter as a widget of type
 * WIDGET_CONDITIONAL_ORDER_HISTORY through the presenter-widget base, and reports that the widget
 * has no search of its own.
 */
package au.com.bravitro.trademax.client.widget.conditional.history;

import au.com.bravitro.trademax.client.widget.AbstractFXPresenterWidget;
import au.com.bravitro.trademax.client.widget.WidgetType;

import com.google.inject.Inject;

public class ConditionalOrderHistoryWidget extends AbstractFXPresenterWidget<ConditionalOrdersHistoryPresenter> {
    @Inject
    public ConditionalOrderHistoryWidget(ConditionalOrdersHistoryPresenter conditionalOrdersHistoryPresenter) {
        super(WidgetType.WIDGET_CONDITIONAL_ORDER_HISTORY, conditionalOrdersHistoryPresenter);
    }

    @Override
    public boolean hasSearch() {
        return false;
    }
}
