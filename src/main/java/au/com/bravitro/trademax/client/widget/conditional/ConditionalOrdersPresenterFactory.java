/*
 * Supplies the presenter with the order pad presenter it uses to create, clone, replace and cancel
 * conditional orders, and with an events presenter built from a given list of an order's events.
 */
package au.com.bravitro.trademax.client.widget.conditional;

import au.com.bravitro.trademax.client.conditional.ClientConditionalOrderEvent;
import au.com.bravitro.trademax.client.widget.conditional.event.ConditionalOrderEventsPresenter;
import au.com.bravitro.trademax.client.widget.conditional.orderpad.ConditionalOrderRelationshipOrderPadPresenter;

import java.util.List;

/**
 * Conditional Orders Presenter Factory.
 */
public interface ConditionalOrdersPresenterFactory {

	/**
	 * @return presenter for order pad to create/clone/replace/cancel orders
	 */
	ConditionalOrderRelationshipOrderPadPresenter getConditionalOrderRelationshipOrderPadPresenter();

	ConditionalOrderEventsPresenter getConditionalOrderEventsPresenter(List<ClientConditionalOrderEvent> events);

}
