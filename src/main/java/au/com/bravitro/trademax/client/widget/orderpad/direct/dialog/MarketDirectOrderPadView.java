/*
 * Wraps a single order pad component as its widget and forwards the presenter's callbacks to it.
 * initFocus first gives the cancel handler and the order-submitted callback to the component's
 * init, then tells the component to take focus.
 */
package au.com.bravitro.trademax.client.widget.orderpad.direct.dialog;

import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.widget.orderpad.direct.component.MarketDirectOrderPadComponent;

import com.google.inject.Inject;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

public class MarketDirectOrderPadView extends AbstractFXView<MarketDirectOrderPadPresenter> {
	private final MarketDirectOrderPadComponent component;
	
	@Inject
	public MarketDirectOrderPadView(MarketDirectOrderPadComponent component) {
		this.component = component;
		
		initWidget(component);
	}
	
	public MarketDirectOrderPadComponent getComponent() {
		return this.component;
	}
	
	public void initFocus(final EventHandler<ActionEvent> cancelButtonActionHandler, Runnable orderSubmittedHandler) {
		component.init(cancelButtonActionHandler, orderSubmittedHandler);
		
		component.initFocus();
	}
}
