/*
 * Describes one bank account as observable properties: identity and institution strings, balance
 * and cleared balance as BigDecimal, three default or dividend flags, a transaction type string
 * and a last updated date.
 */
package au.com.bravitro.trademax.client.domain.pims;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface PimsBankAccountProxy extends BaseEntityProxy {
    StringProperty accountNameProperty();
    StringProperty accountTypeProperty();
    ObjectProperty<BigDecimal> balanceProperty();
    StringProperty bankAccountNumberProperty();
    StringProperty bankBSBProperty();
    /**
     * balance and clearedBalance are separate values; nothing here derives one from the other.
     */
    ObjectProperty<BigDecimal> clearedBalanceProperty();
    BooleanProperty creditDefaultProperty();
    BooleanProperty debitDefaultProperty();
    BooleanProperty dividendAccountProperty();
    StringProperty institutionCodeProperty();
    StringProperty institutionNameProperty();
    ObjectProperty<Date> lastUpdatedProperty();
    StringProperty transTypeProperty();
}
