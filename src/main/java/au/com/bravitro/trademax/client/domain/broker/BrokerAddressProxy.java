/*
 * Exposes a broker address as JavaFX string properties, one per field, that can be bound or
 * observed; as a BaseEntityProxy it also gives the address's server id, or null while it has none.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.StringProperty;

public interface BrokerAddressProxy extends BaseEntityProxy {
    StringProperty accountNameProperty();
    StringProperty accountTitleProperty();
    StringProperty addressLine3Property();
    StringProperty addressLine4Property();
    StringProperty addressLine5Property();
    StringProperty addressLine6Property();
    StringProperty postcodeProperty();
    /**
     * The regaddress lines run from 1 to 6, while the address lines above start at 3.
     */
    StringProperty regaddressLine1Property();
    StringProperty regaddressLine2Property();
    StringProperty regaddressLine3Property();
    StringProperty regaddressLine4Property();
    StringProperty regaddressLine5Property();
    StringProperty regaddressLine6Property();
}
