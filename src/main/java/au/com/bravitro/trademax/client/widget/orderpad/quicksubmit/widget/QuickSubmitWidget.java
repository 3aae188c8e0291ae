/*
 * Hosts the same QuickSubmitComponent as a widget of type WIDGET_QUICK_SUBMIT rather than in a
 * dialog. It reports no search support, focuses the component each time it is shown, and destroys
 * the component as part of its own teardown.
 */
package au.com.bravitro.trademax.client.widget.orderpad.quicksubmit.widget;

import au.com.bravitro.trademax.client.widget.AbstractWidget;
import au.com.bravitro.trademax.client.widget.WidgetType;
import au.com.bravitro.trademax.client.widget.orderpad.quicksubmit.component.QuickSubmitComponent;

import com.google.inject.Inject;

public class QuickSubmitWidget extends AbstractWidget {
    private final QuickSubmitComponent quickSubmitComponent;

    @Inject
    public QuickSubmitWidget(final QuickSubmitComponent quickSubmitComponent) {
        super(WidgetType.WIDGET_QUICK_SUBMIT);
        this.quickSubmitComponent = quickSubmitComponent;
        initWidget(quickSubmitComponent);
    }

    @Override
    public boolean hasSearch() {
        return false;
    }

    @Override
    public void viewDidShow() {
        quickSubmitComponent.initFocus();
    }

    @Override
    public void destroy() {
        // The component is destroyed before the base widget's destroy runs, the same order the
        // dialog presenter uses on stop.
        quickSubmitComponent.destroy();
        super.destroy();
    }
}
