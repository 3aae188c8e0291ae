/*
 * Order history widget that passes its lifecycle events on to its presenter, with search turned
 * off.
 */
package au.com.bravitro.trademax.client.widget.orderhistory;

import au.com.bravitro.trademax.client.widget.AbstractFXPresenterWidget;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;

import com.google.inject.Inject;

public class OrderHistoryWidget extends AbstractFXPresenterWidget<OrderHistoryPresenter> {

    private final OrderHistoryPresenter orderHistoryPresenter;

    @Inject
    public OrderHistoryWidget(OrderHistoryPresenter orderHistoryPresenter) {
        super(WidgetType.WIDGET_ORDER_HISTORY, orderHistoryPresenter);
        this.orderHistoryPresenter = orderHistoryPresenter;
    }

    @Override
    protected void onInit(WidgetContext context) {
        // The base class initialises first, then the presenter gets the same context.
        super.onInit(context);
        this.orderHistoryPresenter.onInit(context);
    }

    @Override
    public void widgetContextWillSave() {
        super.widgetContextWillSave();
        // The presenter writes its state into the widget's current context after the base class
        // has done its own save work.
        orderHistoryPresenter.widgetContextWillSave(getContext());
    }

    @Override
    public boolean hasSearch() {
        return false;
    }

}
