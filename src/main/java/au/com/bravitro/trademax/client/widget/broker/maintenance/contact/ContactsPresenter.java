/*
 * Lists the contacts of the current broker account and opens the contact dialog to add or edit
 * one. start and reloadPresenterData both load the list for the context's account id and replace
 * the table rows. The dialog receives a clone of the chosen contact, or null for a new one, plus a
 * callback that reloads the list after a save. The add and edit buttons are disabled without the
 * contact-edit permission.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.contact;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerContactProxy;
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

public class ContactsPresenter extends BrokerPresenter<ContactsView> {

    private final PresenterFactory presenterFactory;

    @Inject
    public ContactsPresenter(ContactsView view,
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

    private void fetchAll(AccountIdProxy accountId) {
        if(accountId != null){
            // With no account id no request is made and the table is left as it was; a successful
            // response replaces all rows at once.
            getBackOfficeContext().findContactsByAccount(accountId).fire(new AbstractReceiver<List<BrokerContactProxy>>(getWidgetProgress(), getView().asNode()) {
                @Override
                public void onSuccess(List<BrokerContactProxy> response) {
                   getView().contactsTableView.getItems().setAll(response);
                }
            });
        }
    }

    public void addContact(){
        maintainContact(null);
    }

    private void maintainContact(BrokerContactProxy contactProxy){
        // This checks the account, not the account id that fetchAll uses. The reload in the
        // callback reads the account id afresh when it runs instead of capturing it now.
        if (getAccount() != null) {
            presenterFactory.getAddContactPresenter(contactProxy, new AddContactCallback() {
                @Override
                public void contactUpdated(BrokerContactProxy contact) {
                    fetchAll(getAccountId());
                }
            }).start(getView().asNode());
        }
    }

    public void editContact(BrokerContactProxy contactProxy){
        if (contactProxy != null) {
            // Cloned so the dialog edits a copy, and the table row changes only through the reload
            // after a save. A null selection opens nothing.
            maintainContact(EntityProxy.makeClone(contactProxy));
        }
    }

    @Override
    public void applyPermissions() {
        getView().addButton.setDisable(!SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_EDIT_CONTACT_DETAILS));
        getView().editButton.setDisable(!SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_EDIT_CONTACT_DETAILS));
    }

    /**
     * This is the callback handed to the contact dialog, which calls it after a successful save.
     */
    public interface AddContactCallback {
        void contactUpdated(BrokerContactProxy contact);
    }
}
