/*
 * Three money figures, the account balance, CMT balance and credit limit, as nullable BigDecimal
 * properties; BrokerFinancialDataProxy embeds one.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import javafx.beans.property.ObjectProperty;

public interface BrokerAvailableToSpendProxy extends BaseEntityProxy {
    ObjectProperty<BigDecimal> accountBalanceProperty();
    ObjectProperty<BigDecimal> cmtBalanceProperty();
    ObjectProperty<BigDecimal> creditLimitProperty();
}
