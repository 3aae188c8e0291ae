/*
 * One holding from a scan across accounts: the account id as a plain getter, with the account
 * name, codes, unit counts and average price as bindable properties.
 */
package au.com.bravitro.trademax.client.domain.summit;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface SummitScanHoldingProxy extends BaseEntityProxy {
    AccountIdProxy getAccountId();
    StringProperty accountNameProperty();
    ObjectProperty<BigDecimal> availableUnitsProperty();
    ObjectProperty<BigDecimal> averagePriceProperty();
    StringProperty exchangeCodeProperty();
    ObjectProperty<BigDecimal> registeredUnitsProperty();
    StringProperty securityCodeProperty();
    ObjectProperty<BigDecimal> totalUnitsProperty();
}
