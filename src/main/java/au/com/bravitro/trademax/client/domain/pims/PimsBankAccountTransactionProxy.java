/*
 * Represents one bank account ledger line as observable properties, with its ledger date and line
 * number, currency and reference strings, and a BigDecimal value and balance.
 */
package au.com.bravitro.trademax.client.domain.pims;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface PimsBankAccountTransactionProxy extends BaseEntityProxy {
    ObjectProperty<BigDecimal> balanceProperty();
    StringProperty currencyCodeProperty();
    StringProperty descriptionProperty();
    StringProperty extPostCodeProperty();
    ObjectProperty<Date> ledgerDateProperty();
    /**
     * ledgerLine is ObjectProperty<Integer> rather than IntegerProperty, so it can be null instead
     * of defaulting to 0.
     */
    ObjectProperty<Integer> ledgerLineProperty();
    StringProperty referenceProperty();
    ObjectProperty<BigDecimal> valueProperty();
}
