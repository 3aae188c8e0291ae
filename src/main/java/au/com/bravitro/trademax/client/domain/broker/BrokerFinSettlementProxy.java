/*
 * Settlement type code with its description, both as bindable strings.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.StringProperty;

public interface BrokerFinSettlementProxy extends BaseEntityProxy {
    StringProperty descriptionProperty();
    StringProperty settlementTypeProperty();
}
