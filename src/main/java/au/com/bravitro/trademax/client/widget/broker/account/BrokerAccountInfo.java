/*
 * Tracks notices for the account held in BrokerContext. When the context account changes to one
 * with an id, it resets the active flag and asks the back-office service whether that account has
 * notes and overdue settlements, storing each answer in a boolean property when its reply arrives.
 * An inner string binding turns the three flags into a bracketed notice text, which callers bind
 * to their own string property. destroy disposes the binding and removes the listener from the
 * context.
 */
package au.com.bravitro.trademax.client.widget.broker.account;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;

import com.google.inject.Inject;
import com.google.inject.Provider;

import javafx.beans.Observable;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class BrokerAccountInfo {

    private final Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider;
    private final BrokerContext brokerContext;
    /**
     * The initial values (no notes, no overdue settlements, current) make the notice text empty
     * before any lookup.
     */
    private final BooleanProperty notesPresentProperty = new SimpleBooleanProperty(false);
    private final BooleanProperty overdueSettlementsProperty = new SimpleBooleanProperty(false);
    private final BooleanProperty currentProperty = new SimpleBooleanProperty(true) ;
    private final AccountNoticesBinding noticesBinding = new AccountNoticesBinding();
    private final ChangeListener<AccountProxy> changeListener = new ChangeListener<AccountProxy>() {
        @Override
        public void changed(ObservableValue<? extends AccountProxy> observableValue, AccountProxy oldValue, AccountProxy newValue) {
            // Clearing the account, or an account without an id, starts no lookup and leaves the
            // previous flags as they were.
            if (newValue != null && newValue.getAccountId() != null) {
                findAccountNotice(newValue.getAccountId());
            }
        }
    };

    /**
     * BrokerContext is a singleton, so the listener added here keeps this object reachable from it
     * until destroy removes the listener.
     */
    @Inject
    public BrokerAccountInfo(final BrokerContext brokerContext,
                             final Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider) {
        this.brokerBackOfficeContextProvider = brokerBackOfficeContextProvider;
        this.brokerContext = brokerContext;

        // Watch for context account changes
        brokerContext.accountProperty().addListener(changeListener);
    }

    private void findAccountNotice(final AccountIdProxy accountId) {
        // Reset to active
        currentProperty.set(true);

        // Both requests are registered on this one context instance before fire is called; each
        // receiver sets only its own flag, so the text can update twice as the replies come in.
        final BrokerBackOfficeContext brokerBackOfficeContext = brokerBackOfficeContextProvider.get();

        brokerBackOfficeContext.hasNotes(accountId).to(new AbstractReceiver<Boolean>() {
            @Override
            public void onSuccess(final Boolean hasNotes) {
                // A null answer counts as false.
                notesPresentProperty.set(hasNotes != null && hasNotes);
            }
        });

        brokerBackOfficeContext.hasOverdueSettlements(accountId).to(new AbstractReceiver<Boolean>() {
            @Override
            public void onSuccess(final Boolean hasOverdueSettlements) {
                overdueSettlementsProperty.set(hasOverdueSettlements != null && hasOverdueSettlements);
            }
        });

        brokerBackOfficeContext.fire();
    }

    public void bindAccountNotices(final StringProperty noticeProperty) {
        // The property is bound rather than set, so it follows every flag change; while bound it
        // cannot be set by other code.
        noticeProperty.bind(noticesBinding);
    }

    public void destroy() {
        noticesBinding.dispose();
        brokerContext.accountProperty().removeListener(changeListener);
    }

    /**
     * Recomputes lazily whenever any of the three flags it binds to changes.
     */
    private class AccountNoticesBinding extends StringBinding {
        private AccountNoticesBinding() {
            bind(currentProperty, notesPresentProperty, overdueSettlementsProperty);
        }

        @Override
        protected String computeValue() {
            final boolean current = currentProperty.get();
            final boolean hasNotes = notesPresentProperty.get();
            final boolean hasOverdueSettlements = overdueSettlementsProperty.get();

            // With every flag in its clear state the result is an empty string, with no brackets.
            if (current && !hasNotes && !hasOverdueSettlements)
                return "";

            StringBuilder sb = new StringBuilder();
            sb.append('(');
            if (!current) {
                sb.append("Inactive");
            }
            if (hasNotes) {
                // A length above 1 means something already follows the '(', so a separator is
                // needed; for example, current with notes and overdue settlements gives "(Notes
                // Present, Overdue Settlements)".
                if (sb.length() > 1) sb.append(", ");
                sb.append("Notes Present");
            }
            if (hasOverdueSettlements) {
                if (sb.length() > 1) sb.append(", ");
                sb.append("Overdue Settlements");
            }
            sb.append(')');
            return sb.toString();
        }

        @Override
        public void dispose() {
            // Unbinds the same three properties bound in the constructor, so flag changes stop
            // reaching this binding.
            unbind(currentProperty, notesPresentProperty, overdueSettlementsProperty);
        }

        @Override
        public ObservableList<?> getDependencies() {
            return FXCollections.observableArrayList(currentProperty, notesPresentProperty, overdueSettlementsProperty);
        }
    }
}
