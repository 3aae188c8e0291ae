/*
 * Describes a brokerage scale as observable properties: a code and description as strings and a
 * scale type as an OrderPadBrokerageScaleTypeProxy, the same type OrderPadDefaultsProxy uses for
 * its brokerage scale type.
 */
package au.com.bravitro.trademax.client.domain.orderpad;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import au.com.bravitro.trademax.client.domain.types.OrderPadBrokerageScaleTypeProxy;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface OrderPadBrokerageScaleProxy extends BaseEntityProxy {
    StringProperty brokerageCodeProperty();
    StringProperty descriptionProperty();
    ObjectProperty<OrderPadBrokerageScaleTypeProxy> scaleTypeProperty();
}
