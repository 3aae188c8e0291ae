/*
 * Adviser code and name; only the name is observable, because the code is reachable solely through
 * a plain getter.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.StringProperty;

public interface BrokerAdviserCodeProxy extends BaseEntityProxy {
    String getAdviserCode();
    StringProperty adviserNameProperty();
    String getAdviserName();
}
