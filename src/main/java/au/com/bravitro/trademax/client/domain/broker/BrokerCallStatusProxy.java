/*
 * Outcome of a call: a message, a BigDecimal status code and a success flag. Several setting
 * proxies, such as the account, charge, cnote and fin sett ones, hold one in their callStatus
 * property.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface BrokerCallStatusProxy extends BaseEntityProxy {
    StringProperty messageProperty();
    ObjectProperty<BigDecimal> statusCodeProperty();
    BooleanProperty successProperty();
}
