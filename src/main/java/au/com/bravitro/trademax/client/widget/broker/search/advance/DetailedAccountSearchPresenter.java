/*
 * Runs an advanced account search dialog. The view's six criterion fields are bound both ways to
 * one search request object, so typing into the fields fills in the request. onSearch sends that
 * request through the back-office context and loads the matching rows into the table.
 * onAccountSelect turns a chosen row into an account id, fetches the full account, passes it to
 * the callback and closes the dialog. start must run before the fields are bound, and clearAll
 * empties both the results and the criteria.
 */
package au.com.bravitro.trademax.client.widget.broker.search.advance;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAccountDetailProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAccountSearchRequestProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.widget.broker.search.AccountSearchPresenter;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.stage.Stage;

public class DetailedAccountSearchPresenter extends AbstractDialogFXPresenter<DetailedAccountSearchView> {
    /**
     * get() is called for each request, so no single context instance is held between searches.
     */
    private final Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider;
    /**
     * One request object is reused for every search, and its string properties are what the view's
     * text fields edit.
     */
    private BrokerAccountSearchRequestProxy accountSearchRequest;
    /**
     * Receives the account the user picks, or null when no account id could be built.
     */
    private AccountSearchPresenter.AccountSearchCallback accountSearchCallback;

    @Inject
    public DetailedAccountSearchPresenter(DetailedAccountSearchView view, SceneFactory sceneFactory, Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider,
                                          @Assisted AccountSearchPresenter.AccountSearchCallback accountSearchCallback) {
        super(view, sceneFactory);
        this.brokerBackOfficeContextProvider = brokerBackOfficeContextProvider;
        // Created here so that it already exists when start binds the fields to it.
        this.accountSearchRequest = EntityProxy.createProxy(BrokerAccountSearchRequestProxy.class);
        this.accountSearchCallback = accountSearchCallback;
    }

    @Override
    public void start(Node parent) {
        super.start(parent);
        // Binding happens only after the base dialog start has finished.
        bindSearchRequest();
    }

    @Override
    protected void configureDialogStage(Stage stage) {
        stage.setTitle("Advance Account Search");
    }

    /**
     * With bidirectional binding, text typed into a field lands in the request and values set on
     * the request show up in the field. For example, typing "3000" into the postcode field sets
     * the request's postcode to "3000".
     */
    private void bindSearchRequest() {
        final DetailedAccountSearchView view = getView();
        view.surname.textProperty().bindBidirectional(accountSearchRequest.surnameProperty());
        view.accountName.textProperty().bindBidirectional(accountSearchRequest.accountNameProperty());
        view.accountCode.textProperty().bindBidirectional(accountSearchRequest.accountCodeProperty());
        view.adviserCode.textProperty().bindBidirectional(accountSearchRequest.adviserCodeProperty());
        view.postCode.textProperty().bindBidirectional(accountSearchRequest.postcodeProperty());
        view.branch.textProperty().bindBidirectional(accountSearchRequest.branchProperty());
    }

    /**
     * Disables OK because the emptied table has no row left to confirm.
     */
    public void clearAll() {
        getView().accountsTableView.getItems().clear();
        getView().okButton.setDisable(true);
        unbindAndClear(accountSearchRequest.adviserCodeProperty());
        unbindAndClear(accountSearchRequest.accountCodeProperty());
        unbindAndClear(accountSearchRequest.accountNameProperty());
        unbindAndClear(accountSearchRequest.postcodeProperty());
        unbindAndClear(accountSearchRequest.branchProperty());
        unbindAndClear(accountSearchRequest.surnameProperty());
    }

    /**
     * unbind() drops only a one-way binding, so the bidirectional links to the view remain.
     * Setting "" therefore also blanks the matching text field.
     */
    private static void unbindAndClear(StringProperty property) {
        property.unbind();
        property.set("");
    }

    /**
     * Clears first so that the request and the table hold nothing once the dialog is gone.
     */
    public void onClose() {
        clearAll();
        dismiss();
    }

    /**
     * A null row yields a null number and code, and AccountIdProxy.Util decides whether that gives
     * a null id.
     */
    public void onAccountSelect(BrokerAccountDetailProxy accountDetailProxy) {
        String accountNumber = accountDetailProxy != null ? accountDetailProxy.accountNumberProperty().getValue() : null;
        String organisationCode = accountDetailProxy != null ? accountDetailProxy.organisationCodeProperty().getValue() : null;
        AccountIdProxy accountId = AccountIdProxy.Util.create(AccountSourceProxy.BROKER, organisationCode, accountNumber);

        // The full account is fetched asynchronously. The callback and dismiss run only inside
        // onSuccess.
        if (accountId != null) {
            brokerBackOfficeContextProvider.get()
                    .findAccount(accountId)
                    .fire(new AbstractReceiver<AccountProxy>() {
                        @Override
                        public void onSuccess(AccountProxy response) {
                            accountSearchCallback.selectAccount(response);
                            dismiss();
                        }
                    });
        } else {
            // Without an id, the caller is told no account was chosen and the dialog still closes.
            accountSearchCallback.selectAccount(null);
            dismiss();
        }
    }

    public void onSearch() {
        // Old rows are removed first so the table shows only the results of this search.
        getView().accountsTableView.getItems().clear();
        // The table stays disabled while the request is in flight and is enabled again only in
        // onSuccess.
        getView().accountsTableView.setDisable(true);
        brokerBackOfficeContextProvider.get()
                .findAccounts(accountSearchRequest)
                .fire(new AbstractReceiver<List<BrokerAccountDetailProxy>>() {
                    @Override
                    public void onSuccess(List<BrokerAccountDetailProxy> response) {
                        getView().accountsTableView.setDisable(false);
                        getView().accountsTableView.getItems().addAll(response);
                    }
                });
    }
}
