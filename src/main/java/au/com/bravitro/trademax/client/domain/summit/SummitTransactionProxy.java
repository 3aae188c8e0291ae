/*
 * A transaction row with amount, opening balance, codes, reference, description and dates as
 * properties. The currency, status and transaction date are also plain getters, and the
 * transaction date can be read either way.
 */
package au.com.bravitro.trademax.client.domain.summit;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface SummitTransactionProxy extends BaseEntityProxy {
    ObjectProperty<BigDecimal> amountProperty();
    String getCurrency();
    StringProperty descriptionProperty();
    StringProperty exchangeCodeProperty();
    ObjectProperty<BigDecimal> openingBalanceProperty();
    StringProperty referenceProperty();
    StringProperty securityCodeProperty();
    ObjectProperty<Date> settlementDateProperty();
    String getStatus();
    Date getTransactionDate();
    ObjectProperty<Date> transactionDateProperty();
}
