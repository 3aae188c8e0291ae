/*
 * Uses one injected QuickSubmitComponent as the dialog's whole content and exposes it so the
 * presenter can focus and destroy it.
 */
package au.com.bravitro.trademax.client.widget.orderpad.quicksubmit.dialog;

import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.widget.orderpad.quicksubmit.component.QuickSubmitComponent;

import com.google.inject.Inject;

public class QuickSubmitView extends AbstractFXView<QuickSubmitPresenter> {

    private final QuickSubmitComponent quickSubmitComponent;

    @Inject
    public QuickSubmitView(final QuickSubmitComponent quickSubmitComponent) {
        this.quickSubmitComponent = quickSubmitComponent;
        initWidget(quickSubmitComponent);
    }

    public QuickSubmitComponent getQuickSubmitComponent() {
        return quickSubmitComponent;
    }

    /**
     * Called by the presenter's viewDidShow, after the dialog is visible, so the focus request has
     * a shown control to land on.
     */
    public void initFocus() {
        quickSubmitComponent.initFocus();

    }
}
