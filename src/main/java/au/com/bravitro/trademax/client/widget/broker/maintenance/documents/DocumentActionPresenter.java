/*
 * Runs the add/update dialog for one broker account document. The constructor either takes an
 * existing document in UPDATE mode or builds a new one in NEW mode. That mode then decides the
 * dialog title, whether the document type can change and which save rules apply. start checks the
 * edit permission, queues lookups for the status and document-type choices, and binds the fields
 * to the proxy once the batch fires. onSave validates, copies the choices into the proxy, and then
 * either stops with an error, asks for confirmation or saves straight away. A successful save
 * notifies listeners and closes the dialog.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.documents;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.broker.BrokerCallStatusProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerDocumentProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerDocumentStatusProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.events.ShowNotificationEvent;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.ComboBoxStringConverter;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.bind.SimpleDateFormatProperty;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.support.validation.CompositeErrorVisualizer;
import au.com.bravitro.trademax.client.support.validation.CssErrorVisualizer;
import au.com.bravitro.trademax.client.support.validation.ErrorInfoPopupVisualizer;
import au.com.bravitro.trademax.client.support.validation.FormValidator;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;
import au.com.bravitro.trademax.client.widget.broker.maintenance.BrokerDBCallMode;
import au.com.bravitro.trademax.client.widget.broker.maintenance.IBrokerUpdate;
import au.com.bravitro.trademax.client.widget.broker.util.CodeTableFieldTypeProxy;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;

import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.stage.Stage;

import javax.annotation.Nullable;
import javax.validation.ValidatorFactory;

import org.apache.shiro.SecurityUtils;

public class DocumentActionPresenter extends AbstractDialogFXPresenter<DocumentActionView> implements IBrokerUpdate {


    private final BrokerContext brokerContext;
    private final Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider;
    /**
     * Either the caller's document or a proxy built in the constructor; onSave writes into it and
     * the same instance is sent to the save call.
     */
    private final BrokerDocumentProxy documentProxy;
    /**
     * Told about each successful save; it may be null, so it is checked before use.
     */
    private final DocumentPresenter.DocumentActionCallback callback;
    private final EventBus eventBus;
    /**
     * Built from the constructor through initFormValidation, so it exists by the time onSave runs.
     */
    private FormValidator<DocumentActionForm> formValidator;

    /**
     * The %s becomes Update or Add in configureDialogStage.
     */
    private static final String SCREEN_TITLE = "Account Document - %s";

    @Inject
    public DocumentActionPresenter(final DocumentActionView view, final SceneFactory sceneFactory, BrokerContext brokerContext, Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider, @Assisted @Nullable BrokerDocumentProxy documentProxy, @Assisted DocumentPresenter.DocumentActionCallback callback, EventBus eventBus, ValidatorFactory validatorFactory) {
        super(view, sceneFactory);
        this.brokerContext= brokerContext;
        this.brokerBackOfficeContextProvider = brokerBackOfficeContextProvider;
        // A null document means the dialog is adding one: the new proxy starts in NEW mode with
        // prevent flag and status code both "N".
        if(documentProxy == null) {
            this.documentProxy = EntityProxy.createProxy(BrokerDocumentProxy.class);
            this.documentProxy.modeProperty().set(BrokerDBCallMode.NEW.getModeValue());
            this.documentProxy.preventProperty().set("N");
            this.documentProxy.statusCodeProperty().set("N");
        } else {
            this.documentProxy = documentProxy;
            // The caller's own instance is switched to UPDATE mode and edited in place, since it
            // is assigned here, not copied.
            this.documentProxy.modeProperty().set(BrokerDBCallMode.UPDATE.getModeValue());
        }
        this.callback = callback;
        this.eventBus = eventBus;
        // Must run after documentProxy is assigned, because the form is seeded from that proxy's
        // document code.
        initFormValidation(validatorFactory);
    }

    @Override
    public void start(Node parent) {
        super.start(parent);
        // Runs before any data arrives, so save is disabled at once for users without
        // document-edit permission.
        applyPermissions();
        BrokerBackOfficeContext backOfficeContext = brokerBackOfficeContextProvider.get();
        // Once the status list is replaced, the proxy's current status is selected; for a new
        // document that is "N".
        backOfficeContext.findCodes(CodeTableFieldTypeProxy.DOC_STATUS.toString())
                .to(new AbstractReceiver<List<BrokerCodeProxy>>() {
                    @Override
                    public void onSuccess(List<BrokerCodeProxy> documentStatuses) {
                        getView().statusTypes.getItems().clear();
                        getView().statusTypes.getItems().addAll(documentStatuses);
                        getView().selectStatusTypeChoiceBoxValue(documentProxy.statusCodeProperty().get());
                    }
                });

        // Document type choices come from findDocumentStatus and are matched against the proxy's
        // document code.
        backOfficeContext.findDocumentStatus()
                .to(new AbstractReceiver<List<BrokerDocumentStatusProxy>>() {
                    @Override
                    public void onSuccess(List<BrokerDocumentStatusProxy> deliveryTypes) {
                        getView().documentTypes.getItems().clear();
                        getView().documentTypes.getItems().addAll(deliveryTypes);
                        getView().selectDocumentTypeChoiceBoxValue(documentProxy.documentCodeProperty().get());
                    }
                });
        // Sends the queued lookups; this receiver binds the view fields to the proxy through
        // populateView.
        backOfficeContext.fire(new AbstractReceiver<Void>() {
            @Override
            public void onSuccess(Void response) {
                populateView();
            }
        });

    }

    @Override
    public void onStop() {
        super.onStop();
        getView().saveButton.visibleProperty().unbind();
        unbindAll();
    }

    private void populateView() {
        // Clears the fields before binding them again to the current proxy.
        unbindAll();
        // The proxy holds the dates as strings, and SimpleDateFormatProperty converts them using a
        // day/month/four-digit-year pattern.
        getView().sentDate.dateValueProperty().bindBidirectional(new SimpleDateFormatProperty(documentProxy.sentDateAsStringProperty(), new SimpleDateFormat("dd/MM/yyyy")));
        getView().receivedDate.dateValueProperty().bindBidirectional(new SimpleDateFormatProperty(documentProxy.receivedDateAsStringProperty(), new SimpleDateFormat("dd/MM/yyyy")));
        getView().notes.textProperty().bindBidirectional(documentProxy.notesProperty());
        getView().reference.textProperty().bindBidirectional(documentProxy.referenceProperty());
        getView().preventOrder.textProperty().bindBidirectional(documentProxy.preventProperty());
        // The prevent flag is shown but read-only; new documents start with "N".
        getView().preventOrder.setEditable(false);
        // An existing document's type cannot be changed. Its current flag is ticked only for a
        // stored "Y" (any case), while a new document defaults to ticked.
        if(isUpdateMode()) {
            getView().documentTypes.setDisable(true);
            getView().currentFlag.selectedProperty().set("Y".equalsIgnoreCase(documentProxy.currentFlagProperty().get()));
        } else {
            getView().currentFlag.selectedProperty().set(true);
        }
    }

    private boolean isUpdateMode() {
        // The mode was set in the constructor, so this stays fixed for the life of the dialog.
        if (BrokerDBCallMode.UPDATE.getModeValue() == documentProxy.modeProperty().get()) {
            return true;
        }
        return false;
    }

    @Override
    protected void configureDialogStage(Stage stage) {
        stage.setTitle(String.format(SCREEN_TITLE, (isUpdateMode() ? "Update" : "Add")));
    }

    public void onCancel() {
        dismiss();
    }

    public void onSave() {
        // Read before validation; if validation passes, the not-blank document type guarantees a
        // selection, so documentCodes is not dereferenced while null.
        BrokerDocumentStatusProxy documentCodes = getView().documentTypes.getSelectionModel().getSelectedItem();
        BrokerCodeProxy statusProxy = getView().statusTypes.getSelectionModel().getSelectedItem();
        if(!formValidator.validate()) {
            return;
        }
        // the warning dialog saves the proxy on confirmation, so it must already hold the form values
        documentProxy.documentCodeProperty().set(documentCodes.statusCodeProperty().get());
        // Status is optional: with no selection the proxy keeps its previous status code.
        if (statusProxy != null) {
            documentProxy.statusCodeProperty().set(statusProxy.codeValueProperty().get());
        }
        // The checkbox is stored as "Y" or "N".
        documentProxy.currentFlagProperty().set(getView().currentFlag.selectedProperty().get() ? "Y" : "N");
        // The account number comes from the shared broker context rather than from a dialog field.
        documentProxy.accountNumberProperty().set(brokerContext.getAccountNumber());
        // The rules depend on mode and type code. Adding with "P" shows error 257 and nothing is
        // saved. Adding with "B", or updating with "P", shows warning 8170, and only its Ok button
        // saves. Any other case saves directly, so an update with type "B" saves without a prompt.
        if(!isUpdateMode()) {
            if ("P".equalsIgnoreCase(documentCodes.statusCodeProperty().get()) ) {
                showError(BigDecimal.valueOf(257));
                return;
            }
            else if ("B".equalsIgnoreCase(documentCodes.statusCodeProperty().get()) ) {
                showWarning(BigDecimal.valueOf(8170));
                return;
            }
        } else
        {
            if ("P".equalsIgnoreCase(documentCodes.statusCodeProperty().get()) ) {
                showWarning(BigDecimal.valueOf(8170));
                return;
            }
        }
        saveDocument(documentProxy);
    }

    private void showWarning(BigDecimal warningCode) {
        // Fetches the message text for the code and then offers Ok and Cancel. Ok saves the proxy
        // onSave already filled, while Cancel leaves that proxy changed but unsaved.
        brokerBackOfficeContextProvider.get().getErrorCodeMessage(warningCode).fire(new AbstractReceiver<BrokerCallStatusProxy>() {
                    @Override
                    public void onSuccess(BrokerCallStatusProxy response) {
                        new MessageBox().showMessage(getView().asNode(), "Warning", String.format("%s", response.messageProperty().get()),
                                MessageBox.ButtonDescriptor.newBuilder("Ok").defaultButton().eventHandler(new EventHandler<ActionEvent>() {
                                    @Override
                                    public void handle(ActionEvent actionEvent) {
                                        saveDocument(documentProxy);
                                    }
                                }).build(),
                                MessageBox.ButtonDescriptor.newBuilder("Cancel").build()
                        );
                    }
                });

    }

    private void showError(BigDecimal errorCode) {
        // Shows the returned status code and message with no buttons; nothing is saved on this
        // path.
        brokerBackOfficeContextProvider.get().getErrorCodeMessage(errorCode).fire(new AbstractReceiver<BrokerCallStatusProxy>() {
            @Override
            public void onSuccess(BrokerCallStatusProxy response) {
                new MessageBox().showMessage(getView().asNode(), "Error", String.format("%s %s ", response.statusCodeProperty().get(), response.messageProperty().get()),
                        new MessageBox.ButtonDescriptor[]{});
            }
        });

    }

    private void saveDocument(final BrokerDocumentProxy documentProxy) {
        // On success it posts a notification, hands the proxy to the callback and closes the
        // dialog. On failure it shows the server's status and message and leaves the dialog open
        // so the user can correct it.
        brokerBackOfficeContextProvider.get().addOrUpdateDocument(documentProxy)
                .fire(new AbstractReceiver<BrokerCallStatusProxy>() {
                    @Override
                    public void onSuccess(BrokerCallStatusProxy response) {
                        if (response.successProperty().get()) {
                            eventBus.post(new ShowNotificationEvent("Document saved."));
                            if (callback != null) {
                                callback.documentUpdated(documentProxy);
                            }
                            onCancel();
                        }
                        else {
                            new MessageBox().showMessage(getView().asNode(), "Error", String.format("%s %s ", response.statusCodeProperty().get(), response.messageProperty().get()),
                                    new MessageBox.ButtonDescriptor[]{});
                        }
                    }
                });
    }
    /**
     * The converter maps the selected combo box item to its status code and no selection to null,
     * which is what makes the not-blank rule fail when nothing is chosen. Errors are shown through
     * CSS and a popup to the right of the combo box.
     */
    private void initFormValidation(ValidatorFactory validatorFactory) {
        DocumentActionForm documentActionForm = new DocumentActionForm(documentProxy);
        formValidator = new FormValidator<DocumentActionForm>(validatorFactory, documentActionForm)
                .bindBidirectionalToString(getView().documentTypes.valueProperty(), documentActionForm.documentTypeProperty(), new ComboBoxStringConverter<BrokerDocumentStatusProxy>() {
                    @Override
                    public String toString(BrokerDocumentStatusProxy documentStatusProxy) {
                        return documentStatusProxy != null ? documentStatusProxy.statusCodeProperty().get() : null;
                    }
                });

        new CompositeErrorVisualizer(new CssErrorVisualizer(), new ErrorInfoPopupVisualizer(Side.RIGHT))
                .addMapping(documentActionForm.documentTypeProperty(), getView().documentTypes)
                .attachTo(formValidator);
    }

    /**
     * After unbinding, the text fields are set to empty strings and the dates to null.
     */
    private void unbindAll() {
        unbindAndClear(getView().notes.textProperty());
        unbindAndClear(getView().reference.textProperty());
        unbindAndClear(getView().preventOrder.textProperty());
        getView().sentDate.dateValueProperty().unbind();
        getView().sentDate.dateValueProperty().set(null);
        getView().receivedDate.dateValueProperty().unbind();
        getView().receivedDate.dateValueProperty().set(null);
    }

    private void unbindAndClear(StringProperty textProperty) {
        textProperty.unbind();
        textProperty.setValue("");
    }

    @Override
    public void applyPermissions() {
        // Save is disabled unless the current Shiro subject holds ACCOUNT_EDIT_DOCUMENTS.
        getView().saveButton.setDisable(!SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_EDIT_DOCUMENTS));
    }
}
