/*
 * Shared singleton state for the broker screens: the selected account as an observable property,
 * with getters for its id, number and name, and an enum-keyed map where presenters save and
 * restore view state such as date ranges and selected tab indexes. Listeners on accountProperty
 * see every setAccount call that changes the value.
 */
package au.com.bravitro.trademax.client.widget.broker.account;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;

import com.google.inject.Singleton;

import java.util.EnumMap;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

@Singleton
public class BrokerContext {
    private final ObjectProperty<AccountProxy> accountProperty = new SimpleObjectProperty<>();
    private final EnumMap<SaveStateKey, Object> saveState = new EnumMap<>(SaveStateKey.class);

    /**
     * Keys for the state map; values are untyped, so each reader must know the type its writer
     * stored.
     */
    public static enum SaveStateKey {
        BROKER_WIDGET_SELECTED_TAB,
        BULK_ORDERS_PRESENTER_ORDERS,
        HOLDINGS_PRESENTER_HOLDING_TYPE,
        CNOTES_PRESENTER_FROM_DATE,
        CNOTES_PRESENTER_TO_DATE,
        CNOTES_PRESENTER_SECURITY,
        CNOTES_PRESENTER_EXCHANGE,
        CNOTES_PRESENTER_BUY_SELL,
        CNOTES_PRESENTER_STATUS,

        ORDERS_PRESENTER_FROM_DATE,
        ORDERS_PRESENTER_TO_DATE,
        ORDERS_PRESENTER_SECURITY,
        ORDERS_PRESENTER_EXCHANGE,
        ORDERS_PRESENTER_BUY_SELL,
        ORDERS_PRESENTER_STATUS,

        FINANCIALS_PRESENTER_FROM_DATE,
        FINANCIALS_PRESENTER_TO_DATE,
        FINANCIALS_SELECTED_TAB_INDEX,

        SETTLEMENT_PRESENTER_FROM_DATE,
        SETTLEMENT_PRESENTER_TO_DATE,
        SETTLEMENT_SELECTED_TAB_INDEX
    }

    public ObjectProperty<AccountProxy> accountProperty() {
        return accountProperty;
    }

    public boolean hasAccount() {
        return (getAccount() != null);
    }

    public AccountProxy getAccount() {
        return accountProperty.get();
    }

    /**
     * Returns null when there is no account, and getAccountNumber also returns null when the id is
     * null, instead of throwing.
     */
    public AccountIdProxy getAccountId() {
        final AccountProxy account = getAccount();
        return (account != null) ? account.accountIdProperty().getValue() : null;
    }

    public String getAccountNumber() {
        final AccountIdProxy accountId = getAccountId();
        return (accountId != null) ? accountId.getAccountNumber() : null;
    }

    public String getAccountName() {
        final AccountProxy account = getAccount();
        return (account != null) ? account.accountNameProperty().getValue() : null;
    }

    public void setAccount(AccountProxy account) {
        this.accountProperty.set(account);
    }

    /**
     * Stores null as well, keeping the key in the map with a null value.
     */
    public void saveState(final SaveStateKey key, final Object value) {
        saveState.put(key, value);
    }

    /**
     * A null value removes the key; getState then returns null just as for a key never set.
     */
    public void setState(final SaveStateKey key, final Object value) {
        if (value != null)
            saveState.put(key, value);
        else
            saveState.remove(key);
    }

    /**
     * The cast is unchecked: a type mismatch shows up as a ClassCastException where the caller
     * uses the result, not here.
     */
    @SuppressWarnings("unchecked")
    public <T> T getState(SaveStateKey key) {
        return (T) saveState.get(key);
    }

    public void clearState(final SaveStateKey key) {
        saveState.remove(key);
    }
}
