/*
 * Drives a dialog for adding or editing one account distribution record: the communication type,
 * document type, destination reference and distribution server for a document, plus current and
 * original flags and a copy count. The constructor fixes the record being edited and builds a
 * validator that binds the view's controls to a form wrapping that record. start loads the pick
 * lists and two user-level settings from the back-office context, then fills the controls from the
 * record when it is a stored one. Changing the communication or document type reloads lists and
 * presets or locks controls through updateViewControls, steered by printGeneralFlag and
 * accountBranch, which start sets asynchronously. onSave validates, copies the selections back
 * into the record, sends it and closes the dialog on success.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.distribution;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.broker.BrokerAccountDistributionProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerBranchProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCallStatusProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCommunicationProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerDistributionServerProxy;
import au.com.bravitro.trademax.client.domain.broker.CommunicationDestRefProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.events.ShowNotificationEvent;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.ComboBoxStringConverter;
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
import au.com.bravitro.trademax.client.widget.broker.util.CodeTableFieldTypeProxy;

import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import javafx.beans.property.Property;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.stage.Stage;
import javafx.util.converter.BigDecimalStringConverter;

import javax.annotation.Nullable;
import javax.validation.ValidatorFactory;

import org.apache.shiro.SecurityUtils;

/**
 * applyPermissions, the IBrokerUpdate hook, is run by start before any data is loaded and only
 * gates the save button.
 */
