/*
 * Keeps an order pad's account, cross reference and regulatory data filled with server-supplied
 * defaults until the user enters values of their own. Listeners drive the flow: an account change
 * refetches the cross reference and regulatory data defaults, a cross reference or placer change
 * refetches regulatory data, and a regulatory data change only updates its dirty flag. Each field
 * has a dirty flag that stops defaulting, a token that discards stale replies, and a being-set
 * flag so that a default written here is not taken for a user edit. The clear methods drop dirty
 * flags and refetch; dispose detaches the listeners.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared.helper;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.trading.RegulatoryDataProxy;
import au.com.bravitro.trademax.client.domain.types.CapacityOfParticipantTypeProxy;
import au.com.bravitro.trademax.client.search.BackOfficeAccountSuggestion;
import au.com.bravitro.trademax.client.service.OrderPadContext;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;

import com.google.common.base.Strings;
import com.google.inject.Provider;

import javafx.beans.property.Property;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;

public class DefaultsHelper {

    private final Provider<OrderPadContext> orderPadContextProvider;
    private final Node parent;
    private final SuggestBox<AccountProxy> accountSuggestBox;
    private final Property<RegulatoryDataProxy> regulatoryDataProperty;
    private final StringProperty crossReferenceProperty;
    private final StringProperty orderPlacerProperty;

    private final ChangeListener<AccountProxy> accountChangeListener = this::onAccountChanged;
    private final ChangeListener<String> crossReferenceChangeListener = this::onCrossReferenceChanged;
    private final ChangeListener<String> orderPlacerChangeListener = this::onOrderPlacerChanged;
    private final ChangeListener<RegulatoryDataProxy> regulatoryDataChangeListener = this::onRegulatoryDataChanged;

    /**
     * A dirty flag is true once the field holds a non-default value not written by this class;
     * while it is set, no default is requested or applied for that field.
     */
    private boolean accountDirty = false;
    private boolean regulatoryDataDirty = false;
    private boolean crossReferenceDirty = false;

    /**
     * Raised only around this class's own writes, because the listeners run during the set and
     * must know the value is a default.
     */
    private boolean isDefaultAccountBeingSet = false;
    private boolean isDefaultRegDataBeingSet = false;
    private boolean isDefaultCrossRefBeingSet = false;

    /**
     * Each compute call bumps its counter and captures it; a reply is applied only if the counter
     * is unchanged. Example: requests 3 and 4 are in flight and reply 3 arrives last; 3 != 4, so
     * it is ignored.
     */
    private int accountToken = 0;
    private int crossRefToken = 0;
    private int regDataToken = 0;

    public DefaultsHelper(Provider<OrderPadContext> orderPadContextProvider, Node parent, SuggestBox<AccountProxy> accountSuggestBox,
                          Property<RegulatoryDataProxy> regulatoryDataProperty, StringProperty crossReferenceProperty,
                          StringProperty orderPlacerProperty) {
        this.orderPadContextProvider = orderPadContextProvider;
        this.parent = parent;
        this.accountSuggestBox = accountSuggestBox;
        this.regulatoryDataProperty = regulatoryDataProperty;
        this.crossReferenceProperty = crossReferenceProperty;
        this.orderPlacerProperty = orderPlacerProperty;
        
        // Attached before the first requests so that defaults written by replies cascade, e.g. a
        // default account triggers the dependent lookups.
        accountSuggestBox.selectedObjectProperty().addListener(accountChangeListener);
        regulatoryDataProperty.addListener(regulatoryDataChangeListener);
        crossReferenceProperty.addListener(crossReferenceChangeListener);
        orderPlacerProperty.addListener(orderPlacerChangeListener);
        
        computeDefaultAccount();
        computeDefaultCrossReference();
        computeDefaultRegulatoryData();
    }

    public void clear() {
        accountDirty = false;
        regulatoryDataDirty = false;
        crossReferenceDirty = false;

        computeDefaultAccount();
        computeDefaultCrossReference();
        computeDefaultRegulatoryData();
    }

    public void clearCrossReference() {
        crossReferenceDirty = false;
        computeDefaultCrossReference();
    }

    public void clearRegulatoryData() {
        regulatoryDataDirty = false;
        computeDefaultRegulatoryData();
    }
    
    public void dispose() {
        accountSuggestBox.selectedObjectProperty().removeListener(accountChangeListener);
        regulatoryDataProperty.removeListener(regulatoryDataChangeListener);
        crossReferenceProperty.removeListener(crossReferenceChangeListener);
        orderPlacerProperty.removeListener(orderPlacerChangeListener);
    }

    private boolean isDefault(String value) {
        return Strings.isNullOrEmpty(value);
    }

    /**
     * Null counts as default; otherwise the value is default only with AGENCY capacity, directed
     * wholesale set, and empty order origin and intermediary id.
     */
    private boolean isDefault(RegulatoryDataProxy value) {
        if(value != null) {
            if(value.capacityOfParticipantProperty().getValue() != CapacityOfParticipantTypeProxy.AGENCY)
                return false;

            if(!value.directedWholesaleProperty().get())
                return false;

            if(!Strings.isNullOrEmpty(value.orderOriginProperty().getValue()))
                return false;

            if(!Strings.isNullOrEmpty(value.intermediaryIdProperty().getValue()))
                return false;
        }

        return true;
    }

    private boolean isDefault(AccountProxy value) {
        if(value == null) return true;

        return false;
    }
    
    private void onCrossReferenceChanged(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
        // Typing a non-empty value blocks further defaulting; clearing it to empty re-enables it.
        // Either way regulatory data depends on it and is refetched.
        crossReferenceDirty = !isDefaultCrossRefBeingSet && !isDefault(newValue);
        computeDefaultRegulatoryData();
    }
    
    private void onAccountChanged(ObservableValue<? extends AccountProxy> observableValue, AccountProxy oldValue, AccountProxy newValue) {
        accountDirty = !isDefaultAccountBeingSet && !isDefault(newValue);
        computeDefaultCrossReference();
        computeDefaultRegulatoryData();
    }
    
    private void onOrderPlacerChanged(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
        // The placer has no dirty flag; it only feeds the regulatory data lookup.
        computeDefaultRegulatoryData();
    }

    private void onRegulatoryDataChanged(ObservableValue<? extends RegulatoryDataProxy> observableValue, RegulatoryDataProxy oldValue, RegulatoryDataProxy newValue) {
        regulatoryDataDirty = !isDefaultRegDataBeingSet && !isDefault(newValue);
    }

    /**
     * Public so callers can re-request the account default without clearing user edits.
     */
    public void computeDefaultAccount() {
        // Bumped even when no request follows, so a reply still pending from an earlier call is
        // discarded.
        final int token = ++accountToken;

        if(!accountDirty) {
            orderPadContextProvider.get().getDefaultAccount().fire(new AbstractReceiver<AccountProxy>(parent) {
                @Override
                public void onSuccess(AccountProxy response) {
                    // Re-checked because the user may have chosen an account while the request was
                    // pending.
                    if(accountDirty) return;

                    if (token == accountToken) {
                        // The previous flag value is restored in finally, so nested sets and
                        // exceptions leave it as before.
                        final boolean was = isDefaultAccountBeingSet;
                        isDefaultAccountBeingSet = true;
                        try {
                            // This fires onAccountChanged with the flag raised, so the account
                            // stays clean and the dependent defaults are refetched for the new
                            // account.
                            accountSuggestBox.setSelectedSuggestion(new BackOfficeAccountSuggestion(response, 1.0f));
                        } finally {
                            isDefaultAccountBeingSet = was;
                        }
                    }
                }
            });

        }
    }

    private void computeDefaultCrossReference() {
        final int token = ++crossRefToken;

        if(!crossReferenceDirty) {
            final AccountProxy account = accountSuggestBox.selectedObjectProperty().getValue();
            final AccountIdProxy accountId = account != null ? account.getAccountId() : null;

            orderPadContextProvider.get().getDefaultCrossReference(accountId).fire(new AbstractReceiver<String>(parent) {
                @Override
                public void onSuccess(String response) {
                    if(crossReferenceDirty) return;

                    if(token == crossRefToken) {
                        final boolean was = isDefaultCrossRefBeingSet;
                        isDefaultCrossRefBeingSet = true;
                        try {
                            // Example: a default of "ABC" is written with the flag raised, so the
                            // field stays clean, a later account change can still replace it, and
                            // regulatory data is refetched using "ABC".
                            crossReferenceProperty.setValue(response);
                        } finally {
                            isDefaultCrossRefBeingSet = was;
                        }
                    }
                }
            });
        }
    }

    private void computeDefaultRegulatoryData() {
        final int token = ++regDataToken;

        if(!regulatoryDataDirty) {
            final AccountProxy account = accountSuggestBox.selectedObjectProperty().getValue();
            final AccountIdProxy accountId = account != null ? account.getAccountId() : null;

            // Values are read at request time; later edits to them start a new request through
            // their listeners.
            final String crossReference = crossReferenceProperty.getValue();
            final String orderPlacer = orderPlacerProperty.getValue();

            orderPadContextProvider.get().getDefaultRegulatoryData(accountId, crossReference, orderPlacer).fire(new AbstractReceiver<RegulatoryDataProxy>(parent) {
                @Override
                public void onSuccess(RegulatoryDataProxy response) {
                    if(regulatoryDataDirty) return;

                    if(token == regDataToken) {
                        final boolean was = isDefaultRegDataBeingSet;
                        isDefaultRegDataBeingSet = true;
                        try {
                            regulatoryDataProperty.setValue(response);
                        } finally {
                            isDefaultRegDataBeingSet = was;
                        }
                    }
                }
            });
        }
    }
}
