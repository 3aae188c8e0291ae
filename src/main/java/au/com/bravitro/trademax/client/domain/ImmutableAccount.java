/*
 * Holds one account's five values in final fields set once by the constructor. Each getter returns
 * its field; each property method wraps the same field in a fresh SimpleObjectProperty or
 * SimpleStringProperty on every call. Nothing in this class writes to a returned property
 * afterwards.
 */
package au.com.bravitro.trademax.client.domain;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * An account whose values are fixed when it is made. Each property method hands out a new property
 * holding the value, so setting it leaves the account as it was.
 */
public class ImmutableAccount implements AccountProxy {

    /**
     * Kept by reference; the id proxies have setters, so a caller that later changes one changes
     * what this account returns.
     */
    private final AccountIdProxy accountId;
    private final String accountName;
    private final AccountTypeIdProxy accountTypeId;
    private final BranchIdProxy branchId;
    private final AdviserCodeIdProxy adviserCodeId;

    /**
     * Stores the arguments as given, without checks; a null argument gives null from its getter
     * and a property holding null.
     */
    public ImmutableAccount(final AccountIdProxy accountId, final String accountName, final AccountTypeIdProxy accountTypeId,
            final BranchIdProxy branchId, final AdviserCodeIdProxy adviserCodeId) {
        this.accountId = accountId;
        this.accountName = accountName;
        this.accountTypeId = accountTypeId;
        this.branchId = branchId;
        this.adviserCodeId = adviserCodeId;
    }

    @Override
    public AccountIdProxy getAccountId() {
        return accountId;
    }

    @Override
    public ObjectProperty<AccountIdProxy> accountIdProperty() {
        // Example: two calls give two distinct properties, so a listener on the first never fires
        // when the second is set, and getAccountId still returns the constructor's value.
        return new SimpleObjectProperty<>(accountId);
    }

    @Override
    public String getAccountName() {
        return accountName;
    }

    @Override
    public StringProperty accountNameProperty() {
        return new SimpleStringProperty(accountName);
    }

    @Override
    public AccountTypeIdProxy getAccountTypeId() {
        return accountTypeId;
    }

    @Override
    public ObjectProperty<AccountTypeIdProxy> accountTypeIdProperty() {
        return new SimpleObjectProperty<>(accountTypeId);
    }

    @Override
    public AdviserCodeIdProxy getAdviserCodeId() {
        return adviserCodeId;
    }

    @Override
    public ObjectProperty<AdviserCodeIdProxy> adviserCodeIdProperty() {
        return new SimpleObjectProperty<>(adviserCodeId);
    }

    @Override
    public BranchIdProxy getBranchId() {
        return branchId;
    }

    @Override
    public ObjectProperty<BranchIdProxy> branchIdProperty() {
        return new SimpleObjectProperty<>(branchId);
    }
}
