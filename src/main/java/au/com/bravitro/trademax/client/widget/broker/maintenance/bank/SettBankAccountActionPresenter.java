/*
 * Runs a dialog that adds or updates one settlement bank account record for the broker account
 * held in the broker context. The constructor fixes the mode: with no record passed it creates a
 * fresh proxy in NEW mode, otherwise it edits the given one in UPDATE mode. start attaches lookups
 * for code lists, settlement types and, only when adding, defaults to one back-office context,
 * then fires it; that final receiver selects the stored values and binds the view's flags and text
 * fields to the proxy, and onStop removes those bindings. onSave validates, copies the choice box
 * selections into the proxy, sends it and reports the returned call status. The hold reason, BSB
 * and settlement type handlers fetch further data to adjust the form.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.bank;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.broker.BrokerBSBDetailProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCallStatusProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerFinSettDefaultProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerFinSettDetailProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerFinSettlementPropertiesProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerFinSettlementProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.events.ShowNotificationEvent;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;
import au.com.bravitro.trademax.client.widget.broker.maintenance.BrokerDBCallMode;
import au.com.bravitro.trademax.client.widget.broker.util.CodeTableFieldTypeProxy;
import au.com.bravitro.trademax.client.widget.broker.util.YesNoFlagBooleanProperty;

import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.stage.Stage;

import javax.annotation.Nullable;

import org.apache.shiro.SecurityUtils;

public class SettBankAccountActionPresenter extends AbstractDialogFXPresenter<SettBankAccountActionView> {

    /**
     * Supplies the account id used for the defaults lookup and the account number stamped onto the
     * record before every save.
     */
    private final BrokerContext brokerContext;
    /**
     * A context is taken with get() per operation; start keeps one instance so every request it
     * attaches belongs to the context it later fires.
     */
    private final Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider;
    /**
     * The record being edited. Its mode property is the only thing isUpdateMode reads, and the
     * view's text fields and check boxes are bound to it.
     */
    private final BrokerFinSettDetailProxy settDetailProxy;
    /**
     * Receives the record returned by the server after a save that succeeds or ends in one of the
     * warning codes.
     */
    private final SettBankAccountsPresenter.SettBankAccountActionCallback callback;
    private final EventBus eventBus;

    /**
     * Built from the view in the constructor; onFinancialSettTypeChange later gives it the
     * properties of the chosen settlement type.
     */
    private SettBankAccountActionValidator validator = null;
    private static final String SCREEN_TITLE = "Bank Details - %s";

    /**
     * Code tables requested in a single findCodes call; fillCombos reads the response map under
     * each of these keys.
     */
    private static List<CodeTableFieldTypeProxy> CODE_TABLE_FIELDS = Arrays.asList(CodeTableFieldTypeProxy.REC_GEN_METHOD,
            CodeTableFieldTypeProxy.PAY_GEN_METHOD,
            CodeTableFieldTypeProxy.SETT_GROUP,
            CodeTableFieldTypeProxy.HOLD_REASON,
            CodeTableFieldTypeProxy.CMT_FUND);

    @Inject
    public SettBankAccountActionPresenter(final SettBankAccountActionView view,
                                          final SceneFactory sceneFactory,
                                          final BrokerContext brokerContext,
                                          final Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider,
                                          @Assisted @Nullable BrokerFinSettDetailProxy settDetailProxy,
                                          @Assisted SettBankAccountsPresenter.SettBankAccountActionCallback callback,
                                          final EventBus eventBus) {
        super(view, sceneFactory);
        this.brokerContext = brokerContext;
        this.brokerBackOfficeContextProvider = brokerBackOfficeContextProvider;
        // A null record means the dialog is adding, so an empty proxy is created to hold the new
        // values.
        if (settDetailProxy == null) {
            this.settDetailProxy = EntityProxy.createProxy(BrokerFinSettDetailProxy.class);
            this.settDetailProxy.modeProperty().set(BrokerDBCallMode.NEW.getModeValue());
        } else {
            this.settDetailProxy = settDetailProxy;
            this.settDetailProxy.modeProperty().set(BrokerDBCallMode.UPDATE.getModeValue());
        }
        this.callback = callback;
        this.eventBus = eventBus;
        this.validator = new SettBankAccountActionValidator(getView());
    }


    @Override
    public void start(Node parent) {
        super.start(parent);
        applyPermission();
        final BrokerBackOfficeContext backOfficeContext = brokerBackOfficeContextProvider.get();

        backOfficeContext.findCodes(CODE_TABLE_FIELDS).to(new AbstractReceiver<Map<CodeTableFieldTypeProxy, List<BrokerCodeProxy>>>() {
            @Override
            public void onSuccess(Map<CodeTableFieldTypeProxy, List<BrokerCodeProxy>> response) {
                fillCombos(response);
            }
        });

        backOfficeContext.findFinSettlementTypes().to(new AbstractReceiver<List<BrokerFinSettlementProxy>>() {
            @Override
            public void onSuccess(List<BrokerFinSettlementProxy> response) {
                // Items are added before the selection is made, so the record's stored settlement
                // type has entries to match against.
                getView().finSettlementTypes.getItems().addAll(response);
                getView().selectDocumentTypeChoiceBoxValue(settDetailProxy.finSettTypeProperty().get());
            }
        });

        // Defaults are fetched only when adding; an edited record keeps its own payment method,
        // receipt method and settlement group.
        if (!isUpdateMode()) {
            backOfficeContext.findFinSettDefaults(brokerContext.getAccountId(), "B").to(new AbstractReceiver<BrokerFinSettDefaultProxy>() {
                @Override
                public void onSuccess(BrokerFinSettDefaultProxy response) {
                    final BrokerCallStatusProxy callStatusProxy = response.callStatusProperty().get();
                    // On success the three defaults are written into the proxy, and setViewValues
                    // later selects them in their choice boxes; on failure the status code and
                    // message are shown.
                    if (callStatusProxy.successProperty().get()) {
                        settDetailProxy.payGenMethodProperty().set(response.payGenMethodProperty().get());
                        settDetailProxy.recGenMethodProperty().set(response.recGenMethodProperty().get());
                        settDetailProxy.settGroupProperty().set(response.settlementGroupProperty().get());
                    } else {
                        new MessageBox().showMessage(getView().asNode(), "Error",
                                String.format("%s %s ", callStatusProxy.statusCodeProperty().get(), callStatusProxy.messageProperty().get()));
                    }
                }
            });
        }

        // setViewValues runs in the receiver of this fire call on the same context the lookups
        // above were attached to.
        backOfficeContext.fire(new AbstractReceiver<Void>() {
            @Override
            public void onSuccess(Void response) {
                setViewValues();
            }
        });

    }

    @Override
    public void onStop() {
        super.onStop();
        getView().saveButton.visibleProperty().unbind();
        getView().ddAuthorityFlag.selectedProperty().unbind();
        getView().autoContraFlag.selectedProperty().unbind();
        getView().paymentFlag.selectedProperty().unbind();
        getView().receiptFlag.selectedProperty().unbind();
        getView().currentFlag.selectedProperty().unbind();
        // Bidirectional text bindings are removed by naming the same proxy properties that
        // setViewValues bound.
        getView().bsbNumber.textProperty().unbindBidirectional(settDetailProxy.bsbCodeProperty());
        getView().bankAccountName.textProperty().unbindBidirectional(settDetailProxy.bankAccountNameProperty());
        getView().bankAccountNumber.textProperty().unbindBidirectional(settDetailProxy.bankAccountNoProperty());
    }


    private void applyPermission() {
        // The save button stays visible but is disabled when the current Shiro subject lacks the
        // edit-bank-details permission.
        getView().saveButton.setDisable(!SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_EDIT_BANK_DETAILS));
    }


    private void fillCombos(Map<CodeTableFieldTypeProxy, List<BrokerCodeProxy>> response) {
        getView().cmtFundTypes.getItems().addAll(response.get(CodeTableFieldTypeProxy.CMT_FUND));
        // A null entry at index 0 gives the fund choice a blank option; only this box and the hold
        // reason box get one.
        getView().cmtFundTypes.getItems().add(0, null);
        getView().rcptGenMethodTypes.getItems().addAll(response.get(CodeTableFieldTypeProxy.REC_GEN_METHOD));
        getView().settlementGroupTypes.getItems().addAll(response.get(CodeTableFieldTypeProxy.SETT_GROUP));
        getView().holdReasonTypes.getItems().addAll(response.get(CodeTableFieldTypeProxy.HOLD_REASON));
        getView().holdReasonTypes.getItems().add(0, null);
        getView().payGenMethodTypes.getItems().addAll(response.get(CodeTableFieldTypeProxy.PAY_GEN_METHOD));

    }

    private void setViewValues() {
        SettBankAccountActionView bankAccountActionView = getView();
        // Matches the proxy's stored codes against the lists that fillCombos added.
        bankAccountActionView.selectChoiceBoxValue(getView().cmtFundTypes, settDetailProxy.cmtFundProperty().get());
        bankAccountActionView.selectChoiceBoxValue(getView().rcptGenMethodTypes, settDetailProxy.recGenMethodProperty().get());
        bankAccountActionView.selectChoiceBoxValue(getView().settlementGroupTypes, settDetailProxy.settGroupProperty().get());
        bankAccountActionView.selectChoiceBoxValue(getView().holdReasonTypes, settDetailProxy.holdReasonProperty().get());
        bankAccountActionView.selectChoiceBoxValue(getView().payGenMethodTypes, settDetailProxy.payGenMethodProperty().get());

        // Each flag property of the proxy is wrapped so that ticking a check box writes back to
        // the record and the record's value shows in the box.
        bankAccountActionView.ddAuthorityFlag.selectedProperty().bindBidirectional(new YesNoFlagBooleanProperty(settDetailProxy.dirDebitFlagProperty()));
        bankAccountActionView.autoContraFlag.selectedProperty().bindBidirectional(new YesNoFlagBooleanProperty(settDetailProxy.autoContraProperty()));
        bankAccountActionView.paymentFlag.selectedProperty().bindBidirectional(new YesNoFlagBooleanProperty(settDetailProxy.defaultPaymentProperty()));
        bankAccountActionView.receiptFlag.selectedProperty().bindBidirectional(new YesNoFlagBooleanProperty(settDetailProxy.defaultReceiptProperty()));
        bankAccountActionView.currentFlag.selectedProperty().bindBidirectional(new YesNoFlagBooleanProperty(settDetailProxy.currentFlagProperty()));
        // Text fields write straight into the proxy through these bindings, which is why
        // setValuesFromView copies only the choice boxes and the settlement type.
        getView().bsbNumber.textProperty().bindBidirectional(settDetailProxy.bsbCodeProperty());
        getView().bankAccountName.textProperty().bindBidirectional(settDetailProxy.bankAccountNameProperty());
        getView().bankAccountNumber.textProperty().bindBidirectional(settDetailProxy.bankAccountNoProperty());
        // When editing, the bank name is looked up for the stored BSB and the settlement type is
        // locked; when adding, the current flag is ticked, which through the binding also sets it
        // on the record.
        if (isUpdateMode()) {
            fillBankDetails(settDetailProxy.bsbCodeProperty().get());
            getView().finSettlementTypes.setDisable(true);
        } else {
            getView().currentFlag.selectedProperty().set(true);
        }
    }


    private boolean isUpdateMode() {
        // In the shown code only the constructor sets the mode, so this tells whether an existing
        // record was passed in.
        if (BrokerDBCallMode.UPDATE.getModeValue() == settDetailProxy.modeProperty().get()) {
            return true;
        } else {
            return false;
        }
    }


    @Override
    protected void configureDialogStage(Stage stage) {
        // For example, the title reads "Bank Details - Update" when editing and "Bank Details -
        // Add" otherwise.
        stage.setTitle(String.format(SCREEN_TITLE, isUpdateMode() ? "Update" : "Add"));
    }

    public void onCancel() {
        dismiss();
    }


    public void onSave() {
        // Invalid input leaves the dialog open and sends nothing; the validator shows the errors.
        if (!validator.validateAndDisplayErrors()) {
            return;
        }
        // Choice box selections are copied here because they are not bound; text and flags are
        // already in the proxy.
        setValuesFromView();
        // The account number is set on every save, for new and existing records alike.
        settDetailProxy.accountNumberProperty().set(brokerContext.getAccountNumber());
        brokerBackOfficeContextProvider.get().actionBankAccount(settDetailProxy).fire(new AbstractReceiver<BrokerFinSettDetailProxy>() {
            @Override
            public void onSuccess(final BrokerFinSettDetailProxy response) {
                final BrokerCallStatusProxy callStatusProxy = response.callStatusProperty().get();
                // Success posts a notification, hands the returned record to the callback, then
                // closes the dialog through onCancel.
                if (callStatusProxy.successProperty().get()) {
                    eventBus.post(new ShowNotificationEvent("Bank details saved."));
                    callback.onBankAccountAction(response);
                    onCancel();
                } else if (BigDecimal.valueOf(8360).compareTo(callStatusProxy.statusCodeProperty().get()) == 0 ||
                        BigDecimal.valueOf(8361).compareTo(callStatusProxy.statusCodeProperty().get()) == 0) {
                    // Status codes 8360 and 8361 are shown as warnings; the dialog closes once acknowledged
                    new MessageBox().showMessage(
                            getView().asNode(), "Warning", String.format("%s %s",
                            callStatusProxy.statusCodeProperty().get(), callStatusProxy.messageProperty().get()),
                            MessageBox.ButtonDescriptor.newBuilder("Ok").
                                    defaultButton().eventHandler(new EventHandler<ActionEvent>() {
                                // No notification is posted here, and the callback runs only once
                                // Ok is pressed.
                                @Override
                                public void handle(final ActionEvent actionEvent) {
                                    dismiss();
                                    callback.onBankAccountAction(response);
                                }
                            }).build());
                } else {
                    // Any other status shows an error and keeps the dialog open, so the user can
                    // correct the input and save again.
                    new MessageBox().showMessage(
                            getView().asNode(), "Error", String.format("%s %s",
                            callStatusProxy.statusCodeProperty().get(), callStatusProxy.messageProperty().get()));
                }
            }
        });
    }

    private void setValuesFromView() {
        final SettBankAccountActionView view = getView();
        // Each choice box's value is written to its matching field on the record.
        settDetailProxy.cmtFundProperty().set(view.getValue(view.cmtFundTypes));
        settDetailProxy.recGenMethodProperty().set(view.getValue(view.rcptGenMethodTypes));
        settDetailProxy.payGenMethodProperty().set(view.getValue(view.payGenMethodTypes));
        settDetailProxy.holdReasonProperty().set(view.getValue(view.holdReasonTypes));
        settDetailProxy.settGroupProperty().set(view.getValue(view.settlementGroupTypes));
        // With no settlement type selected, the record's type is set to null.
        BrokerFinSettlementProxy settlementType = view.finSettlementTypes.getSelectionModel().getSelectedItem();
        settDetailProxy.finSettTypeProperty().set(settlementType != null ? settlementType.settlementTypeProperty().get() : null);
    }

    public void onHoldReasonChange(BrokerCodeProxy holdReason) {
        // Only a non-empty hold reason has an effect: if auto contra is ticked it is cleared and
        // the server's message for code 8370 is shown as a warning. Clearing the hold reason
        // leaves the flag alone.
        if (!Strings.isNullOrEmpty(holdReason.codeValueProperty().get())) {
            if (getView().autoContraFlag.isSelected()) {
                getView().autoContraFlag.selectedProperty().set(false);
                brokerBackOfficeContextProvider.get().getErrorCodeMessage(BigDecimal.valueOf(8370)).fire(new AbstractReceiver<BrokerCallStatusProxy>() {
                    @Override
                    public void onSuccess(BrokerCallStatusProxy response) {
                        new MessageBox().showMessage(getView().asNode(), "Warning",
                                String.format("%s %s ", response.statusCodeProperty().get(), response.messageProperty().get()));
                    }
                });
            }
        }
    }

    public void onBSBNoFocusChange() {
        // Looks up the bank name for whatever BSB text the field holds when its focus changes.
        fillBankDetails(getView().bsbNumber.textProperty().get());
    }

    private void fillBankDetails(String bsbCode) {
        // A null or empty BSB skips the lookup, so the bank name field keeps its previous text.
        if (!Strings.isNullOrEmpty(bsbCode)) {
            brokerBackOfficeContextProvider.get().findBSBDetails(bsbCode).fire(new AbstractReceiver<BrokerBSBDetailProxy>() {
                @Override
                public void onSuccess(BrokerBSBDetailProxy response) {
                    // Only the bank name field is filled from the response.
                    getView().bankName.textProperty().set(response.bankNameProperty().get());
                }
            });
        }
    }

    public void onFinancialSettTypeChange(BrokerFinSettlementProxy selectedSettlementType) {
        // An empty settlement type skips the lookup; otherwise the properties map for that type is
        // fetched, keyed by the constant names of SettPropertyType.
        if (!Strings.isNullOrEmpty(selectedSettlementType.settlementTypeProperty().get())) {
            brokerBackOfficeContextProvider.get()
                    .findFinSettlementProperties(selectedSettlementType.settlementTypeProperty().get())
                    .fire(new AbstractReceiver<Map<String, BrokerFinSettlementPropertiesProxy>>() {
                        @Override
                        public void onSuccess(final Map<String, BrokerFinSettlementPropertiesProxy> response) {
                            // Each constant looks up its own name, for example "BSBC", to enable
                            // or disable one control. The same map then goes to the validator so
                            // its checks follow the new type.
                            for (final SettPropertyType propertyType : SettPropertyType.values()) {
                                updateControl(propertyType, response.get(propertyType.toString()));
                            }
                            validator.setFsTypeProperties(response);
                        }
                    });
        }
    }

    /**
     * A property missing from the map leaves its control untouched. An enabled value of "Y" in
     * either case enables the control, and any other value, including null, disables it; for
     * example "N" under HOLD disables the hold reason box.
     */
    private void updateControl(final SettPropertyType propertyType, final BrokerFinSettlementPropertiesProxy settlementProperty) {
        Node node = null;
        switch (propertyType) {
            case BNKA: node = getView().bankAccountNumber; break;
            case BNKN: node = getView().bankAccountName; break;
            case BSBC: node = getView().bsbNumber; break;
            case CMTF: node = getView().cmtFundTypes; break;
            case DIRD: node = getView().ddAuthorityFlag; break;
            case HOLD: node = getView().holdReasonTypes; break;
        }
        if (node != null && settlementProperty != null) {
            node.setDisable(!"Y".equalsIgnoreCase(settlementProperty.enabledProperty().get()));
        }
    }

    /**
     * The constant names double as keys into the settlement properties map, and each names one
     * control in updateControl.
     */
    enum SettPropertyType {
        BNKA,
        BNKN,
        BSBC,
        CMTF,
        DIRD,
        HOLD;
    }

}
