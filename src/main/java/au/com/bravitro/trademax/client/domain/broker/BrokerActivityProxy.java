/*
 * One dated activity entry with a type and a free-text description, exposed as JavaFX properties.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.util.Date;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface BrokerActivityProxy extends BaseEntityProxy {
    /**
     * A java.util.Date is mutable, so changing it in place fires no change event.
     */
    ObjectProperty<Date> activityDateProperty();
    StringProperty activityTypeProperty();
    StringProperty descriptionProperty();
}
