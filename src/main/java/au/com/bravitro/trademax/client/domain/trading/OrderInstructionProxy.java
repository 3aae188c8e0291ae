/*
 * Identifies an order instruction by a nullable Integer id in a bindable property.
 */
package au.com.bravitro.trademax.client.domain.trading;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.ObjectProperty;

public interface OrderInstructionProxy extends BaseEntityProxy {
    ObjectProperty<Integer> idProperty();
}
