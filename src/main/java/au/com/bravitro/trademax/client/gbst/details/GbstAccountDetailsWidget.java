/*
 * Fills four tables for the selected account: bank accounts, demographics, HINs and notes. On each
 * selection it takes a request token, clears all four tables and attaches one receiver per request
 * to a shared GbstContext. It then fires that context once, with a receiver tied to the widget's
 * progress indicator and node. Each per-table receiver replaces its table's items only while the
 * token is still current.
 */
package au.com.bravitro.trademax.client.gbst.details;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestToken;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.gbst.GbstAccountWidget;
import au.com.bravitro.trademax.client.gbst.GbstContext;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import javafx.fxml.FXML;

public class GbstAccountDetailsWidget extends GbstAccountWidget {

    @FXML
    private GbstBankAccountsTable bankAccountsTable;

    @FXML
    private GbstDemographicsTable demographicsTable;

    @FXML
    private GbstHinsTable hinsTable;

    @FXML
    private GbstNotesTable notesTable;

    @Inject
    protected GbstAccountDetailsWidget(@Named("GbstEventBus") EventBus eventBus, RequestTokenFactory requestTokenFactory, Provider<GbstContext> gbstContextProvider) {
        super(eventBus, requestTokenFactory, gbstContextProvider);
        setNode(FXBinder.createAndBindUi(this));
    }

    @Override
    protected void onAccountSelected() {
        AccountIdProxy accountId = getAccountId();
        GbstContext context = context();
        // Taken before any request is attached, so every callback can tell whether a newer account
        // selection has superseded it.
        RequestToken token = token();
        // Clears first so rows from the previous account are not shown while the new account
        // loads.
        clear();
        // setAll replaces the table contents rather than appending, so each table holds only the
        // latest reply.
        context.getDemographics(accountId).to(AbstractReceiver.create(demographics -> {
            if (token.isCurrent()) {
                demographicsTable.getItems().setAll(demographics);
            }
        }));
        context.getBankAccounts(accountId).to(AbstractReceiver.create(bankAccounts -> {
            if (token.isCurrent()) {
                bankAccountsTable.getItems().setAll(bankAccounts);
            }
        }));
        context.getHins(accountId).to(AbstractReceiver.create(hins -> {
            if (token.isCurrent()) {
                hinsTable.getItems().setAll(hins);
            }
        }));
        context.getNotes(accountId).to(AbstractReceiver.create(notes -> {
            if (token.isCurrent()) {
                notesTable.getItems().setAll(notes);
            }
        }));
        // The four requests above are only attached with to(...). This single fire call on the
        // same context sends them, and its receiver carries the widget progress and node.
        context.fire(AbstractReceiver.create(getWidgetProgress(), getNode()));
    }

    private void clear() {
        bankAccountsTable.getItems().clear();
        demographicsTable.getItems().clear();
        hinsTable.getItems().clear();
        notesTable.getItems().clear();
    }

}