public class DistributionActionPresenter extends AbstractDialogFXPresenter<DistributionActionView> implements
                IBrokerUpdate
{

    /**
     * POST selects branch entries as distribution servers and address-type codes as destination
     * references.
     */
    public static final String POST_COMM_TYPE = "POST";
    /**
     * EMAIL also names the distribution-server entry preselected for email CNOT, PORT and STMT
     * documents.
     */
    public static final String EMAIL_COMM_TYPE = "EMAIL";
    /**
     * Key of the user parameter fetched in start; its value is stored in printGeneralFlag.
     */
    public final static String PRINT_GENERAL_FLAG = "PRINT_GENERAL";

    /**
     * Starts empty, so until the user parameter arrives, or if none is returned, it is not "Y" and
     * non-POST communication types are refused. If the returned map lacks the key the field
     * becomes null, which "Y".equalsIgnoreCase also treats as not "Y".
     */
    private String printGeneralFlag = "";
    /**
     * Branch of the current account, loaded in start and preselected as distribution server for
     * POST portfolio and statement documents; an empty reply leaves it empty.
     */
    private String accountBranch = "";

    /**
     * Only the names are used, compared against the code value of the selected or stored delivery
     * type.
     */
    public enum DeliveryType
    {
        CNOT, PORT, STMT;
    }

    /**
     * Supplies the account id for the branch lookup and the account number written into the record
     * on save.
     */
    private final BrokerContext brokerContext;
    /**
     * Each method takes its own context from the provider, attaches requests to it and then calls
     * fire on it.
     */
    private final Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider;

    /**
     * Record being added or edited; never null after construction and also wrapped by the
     * validator's form.
     */
    private final BrokerAccountDistributionProxy distributionProxy;
    /**
     * May be null; onSave checks it before reporting the saved record.
     */
    private final DistributionPresenter.DistributionActionCallback callback;
    private final EventBus eventBus;

    /**
     * Built once in the constructor; onSave refuses to save while it reports errors.
     */
    private FormValidator<DistributionActionForm> formValidator;

    private static final String SCREEN_TITLE = "Account Distribution Maintenance - %s";

    /**
     * A null proxy means a new record: an empty proxy is created and marked NEW, while a supplied
     * proxy is marked UPDATE. Validation is set up last because the form wraps distributionProxy,
     * which must be assigned first. The dialog title and updateView decide Add or Update from the
     * row id, not from this mode.
     */
    @Inject
    public DistributionActionPresenter(final DistributionActionView view, final SceneFactory sceneFactory, BrokerContext brokerContext,
                    Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider, @Assisted @Nullable BrokerAccountDistributionProxy distributionProxy,
                    @Assisted DistributionPresenter.DistributionActionCallback callback, EventBus eventBus, ValidatorFactory validatorFactory)
    {
        super(view, sceneFactory);
        this.brokerContext = brokerContext;
        this.brokerBackOfficeContextProvider = brokerBackOfficeContextProvider;
        if(distributionProxy == null)
        {
            this.distributionProxy = EntityProxy.createProxy(BrokerAccountDistributionProxy.class);
            this.distributionProxy.modeProperty().set(BrokerDBCallMode.NEW.getModeValue());
        }
        else
        {
            this.distributionProxy = distributionProxy;
            this.distributionProxy.modeProperty().set(BrokerDBCallMode.UPDATE.getModeValue());
        }
        this.callback = callback;
        this.eventBus = eventBus;
        initFormValidation(validatorFactory);

    }

    /**
     * Attaches five lookups to one back-office context with to(...) and then calls fire(...) on
     * that context. The lookup receivers fill the settings fields and the choice boxes, and
     * updateView runs from the receiver passed to fire.
     */
    @Override
    public void start(Node parent)
    {
        super.start(parent);
        applyPermissions();
        final BrokerBackOfficeContext backOfficeContext = brokerBackOfficeContextProvider.get();

        backOfficeContext.findUserParameters(PRINT_GENERAL_FLAG).to(new AbstractReceiver<Map<String, String>>()
        {

            @Override
            public void onSuccess(Map<String, String> response)
            {
                // An empty map leaves printGeneralFlag at its empty default.
                if(!response.isEmpty())
                {
                    printGeneralFlag = response.get(PRINT_GENERAL_FLAG);
                }
            }
        });

        backOfficeContext.findBranchForAccount(brokerContext.getAccountId()).to(new AbstractReceiver<String>()
        {

            @Override
            public void onSuccess(String response)
            {
                // Only a non-empty branch replaces the default.
                if(!response.isEmpty())
                {
                    accountBranch = response;
                }
            }
        });

        backOfficeContext.findCommunicationCodes().to(new AbstractReceiver<List<BrokerCommunicationProxy>>()
        {
            @Override
            public void onSuccess(List<BrokerCommunicationProxy> response)
            {
                // Clearing first means a repeated load does not duplicate entries.
                getView().communicationTypes.getItems().clear();
                getView().communicationTypes.getItems().addAll(response);
                final String commType = distributionProxy.communicationTypeProperty().get(); // set existing values if it is exist in db for update
                // New records have no stored type, so nothing is preselected for them.
                if(commType != null) getView().selectCommTypeChoiceBoxValue(commType);
            }
        });

        backOfficeContext.findCodes(CodeTableFieldTypeProxy.DELIVERY_TYPE.toString()).to(new AbstractReceiver<List<BrokerCodeProxy>>()
        {
            @Override
            public void onSuccess(List<BrokerCodeProxy> deliveryTypes)
            {
                getView().documentTypes.getItems().clear();
                getView().documentTypes.getItems().addAll(deliveryTypes);
                // For a new record the stored delivery type is null and that null is passed on to
                // the selection call.
                getView().selectDocumentTypeChoiceBoxValue(distributionProxy.deliveryTypeProperty().get());
            }
        });

        backOfficeContext.findDistributionServers().to(new AbstractReceiver<List<BrokerDistributionServerProxy>>()
        {

            @Override
            public void onSuccess(List<BrokerDistributionServerProxy> response)
            {
                final List<KeyValuePair> distributionServers = KeyValuePairGenerator.toKeyValuePairForDistServer(response);
                // This list is appended to without clearing; for stored POST and EMAIL records the
                // reloads started by updateView clear it and refill it with branch or
                // communication-code entries.
                getView().distributionServerTypes.getItems().addAll(distributionServers);
            }
        });

        // Fires the context the lookups above were attached to; its receiver runs updateView,
        // which fills the controls from the record.
        backOfficeContext.fire(new AbstractReceiver<Void>()
        {

            @Override
            public void onSuccess(Void response)
            {
                updateView();
            }
        });
    }

    @Override
    public void onStop()
    {
        // Releases any binding on the save button's visibility when the dialog stops.
        super.onStop();
        getView().saveButton.visibleProperty().unbind();
    }

    /**
     * Does nothing for a new record. For a stored record it reloads the destination-reference and
     * server lists for POST or EMAIL, sets which controls are editable from the stored delivery
     * type, then copies every stored value into the controls. Other communication types skip both
     * the reload and the enable/disable step.
     */
    private void updateView()
    {
        if(isUpdateMode())
        {
            final String commType = distributionProxy.communicationTypeProperty().get();
            final String delType = distributionProxy.deliveryTypeProperty().get();
            final DistributionActionView view = getView();

            if(POST_COMM_TYPE.equalsIgnoreCase(commType))
            {
                // Passing null skips the follow-up updateViewControls, so the stored values are
                // not replaced by presets.
                findDisributionForPOSTCommType(null);
                // POST with any delivery type other than PORT or STMT, for example CNOT, leaves
                // the four controls editable; PORT and STMT lock them.
                if(!(DeliveryType.PORT.toString().equalsIgnoreCase(delType) || DeliveryType.STMT.toString().equalsIgnoreCase(delType)))
                {
                    view.disable(false, view.destinationRefsTypes, view.originalFlag, view.copies, view.distributionServerTypes);
                }
                else
                {
                    view.disable(true, view.destinationRefsTypes, view.originalFlag, view.copies, view.distributionServerTypes);
                }

            }
            else if(EMAIL_COMM_TYPE.equalsIgnoreCase(commType))
            {
                // Null makes the lookup use the record's stored communication type and reselect
                // the stored server.
                findDisributionForOtherCommType(null);
                // EMAIL with CNOT keeps the destination reference and original flag editable,
                // while copies and the server are locked with EMAIL preselected.
                if(DeliveryType.CNOT.toString().equalsIgnoreCase(delType))
                {
                    getView().currentFlag.selectedProperty().set(true);
                    getView().originalFlag.selectedProperty().set(false);
                    getView().copies.textProperty().set("1");
                    getView().selectChoiceBoxValue(getView().distributionServerTypes, EMAIL_COMM_TYPE);
                    view.disable(false, view.destinationRefsTypes, view.originalFlag);
                    view.disable(true, view.copies, view.distributionServerTypes);
                }
                else if(DeliveryType.PORT.toString().equalsIgnoreCase(delType) || DeliveryType.STMT.toString().equalsIgnoreCase(delType))
                {
                    getView().currentFlag.selectedProperty().set(true);
                    getView().originalFlag.selectedProperty().set(false);
                    getView().copies.textProperty().set("1");
                    getView().selectChoiceBoxValue(getView().distributionServerTypes, EMAIL_COMM_TYPE);
                    // For PORT and STMT the original flag is locked as well, so only the
                    // destination reference can change.
                    view.disable(true, view.originalFlag, view.copies, view.distributionServerTypes);
                    view.disable(false, view.destinationRefsTypes);
                }
                else
                {
                    view.disable(false, view.destinationRefsTypes, view.originalFlag, view.copies, view.distributionServerTypes);
                }

            }
            // These assignments run after the presets above and override them; a stored copies
            // value of "3" replaces the preset "1", and only the enabled or disabled states
            // survive. "Y" checks the box, anything else, null included, clears it.
            getView().currentFlag.selectedProperty().set("Y".equals(distributionProxy.currentFlagProperty().get()));
            getView().originalFlag.selectedProperty().set("Y".equals(distributionProxy.originalProperty().get()));
            getView().copies.textProperty().set(distributionProxy.copiesProperty().get());
            getView().selectCommTypeChoiceBoxValue(distributionProxy.communicationTypeProperty().get());
            getView().selectDocumentTypeChoiceBoxValue(distributionProxy.deliveryTypeProperty().get());
            // The reload receivers select the stored keys again after refilling their lists.
            getView().selectChoiceBoxValue(getView().destinationRefsTypes, distributionProxy.destinationRefProperty().get());
            getView().selectChoiceBoxValue(getView().distributionServerTypes, distributionProxy.distributionServerProperty().get());

        }

    }

    /**
     * Loads POST choices: address-type codes as destination references and branches as
     * distribution servers, each list cleared, refilled and set to the record's stored key. A
     * non-empty selectedCommType also runs updateViewControls from the receiver of the fired
     * branch request, applying POST presets for the selected document type.
     */
    private void findDisributionForPOSTCommType(final String selectedCommType)
    {
        final BrokerBackOfficeContext backOfficeContext = brokerBackOfficeContextProvider.get();

        backOfficeContext.findCodes(CodeTableFieldTypeProxy.ADDRESS_TYPE.toString()).to(new AbstractReceiver<List<BrokerCodeProxy>>()
        {
            @Override
            public void onSuccess(List<BrokerCodeProxy> deliveryTypes)
            {
                final List<KeyValuePair> keyValuePairs = KeyValuePairGenerator.toKeyValuePairForAddress(deliveryTypes);
                getView().destinationRefsTypes.getItems().clear();
                getView().destinationRefsTypes.getItems().addAll(keyValuePairs);
                getView().selectChoiceBoxValue(getView().destinationRefsTypes, distributionProxy.destinationRefProperty().get());
            }
        });

        backOfficeContext.findBranch().to(new AbstractReceiver<List<BrokerBranchProxy>>()
        {
            @Override
            public void onSuccess(List<BrokerBranchProxy> response)
            {
                final List<KeyValuePair> keyValuePairs = KeyValuePairGenerator.toKeyValuePairForBranch(response);
                getView().distributionServerTypes.getItems().clear();
                getView().distributionServerTypes.getItems().addAll(keyValuePairs);
                getView().selectChoiceBoxValue(getView().distributionServerTypes, distributionProxy.distributionServerProperty().get());
            }
        });
        // This second branch request is the one fired; its receiver only applies the control
        // rules, since the list is filled by the receiver attached above.
        backOfficeContext.findBranch().fire(new AbstractReceiver<List<BrokerBranchProxy>>()
        {
            @Override
            public void onSuccess(List<BrokerBranchProxy> response)
            {
                if(!Strings.isNullOrEmpty(selectedCommType))
                {
                    updateViewControls(selectedCommType);
                }
            }
        });
    }

    /**
     * Loads choices for a non-POST communication type: the destination references for that type
     * and the communication codes as distribution servers. With a null newCommType it uses the
     * record's stored type and reselects the stored server; with a new type it selects that type
     * in the server list and then runs updateViewControls.
     */
    private void findDisributionForOtherCommType(final String newCommType)
    {
        final BrokerBackOfficeContext backOfficeContext = brokerBackOfficeContextProvider.get();
        // newCommType takes precedence, so switching an EMAIL record to another type queries that
        // other type's destination references.
        final String commType = newCommType != null ? newCommType : distributionProxy.communicationTypeProperty().get();

        backOfficeContext.findCommunicationDestRef(commType, true).to(new AbstractReceiver<List<CommunicationDestRefProxy>>()
        {
            @Override
            public void onSuccess(List<CommunicationDestRefProxy> response)
            {
                final List<KeyValuePair> keyValuePairs = KeyValuePairGenerator.toKeyValuePairForDestinationRef(response);
                getView().destinationRefsTypes.getItems().clear();
                getView().destinationRefsTypes.getItems().addAll(keyValuePairs);
                getView().selectChoiceBoxValue(getView().destinationRefsTypes, distributionProxy.destinationRefProperty().get());
            }
        });

        backOfficeContext.findCommunicationCodes().to(new AbstractReceiver<List<BrokerCommunicationProxy>>()
        {
            @Override
            public void onSuccess(List<BrokerCommunicationProxy> response)
            {
                final List<KeyValuePair> keyValuePairs = KeyValuePairGenerator.toKeyValuePairForCommCodes(response);
                getView().distributionServerTypes.getItems().clear();
                getView().distributionServerTypes.getItems().addAll(keyValuePairs);
                // An empty string is treated like null here, reselecting the stored server.
                if(Strings.isNullOrEmpty(newCommType))
                {
                    getView().selectChoiceBoxValue(getView().distributionServerTypes, distributionProxy.distributionServerProperty().get());
                }
                else
                {
                    getView().selectChoiceBoxValue(getView().distributionServerTypes, newCommType);
                }
            }
        });

        backOfficeContext.findBranch().fire(new AbstractReceiver<List<BrokerBranchProxy>>()
        {
            @Override
            public void onSuccess(List<BrokerBranchProxy> response)
            {
                if(!Strings.isNullOrEmpty(newCommType))
                {
                    updateViewControls(newCommType);
                }
            }
        });
    }

    /**
     * Update mode depends only on the record having a table row id, so a supplied record without a
     * row id is handled as new here even though the constructor marked it UPDATE.
     */
    private boolean isUpdateMode()
    {
        if(distributionProxy.tableRowIDProperty() != null && distributionProxy.tableRowIDProperty().get() != null)
        {
            return true;
        }
        return false;
    }

    /**
     * Produces "Account Distribution Maintenance - Update" for a record with a row id, otherwise
     * "Account Distribution Maintenance - Add".
     */
    @Override
    protected void configureDialogStage(Stage stage)
    {
        final String additional = isUpdateMode() ? "Update" : "Add";
        stage.setTitle(String.format(SCREEN_TITLE, additional));
    }

    /**
     * Copies the chosen values back into the record before sending. Every choice box needs a
     * selection or getSelectedItem returns null and the call fails; onSave calls this only after
     * the validator accepts the form, whose four choice-box bindings carry required messages.
     * Document and delivery type both take the selected document type's code value, the flags
     * become "Y" or "N", and copies is stored as the raw text.
     */
    private void setCurrentValues()
    {
        final DistributionActionView communicationView = getView();
        distributionProxy.communicationTypeProperty()
                        .set(communicationView.communicationTypes.getSelectionModel().getSelectedItem().typeProperty().get());
        distributionProxy.destinationRefProperty().set((communicationView.destinationRefsTypes.getSelectionModel().getSelectedItem().getKey()));
        distributionProxy.documentProperty().set(communicationView.documentTypes.getSelectionModel().getSelectedItem().codeValueProperty()
                        .get());
        distributionProxy.distributionServerProperty().set(communicationView.distributionServerTypes.getSelectionModel().getSelectedItem().getKey());
        distributionProxy.accountNumberProperty().set(brokerContext.getAccountNumber());
        distributionProxy.currentFlagProperty().set(communicationView.currentFlag.selectedProperty().get() == true ? "Y" : "N");
        distributionProxy.originalProperty().set(communicationView.originalFlag.selectedProperty().get() == true ? "Y" : "N");
        distributionProxy.copiesProperty().set(communicationView.copies.textProperty().get());
        distributionProxy.deliveryTypeProperty().set(
                        communicationView.documentTypes.getSelectionModel().getSelectedItem().codeValueProperty().get());
    }

    /**
     * Closes the dialog without writing anything; onSave also uses it to close after a successful
     * save.
     */
    public void onCancel()
    {
        dismiss();
    }

    /**
     * Stops on any validation error and leaves the dialog open. A successful reply posts a
     * notification, hands the record to the callback if there is one and closes the dialog; a
     * failed reply shows the status code and message joined by a space, e.g. status 500 with
     * message "Failed" is shown as "500 Failed ".
     */
    public void onSave()
    {
        if(!formValidator.validate())
        {
            return;
        }
        setCurrentValues();
        // send request
        brokerBackOfficeContextProvider.get().addOrUpdateDistribution(distributionProxy).fire(new AbstractReceiver<BrokerCallStatusProxy>()
        {
            @Override
            public void onSuccess(BrokerCallStatusProxy response)
            {

                if(response.successProperty().get())
                {
                    eventBus.post(new ShowNotificationEvent("Account distribution saved."));
                    if(callback != null)
                    {
                        callback.distributionUpdated(distributionProxy);
                    }
                    onCancel(); // close view after successful update or add
                }
                else
                {
                    new MessageBox().showMessage(getView().asNode(), "Error", String.format("%s %s ", response.statusCodeProperty().get(),
                                    response.messageProperty().get()));
                }
            }
        });

    }

    /**
     * POST reloads lists and applies presets only for a new record or when the choice differs from
     * the stored type, so reselecting the stored POST type of an existing record keeps its values.
     * POST is matched case-sensitively here. Any other type reloads only when printGeneralFlag is
     * "Y", ignoring case; otherwise this handler does nothing.
     */
    public void onCommunicationTypeChange(BrokerCommunicationProxy communicationTypeProxy)
    {
        final String selectedCommType = communicationTypeProxy.typeProperty().get();
        final String originalCommType = distributionProxy.communicationTypeProperty().get();

        if(POST_COMM_TYPE.equals(selectedCommType))
        {
            if(!isUpdateMode() || !selectedCommType.equals(originalCommType))
            {
                findDisributionForPOSTCommType(selectedCommType);
            }
        }
        else
        {
            if("Y".equalsIgnoreCase(printGeneralFlag))
            {
                findDisributionForOtherCommType(selectedCommType);
            }
        }
    }

    /**
     * Applies the editing rules for a communication type and the currently selected document type;
     * with no document type selected it returns without changes.
     */
    private void updateViewControls(String commType)
    {

        final DistributionActionView view = getView();
        if(view.documentTypes.getSelectionModel().getSelectedItem() == null)
        {
            return;
        }

        final String originalCommType = distributionProxy.communicationTypeProperty().get();
        final String delType = view.documentTypes.getSelectionModel().getSelectedItem().codeValueProperty().get();

        if(POST_COMM_TYPE.equals(commType))
        {
            // The server list is enabled first, undoing a lock set by an earlier non-POST choice.
            view.disable(false, view.distributionServerTypes);
            // For an existing record keeping its stored POST type only the server list is touched,
            // so the other stored values remain.
            if(!isUpdateMode() || !commType.equals(originalCommType))
            {
                // CNOT presets one current, non-original copy but leaves all four controls
                // editable.
                if(DeliveryType.CNOT.toString().equals(delType))
                {
                    view.currentFlag.selectedProperty().set(true);
                    view.originalFlag.selectedProperty().set(false);
                    view.copies.textProperty().set("1");
                    view.disable(false, view.destinationRefsTypes, view.originalFlag, view.copies, view.distributionServerTypes);
                }
                else if(DeliveryType.PORT.toString().equalsIgnoreCase(delType) || DeliveryType.STMT.toString().equalsIgnoreCase(delType))
                {
                    // PORT and STMT fix the destination reference to the "Z" entry and the server
                    // to the account's branch, then lock all four controls.
                    getView().selectChoiceBoxValue(getView().destinationRefsTypes, "Z");
                    view.currentFlag.selectedProperty().set(true);
                    view.originalFlag.selectedProperty().set(false);
                    view.copies.textProperty().set("1");
                    view.selectChoiceBoxValue(getView().distributionServerTypes, this.accountBranch);
                    view.disable(true, view.destinationRefsTypes, view.originalFlag, view.copies, view.distributionServerTypes);
                }
                else
                {
                    view.disable(false, view.destinationRefsTypes, view.originalFlag, view.copies, view.distributionServerTypes);
                }
            }
        }
        else
        {
            // Non-POST types are allowed only when the user parameter is "Y"; otherwise the text
            // for error code 4068 is fetched from the server and shown.
            if("Y".equalsIgnoreCase(printGeneralFlag))
            {
                // Every allowed non-POST type locks the server list here, though the branch for
                // other delivery types below enables it again.
                view.disable(true, view.distributionServerTypes);

                // Allowed non-POST types other than EMAIL get only the server lock above.
                if(EMAIL_COMM_TYPE.equals(commType))
                {
                    if(DeliveryType.CNOT.toString().equals(delType))
                    {
                        view.currentFlag.selectedProperty().set(true);
                        view.originalFlag.selectedProperty().set(false);
                        view.copies.textProperty().set("1");
                        view.disable(false, view.destinationRefsTypes, view.originalFlag);
                        view.disable(true, view.copies, view.distributionServerTypes);
                        // Focus goes to the destination reference, which stays editable.
                        view.destinationRefsTypes.requestFocus();
                        view.selectChoiceBoxValue(view.distributionServerTypes, EMAIL_COMM_TYPE);
                    }
                    else if(DeliveryType.PORT.toString().equalsIgnoreCase(delType) || DeliveryType.STMT.toString().equalsIgnoreCase(delType))
                    {
                        view.selectChoiceBoxValue(view.distributionServerTypes, EMAIL_COMM_TYPE);
                        view.currentFlag.selectedProperty().set(true);
                        view.originalFlag.selectedProperty().set(false);
                        view.copies.textProperty().set("1");
                        view.disable(true, view.copies, view.distributionServerTypes, view.originalFlag);
                        view.disable(false, view.destinationRefsTypes);
                        view.destinationRefsTypes.requestFocus();
                    }
                    else
                    {
                        // Other delivery types leave everything editable, including the server
                        // list locked above.
                        view.disable(false, view.destinationRefsTypes, view.originalFlag, view.copies, view.distributionServerTypes);
                    }

                }
            }
            else
            {
                final BrokerBackOfficeContext brokerBackOfficeContext = brokerBackOfficeContextProvider.get();
                brokerBackOfficeContext.getErrorCodeMessage(BigDecimal.valueOf(4068)).fire(new AbstractReceiver<BrokerCallStatusProxy>()
                {
                    @Override
                    public void onSuccess(BrokerCallStatusProxy response)
                    {
                        new MessageBox().showMessage(getView().asNode(), "Error", String.format("%s %s ", response.statusCodeProperty().get(),
                                        response.messageProperty().get()));
                    }
                });
            }
        }
    }

    /**
     * Reapplies the rules for the selected communication type; with no communication type chosen
     * nothing changes.
     */
    public void onDeliveryTypeChange()
    {
        final BrokerCommunicationProxy communicationProxy = getView().communicationTypes.getSelectionModel().getSelectedItem();
        if(communicationProxy != null && communicationProxy.typeProperty() != null)
        {
            updateViewControls(communicationProxy.typeProperty().get());
        }

    }

    /**
     * Wraps the record in a DistributionActionForm and binds each control to the matching form
     * property. The converters turn a selected item into the string the form keeps: the type for
     * communication codes, the key for server and destination-reference pairs, the code value for
     * document types. Copies is bound through a BigDecimal converter with the message "Copies must
     * be a number.", so "2" converts and text BigDecimal cannot parse, such as "two", gets that
     * message.
     */
    private void initFormValidation(ValidatorFactory validatorFactory)
    {
        final DistributionActionForm distributionActionForm = new DistributionActionForm(distributionProxy);

        formValidator =
                        new FormValidator(validatorFactory, distributionActionForm)
                                        .bindBidirectionalToString(
                                                        getView().communicationTypes.valueProperty(),
                                                        (Property<?>) distributionActionForm.communicationTypeProperty(),
                                                        new ComboBoxStringConverter<BrokerCommunicationProxy>()
                                                        {

                                                            @Override
                                                            public String toString(BrokerCommunicationProxy commProxy)
                                                            {
                                                                // A cleared selection converts to null instead of
                                                                // failing; the same holds for the other three
                                                                // converters.
                                                                return commProxy != null ? commProxy.typeProperty().get() : null;
                                                            }
                                                        }, "Communication type  is required.")
                                        .bindBidirectionalToString(
                                                        getView().distributionServerTypes.valueProperty(),
                                                        (Property<?>) distributionActionForm.distributionServerProperty(),
                                                        new ComboBoxStringConverter<KeyValuePair>()
                                                        {

                                                            @Override
                                                            public String toString(KeyValuePair keyValuePair)
                                                            {
                                                                return keyValuePair != null ? keyValuePair.getKey() : null;
                                                            }
                                                        }, "Distribution is required.")
                                        .bindBidirectionalToString(
                                                        getView().destinationRefsTypes.valueProperty(),
                                                        (Property<?>) distributionActionForm.destinationReferenceProperty(),
                                                        new ComboBoxStringConverter<KeyValuePair>()
                                                        {

                                                            @Override
                                                            public String toString(KeyValuePair keyValuePair)
                                                            {
                                                                return keyValuePair != null ? keyValuePair.getKey() : null;
                                                            }
                                                        }, "Destination Reference is required.")
                                        .bindBidirectionalToString(
                                                        getView().documentTypes.valueProperty(),
                                                        (Property<?>) distributionActionForm.documentTypeProperty(),
                                                        new ComboBoxStringConverter<BrokerCodeProxy>()
                                                        {

                                                            @Override
                                                            public String toString(BrokerCodeProxy brokerCodeProxy)
                                                            {
                                                                return brokerCodeProxy != null ? brokerCodeProxy.codeValueProperty().get() : null;
                                                            }
                                                        }, "Document Type is required.")
                                        .bindBidirectional(getView().copies.textProperty(),
                                                        distributionActionForm.copiesProperty(), new BigDecimalStringConverter(),
                                                        "Copies must be a number.");

        // Errors are styled through CSS and also shown in a popup to the right of the control;
        // each mapping ties a form property to the control that displays its error.
        new CompositeErrorVisualizer(new CssErrorVisualizer(), new ErrorInfoPopupVisualizer(Side.RIGHT))
                        .addMapping((Property<?>) distributionActionForm.communicationTypeProperty(), getView().communicationTypes)
                        .addMapping((Property<?>) distributionActionForm.distributionServerProperty(), getView().distributionServerTypes)
                        .addMapping((Property<?>) distributionActionForm.documentTypeProperty(), getView().documentTypes)
                        .addMapping((Property<?>) distributionActionForm.destinationReferenceProperty(), getView().destinationRefsTypes)
                        .addMapping((Property<?>) distributionActionForm.copiesProperty(), getView().copies).attachTo(formValidator);

    }

    @Override
    public void applyPermissions()
    {
        // Checks the current Shiro subject; without ACCOUNT_EDIT_DISTRIBUTION the save button is
        // disabled.
        getView().saveButton.setDisable(!SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_EDIT_DISTRIBUTION));
    }

}
