/*
 * Describes one contact person as twelve observable strings covering source and type, name and
 * salutation, department and position, and email, fax and three phone numbers.
 */
package au.com.bravitro.trademax.client.domain.pims;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.StringProperty;

public interface PimsContactProxy extends BaseEntityProxy {
    StringProperty contactSourceProperty();
    StringProperty contactTypeProperty();
    StringProperty departmentProperty();
    StringProperty emailProperty();
    StringProperty faxProperty();
    StringProperty givenNameProperty();
    StringProperty homePhoneProperty();
    StringProperty mobilePhoneProperty();
    StringProperty positionProperty();
    StringProperty salutationProperty();
    StringProperty surnameProperty();
    StringProperty workPhoneProperty();
}
