/*
 * Drives a dialog that searches for broker clients and hands the chosen client's number back to
 * whoever opened it. onSearch reads the view's text fields and asks the back-office context for
 * matching clients. It searches by account number when one is typed, and otherwise by given name,
 * surname, organisation and client type. Each reply replaces the view's table rows and selects the
 * first one. onOK reports the selected client through the optional callback and closes the dialog,
 * while onCancel only closes it.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.client;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.broker.BrokerClientProxy;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import java.util.List;

import javafx.stage.Stage;

import javax.annotation.Nullable;

public class ClientSelectionPresenter extends AbstractDialogFXPresenter<ClientSelectionView> {

    private static final String SCREEN_TITLE = "Client Selection List";

    /**
     * A context is fetched from the provider at the start of each search rather than held for the
     * dialog's lifetime.
     */
    private final Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider;

    /**
     * May be null because it is assisted-injected and marked nullable, so onOK checks it before
     * use.
     */
    private final ClientActionPresenter.ClientActionPresenterCallback callback;

    @Inject
    public ClientSelectionPresenter(ClientSelectionView view, SceneFactory sceneFactory,
                                    Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider,
                                    @Nullable
                                    @Assisted
                                    ClientActionPresenter.ClientActionPresenterCallback callback) {
        super(view, sceneFactory);
        this.brokerBackOfficeContextProvider = brokerBackOfficeContextProvider;
        this.callback = callback;
    }

    @Override
    protected void configureDialogStage(final Stage stage) {
        stage.setTitle(SCREEN_TITLE);
    }

    public void onCancel() {
        dismiss();
    }

    public void onSearch() {

        final BrokerBackOfficeContext backOfficeContext = brokerBackOfficeContextProvider.get();

        String accountNumber = getView().accountNumber.textProperty().get();

        // A non-empty account number takes precedence: any name, organisation or type text is
        // ignored for that search.
        if (!Strings.isNullOrEmpty(accountNumber)) {
            backOfficeContext.findClientByAccount(accountNumber).fire(new AbstractReceiver<List<BrokerClientProxy>>() {
                @Override
                public void onSuccess(List<BrokerClientProxy> response) {
                    setClients(response);
                }
            });
        } else {
            // emptyToNull passes null rather than an empty string to the finder for each criterion
            // the user left blank.
            String firstName = Strings.emptyToNull(getView().givenName.getText());
            String lastName = Strings.emptyToNull(getView().surname.getText());
            String orgName = Strings.emptyToNull(getView().organisationName.getText());
            String clientType = Strings.emptyToNull(getView().clientType.getText());
            backOfficeContext.findClients(firstName, lastName, orgName, clientType)
                    .fire(new AbstractReceiver<List<BrokerClientProxy>>() {
                                      @Override
                                      public void onSuccess(List<BrokerClientProxy> response) {
                                          setClients(response);
                                      }
                                  }
                    );
        }
    }

    /**
     * setAll replaces rather than appends, so an empty response clears the table, and selectFirst
     * then selects nothing.
     */
    private void setClients(List<BrokerClientProxy> response) {
        getView().clientsSelectionTableView.getItems().setAll(response);
        getView().clientsSelectionTableView.getSelectionModel().selectFirst();
    }


    public void onOK(BrokerClientProxy selectedClient) {
        if (callback != null) {
            // With no row selected the callback receives null, so callers must accept a null
            // client number.
            callback.onClientSearch(selectedClient != null ? selectedClient.accountClientNoProperty().get() : null);
        }
        // The dialog closes whether or not a callback was supplied.
        dismiss();
    }

}
