/*
 * Settlement details as bindable properties: account name, number, BSB and institution, default
 * buy and sell strings, a description, and ledger and available balances as BigDecimal.
 */
package au.com.bravitro.trademax.client.domain.summit;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface SummitSettlementDetailsProxy extends BaseEntityProxy {
    StringProperty accountNameProperty();
    StringProperty accountNumberProperty();
    ObjectProperty<BigDecimal> availableBalanceProperty();
    StringProperty bankingInstitutionProperty();
    StringProperty bsbProperty();
    StringProperty defaultBuyProperty();
    StringProperty defaultSellProperty();
    StringProperty descriptionProperty();
    ObjectProperty<BigDecimal> ledgerBalanceProperty();
}
