/*
 * Contact for one account number: name, telephone number and reason, with a current flag and a
 * mode, but no call status, unlike most setting proxies.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface BrokerContactProxy extends BaseEntityProxy {
    StringProperty accountNumberProperty();
    StringProperty currentFlagProperty();
    ObjectProperty<Integer> modeProperty();
    StringProperty nameProperty();
    StringProperty reasonProperty();
    StringProperty telephoneNumberProperty();
}
