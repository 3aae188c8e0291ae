/*
 * Builds the helpers that link order-entry inputs for exchange, destination, order type, time
 * validity, expiry date and price, so that a change in one can update the others through a
 * callback. Both methods take the same expiry date field and price spinner. They differ in how the
 * choices arrive: the first takes combo boxes, the second takes a bound property plus a list of
 * options for each choice. Each takes the callback type nested in the helper it returns.
 */
package au.com.bravitro.trademax.client.widget.orderpad;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.widget.orderpad.direct.component.SuggestBoxOrderDestinationHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.PriceSpinner;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.OrderDestinationHelper;

import javafx.beans.property.Property;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;

public interface OrderPadHelperFactory {

    /**
     * Takes the combo boxes themselves; the transaction code box here has no counterpart in the
     * property-based method.
     */
    OrderDestinationHelper newOrderTypeHelper(
            ComboBox<ExchangeMarket> exchangeComboBox,
            ComboBox<String> transactionCodeComboBox,
            ComboBox<OrderDestinationTypeProxy> destinationComboBox,
            ComboBox<Order.ClientOrderType> orderTypeComboBox,
            ComboBox<Order.TimeValidityType> timeValidityComboBox,
            DateTextField expiryDateTextField,
            PriceSpinner priceTextField,
            OrderDestinationHelper.UpdateOrderTypeStateCallback callback);

    /**
     * Each property holds the current choice and the list beside it holds the options offered for
     * that choice.
     */
    SuggestBoxOrderDestinationHelper newSuggestBoxOrderDestinationHelper(Property<ExchangeMarket> exchangeProperty, ObservableList<ExchangeMarket> exchanges,
                                                                         Property<OrderDestinationTypeProxy> destinationTypeProxyProperty, ObservableList<OrderDestinationTypeProxy> destinations,
                                                                         Property<Order.ClientOrderType> clientOrderTypeProperty, ObservableList<Order.ClientOrderType> orderTypes,
                                                                         Property<Order.TimeValidityType> timeValidityTypeProperty, ObservableList<Order.TimeValidityType> timeValidityTypes,
                                                                         DateTextField expiryDateTextField,
                                                                         PriceSpinner priceTextField,
                                                                         SuggestBoxOrderDestinationHelper.UpdateOrderTypeStateCallback callback);

}
