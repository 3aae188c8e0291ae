/*
 * Runs the add-or-update contact dialog. The constructor fixes the record and its mode: a fresh
 * NEW record when none is given, otherwise the given one in UPDATE mode. It also wires the name
 * validator. start fills the fields in update mode. onSave copies the fields into the record,
 * validates, and sends the record to the back office. On success it posts a notification on the
 * event bus, calls the caller's callback and closes. A failed status keeps the dialog open and
 * shows the status code and message in a message box.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.contact;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.broker.BrokerCallStatusProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerContactProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.events.ShowNotificationEvent;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.support.validation.CompositeErrorVisualizer;
import au.com.bravitro.trademax.client.support.validation.CssErrorVisualizer;
import au.com.bravitro.trademax.client.support.validation.ErrorInfoPopupVisualizer;
import au.com.bravitro.trademax.client.support.validation.FormValidator;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;
import au.com.bravitro.trademax.client.widget.broker.maintenance.BrokerDBCallMode;
import au.com.bravitro.trademax.client.widget.broker.maintenance.IBrokerUpdate;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.stage.Stage;

import javax.annotation.Nullable;
import javax.validation.ValidatorFactory;

import org.apache.shiro.SecurityUtils;

public class ContactActionPresenter extends AbstractDialogFXPresenter<ContactActionView> implements IBrokerUpdate{
    private final BrokerContext brokerContext;

    private final Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider;

    private final ContactsPresenter.AddContactCallback callback;
    private final EventBus eventBus;
    /**
     * Non-null after construction, since a null argument is replaced by a fresh proxy. This same
     * object is filled by setCurrentValues and sent on save.
     */
    private BrokerContactProxy brokerContactProxy;
    private final ValidatorFactory validatorFactory;
    private ContactActionForm addContactForm;
    private FormValidator<ContactActionForm> formValidator;

    @Inject
    public ContactActionPresenter(ContactActionView view,
                                  SceneFactory sceneFactory,
                                  BrokerContext brokerContext,
                                  Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider,
                                  @Assisted @Nullable BrokerContactProxy brokerContactProxy,
                                  @Assisted ContactsPresenter.AddContactCallback callback,
                                  EventBus eventBus,
                                  ValidatorFactory validatorFactory)
    {
        super(view, sceneFactory);
        this.brokerContactProxy = brokerContactProxy;
        this.brokerContext = brokerContext;
        this.brokerBackOfficeContextProvider = brokerBackOfficeContextProvider;
        this.callback = callback;
        this.eventBus = eventBus;
        this.validatorFactory = validatorFactory;
        // The mode is stored on the record itself, so it travels with the service call; start
        // reads it back to decide whether to prefill the view.
        if (brokerContactProxy == null) {
            this.brokerContactProxy = EntityProxy.createProxy(BrokerContactProxy.class);
            this.brokerContactProxy.modeProperty().set(BrokerDBCallMode.NEW.getModeValue());
        } else {
            this.brokerContactProxy = brokerContactProxy;
            this.brokerContactProxy.modeProperty().set(BrokerDBCallMode.UPDATE.getModeValue());
        }
        // Must follow super(...) because it reads the view's name field.
        initValidator();
    }

    @Override
    public void start(Node parent) {
        super.start(parent);
        applyPermissions();
        // New contacts keep the view's default label and empty fields.
        if(BrokerDBCallMode.UPDATE.getModeValue() == brokerContactProxy.modeProperty().get()) {
            getView().setLabel("Update Contact");
            getView().name.textProperty().set(brokerContactProxy.nameProperty().get());
            getView().phone.textProperty().set(brokerContactProxy.telephoneNumberProperty().get());
            getView().reason.textProperty().set(brokerContactProxy.reasonProperty().get());
            // Only a flag equal to Y, ignoring case, ticks the box; null or any other value leaves
            // it clear.
            getView().currentClient.selectedProperty().set("Y".equalsIgnoreCase(brokerContactProxy.currentFlagProperty().get()));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        getView().saveButton.visibleProperty().unbind();
    }

    @Override
    protected void configureDialogStage(Stage stage) {
        // Binding the title to the label keeps the window title in step with setLabel, for example
        // Update Contact in update mode.
        stage.titleProperty().bind(getView().contactActionLabel.textProperty());
    }

    private void setCurrentValues(){
        final ContactActionView contactView= getView();
        // A ticked box becomes Y and an unticked one N, the reverse of the mapping in start.
        brokerContactProxy.currentFlagProperty().set(contactView.currentClient.selectedProperty().get()?"Y":"N");
        brokerContactProxy.nameProperty().set(contactView.name.textProperty().get());
        brokerContactProxy.reasonProperty().set(contactView.reason.textProperty().get());
        brokerContactProxy.telephoneNumberProperty().set(contactView.phone.textProperty().get());
        // The account number comes from the shared broker context, not the view, so the contact is
        // saved against whichever account that context holds.
        brokerContactProxy.accountNumberProperty().set(brokerContext.getAccountNumber());
    }

    public void onCancel(){
        dismiss();
    }

    private void initValidator(){

        addContactForm = new ContactActionForm();

        formValidator = new FormValidator<ContactActionForm>(validatorFactory, addContactForm);

        // The two-way binding keeps the form's name in step with the text field, so the validator
        // sees the current text.
        formValidator.bindBidirectional(getView().name.textProperty(), addContactForm.nameProperty());
        // Maps the form's name property to the name field, so validation failures on the name are
        // shown on that field through both visualizers.
        new CompositeErrorVisualizer(
                new CssErrorVisualizer(),
                new ErrorInfoPopupVisualizer(Side.RIGHT))
                .addMapping(addContactForm.nameProperty(), getView().name)
                .attachTo(formValidator);
    }

    private boolean validForm(){
        // setCurrentValues has just copied the field into the record, so the form checks exactly
        // the value that will be sent.
        addContactForm.update(brokerContactProxy);
        return formValidator.validate();
    }

    public void onSave() {
        setCurrentValues();
        // Validation runs after the record has been updated. A failed check therefore leaves the
        // record changed but nothing sent, and pressing Save again repeats both steps.
        if (!validForm()) {return;}
        brokerBackOfficeContextProvider.get().addOrUpdateContact(brokerContactProxy).fire(new AbstractReceiver<BrokerCallStatusProxy>() {
            @Override
            public void onSuccess(BrokerCallStatusProxy response) {
                // Success is a flag inside the returned status, so a save the back office rejects
                // still arrives in onSuccess.
                if (response.successProperty().get()) {
                    eventBus.post(new ShowNotificationEvent("Contact saved."));
                    // The callback gets the edited record before the dialog closes; onCancel is
                    // reused here only to dismiss.
                    callback.contactUpdated(brokerContactProxy);
                    onCancel();
                } else {
                    // For example, code E1 with message Bad name shows as "E1 Bad name " with no
                    // buttons, and the dialog stays open.
                    new MessageBox().showMessage(getView().asNode(),
                            "Error",
                            String.format("%s %s ", response.statusCodeProperty().get(), response.messageProperty().get()),
                            new MessageBox.ButtonDescriptor[0]);
                }
            }
        });
    }

    @Override
    public void applyPermissions() {
        // Only Save is gated; the fields stay editable without the permission.
        getView().saveButton.setDisable(!SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_EDIT_CONTACT_DETAILS));
    }
}
