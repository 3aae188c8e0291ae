/*
 * Default pay and receive generation methods and a settlement group, with a call status but no
 * account number or mode.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface BrokerFinSettDefaultProxy extends BaseEntityProxy {
    ObjectProperty<BrokerCallStatusProxy> callStatusProperty();
    StringProperty payGenMethodProperty();
    StringProperty recGenMethodProperty();
    StringProperty settlementGroupProperty();
}
