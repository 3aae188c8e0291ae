package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface BrokerOrderRequestProxy extends BaseEntityProxy {
    StringProperty accountNumberProperty();
    ObjectProperty<BigDecimal> buySellTypeProperty();
    ObjectProperty<BrokerExchangeProxy> exchangeProperty();
    ObjectProperty<Date> fromDateProperty();
    ObjectProperty<BrokerCodeProxy> orderStatusTypeProperty();
    StringProperty securityProperty();
    ObjectProperty<Date> toDateProperty();
}
