package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import javafx.beans.property.ObjectProperty;

public interface BrokerChargeProxy extends BaseEntityProxy {
    ObjectProperty<BigDecimal> chargeCodeProperty();
    ObjectProperty<BigDecimal> chargeDescrProperty();
}
