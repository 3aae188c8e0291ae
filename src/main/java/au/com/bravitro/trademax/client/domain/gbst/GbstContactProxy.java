/*
 * Describes one contact person as thirteen string properties: name parts and salutation, position
 * and department, phone, fax and email, and type, source and comment.
 */
package au.com.bravitro.trademax.client.domain.gbst;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.StringProperty;

public interface GbstContactProxy extends BaseEntityProxy {
    StringProperty commentProperty();
    StringProperty departmentProperty();
    StringProperty emailProperty();
    StringProperty faxProperty();
    StringProperty givenNameProperty();
    StringProperty homePhoneProperty();
    StringProperty mobilePhoneProperty();
    StringProperty positionProperty();
    StringProperty salutationProperty();
    StringProperty sourceProperty();
    StringProperty surnameProperty();
    StringProperty typeProperty();
    StringProperty workPhoneProperty();
}
