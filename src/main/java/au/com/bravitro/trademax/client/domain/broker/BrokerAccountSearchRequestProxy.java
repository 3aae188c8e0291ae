/*
 * Search criteria for broker accounts, held as six bindable strings that input controls can bind
 * to directly.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.StringProperty;

public interface BrokerAccountSearchRequestProxy extends BaseEntityProxy {
    StringProperty accountCodeProperty();
    StringProperty accountNameProperty();
    StringProperty adviserCodeProperty();
    StringProperty branchProperty();
    StringProperty postcodeProperty();
    StringProperty surnameProperty();
}
