/*
 * Shows the clients linked to the current broker account and opens a maintenance dialog to add or
 * edit one. Starting the presenter or reloading its data clears the table. When an account id
 * exists, it then fetches that account's client details asynchronously and selects the first row.
 * Add and edit both go through maintainClient, which only acts when an account is loaded and
 * passes a callback that reloads the list after a client is updated. applyPermissions disables the
 * add and edit buttons unless the current Shiro subject may edit account clients.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.client;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerClientDetailProxy;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.fxmvp.ViewDisplay;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.broker.BrokerPresenter;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.List;

import org.apache.shiro.SecurityUtils;

public class ClientsPresenter extends BrokerPresenter<ClientsView> {

    private final PresenterFactory presenterFactory;

    @Inject
    public ClientsPresenter(ClientsView view, BrokerContext brokerContext,
                            Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider,
                            PresenterFactory presenterFactory) {
        super(view, brokerContext, brokerBackOfficeContextProvider);
        this.presenterFactory = presenterFactory;
    }

    @Override
    protected void reloadPresenterData() {
        loadAccountClients(getAccountId());
    }

    @Override
    public void start(final ViewDisplay viewDisplay) {

        // The view is displayed first so it is on screen while the asynchronous fetch runs.
        viewDisplay.display(getView());

        loadAccountClients(getAccountId());
    }

    private void loadAccountClients(AccountIdProxy accountId) {

        final ClientsView view = getView();

        // Clearing before the fetch means a null account id leaves an empty table. It also keeps
        // the previous account's rows from showing while the new reply is pending.
        view.clientDetailsTableView.getItems().clear();

        if (accountId != null) {
            getBackOfficeContext().findClientDetails(accountId).fire(
                    new AbstractReceiver<List<BrokerClientDetailProxy>>(getWidgetProgress(), getView().asNode()) {
                        @Override
                        public void onSuccess(List<BrokerClientDetailProxy> clientDetails) {
                            view.clientDetailsTableView.getItems().setAll(clientDetails);
                            view.clientDetailsTableView.getSelectionModel().selectFirst();
                        }
                    }
            );
        }
    }

    public void onAdd() {
        // A null detail asks the action presenter for a new client rather than an edit.
        maintainClient(null);
    }

    public void onEdit(BrokerClientDetailProxy clientDetailProxy) {
        // A null selection, for example Edit pressed with no row chosen, does nothing.
        if (clientDetailProxy != null) {
            maintainClient(clientDetailProxy);
        }
    }

    private void maintainClient(final BrokerClientDetailProxy clientDetailProxy) {

        // With no account loaded, add and edit silently do nothing.
        if (getAccount() != null) {
            presenterFactory.getClientActionPresenter(clientDetailProxy, new ClientActionCallback() {
                @Override
                public void clientUpdated() {
                    // Reads the account id when the callback fires, so the reload uses whatever
                    // account is current at that moment.
                    loadAccountClients(getAccountId());
                }
            }).start(getView().asNode());
        }
    }

    @Override
    public void applyPermissions() {
        // The permission is checked only when applyPermissions runs, so the buttons reflect the
        // subject at that time.
        getView().addButton.setDisable(!SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_EDIT_CLIENTS));
        getView().editButton.setDisable(!SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_EDIT_CLIENTS));
    }

    /**
     * Implemented inside maintainClient to refresh the client list once the action presenter
     * reports an update.
     */
    public static interface ClientActionCallback {
        public void clientUpdated();
    }
}
