/*
 * Settlement settings for one account number: buy and sell settlement days, country of residence,
 * default register, part-settlement flag and method, plus a mode and call status.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface BrokerAccountSettlementProxy extends BaseEntityProxy {
    StringProperty accountNumberProperty();
    /**
     * Settlement days are BigDecimal rather than integers, and as ObjectProperty values they may
     * be null.
     */
    ObjectProperty<BigDecimal> buySettDaysProperty();
    ObjectProperty<BrokerCallStatusProxy> callStatusProperty();
    StringProperty countryOfResidenceProperty();
    StringProperty defaultRegisterProperty();
    ObjectProperty<Integer> modeProperty();
    StringProperty partSettlementFlagProperty();
    ObjectProperty<BigDecimal> sellSettDaysProperty();
    StringProperty settlementMethodProperty();
}
