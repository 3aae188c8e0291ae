/*
 * Lists the communication records of the current broker account in a table and opens a separate
 * dialog presenter to add or edit one. start shows the view and loads the list, and
 * reloadPresenterData repeats the load; both take the account id from the inherited broker
 * context. Add and edit both go through maintainCommunication. It passes the dialog a clone of the
 * chosen record, or null for a new one, plus a callback that reloads the list once the dialog
 * reports an update. The add and edit buttons are disabled unless the Shiro subject holds the
 * communication-edit permission.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.communication;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAccountCommunicationProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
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

public class CommunicationPresenter extends BrokerPresenter<CommunicationView> {
    private final PresenterFactory presenterFactory;

    @Inject
    public CommunicationPresenter(CommunicationView view,
                                  BrokerContext brokerContext,
                                  Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider,
                                  PresenterFactory presenterFactory) {
        super(view, brokerContext, brokerBackOfficeContextProvider);
        this.presenterFactory = presenterFactory;
    }

    @Override
    public void start(ViewDisplay viewDisplay) {
        viewDisplay.display(getView());
        fetchAll(getAccountId());
    }

    @Override
    protected void reloadPresenterData() {
        fetchAll(getAccountId());
    }

    /**
     * With no account id no request is made, and the table keeps whatever rows it already had. On
     * success, setAll replaces the rows rather than appending, so repeated reloads never duplicate
     * entries.
     */
    private void fetchAll(AccountIdProxy accountId) {
        if (accountId != null) {
            getBackOfficeContext().findAccountCommunications(accountId).fire(new AbstractReceiver<List<BrokerAccountCommunicationProxy>>(getWidgetProgress(), getView().asNode()) {
                @Override
                public void onSuccess(List<BrokerAccountCommunicationProxy> response) {
                    getView().communicationTableView.getItems().setAll(response);
                }
            });
        }
    }

    public void addCommunication() {
        // Null means no existing record is handed to the dialog.
        maintainCommunication(null);
    }

    public void editCommunication(BrokerAccountCommunicationProxy communicationProxy) {
        // Ignores null, which is what the view passes when Edit is pressed with no row selected.
        if (communicationProxy != null) {
            maintainCommunication(communicationProxy);
        }
    }

    private void maintainCommunication(BrokerAccountCommunicationProxy communicationProxy) {
        // Captured as final so the callback reloads the same account the dialog was opened for,
        // even if the context's account has changed by then.
        final AccountIdProxy accountId = getAccountId();
        if (accountId != null) {
            if (communicationProxy != null) {
                // The dialog gets a clone rather than the table's own row object, so its edits
                // reach the table only through the reload in the callback.
                communicationProxy = EntityProxy.makeClone(communicationProxy);
            }
            presenterFactory.getCommunicationActionPresenter(communicationProxy,
                    new CommunicationActionCallback() {
                        @Override
                        public void communicationUpdated() {
                            fetchAll(accountId);
                        }})
                    .start(getView().asNode());
        }
    }

    @Override
    public void applyPermissions() {
        // The same permission check governs both buttons; the view's row context menu repeats it
        // for each row.
        getView().addButton.setDisable(!SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_EDIT_COMMUNICATION_DETAILS));
        getView().editButton.setDisable(!SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_EDIT_COMMUNICATION_DETAILS));
    }

    /**
     * This is the callback handed to the dialog; its only implementation here reloads the list for
     * the captured account.
     */
    public interface CommunicationActionCallback {
        void communicationUpdated();
    }
}
