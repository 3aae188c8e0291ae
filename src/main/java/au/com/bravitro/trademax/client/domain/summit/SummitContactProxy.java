/*
 * A contact person held mostly as observable strings. Business, home and mobile phone each have
 * both a property and a getter. First and second name are getters only, while surname and title
 * are properties, so only part of the name can be bound.
 */
package au.com.bravitro.trademax.client.domain.summit;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.StringProperty;

public interface SummitContactProxy extends BaseEntityProxy {
    StringProperty businessPhoneProperty();
    String getBusinessPhone();
    StringProperty commentsProperty();
    StringProperty contactIdProperty();
    StringProperty emailProperty();
    StringProperty faxProperty();
    String getFirstName();
    StringProperty functionProperty();
    String getHomePhone();
    StringProperty homePhoneProperty();
    String getMobilePhone();
    StringProperty mobilePhoneProperty();
    StringProperty positionProperty();
    String getSecondName();
    StringProperty surnameProperty();
    StringProperty titleProperty();
}
