/*
 * Represents one equity ledger line as observable properties, with its ledger date, line and
 * source, description, reference and currency strings, and BigDecimal value, balance, due and
 * trust amounts.
 */
package au.com.bravitro.trademax.client.domain.pims;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface PimsEquityTransactionProxy extends BaseEntityProxy {
    ObjectProperty<BigDecimal> balanceProperty();
    StringProperty currencyCodeProperty();
    StringProperty descriptionProperty();
    ObjectProperty<BigDecimal> dueProperty();
    ObjectProperty<Date> ledgerDateProperty();
    /**
     * ledgerLine is ObjectProperty<Integer>, so it may be null rather than 0.
     */
    ObjectProperty<Integer> ledgerLineProperty();
    StringProperty ledgerSourceProperty();
    StringProperty referenceProperty();
    ObjectProperty<BigDecimal> trustProperty();
    ObjectProperty<BigDecimal> valueProperty();
}
