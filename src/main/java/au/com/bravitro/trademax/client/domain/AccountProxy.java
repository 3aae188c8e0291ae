/*
 * Exposes an account's id, name, and the ids of its account type, adviser code and branch, each
 * through a getter and a JavaFX property. No setters are declared; ImmutableAccount is one
 * implementation.
 */
package au.com.bravitro.trademax.client.domain;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface AccountProxy extends BaseEntityProxy {
    AccountIdProxy getAccountId();
    ObjectProperty<AccountIdProxy> accountIdProperty();
    String getAccountName();
    StringProperty accountNameProperty();
    AccountTypeIdProxy getAccountTypeId();
    ObjectProperty<AccountTypeIdProxy> accountTypeIdProperty();
    AdviserCodeIdProxy getAdviserCodeId();
    ObjectProperty<AdviserCodeIdProxy> adviserCodeIdProperty();
    BranchIdProxy getBranchId();
    ObjectProperty<BranchIdProxy> branchIdProperty();
}
