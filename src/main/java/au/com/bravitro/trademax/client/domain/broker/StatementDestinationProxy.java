/*
 * Describes one place a statement can go, with text for address, communication and destination, a
 * selectable flag, and an output format held as a BrokerCodeProxy.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface StatementDestinationProxy extends BaseEntityProxy {
    StringProperty addressProperty();
    StringProperty commDescriptionProperty();
    StringProperty commtypeProperty();
    StringProperty deliveryTypeProperty();
    StringProperty destDescriptionProperty();
    ObjectProperty<BrokerCodeProxy> outputFormatProperty();
    BooleanProperty selectProperty();
}
