/*
 * Hosts the same order pad component as a wholesale order pad widget with no search. The component
 * is initialised with null cancel and submit handlers, so neither action has a closing callback
 * here. When the widget is shown, it focuses the component. On destroy, it destroys the component
 * before the base widget.
 */
package au.com.bravitro.trademax.client.widget.orderpad.direct.widget;

import au.com.bravitro.trademax.client.widget.AbstractWidget;
import au.com.bravitro.trademax.client.widget.WidgetType;
import au.com.bravitro.trademax.client.widget.orderpad.direct.component.MarketDirectOrderPadComponent;

import com.google.inject.Inject;

public class MarketDirectOrderPadWidget extends AbstractWidget {
	private final MarketDirectOrderPadComponent component;
	
	@Inject
	public MarketDirectOrderPadWidget(MarketDirectOrderPadComponent component) {
		super(WidgetType.WIDGET_ORDER_PAD_WHOLESALE);
		this.component = component;
		
		initWidget(component);
		
		component.init(null, null);
	}
	
	@Override
	public boolean hasSearch() {
		return false;
	}
	
	@Override
	public void viewDidShow() {
		component.initFocus();
	}
	
	@Override
	public void destroy() {
		component.destroy();
		super.destroy();
	}
}
