/*
 * Shows a dialog listing the settlement bank accounts of the account currently held in
 * BrokerContext. start opens the dialog through the superclass and then requests those settlement
 * details, and the reply fills the table. Choosing a row passes it to the callback given at
 * creation and then closes the dialog. Cancelling closes it without calling the callback. Because
 * the callback is injected with @Assisted, each caller supplies its own, as the payment controller
 * does through PresenterFactory.
 */
package au.com.bravitro.trademax.client.widget.broker.orders.amend.payment;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerFinSettDetailProxy;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import java.util.List;

import javafx.scene.Node;
import javafx.stage.Stage;
import javafx.util.Callback;

public class SettBankAccountsPresenter extends AbstractDialogFXPresenter<SettBankAccountsView> {

    private final BrokerContext brokerContext;
    private final Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider;
    /**
     * Receives the chosen account. In the payment controller, this callback copies the account
     * into the order detail.
     */
    private final Callback<BrokerFinSettDetailProxy, Void> callback;

    @Inject
    public SettBankAccountsPresenter(SettBankAccountsView view, BrokerContext brokerContext, SceneFactory sceneFactory,
            Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider,
            @Assisted Callback<BrokerFinSettDetailProxy, Void> callback) {
        super(view, sceneFactory);
        this.brokerContext = brokerContext;
        this.brokerBackOfficeContextProvider = brokerBackOfficeContextProvider;
        this.callback = callback;
    }

    @Override
    public void start(Node parent) {
        // The dialog opens before the details request is sent, so the table stays empty until the
        // asynchronous reply arrives.
        super.start(parent);

        AccountIdProxy accountId = brokerContext.getAccountId();
         brokerBackOfficeContextProvider.get().findFinSettlementDetails(accountId)
            .fire(new AbstractReceiver<List<BrokerFinSettDetailProxy>>(){

                @Override
                public void onSuccess(List<BrokerFinSettDetailProxy> response) {
                    setFinSettDetails(response);
                }
        });
    }

    private void setFinSettDetails(List<BrokerFinSettDetailProxy> response) {
        // Replaces all rows with the reply, so a later reply would overwrite the earlier contents.
        getView().finSettTableView.getItems().setAll(response);
    }

    @Override
    protected void configureDialogStage(Stage dialogStage) {
        dialogStage.setTitle("Select Bank Account");
    }

    public void onCancel() {
        dismiss();
    }

    /**
     * The selected item is passed on unchecked. If it is null, the payment controller's
     * updateFinSett clears the order's settlement fields.
     */
    public void onBankAccountSelect(BrokerFinSettDetailProxy selectedItem) {
        // The callback runs before the dialog closes, so the caller updates its data while the
        // dialog is still shown.
        callback.call(selectedItem);
        dismiss();
    }
}
