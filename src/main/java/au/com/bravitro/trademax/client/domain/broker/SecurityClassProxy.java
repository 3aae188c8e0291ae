/*
 * Identifies a security by exchange and security code, with a boolean property marking whether it
 * is an option.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.StringProperty;

public interface SecurityClassProxy extends BaseEntityProxy {
    StringProperty exchangeCodeProperty();
    BooleanProperty optionProperty();
    StringProperty securityCodeProperty();
}
