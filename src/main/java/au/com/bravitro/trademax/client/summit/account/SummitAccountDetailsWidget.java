/*
 * Shows three lists for the selected account: settlement details, keys and classes. The
 * constructor loads the UI, then gives each table its stored column order under its own key. On
 * each account selection it takes a request token, empties all three tables, and if an account is
 * selected asks the context for the three lists. Each list's receiver fills its table only while
 * the token is still current, and a final fire call carries the widget progress and node.
 */
package au.com.bravitro.trademax.client.summit.account;

import au.com.bravitro.trademax.client.TableColumnOrderManager;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestToken;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitClassProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitKeyProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitSettlementDetailsProxy;
import au.com.bravitro.trademax.client.summit.SummitAccountWidget;
import au.com.bravitro.trademax.client.summit.SummitContext;
import au.com.bravitro.trademax.client.summit.SummitWidgetTableConfig;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import java.util.List;

import javafx.fxml.FXML;

public class SummitAccountDetailsWidget extends SummitAccountWidget {

    @FXML
    private SummitSettlementDetailsTable settlementDetails;

    @FXML
    private SummitKeysTable keys;

    @FXML
    private SummitClassesTable classes;

    /**
     * Takes the bus named SummitEventBus and the order manager named
     * SummitTableColumnOrderManager, so these must be bound under those names.
     */
    @Inject
    public SummitAccountDetailsWidget(@Named("SummitEventBus") final EventBus eventBus,
            final RequestTokenFactory requestTokenFactory,
            final Provider<SummitContext> summitContextProvider,
            @Named("SummitTableColumnOrderManager") 
            final TableColumnOrderManager summitTableColumnOrderManager) {
        super(eventBus, requestTokenFactory, summitContextProvider);
        // createAndBindUi fills the @FXML table fields. The ordering calls below read those
        // fields, so they must come after this line.
        setNode(FXBinder.createAndBindUi(this));

        // Applies the stored column order to each table and registers it with the manager, one key
        // per table, using the keys from SummitWidgetTableConfig.
        summitTableColumnOrderManager.orderColumnsAndRegister(
                SummitWidgetTableConfig.SUMMIT_ACCOUNT_DETAILS_SETTLEMENT_DETAILS_TABLE_ORDERING_KEY
                        .getValue(), settlementDetails);

        summitTableColumnOrderManager.orderColumnsAndRegister(
                SummitWidgetTableConfig.SUMMIT_ACCOUNT_DETAILS_KEYS_TABLE_ORDERING_KEY.getValue(),
                keys);

        summitTableColumnOrderManager.orderColumnsAndRegister(
                SummitWidgetTableConfig.SUMMIT_ACCOUNT_DETAILS_CLASSES_TABLE_ORDERING_KEY
                        .getValue(), classes);

    }

    @Override
    protected void onAccountSelected() {

        // The token is taken before anything else. A reply for an earlier selection then finds its
        // token no longer current and leaves the tables alone, so a slow earlier reply cannot
        // overwrite the new account's data.
        final RequestToken token = token();

        final AccountIdProxy accountId = getAccountId();

        // Clear the current UI entries
        settlementDetails.getItems().clear();
        keys.getItems().clear();
        // All three tables are cleared even when no account is selected, so a deselection leaves
        // empty tables and not stale rows.
        classes.getItems().clear();

        // With a null account no request is made and no progress is reported.
        if (accountId != null) {
            final SummitContext context = context();

            // The three requests use the same context object from one context() call, and fire is
            // then called on that same object.
            context.getSettlementDetails(accountId).to(
                    new AbstractReceiver<List<SummitSettlementDetailsProxy>>() {

                        @Override
                        public void onSuccess(final List<SummitSettlementDetailsProxy> response) {

                            if (token.isCurrent()) {
                                // setAll replaces the cleared list with the whole reply, so one
                                // reply fills the table at once and not row by row.
                                settlementDetails.getItems().setAll(response);
                            }
                        }
                    });

            context.getKeys(accountId).to(new AbstractReceiver<List<SummitKeyProxy>>() {

                @Override
                public void onSuccess(final List<SummitKeyProxy> response) {

                    if (token.isCurrent()) {
                        keys.getItems().setAll(response);
                    }
                }
            });

            context.getClasses(accountId).to(new AbstractReceiver<List<SummitClassProxy>>() {

                @Override
                public void onSuccess(final List<SummitClassProxy> response) {

                    if (token.isCurrent()) {
                        classes.getItems().setAll(response);
                    }
                }
            });

            // Only this receiver gets the widget progress and node. Progress for the request is
            // reported here, while the three list receivers only fill tables.
            context.fire(new AbstractReceiver<Void>(getWidgetProgress(), getNode()) {

                @Override
                public void onSuccess(final Void response) {
                }
            });
        }
    }
}
