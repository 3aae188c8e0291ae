/*
 * Copies registration address lines and postcode between a settlement widget's text fields and
 * order data. Reading builds a new settlement details proxy in which empty field text becomes
 * null. Writing fills the fields from either an order's properties or a client settlement details
 * object, one overload for each source. Reading and writing are independent, and the widget is the
 * only shared state.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared.helper;

import au.com.bravitro.trademax.client.conditional.ClientOrderSettlementDetails;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderSettlementDetailsProxy;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.widget.orderpad.shared.settlement.SettlementWidget;

import com.google.common.base.Strings;

public class SettlementHelper {
	private final SettlementWidget widget;

	public SettlementHelper(SettlementWidget widget) {
		this.widget = widget;
	}

	public OrderSettlementDetailsProxy getOrderRegistrationDetails() {
		// A new proxy is created on each call, so callers never share one instance.
		final OrderSettlementDetailsProxy orderRegistrationDetails = EntityProxy.createProxy(OrderSettlementDetailsProxy.class);

		// Strings.emptyToNull stores null for both empty and null text, so a blank field is
		// recorded as absent rather than "".
		orderRegistrationDetails.registrationAddress1Property().setValue(Strings.emptyToNull(widget.getRegistrationAddress1().getText()));
		orderRegistrationDetails.registrationAddress2Property().setValue(Strings.emptyToNull(widget.getRegistrationAddress2().getText()));
		orderRegistrationDetails.registrationAddress3Property().setValue(Strings.emptyToNull(widget.getRegistrationAddress3().getText()));
		orderRegistrationDetails.registrationAddress4Property().setValue(Strings.emptyToNull(widget.getRegistrationAddress4().getText()));
		orderRegistrationDetails.registrationAddress5Property().setValue(Strings.emptyToNull(widget.getRegistrationAddress5().getText()));
		orderRegistrationDetails.registrationAddress6Property().setValue(Strings.emptyToNull(widget.getRegistrationAddress6().getText()));
		orderRegistrationDetails.registrationPostCodeProperty().setValue(Strings.emptyToNull(widget.getRegistrationPostCode().getText()));

		return orderRegistrationDetails;
	}

	public void setOrderRegistrationDetails(Order order) {
		// Values are copied as they are, with no null-to-empty conversion.
		widget.getRegistrationAddress1().setText(order.registrationAddress1Property().getValue());
		widget.getRegistrationAddress2().setText(order.registrationAddress2Property().getValue());
		widget.getRegistrationAddress3().setText(order.registrationAddress3Property().getValue());
		widget.getRegistrationAddress4().setText(order.registrationAddress4Property().getValue());
		widget.getRegistrationAddress5().setText(order.registrationAddress5Property().getValue());
		widget.getRegistrationAddress6().setText(order.registrationAddress6Property().getValue());
		widget.getRegistrationPostCode().setText(order.registrationPostCodeProperty().getValue());
	}

	public void setOrderRegistrationDetails(ClientOrderSettlementDetails order) {
		widget.getRegistrationAddress1().setText(order.getRegistrationAddress1());
		widget.getRegistrationAddress2().setText(order.getRegistrationAddress2());
		widget.getRegistrationAddress3().setText(order.getRegistrationAddress3());
		widget.getRegistrationAddress4().setText(order.getRegistrationAddress4());
		widget.getRegistrationAddress5().setText(order.getRegistrationAddress5());
		widget.getRegistrationAddress6().setText(order.getRegistrationAddress6());
		widget.getRegistrationPostCode().setText(order.getRegistrationPostCode());
	}

}
