/*
 * Runs an add-or-edit dialog for one account address. The constructor picks the mode: a null proxy
 * is replaced by a fresh proxy in NEW mode, and a supplied proxy is put in UPDATE mode, which
 * isUpdateMode reads back later. start loads the address type codes asynchronously and locks the
 * controls for registered addresses; in update mode it also copies the proxy into the fields.
 * onSave copies the fields back into the same proxy and sends it to the back office. On success it
 * notifies, calls the callback and closes the dialog; on failure it shows the returned status.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.address;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.broker.BrokerAccountAddressProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCallStatusProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.events.ShowNotificationEvent;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;
import au.com.bravitro.trademax.client.widget.broker.maintenance.BrokerDBCallMode;
import au.com.bravitro.trademax.client.widget.broker.maintenance.IBrokerUpdate;
import au.com.bravitro.trademax.client.widget.broker.util.CodeTableFieldTypeProxy;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import java.util.List;

import javafx.scene.Node;
import javafx.stage.Stage;

import javax.annotation.Nullable;

import org.apache.shiro.SecurityUtils;

public class AddressActionPresenter extends AbstractDialogFXPresenter<AddressActionView> implements IBrokerUpdate {

    /**
     * Address type code of a registered address; every comparison with it ignores case.
     */
    public static final String REG_ADDRESS_CODE = "R";
    private final BrokerContext brokerContext;
    private final Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider;
    private final AddressPresenter.AddressActionCallback callback;
    private final EventBus eventBus;
    /**
     * Not final because the constructor may replace a null argument with a new proxy; this one
     * instance is the one filled, saved and handed to the callback.
     */
    private BrokerAccountAddressProxy addressProxy;
    private static final String SCREEN_TITLE = "Address - %s";
    /**
     * Records the same choice as the proxy's mode and is used only for the window title.
     */
    private final boolean edit;

    @Inject
    public AddressActionPresenter(AddressActionView view, SceneFactory sceneFactory,
                                  BrokerContext brokerContext,
                                  Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider,
                                  @Assisted @Nullable BrokerAccountAddressProxy addressProxy,
                                  @Assisted AddressPresenter.AddressActionCallback callback,
                                  EventBus eventBus) {

        super(view, sceneFactory);
        this.addressProxy = addressProxy;
        this.brokerContext = brokerContext;
        this.brokerBackOfficeContextProvider = brokerBackOfficeContextProvider;
        this.callback = callback;
        this.eventBus = eventBus;
        // The mode is stored on the proxy itself, so isUpdateMode is true only when an existing
        // address was passed in, since nothing else in this class changes the mode.
        if (addressProxy == null) {
            this.addressProxy = EntityProxy.createProxy(BrokerAccountAddressProxy.class);
            this.addressProxy.modeProperty().set(BrokerDBCallMode.NEW.getModeValue());
            edit = false;
        } else {
            this.addressProxy = addressProxy;
            this.addressProxy.modeProperty().set(BrokerDBCallMode.UPDATE.getModeValue());
            edit = true;
        }
    }

    @Override
    public void start(Node parent) {
        super.start(parent);
        // Permissions are applied before the code lookup is fired, so the save button's disabled
        // state is set even if the lookup never answers.
        applyPermissions();
        // The fired request is asynchronous. The type list and its selection arrive only in
        // onSuccess, which can run after populateView has already filled the text fields.
        brokerBackOfficeContextProvider.get().findCodes(CodeTableFieldTypeProxy.ADDRESS_TYPE.toString()).fire(new AbstractReceiver<List<BrokerCodeProxy>>() {
            @Override
            public void onSuccess(List<BrokerCodeProxy> addressTypes) {
                getView().addressType.getItems().setAll(addressTypes);
                if (isUpdateMode()) {
                    // In update mode the type whose code value matches the proxy's type code,
                    // ignoring case, is selected. If none matches, nothing is selected.
                    for (BrokerCodeProxy codeProxy : addressTypes) {
                        if (codeProxy.codeValueProperty().get().equalsIgnoreCase(addressProxy.addressTypeCodeProperty().get())) {
                            getView().addressType.getSelectionModel().select(codeProxy);
                            break;
                        }
                    }
                } else {
                    // For a new address the first type is selected. The view's selection listener
                    // then calls showRegistrationAddressControls with that code.
                    getView().addressType.getSelectionModel().selectFirst();
                }
            }
        });

        // This check reads the type code from the proxy, not from the combo box, because the
        // combo's items are not loaded yet at this point.
        getView().disableAddressControls(isRegisteredAddress());

        if (isUpdateMode()) {
            populateView();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases any binding on the save button's visibility when the dialog stops.
        getView().saveButton.visibleProperty().unbind();
    }

    private void populateView() {
        getView().addressLine1.textProperty().set(addressProxy.addressLine1Property().get());
        getView().addressLine2.textProperty().set(addressProxy.addressLine2Property().get());
        getView().addressLine3.textProperty().set(addressProxy.addressLine3Property().get());
        getView().addressLine4.textProperty().set(addressProxy.addressLine4Property().get());
        getView().addressLine5.textProperty().set(addressProxy.addressLine5Property().get());

        String regAddr6 = addressProxy.addressLine6Property().get();

        // Registered address line 6 holds the postcode from position 22 onwards
        if (isRegisteredAddress() && (regAddr6 != null) && (regAddr6.length() > 21)) {
            // Example: a 30-character line 6 shows characters 0–21 in line 6 and characters 22–29
            // in the postcode field.
            getView().addressLine6.textProperty().set(regAddr6.substring(0, 22));
            getView().postCode.textProperty().set(regAddr6.substring(22));
        } else {
            getView().addressLine6.textProperty().set(addressProxy.addressLine6Property().get());
            getView().postCode.textProperty().set(addressProxy.postcodeProperty().get());
        }
        // The type is locked while editing, so an existing address cannot change its type.
        getView().addressType.setDisable(true);
    }

    @Override
    protected void configureDialogStage(Stage stage) {
        // Gives "Address - Edit" for an existing address and "Address - Add" for a new one.
        stage.setTitle(String.format(SCREEN_TITLE, edit ? "Edit" : "Add"));
    }

    private void setCurrentValues() {
        // The account number always comes from the broker context, not from the proxy that was
        // passed in.
        addressProxy.accountNumberProperty().set(brokerContext.getAccountNumber());
        AddressActionView addressActionView = getView();

        addressProxy.addressLine1Property().set(addressActionView.addressLine1.textProperty().get());
        addressProxy.addressLine2Property().set(addressActionView.addressLine2.textProperty().get());
        addressProxy.addressLine3Property().set(addressActionView.addressLine3.textProperty().get());
        addressProxy.addressLine4Property().set(addressActionView.addressLine4.textProperty().get());
        addressProxy.addressLine5Property().set(addressActionView.addressLine5.textProperty().get());

        BrokerCodeProxy addressTypeProxy = addressActionView.addressType.getSelectionModel().getSelectedItem();
        // The type code must be set before isRegisteredAddress is checked below, because that
        // check reads it from the proxy.
        // With nothing selected the proxy keeps the type code it already has.
        if (addressTypeProxy != null) {
            addressProxy.addressTypeCodeProperty().set(addressTypeProxy.codeValueProperty().get());
        }

        addressProxy.addressLine6Property().set(addressActionView.addressLine6.textProperty().get());
        // A registered address reaches this point only when it is new, because onSave returns
        // early when editing one. In that case the postcode field is hidden and the postcode
        // property is left untouched.
        if (!isRegisteredAddress()) {
            addressProxy.postcodeProperty().set(addressActionView.postCode.textProperty().get());
        }
        // Every save marks the address status as "Y".
        addressProxy.addressStatusProperty().set("Y");
    }

    private boolean isUpdateMode() {
        if (BrokerDBCallMode.UPDATE.getModeValue() == addressProxy.modeProperty().get())
            return true;
        else return false;
    }

    private boolean isRegisteredAddress() {
        return REG_ADDRESS_CODE.equalsIgnoreCase(addressProxy.addressTypeCodeProperty().get());
    }

    public void onCancel() {
        dismiss();
    }

    public void onSave() {

        //If address being edited is registered address disable the save.
        if (isUpdateMode() && isRegisteredAddress()) {
            // No request is sent, and the dialog stays open.
            return;
        }


        // The fields must be copied into the proxy before the request is fired, because the
        // request sends that proxy.
        setCurrentValues();
        brokerBackOfficeContextProvider.get().addOrEditAddress(addressProxy).fire(new AbstractReceiver<BrokerCallStatusProxy>() {
            @Override
            public void onSuccess(BrokerCallStatusProxy response) {
                // On success the same proxy instance goes to the callback, and onCancel then
                // closes the dialog through dismiss.
                if (response.successProperty().get()) {
                    eventBus.post(new ShowNotificationEvent("Address saved."));
                    callback.addressUpdated(addressProxy);
                    onCancel();
                } else {
                    // On failure the dialog stays open and shows the status code and message
                    // joined by a space, for example a code of 12 and a message of "Bad line" give
                    // "12 Bad line ".
                    new MessageBox().showMessage(getView().asNode(), "Error", String.format("%s %s ", response.statusCodeProperty().get(), response.messageProperty().get()));
                }
            }
        });
    }

    @Override
    public void applyPermissions() {
        // Save is disabled when the current security subject lacks the address-edit permission. It
        // is only disabled, never hidden.
        getView().saveButton.setDisable(!SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_EDIT_ADDRESS));
    }

    public void showRegistrationAddressControls(String addressType) {

        // True only while adding with a registered type. For example, adding with type "r" gives
        // true and swaps the postcode field for the caret-position display, while editing with
        // type "R" gives false.
        boolean newRegAddress = !isUpdateMode() && REG_ADDRESS_CODE.equalsIgnoreCase(addressType);
        getView().postCode.setVisible(!newRegAddress);
        getView().postcodeLabel.setVisible(!newRegAddress);

        getView().cursorPosition.setVisible(newRegAddress);
        getView().postcodePositionLabel.setVisible(newRegAddress);
    }

}
