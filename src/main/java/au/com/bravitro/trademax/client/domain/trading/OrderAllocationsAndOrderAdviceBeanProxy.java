/*
 * Carries an order's allocations, the order's advice and allocation defaults held in a map keyed
 * by Integer. The map sits in an ObjectProperty, so observers are notified when the map is
 * replaced, not when its entries change.
 */
package au.com.bravitro.trademax.client.domain.trading;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderAllocationsDefaultsProxy;
import java.util.Map;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;

public interface OrderAllocationsAndOrderAdviceBeanProxy extends BaseEntityProxy {
    ListProperty<OrderAllocationBeanProxy> orderAllocationsProperty();
    ObjectProperty<Map<Integer, OrderAllocationsDefaultsProxy>> orderAllocationDefaultsProperty();
    ObjectProperty<AdviceBeanProxy> orderAdviceProperty();
}
