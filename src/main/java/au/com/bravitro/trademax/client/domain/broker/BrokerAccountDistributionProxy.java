/*
 * Exposes one document distribution setting of an account as string properties for the account
 * number, communication and delivery type, destination, server, document and current flag. It also
 * has a boxed integer mode and a table row id.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface BrokerAccountDistributionProxy extends BaseEntityProxy {
    StringProperty accountNumberProperty();
    StringProperty communicationTypeProperty();
    StringProperty communicationTypeDescProperty();
    /**
     * The number of copies is held as a string, not a number, so any arithmetic on it needs
     * parsing outside this interface.
     */
    StringProperty copiesProperty();
    StringProperty currentFlagProperty();
    StringProperty deliveryTypeProperty();
    StringProperty destinationRefProperty();
    StringProperty destinationRefDescProperty();
    StringProperty distributionServerProperty();
    StringProperty distributionServerDescProperty();
    StringProperty documentProperty();
    ObjectProperty<Integer> modeProperty();
    StringProperty originalProperty();
    StringProperty tableRowIDProperty();
}
