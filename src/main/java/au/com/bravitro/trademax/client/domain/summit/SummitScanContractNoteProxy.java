/*
 * One contract note from a scan that can span accounts. Beside the trade's date, codes, side,
 * status and amounts, it therefore carries the account id and account name. The account id is a
 * plain getter and the rest are bindable properties.
 */
package au.com.bravitro.trademax.client.domain.summit;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface SummitScanContractNoteProxy extends BaseEntityProxy {
    AccountIdProxy getAccountId();
    StringProperty accountNameProperty();
    ObjectProperty<BigDecimal> brokerageProperty();
    ObjectProperty<Date> contractDateProperty();
    StringProperty exchangeCodeProperty();
    ObjectProperty<BigDecimal> gstProperty();
    /**
     * The id is an ObjectProperty<Integer> rather than a primitive, so it can hold null.
     */
    ObjectProperty<Integer> idProperty();
    ObjectProperty<BigDecimal> priceProperty();
    ObjectProperty<BigDecimal> quantityProperty();
    StringProperty securityCodeProperty();
    ObjectProperty<BigDecimal> settleValueProperty();
    StringProperty sideProperty();
    StringProperty statusProperty();
    ObjectProperty<BigDecimal> valueProperty();
}
