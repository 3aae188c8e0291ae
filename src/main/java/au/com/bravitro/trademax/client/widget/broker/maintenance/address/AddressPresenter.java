/*
 * Shows a broker account's addresses in a table and opens an add or edit dialog for them.
 * AddressPresenter loads the list through the back-office context and puts it into the view's
 * table. AddressView sends double-clicks, row menus and the Add and Edit buttons back to
 * addAddress or editAddress. The dialog's callback then reloads the list from the server.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.address;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAccountAddressProxy;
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

public class AddressPresenter extends BrokerPresenter<AddressView> {

    public interface AddressActionCallback {
        void addressUpdated(BrokerAccountAddressProxy addressProxy);
    }

    private final PresenterFactory presenterFactory;

    @Inject
    public AddressPresenter(final AddressView view,
                            final BrokerContext brokerContext,
                            final Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider,
                            final PresenterFactory presenterFactory) {
        super(view, brokerContext, brokerBackOfficeContextProvider);
        this.presenterFactory = presenterFactory;
    }

    @Override
    public void start(final ViewDisplay viewDisplay) {
        viewDisplay.display(getView());
        fetchAll(getAccountId());
    }

    /**
     * Does nothing when there is no account id, so the table keeps whatever it showed before. On
     * success the table's items are replaced with the whole response, so they are not merged.
     */
    private void fetchAll(final AccountIdProxy accountId) {
        if (accountId != null) {
            getBackOfficeContext().findAddresses(accountId)
                    .fire(new AbstractReceiver<List<BrokerAccountAddressProxy>>(getWidgetProgress(),
                            getView().asNode()) {
                        @Override
                        public void onSuccess(final List<BrokerAccountAddressProxy> response) {
                            getView().addressTableView.getItems().setAll(response);
                        }
                    });
        }
    }

    /**
     * The account id is read once here and captured by the callback. The refresh after a save
     * reloads that account even if the current account has changed since. Without an account id no
     * dialog opens.
     */
    private void maintainAddress(final BrokerAccountAddressProxy addressToMaintain) {
        final AccountIdProxy accountId = getAccountId();
        if (accountId != null) {
            presenterFactory.getAddressActionPresenter(addressToMaintain, new AddressActionCallback() {
                @Override
                public void addressUpdated(final BrokerAccountAddressProxy addressProxy) {
                    fetchAll(accountId);
                }
            }).start(getView().asNode());
        }
    }

    /**
     * Ignores null, which covers the Edit button when no row is selected. The dialog gets the
     * result of EntityProxy.makeClone rather than the row object shown in the table.
     */
    public void editAddress(final BrokerAccountAddressProxy addressProxy) {
        if (addressProxy != null) {
            maintainAddress(EntityProxy.makeClone(addressProxy));
        }
    }

    /**
     * Passes null in place of an existing address to the same dialog path that editing uses.
     */
    public void addAddress() {
        maintainAddress(null);
    }

    @Override
    protected void reloadPresenterData() {
        fetchAll(getAccountId());
    }

    /**
     * Both buttons depend on the single ACCOUNT_EDIT_ADDRESS permission of the current Shiro
     * subject, and each is disabled when it is missing.
     */
    @Override
    public void applyPermissions() {
        getView().addButton.setDisable(!SecurityUtils.getSubject()
                .isPermitted(ClientPermission.ACCOUNT_EDIT_ADDRESS));
        getView().editButton.setDisable(!SecurityUtils.getSubject()
                .isPermitted(ClientPermission.ACCOUNT_EDIT_ADDRESS));
    }
}
