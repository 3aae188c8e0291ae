/*
 * Exposes one audit entry of an order as bindable JavaFX properties: the order, event type, when
 * it happened, the usernames and a description.
 */
package au.com.bravitro.trademax.client.domain.trading;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import au.com.bravitro.trademax.client.domain.types.OrderAuditEventTypeProxy;
import java.util.Date;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface OrderAuditEventProxy extends BaseEntityProxy {
    /**
     * An IntegerProperty holds a primitive int, so this order id cannot be null.
     */
    IntegerProperty orderIdProperty();
    ObjectProperty<OrderAuditEventTypeProxy> eventTypeProperty();
    ObjectProperty<Date> eventTimestampProperty();
    StringProperty eventUsernameProperty();
    StringProperty iamUserNameProperty();
    StringProperty descriptionProperty();
}
