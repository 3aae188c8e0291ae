/*
 * Declares an order status whose idProperty gives it an "id" slot, so EntityProxy compares
 * statuses by their non-null ids.
 */
package au.com.bravitro.trademax.client.domain.pims;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface PimsOrderStatusProxy extends BaseEntityProxy {
    StringProperty descriptionProperty();
    ObjectProperty<Integer> idProperty();
}
