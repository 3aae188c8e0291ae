/*
 * Summary row for a client linked to an account: number, name, ACN, date of birth, and
 * relationship type with its description.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.util.Date;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface BrokerClientDetailProxy extends BaseEntityProxy {
    StringProperty acnProperty();
    StringProperty clientNameProperty();
    StringProperty clientNumberProperty();
    /**
     * Date of birth is a Date here, whereas BrokerClientProxy holds it as a string.
     */
    ObjectProperty<Date> dateOfBirthProperty();
    StringProperty relationshipTypeProperty();
    StringProperty relationshipTypeDescriptionProperty();
}
