/*
 * Gives a security code with its option type as text and its security class as a nullable Double
 * property.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface SecurityCodeInfoProxy extends BaseEntityProxy {
    StringProperty optionTypeProperty();
    ObjectProperty<Double> securityClassProperty();
    StringProperty securityCodeProperty();
}
