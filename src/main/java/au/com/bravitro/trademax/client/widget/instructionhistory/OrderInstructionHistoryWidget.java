/*
 * Wraps the presenter as the order instruction history widget with the title "Order Instruction
 * History". Its init and pre-save hooks run the base class handling first and then pass the widget
 * context to the presenter, which restores or stores its audit events table layout. It reports
 * that it has no search.
 */
package au.com.bravitro.trademax.client.widget.instructionhistory;

import au.com.bravitro.trademax.client.widget.AbstractFXPresenterWidget;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;

import com.google.inject.Inject;

public class OrderInstructionHistoryWidget extends AbstractFXPresenterWidget<OrderInstructionHistoryPresenter> {

    /**
     * Kept as the concrete presenter type so its context-taking onInit and widgetContextWillSave
     * can be called.
     */
    private final OrderInstructionHistoryPresenter orderInstructionHistoryPresenter;

    @Inject
    public OrderInstructionHistoryWidget(final OrderInstructionHistoryPresenter orderInstructionHistoryPresenter) {
        super(WidgetType.WIDGET_ORDER_INSTRUCTION_HISTORY, orderInstructionHistoryPresenter);
        setTitle("Order Instruction History");
        this.orderInstructionHistoryPresenter = orderInstructionHistoryPresenter;
    }

    @Override
    protected void onInit(WidgetContext context) {
        super.onInit(context);
        orderInstructionHistoryPresenter.onInit(context);
    }

    @Override
    public void widgetContextWillSave() {
        super.widgetContextWillSave();
        // getContext() is the context being saved; the presenter writes its table layout into it
        // as user data.
        orderInstructionHistoryPresenter.widgetContextWillSave(getContext());
    }

    @Override
    public boolean hasSearch() {
        return false;
    }
}
