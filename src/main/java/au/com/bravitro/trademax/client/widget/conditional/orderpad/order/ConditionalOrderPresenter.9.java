package au.com.bravitro.trademax.client.widget.conditional.orderpad.order;

import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXPresenter;

/**
 * Adds no members; all behaviour comes from AbstractFXPresenter, typed to ConditionalOrderView.
 */
public class ConditionalOrderPresenter extends AbstractFXPresenter<ConditionalOrderView> {
}
