/*
 * Models one option ledger transaction as observable JavaFX properties, with amount and balance
 * held as exact BigDecimal values alongside description, reference and date.
 */
package au.com.bravitro.trademax.client.domain.gbst;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface GbstOptionLedgerTransactionProxy extends BaseEntityProxy {
    ObjectProperty<BigDecimal> amountProperty();
    ObjectProperty<BigDecimal> balanceProperty();
    StringProperty descriptionProperty();
    StringProperty referenceProperty();
    ObjectProperty<Date> transactionDateProperty();
}
