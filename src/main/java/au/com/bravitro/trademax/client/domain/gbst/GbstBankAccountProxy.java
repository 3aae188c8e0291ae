/*
 * Describes a bank account as JavaFX properties, with bsb, number, name, institution and
 * description as text and available and ledger balances as BigDecimal.
 */
package au.com.bravitro.trademax.client.domain.gbst;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface GbstBankAccountProxy extends BaseEntityProxy {
    StringProperty accountNameProperty();
    StringProperty accountNumberProperty();
    ObjectProperty<BigDecimal> availableBalanceProperty();
    StringProperty bankingInstitutionProperty();
    StringProperty bsbProperty();
    /**
     * Default buy and default sell are separate flags, so through this interface one account can
     * be both or neither.
     */
    BooleanProperty defaultBuyProperty();
    BooleanProperty defaultSellProperty();
    StringProperty descriptionProperty();
    ObjectProperty<BigDecimal> ledgerBalanceProperty();
}
