package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.ObjectProperty;

public interface BrokerAvailableToSpendProxy extends BaseEntityProxy {
    ObjectProperty<Number> accountBalanceProperty();
    ObjectProperty<Number> cmtBalanceProperty();
    ObjectProperty<Number> creditLimitProperty();
}
