/*
 * Runs the dialog for editing an account's business, home, mobile and fax numbers. The constructor
 * takes a clone of the given account data and sets its mode to UPDATE. start binds the view's four
 * text fields to that clone and then focuses the requested field. onSave sends the clone through
 * the back-office context. On a successful call status it notifies the caller's callback, posts a
 * notification and closes the dialog; otherwise it shows the status code and message and leaves
 * the dialog open. Cancelling simply closes it.
 */
package au.com.bravitro.trademax.client.widget.broker.account.crm.phones;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.broker.BrokerAccountDataProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCallStatusProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.events.ShowNotificationEvent;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.widget.broker.account.crm.AccountCRMPresenter;
import au.com.bravitro.trademax.client.widget.broker.maintenance.BrokerDBCallMode;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import javafx.beans.property.Property;
import javafx.scene.Node;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

public class EditPhoneNumbersPresenter extends AbstractDialogFXPresenter<EditPhoneNumbersView> {

    private final Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider;
    private final EventBus eventBus;
    private final PhoneNumberType phoneNumberType;
    private final AccountCRMPresenter.UpdatePhoneNumbersCallback callback;
    /**
     * Every binding and the save request use this copy; the accountData passed in is not used
     * again after the constructor.
     */
    private BrokerAccountDataProxy workingAccountData;

    @Inject
    public EditPhoneNumbersPresenter(EditPhoneNumbersView view,
                                     SceneFactory sceneFactory,
                                     Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider,
                                     EventBus eventBus,
                                     @Assisted @Nullable PhoneNumberType phoneNumberType,
                                     @Assisted @NotNull BrokerAccountDataProxy accountData,
                                     @Assisted AccountCRMPresenter.UpdatePhoneNumbersCallback callback) {
        super(view, sceneFactory);
        this.brokerBackOfficeContextProvider = brokerBackOfficeContextProvider;
        this.eventBus = eventBus;
        this.phoneNumberType = phoneNumberType;
        this.callback = callback;
        this.workingAccountData = EntityProxy.makeClone(accountData);
        // The mode value set here travels with the copy into actionAccountData when the user
        // saves.
        this.workingAccountData.modeProperty().set(BrokerDBCallMode.UPDATE.getModeValue());
    }

    @Override
    public void start(Node parent) {
        super.start(parent);
        // bindBidirectional first copies the proxy value into the field, so the fields open
        // showing the current numbers, and each keystroke writes back to the copy; the mobile
        // field is bound to telexProperty.
        getView().businessPhoneNumber.textProperty().bindBidirectional((Property) workingAccountData.businessPhoneProperty());
        getView().homePhoneNumber.textProperty().bindBidirectional((Property) workingAccountData.privatePhoneProperty());
        getView().mobilePhoneNumber.textProperty().bindBidirectional((Property) workingAccountData.telexProperty());
        getView().fax.textProperty().bindBidirectional((Property) workingAccountData.faxProperty());
        // This runs after the bindings, so selectAll covers the text that has just been loaded.
        getView().init(phoneNumberType);
    }

    public void onSave() {
        brokerBackOfficeContextProvider.get().actionAccountData(workingAccountData).fire(new AbstractReceiver<BrokerAccountDataProxy>() {
            @Override
            public void onSuccess(BrokerAccountDataProxy response) {
                BrokerCallStatusProxy callStatusProxy = response.callStatusProperty().get();
                // Only a successful call status closes the dialog; on failure the edited values
                // stay in place so the user can correct them and save again.
                if (callStatusProxy.successProperty().get()) {
                    callback.onUpdatePhoneNumbers();
                    eventBus.post(new ShowNotificationEvent("Phone numbers updated."));
                    onCancel();
                } else {
                    // With status code 42 and message "Bad account", the second line of the
                    // message reads "Error code 42: Bad account ".
                    new MessageBox().showMessage(getView().asNode(), "Error", new StringBuilder(" Phone numbers cannot be updated, there is a problem with the account.\n")
                            .append(String.format("Error code %s: %s ", callStatusProxy.statusCodeProperty().get(), callStatusProxy.messageProperty().get())).toString(),
                            new MessageBox.ButtonDescriptor[0]);
                }
            }
        });
    }

    public void onCancel() {
        dismiss();
    }
}
