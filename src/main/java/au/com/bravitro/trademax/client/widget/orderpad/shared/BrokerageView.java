/*
 * Contract for a view that exposes the order pad's brokerage, fee, quantity, price, expiry,
 * validity, destination, order style and settlement currency controls directly, so a presenter can
 * read and fill them. It also tracks edits in three separate groups: brokerage fields, time
 * validity and order style.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared;

import au.com.bravitro.trademax.client.domain.orderpad.OrderPadAdminFeeScaleProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadBrokerageScaleProxy;
import au.com.bravitro.trademax.client.domain.types.BrokerageType;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.support.date.DateTextField;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

public interface BrokerageView {

    TextField getMinBrokerage();

    ComboBox<OrderPadAdminFeeScaleProxy> getAdminFee();

    TextField getMiscFee();

    ComboBox<BrokerageType> getBrokerageType();

    TextField getBrokerageValue();

    ComboBox<OrderPadBrokerageScaleProxy> getBrokerageValueList();

    TextField getUnits();

    TextField getPrice();

    DateTextField getExpiryDate();

    ComboBox<Order.TimeValidityType> getValidity();

    ComboBox<OrderDestinationTypeProxy> getOrderDestination();

    ComboBox<Order.OrderStyleType> getOrderOperation();

    ComboBox<String> getSettlementCurrencyCode();

    /**
     * Each dirty group has its own clear method, so a caller can reset one group, for example
     * after recalculating brokerage, without losing the edit state of the other two.
     */
    boolean areBrokerageFieldsDirty();

    boolean isTimeValidityDirty();

    boolean isOrderStyleDirty();

    void clearBrokerageDirty();

    void clearValidityDirty();

    void clearOrderStyleDirty();

    /**
     * Gives the view's root node so it can be placed in a scene.
     */
    Node asNode();
}
