/*
 * Drives a JavaFX form that either creates a new broker account or amends an existing one,
 * depending on the mode fixed at construction. start shows the view and runs init. init prepares
 * the combo checks, sets up defaults for a new account, and queues back-office lookups: account
 * types, advisers, branches, market types, user parameter flags and, in update mode, the stored
 * account. A final receiver then binds the view to the working copy, enables controls according to
 * the flags and refreshes the form validator. Every handler shares the working copy
 * accountDataWorking, which the view edits through bidirectional bindings. onSave validates the
 * form, copies checkbox and combo choices into the copy, then amends the account, or checks the
 * registered address and creates it.
 */
package au.com.bravitro.trademax.client.widget.broker.account.maintenance;

import static com.google.common.base.Strings.nullToEmpty;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAccountDataProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAddressProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAddressValidatorProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAdviserCodeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerBranchDepartmentProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerBranchProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCallStatusProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerClientProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;
import au.com.bravitro.trademax.client.events.BrokerDesktopShowTabEvent;
import au.com.bravitro.trademax.client.events.ShowNotificationEvent;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.fxmvp.ViewDisplay;
import au.com.bravitro.trademax.client.support.validation.AdHocErrorVisualizer;
import au.com.bravitro.trademax.client.support.validation.CompositeErrorVisualizer;
import au.com.bravitro.trademax.client.support.validation.CssErrorVisualizer;
import au.com.bravitro.trademax.client.support.validation.ErrorInfoPopupVisualizer;
import au.com.bravitro.trademax.client.support.validation.ErrorVisualizer;
import au.com.bravitro.trademax.client.support.validation.FormValidator;
import au.com.bravitro.trademax.client.widget.broker.BrokerPresenter;
import au.com.bravitro.trademax.client.widget.broker.BrokerWidget;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;
import au.com.bravitro.trademax.client.widget.broker.maintenance.BrokerDBCallMode;
import au.com.bravitro.trademax.client.widget.broker.util.CodeTableFieldTypeProxy;
import au.com.bravitro.trademax.client.widget.broker.util.YesNoFlagType;

import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javafx.beans.property.StringProperty;
import javafx.geometry.Side;
import javafx.scene.control.ComboBox;

import javax.validation.ValidatorFactory;

import org.apache.shiro.SecurityUtils;

/**
 * One instance serves one editing session in a single mode, because maintenanceMode is final and
 * every handler branches on it.
 */
public class AccountMaintenancePresenter extends BrokerPresenter<AccountMaintenanceView> {

    private final ValidatorFactory validatorFactory;
    private final EventBus eventBus;
    /**
     * Always NEW or UPDATE, because the constructor throws for any other value.
     */
    private final BrokerDBCallMode maintenanceMode;
    /**
     * The record the view edits through bindings and the one sent to the back office. In new mode
     * it is a fresh proxy; in update mode it is a clone of accountDataOriginal.
     */
    private BrokerAccountDataProxy accountDataWorking;
    /**
     * The account as loaded, left unedited so setOtherValues can detect address changes and
     * onCancel can rebuild the working copy from it. Nothing sets it in new mode.
     */
    private BrokerAccountDataProxy accountDataOriginal;
    /**
     * Built once by the constructor, so onSave can call it no matter when the data arrives.
     */
    private FormValidator<AccountMaintenanceForm> formValidator;

    /**
     * The constant names serve both as the parameter names requested in loadData and as the keys
     * read back from userFlagsMap.
     */
    public static enum UserParamFlags {
        DISP_AWS_PASSWD, ADVORD_ENABLE, DAY_SHORT_SELL, CCS_NO_USED
    }
    /**
     * Filled from the user parameter response. A flag that is missing, or not "Y" in any letter
     * case, is read as off.
     */
    protected final Map<String, String> userFlagsMap = new HashMap<>();
    private AccountMaintenanceForm maintenanceForm;
    public static final String YES_FLAG = "Y";
    /**
     * Given to every new account, and written on save whenever the password is null or empty.
     */
    private static final String DEFAULT_PASSWORD="DNA";
    private static final int POSTAL_CODE_LENGTH=4;

    /**
     * One visualizer per required combo. initComboBoxValidation recreates all of them on each
     * init, and onSave uses them to show or clear the empty-selection error.
     */
    private AdHocErrorVisualizer departmentError;
    private AdHocErrorVisualizer branchCodeError;
    private AdHocErrorVisualizer adviserCodeError;
    private AdHocErrorVisualizer accountTypeError;
    private AdHocErrorVisualizer marketTypeError;

    /**
     * The constructor validates the mode before doing anything that depends on it, then wires form
     * validation for the text fields.
     */
    @Inject
    public AccountMaintenancePresenter(AccountMaintenanceView view, BrokerContext brokerContext, Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider,
                                      ValidatorFactory validatorFactory, EventBus eventBus, @Assisted BrokerDBCallMode maintenanceMode) {
        super(view, brokerContext, brokerBackOfficeContextProvider);
        this.validatorFactory = validatorFactory;
        this.eventBus = eventBus;
        this.maintenanceMode = maintenanceMode;
        // Any mode except NEW and UPDATE would leave every mode branch below unhandled, so it is
        // rejected here.
        if (maintenanceMode != BrokerDBCallMode.NEW && maintenanceMode != BrokerDBCallMode.UPDATE) {
            throw new IllegalArgumentException("Invalid mode");
        }
        if (maintenanceMode==BrokerDBCallMode.NEW){
            setSingleAccountView(false);
        }
        // The form validator is bound to view fields only once. The combo visualizers, by
        // contrast, are rebuilt on every init.
        initFormValidation();
    }


    /**
     * Selects an individual client with the default client option ticked, then shows the default
     * password and the working copy's combo values. This needs accountDataWorking to be set
     * already.
     */
    private void setNewAccountDefaults() {
       getView().individualRadio.selectedProperty().set(true);
       getView().defaultClientCheckbox.setVisible(true);
       getView().defaultClientCheckbox.selectedProperty().set(true);
       getView().updateClientTypeControls();
       // Both password fields get the default, because updateViewControls decides later which of
       // the two stays in the view.
       getView().password.textProperty().set(DEFAULT_PASSWORD);
       getView().passwordAsText.textProperty().set(DEFAULT_PASSWORD);
       setComboValues();
    }

    /**
     * Does nothing in update mode. In new mode it replaces the working copy with an empty proxy,
     * which drops any edits, and relabels the cancel button as Clear.
     */
    private void initAccountMaintenance() {
        if (BrokerDBCallMode.NEW == maintenanceMode) {
            accountDataWorking = EntityProxy.createProxy(BrokerAccountDataProxy.class);
            accountDataWorking.passwordProperty().set(DEFAULT_PASSWORD);
            setNewAccountDefaults();
            // Records the mode on the data itself, so the back office receives it with the record.
            accountDataWorking.modeProperty().set(maintenanceMode.getModeValue());
            getView().cancelButton.setText("Clear");
        }
    }

    @Override
    public void start(ViewDisplay viewDisplay) {
        // The view must be on display before init fills it and attaches the error visualizers.
        viewDisplay.display(getView());
        init();
    }

    /**
     * The order matters. The combos must be initialised before visualizers attach to them, and the
     * new-mode working copy must exist before loadData's receivers bind to it.
     */
    private void init() {
        getView().initComboBoxes();
        initComboBoxValidation();
        initAccountMaintenance();
        loadData(getAccountId());
    }

    @Override
    protected void reloadPresenterData() {
        init();
    }

    /**
     * New mode only. The account name joins salutation, given name and surname with single spaces,
     * with nulls treated as empty. For example, no salutation, "X" and "Y" give " X Y", with a
     * leading space.
     */
    public void updateAccountName() {
        if (BrokerDBCallMode.NEW == maintenanceMode) {
            accountDataWorking.accountNameProperty().set(String.format("%s %s %s",nullToEmpty(getView().salutation.textProperty().get()),nullToEmpty(getView().givenName.textProperty().get()), nullToEmpty(getView().surname.textProperty().get())));
        }
    }

    /**
     * Lookups are attached with to, and the closing fire carries the progress receiver. That last
     * receiver reads the flags map and the account data set by the earlier receivers, so it
     * expects them to have run first.
     */
    private void loadData(AccountIdProxy accountId) {
        BrokerBackOfficeContext backOfficeContext = getBackOfficeContext();
        final AccountMaintenanceView accountView = getView();
        // Clears the view before refilling it, so nothing from a previous load stays visible.
        unbindAndClearAll();
        backOfficeContext.findCodes(CodeTableFieldTypeProxy.ACC_TYPE_SUB_TYPE.toString()).to(new AbstractReceiver<List<BrokerCodeProxy>>() {
            @Override
            public void onSuccess(List<BrokerCodeProxy> accountTypes) {
                //filter by codeValue
                for (Iterator <BrokerCodeProxy> accountTypesIterator = accountTypes.iterator(); accountTypesIterator.hasNext();){
                BrokerCodeProxy accountType = accountTypesIterator.next();
                    String code = accountType.codeValueProperty().get();
                    // Keeps only account types whose code starts with "C" or "I", and drops
                    // entries with a null code. setOtherValues later splits the chosen code into
                    // type and subtype.
                    if (code==null || (!code.startsWith("C") && !code.startsWith("I"))){
                        accountTypesIterator.remove();
                    }
                }
                accountView.accountTypeCombo.getItems().setAll(accountTypes);
            }
        });
        backOfficeContext.findAdviserCodes().to(new AbstractReceiver<List<BrokerAdviserCodeProxy>>() {
            @Override
            public void onSuccess(List<BrokerAdviserCodeProxy> adviserAccountsList) {
                getView().adviserCodeCombo.getItems().setAll(adviserAccountsList);
            }
        });
        backOfficeContext.findBranch().to(new AbstractReceiver<List<BrokerBranchProxy>>() {
            @Override
            public void onSuccess(List<BrokerBranchProxy> response) {
                getView().branchCodeCombo.getItems().setAll(response);
            }
        });
        backOfficeContext.findCodes(CodeTableFieldTypeProxy.MARKET_TYPE.toString()).to(new AbstractReceiver<List<BrokerCodeProxy>>() {
            @Override
            public void onSuccess(List<BrokerCodeProxy> statusTypes) {
                 getView().marketTypeCombo.getItems().setAll(statusTypes);
            }
        });
        // Requests all four user parameters in one call. The response map is keyed by the same
        // enum names.
        backOfficeContext.findUserParameters(UserParamFlags.DISP_AWS_PASSWD.toString(),UserParamFlags.ADVORD_ENABLE.toString(),UserParamFlags.DAY_SHORT_SELL.toString(),UserParamFlags.CCS_NO_USED.toString()).to(new AbstractReceiver<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> response) {
                // The map is replaced rather than merged, so a flag missing from this response no
                // longer counts as on after a reload.
                userFlagsMap.clear();
                userFlagsMap.putAll(response);
            }
        });

        // With no selected account, nothing is fetched. The working copy then stays as it was, and
        // bindAccountData leaves the fields cleared if it is null.
        if (BrokerDBCallMode.UPDATE == maintenanceMode && accountId != null) {
            backOfficeContext.findAccountData(accountId).to(new AbstractReceiver<BrokerAccountDataProxy>() {
                @Override
                public void onSuccess(BrokerAccountDataProxy accountData) {
                   // The clone is set first, because fillViewFromAccountData reads the working
                   // copy.
                   setAccountData(accountData);
                   fillViewFromAccountData();
                }
            });
        }

        // Runs once the queued requests complete. Its progress arguments tie the loading indicator
        // to this view.
        backOfficeContext.fire(new AbstractReceiver<Void>(getWidgetProgress(), getView().asNode()) {
            @Override
            public void onSuccess(Void response) {
                // Defaults are applied again here because the view was cleared at the start of
                // this method, after initAccountMaintenance had set them.
                if (BrokerDBCallMode.NEW == maintenanceMode) {
                    setNewAccountDefaults();
                }
                // Binding comes before control updates and the form refresh, which both assume the
                // view now reflects the working copy.
                bindAccountData();
                updateViewControls();
                updateMaintenanceForm();
            }
        });
    }

    /**
     * The working copy is a clone, so edits never reach the original. Passing null clears both
     * references.
     */
    private void setAccountData(BrokerAccountDataProxy originalAccountData) {
        if(originalAccountData != null) {
            accountDataWorking = EntityProxy.makeClone(originalAccountData);
            accountDataWorking.modeProperty().set(maintenanceMode.getModeValue());
        } else {
            accountDataWorking = null;
        }
        accountDataOriginal = originalAccountData;
    }

    /**
     * Switches controls on or off from the user parameter flags and the mode. It is safe to call
     * repeatedly; removing a password field that is already gone leaves the box unchanged.
     */
    private void updateViewControls() {
        boolean adviserOrdEnabled = YES_FLAG.equalsIgnoreCase(userFlagsMap.get(UserParamFlags.ADVORD_ENABLE.toString()));
        boolean ccsNoUsed = YES_FLAG.equalsIgnoreCase(userFlagsMap.get(UserParamFlags.CCS_NO_USED.toString()));
        boolean dayShortSell = YES_FLAG.equalsIgnoreCase(userFlagsMap.get(UserParamFlags.DAY_SHORT_SELL.toString()));
        boolean displayPassword = YES_FLAG.equalsIgnoreCase(userFlagsMap.get(UserParamFlags.DISP_AWS_PASSWD.toString()));

        AccountMaintenanceView view = getView();

        // The CCS number is editable only when both ADVORD_ENABLE and CCS_NO_USED are "Y". If
        // either is missing or "N", it stays disabled.
        view.ccsNo.setDisable(!adviserOrdEnabled || !ccsNoUsed);
        view.ccNumber.setDisable(!adviserOrdEnabled);
        view.accountCode.setDisable(!adviserOrdEnabled);
        view.adviserCodeCombo.setDisable(!adviserOrdEnabled);
        view.branchCodeCombo.setDisable(!adviserOrdEnabled);
        view.deptCombo.setDisable(!adviserOrdEnabled);
        view.dvpCheckbox.setDisable(!adviserOrdEnabled);
        view.badDebtCheckbox.setDisable(!adviserOrdEnabled);
        view.allowShortSellCheckbox.setDisable(!dayShortSell);

        // Exactly one password field stays in the box: the plain-text one when DISP_AWS_PASSWD is
        // "Y", the masked one otherwise. bindAccountData binds the field that stays.
        if (displayPassword) {
            view.passwordBox.getChildren().remove(getView().password);
        } else {
            view.passwordBox.getChildren().remove(getView().passwordAsText);
        }
        // In update mode, the account and market type and the registered address lines are
        // read-only.
        boolean updateMode = BrokerDBCallMode.UPDATE == maintenanceMode;
        view.marketTypeCombo.setDisable(updateMode);
        view.accountTypeCombo.setDisable(updateMode);

        view.regAddrLine1.setEditable(!updateMode);
        view.regAddrLine2.setEditable(!updateMode);
        view.regAddrLine3.setEditable(!updateMode);
        view.regAddrLine4.setEditable(!updateMode);
        view.regAddrLine5.setEditable(!updateMode);
        view.regAddrLine6.setEditable(!updateMode);
        view.regAddrPostalCode.setEditable(!updateMode);

        // This later call replaces the value set above, so the bad debt box ends up following only
        // the mode.
        view.badDebtCheckbox.setDisable(updateMode);

    }


    /**
     * Reloads the departments for the chosen branch, then reselects the working copy's department
     * if the new list contains it. accountDataWorking must be non-null when the response arrives.
     */
    public void onBranchChange(String branchCode) {
        final BrokerBackOfficeContext backOfficeContext = getBackOfficeContext();
        backOfficeContext.findDepartmentByBranch(branchCode).fire(new AbstractReceiver<List<BrokerBranchDepartmentProxy>>(getWidgetProgress(), getView().asNode()) {
            @Override
            public void onSuccess(List<BrokerBranchDepartmentProxy> response) {
               getView().deptCombo.getItems().clear();
               getView().deptCombo.getItems().addAll(response);
               getView().setDepartmentComboValue(getView().deptCombo, accountDataWorking.departmentProperty().get());
            }
        });
    }

    /**
     * Update-mode view setup. It hides the default client option and picks the client type from
     * the loaded data.
     */
    private void fillViewFromAccountData() {
        getView().defaultClientCheckbox.selectedProperty().set(false);
        getView().defaultClientCheckbox.setVisible(false);
        // A non-null salutation marks an individual, and a null one an organisation. An empty
        // salutation still counts as an individual.
        if ((accountDataWorking.salutationProperty().get() !=null)){
            getView().individualRadio.selectedProperty().set(true);
        }else{
            getView().organisationRadio.selectedProperty().set(true);
        }
        getView().updateClientTypeControls();
        setComboValues();
        getView().allowShortSellCheckbox.selectedProperty().set(YES_FLAG.equalsIgnoreCase(accountDataWorking.allowShortSellFlagProperty().get()));
    }

    /**
     * Selects each combo entry that matches the working copy. Account type and subtype are joined
     * to match the combined code; for example, type "C" and subtype "S" select the entry with code
     * "CS".
     */
    private void setComboValues() {
        AccountMaintenanceView view = getView();
        String accountType = accountDataWorking.accountTypeProperty().get();
        String accountSubType = accountDataWorking.accountSubTypeProperty().get();
        StringBuilder accountTypeSubType = new StringBuilder();
        if (!Strings.isNullOrEmpty(accountType)){
            accountTypeSubType.append(accountType);
        }
        if (!Strings.isNullOrEmpty(accountSubType)){
            accountTypeSubType.append(accountSubType);
        }
        view.setComboValue(view.accountTypeCombo, accountTypeSubType.toString());
        view.setComboValue(view.marketTypeCombo, accountDataWorking.marketTypeProperty().get());
        view.setAdviserComboValue(view.adviserCodeCombo, accountDataWorking.adviserCodeProperty().get());
        view.setBranchComboValue(view.branchCodeCombo, accountDataWorking.branchProperty().get());
        view.setDepartmentComboValue(view.deptCombo, accountDataWorking.departmentProperty().get());
    }

    private void bindAccountData() {
        AccountMaintenanceView view = getView();
        // Unbinding first ensures that no field stays tied to a working copy that has been
        // replaced, which would otherwise keep receiving edits.
        unbindAndClear(
        view.salutation.textProperty(),
        view.givenName.textProperty(),
        view.surname.textProperty(),
        view.accountTitle.textProperty(),
        view.accountName.textProperty(),
        view.passwordAsText.textProperty(),
        view.password.textProperty(),
        view.accountCode.textProperty(),
        view.mobilePhone.textProperty(),
        view.privatePhone.textProperty(),
        view.fax.textProperty(),
        view.businessPhone.textProperty(),
        view.regAddrLine1.textProperty(),
        view.regAddrLine2.textProperty(),
        view.regAddrLine3.textProperty(),
        view.regAddrLine4.textProperty(),
        view.regAddrLine5.textProperty(),
        view.regAddrLine6.textProperty(),
        view.regAddrPostalCode.textProperty(),
        view.postalAddrLine1.textProperty(),
        view.postalAddrLine2.textProperty(),
        view.postalAddrLine3.textProperty(),
        view.postalAddrLine4.textProperty(),
        view.postalPostCode.textProperty(),
        view.ccsNo.textProperty(),
        view.ccNumber.textProperty(),
        view.tradingCompany.textProperty(),
        view.tradingAccount.textProperty(),
        view.settlementCompany.textProperty(),
        view.settlementAccount.textProperty());

        view.badDebtCheckbox.selectedProperty().set(false);
        view.dvpCheckbox.selectedProperty().set(false);
        view.allowShortSellCheckbox.selectedProperty().set(false);

        // With no working copy, the view is left cleared and unchecked.
        if (accountDataWorking==null){
            return;
        }
        boolean displayPassword = YES_FLAG.equalsIgnoreCase(userFlagsMap.get(UserParamFlags.DISP_AWS_PASSWD.toString()));
        view.salutation.textProperty().bindBidirectional(accountDataWorking.salutationProperty());
        view.givenName.textProperty().bindBidirectional(accountDataWorking.givenNameProperty());
        view.surname.textProperty().bindBidirectional(accountDataWorking.surnameProperty());
        view.accountTitle.textProperty().bindBidirectional(accountDataWorking.accountTitleProperty());
        view.accountName.textProperty().bindBidirectional(accountDataWorking.accountNameProperty());

        // Only the field that updateViewControls keeps in the view is bound to the password.
        if (displayPassword) {
            view.passwordAsText.textProperty().bindBidirectional(accountDataWorking.passwordProperty());
        } else {
            view.password.textProperty().bindBidirectional(accountDataWorking.passwordProperty());
        }
        view.accountCode.textProperty().bindBidirectional(accountDataWorking.accountCodeProperty());
        // The mobile phone field is bound to the telex property, not a mobile property.
        view.mobilePhone.textProperty().bindBidirectional(accountDataWorking.telexProperty());
        view.privatePhone.textProperty().bindBidirectional(accountDataWorking.privatePhoneProperty());
        view.fax.textProperty().bindBidirectional(accountDataWorking.faxProperty());
        view.businessPhone.textProperty().bindBidirectional(accountDataWorking.businessPhoneProperty());
        view.regAddrLine1.textProperty().bindBidirectional(accountDataWorking.regAddress1Property());
        view.regAddrLine2.textProperty().bindBidirectional(accountDataWorking.regAddress2Property());
        view.regAddrLine3.textProperty().bindBidirectional(accountDataWorking.regAddress3Property());
        view.regAddrLine4.textProperty().bindBidirectional(accountDataWorking.regAddress4Property());
        view.regAddrLine5.textProperty().bindBidirectional(accountDataWorking.regAddress5Property());
        String regAddr6 = accountDataWorking.regAddress6Property().get();
        int len = regAddr6 == null ? 0 : regAddr6.length();
        if (regAddr6 != null && len > 8) {
            int postalLen = len-POSTAL_CODE_LENGTH;
            view.regAddrLine6.textProperty().set(regAddr6.substring(0,postalLen));
            view.regAddrPostalCode.textProperty().set(regAddr6.substring(postalLen));
        } else {
            view.regAddrPostalCode.textProperty().set(regAddr6);
        }
        view.postalAddrLine1.textProperty().bindBidirectional(accountDataWorking.defAddress1Property());
        view.postalAddrLine2.textProperty().bindBidirectional(accountDataWorking.defAddress2Property());
        view.postalAddrLine3.textProperty().bindBidirectional(accountDataWorking.defAddress3Property());
        view.postalAddrLine4.textProperty().bindBidirectional(accountDataWorking.defAddress4Property());
        view.postalPostCode.textProperty().bindBidirectional(accountDataWorking.defPostcodeProperty());
        view.ccsNo.textProperty().bindBidirectional(accountDataWorking.ccsNumberProperty());
        view.ccNumber.textProperty().bindBidirectional(accountDataWorking.ccNumberProperty());
        // Flags are read as "Y" in any letter case. Any other value, or null, leaves the box
        // unticked.
        view.badDebtCheckbox.selectedProperty().set(YES_FLAG.equalsIgnoreCase(accountDataWorking.badDebtFlagProperty().get()));
        view.dvpCheckbox.selectedProperty().set(YES_FLAG.equalsIgnoreCase(accountDataWorking.dvpFlagProperty().get()));
        view.tradingCompany.textProperty().bindBidirectional(accountDataWorking.tradingCompanyIdProperty());
        view.tradingAccount.textProperty().bindBidirectional(accountDataWorking.tradingCompanyNumberProperty());
        view.settlementCompany.textProperty().bindBidirectional(accountDataWorking.settlementCompanyIdProperty());
        view.settlementAccount.textProperty().bindBidirectional(accountDataWorking.settlementCompanyNumberProperty());
        view.allowShortSellCheckbox.selectedProperty().set(YES_FLAG.equalsIgnoreCase(accountDataWorking.allowShortSellFlagProperty().get()));
    }

    /**
     * Sends the amended working copy. The reply's call status decides whether a notification or an
     * error box with status code and message is shown.
     */
    private void updateExistingAccount() {
        BrokerBackOfficeContext backOfficeContext = getBackOfficeContext();
        backOfficeContext.actionAccountData(accountDataWorking).fire(new AbstractReceiver<BrokerAccountDataProxy>(getWidgetProgress(), getView().asNode()) {
            @Override
            public void onSuccess(BrokerAccountDataProxy response) {
                BrokerCallStatusProxy callStatusProxy =  response.callStatusProperty().get();
                if (callStatusProxy.successProperty().get()){
                    eventBus.post(new ShowNotificationEvent("Account amended."));
                }  else {
                    MessageBox messageBox = new MessageBox();
                    messageBox.showMessage(getView().asNode(), "Error", String.format("%s %s ",callStatusProxy.statusCodeProperty().get(), callStatusProxy.messageProperty().get()));
                }
            }
        });
    }


    /**
     * New-account path. Both address-modified flags are forced to YES, replacing what
     * setOtherValues derived. The account is created only if the registered address check
     * succeeds.
     */
    private void validateAndCreateNewAccount() {
        accountDataWorking.regAddModProperty().set(YesNoFlagType.YES.getFlag());
        accountDataWorking.defAddModProperty().set(YesNoFlagType.YES.getFlag());
        // The validator is built from the working copy plus the postcode field. That field is not
        // bound, so its current text must be passed in.
        BrokerAddressValidatorProxy addressValidator = AddressUtil.buildChessAddressValidator(accountDataWorking, getView().regAddrPostalCode.textProperty().get());
        BrokerBackOfficeContext backOfficeContext = getBackOfficeContext();
        backOfficeContext.validateRegisteredAddress(addressValidator).fire(new AbstractReceiver<BrokerCallStatusProxy>(getWidgetProgress(), getView().asNode()) {
            @Override
            public void onSuccess(BrokerCallStatusProxy response) {
                if (!response.successProperty().get()){
                    MessageBox messageBox = new MessageBox();
                    messageBox.showMessage(getView().asNode(), "Error", String.format("%s %s ",response.statusCodeProperty().get(), response.messageProperty().get()));
                }else{
                    createNewAccount();
                }
            }
        });
    }


    /**
     * Sends the new account. On success it may start the default client request, and it also loads
     * the new account and opens its CRM tab.
     */
    private void createNewAccount() {
        BrokerBackOfficeContext backOfficeContext = getBackOfficeContext();
        backOfficeContext.actionAccountData(accountDataWorking).fire(new AbstractReceiver<BrokerAccountDataProxy>(getWidgetProgress(), getView().asNode()) {
            @Override
            public void onSuccess(BrokerAccountDataProxy response) {
                BrokerCallStatusProxy callStatusProxy =  response.callStatusProperty().get();
                if (callStatusProxy.successProperty().get()){
                    eventBus.post(new ShowNotificationEvent("Account Created."));
                    // The default client is created only if the option is still ticked. This
                    // request and the account lookup below are fired independently.
                    if (getView().defaultClientCheckbox.isSelected()){
                        eventBus.post(new ShowNotificationEvent("Creating default client..."));
                        createDefaultClient(response);
                    }

                    String accountNumber = response.accountNumberProperty().get();
                    String organisationCode = response.organisationCodeProperty().get();
                    // The account number and organisation code assigned by the back office
                    // identify the new account for the lookup.
                    AccountIdProxy accountId = AccountIdProxy.Util.create(AccountSourceProxy.BROKER, organisationCode, accountNumber);
                    showAccountCRMDetail(accountId);
                } else{
                    MessageBox messageBox = new MessageBox();
                    messageBox.showMessage(getView().asNode(), "Error",String.format("%s %s ",callStatusProxy.statusCodeProperty().get(), callStatusProxy.messageProperty().get()));
                }
            }
        });
    }


    /**
     * The fetched account goes into the shared broker context before the tab event is posted, so
     * the CRM tab can read it.
     */
    private void showAccountCRMDetail(AccountIdProxy accountId) {
        BrokerBackOfficeContext backOfficeContext = getBackOfficeContext();
        backOfficeContext.findAccount(accountId).fire(new AbstractReceiver<AccountProxy>(getWidgetProgress(), getView().asNode()) {
            @Override
            public void onSuccess(AccountProxy response) {
                brokerContext.setAccount(response);
                eventBus.post(new BrokerDesktopShowTabEvent(BrokerWidget.BrokerTab.CRM));
            }
        });
    }

    /**
     * A null client from AccountClient means no request is sent, and only the creation notice is
     * repeated.
     */
    private void createDefaultClient(BrokerAccountDataProxy accountData) {
        BrokerClientProxy defaultClient = AccountClient.createDefaultClient(accountDataWorking, getView(), accountData);
        if (defaultClient!=null){
            BrokerBackOfficeContext backOfficeContext = getBackOfficeContext();
            backOfficeContext.accountClient(defaultClient).fire(new AbstractReceiver<BrokerClientProxy>(getWidgetProgress(), getView().asNode()) {
                @Override
                public void onSuccess(BrokerClientProxy response) {
                    BrokerCallStatusProxy statusProxy =  response.callStatusProperty().get();
                    // There are three outcomes. Success notifies and stops this presenter; a
                    // failure shows its status; a missing status shows a generic error.
                    if (statusProxy!=null && statusProxy.successProperty().get()){
                        eventBus.post(new ShowNotificationEvent("Default client created."));
                        AccountMaintenancePresenter.this.onStop();
                    } else if (statusProxy!=null){
                        MessageBox messageBox = new MessageBox();
                        messageBox.showMessage(getView().asNode(), "Error", String.format("%s %s ",statusProxy.statusCodeProperty().get(), statusProxy.messageProperty().get()));
                    }else{
                        MessageBox messageBox = new MessageBox();
                        messageBox.showMessage(getView().asNode(), "Error", "No status returned");
                    }
                }
            });
        }else {
          eventBus.post(new ShowNotificationEvent("Account Created."));
        }
    }

    /**
     * Returns whether the combo has a selection. It shows the error next to the combo when empty
     * and clears any earlier error otherwise.
     */
    private boolean validateComboBoxHasSelectedItem(ComboBox<?> comboBox, AdHocErrorVisualizer errorVisualizer){
        if (comboBox.getSelectionModel().getSelectedItem() == null){
            errorVisualizer.showError("may not be empty");
            return false;
        }else{
            errorVisualizer.clear();
            return true;
        }
    }

    /**
     * Save entry point. Nothing is written unless the form and all five combos pass, and the mode
     * then selects the amend or create path.
     */
    public void onSave() {
        boolean valid = formValidator.validate();
        // The combo check sits to the left of &&, so every combo is checked and marked even after
        // an earlier failure.
        valid = validateComboBoxHasSelectedItem(getView().deptCombo,departmentError)&& valid;
        valid = validateComboBoxHasSelectedItem(getView().branchCodeCombo,branchCodeError)&& valid;
        valid = validateComboBoxHasSelectedItem(getView().adviserCodeCombo,adviserCodeError)&& valid;
        valid = validateComboBoxHasSelectedItem(getView().accountTypeCombo,accountTypeError)&& valid;
        valid = validateComboBoxHasSelectedItem(getView().marketTypeCombo,marketTypeError)&& valid;
        if (!valid){
            return;
        }
        // Checkbox and combo choices reach the working copy only here, just before sending.
        setOtherValues();
        if (BrokerDBCallMode.UPDATE == maintenanceMode){
            updateExistingAccount();
        }else{
            validateAndCreateNewAccount();
        }
    }

    /**
     * Copies values that are not bound into the working copy. It also derives the address-modified
     * flags by comparing against accountDataOriginal.
     */
    private void setOtherValues() {
        if (isNullOrEmpty(accountDataWorking.passwordProperty())){
            accountDataWorking.passwordProperty().set(DEFAULT_PASSWORD);
        }

        boolean regAddressChanged = AddressUtil.regAddressChanged(accountDataWorking,accountDataOriginal);
        accountDataWorking.defAddModProperty().set(YesNoFlagType.flagForValue(AddressUtil.defAddressChanged(accountDataWorking, accountDataOriginal)));
        accountDataWorking.regAddModProperty().set(YesNoFlagType.flagForValue(AddressUtil.regAddressChanged(accountDataWorking, accountDataOriginal)));
        if (regAddressChanged || BrokerDBCallMode.NEW == maintenanceMode) {
            String addressLine6 = Strings.padStart(nullToEmpty(getView().regAddrLine6.textProperty().get()).trim(),22,' ')+ getView().regAddrPostalCode.textProperty().get();
            accountDataWorking.regAddress6Property().set(addressLine6);
        }

        accountDataWorking.dvpFlagProperty().set(YesNoFlagType.flagForValue(getView().dvpCheckbox.isSelected()));
        accountDataWorking.badDebtFlagProperty().set(YesNoFlagType.flagForValue(getView().badDebtCheckbox.isSelected()));
        accountDataWorking.allowShortSellFlagProperty().set(YesNoFlagType.flagForValue(getView().allowShortSellCheckbox.isSelected()));

        // The combined code is split after its first character. For example, "CS" gives type "C"
        // and subtype "S", and a one-character code gives an empty subtype. An empty code leaves
        // both fields unchanged.
        BrokerCodeProxy accountTypeProxy = getView().accountTypeCombo.getValue();
        if (accountTypeProxy!=null){
            String accountTypeSubType = accountTypeProxy.codeValueProperty().get();
            if (!Strings.isNullOrEmpty(accountTypeSubType)){
                accountDataWorking.accountTypeProperty().set(accountTypeSubType.substring(0, 1));
                accountDataWorking.accountSubTypeProperty().set(accountTypeSubType.substring(1));
            }
        }

        BrokerAdviserCodeProxy adviserCodeProxy = getView().adviserCodeCombo.getValue();
        if (adviserCodeProxy!=null){
            accountDataWorking.adviserCodeProperty().set(adviserCodeProxy.getAdviserCode());
        }

        BrokerCodeProxy marketTypeProxy = getView().marketTypeCombo.getValue();
        if (marketTypeProxy!=null){
            accountDataWorking.marketTypeProperty().set(marketTypeProxy.codeValueProperty().get());
        }

        // Branch and department are taken from the selected item. A null selection leaves the
        // stored value unchanged.
        BrokerBranchProxy branchProxy = getView().branchCodeCombo.getSelectionModel().getSelectedItem();
        if (branchProxy!=null){
            accountDataWorking.branchProperty().set(branchProxy.branchProperty().get());
        }

        BrokerBranchDepartmentProxy branchDepartmentProxy = getView().deptCombo.getSelectionModel().getSelectedItem();
        if (branchDepartmentProxy!=null){
            accountDataWorking.departmentProperty().set(branchDepartmentProxy.deptProperty().get());
        }

    }

    private boolean isNullOrEmpty(StringProperty stringProperty){
        return Strings.isNullOrEmpty(stringProperty.get());
    }

    private void unbindAndClearAll() {
        getView().clearAll();
    }

    /**
     * Each visualizer watches its combo's value and shows errors on the right side.
     */
    private void initComboBoxValidation() {
        departmentError = new AdHocErrorVisualizer(getView().deptCombo, getView().deptCombo.valueProperty(), Side.RIGHT);
        branchCodeError = new AdHocErrorVisualizer(getView().branchCodeCombo, getView().branchCodeCombo.valueProperty(), Side.RIGHT);
        adviserCodeError = new AdHocErrorVisualizer(getView().adviserCodeCombo, getView().adviserCodeCombo.valueProperty(), Side.RIGHT);
        accountTypeError = new AdHocErrorVisualizer(getView().accountTypeCombo, getView().accountTypeCombo.valueProperty(), Side.RIGHT);
        marketTypeError = new AdHocErrorVisualizer(getView().marketTypeCombo, getView().marketTypeCombo.valueProperty(), Side.RIGHT);
     }


    private void initFormValidation() {
        AccountMaintenanceView maintenanceView = getView();
        maintenanceForm = new AccountMaintenanceForm();
        formValidator = new FormValidator<AccountMaintenanceForm>(validatorFactory, maintenanceForm).bindBidirectional(
       maintenanceView.accountName.textProperty(), maintenanceForm.accountNameProperty()).bindBidirectional(
        maintenanceView.postalAddrLine1.textProperty(), maintenanceForm.defAddress1Property()).bindBidirectional(
        maintenanceView.postalPostCode.textProperty(), maintenanceForm.defPostcodeProperty());

        // Errors are shown both as CSS styling and as a popup on the mapped control.
        ErrorVisualizer errorVisualizer = new CompositeErrorVisualizer(new CssErrorVisualizer(), new ErrorInfoPopupVisualizer(Side.RIGHT)).addMapping(maintenanceForm.defAddress1Property(), maintenanceView.postalAddrLine1).addMapping(maintenanceForm.accountNameProperty(), maintenanceView.accountName).addMapping(maintenanceForm.defPostcodeProperty(), maintenanceView.postalPostCode);
        errorVisualizer.attachTo(formValidator);
    }

    /**
     * Loads the working copy into the validation form, so validation reflects the current account.
     */
    private void updateMaintenanceForm() {
        maintenanceForm.update(accountDataWorking);
     }

    /**
     * Update mode only. It asks the back office whether the remove-portfolio short sell setting is
     * "Y" and shows an error if so. The checkbox is left as the user set it.
     */
    public void onAllowShortSellChange() {
        if (BrokerDBCallMode.UPDATE == maintenanceMode) {
            AccountIdProxy accountId = getAccountId();
            if (accountId!=null){
                BrokerBackOfficeContext backOfficeContext = getBackOfficeContext();
                backOfficeContext.checkRemoveShortSellCheck(accountId).fire(new AbstractReceiver<String>(getWidgetProgress(), getView().asNode()) {
                    @Override
                    public void onSuccess(String response) {
                        if (response !=null && YES_FLAG.equalsIgnoreCase(response)){
                            MessageBox messageBox = new MessageBox();
                            messageBox.showMessage(getView().asNode(), "Error",String.format("Allow Short Sell flag can't be set to Y if Remove Portf Short Sell is Y") );
                        }
                    }
                });
            }
        }
    }

    /**
     * Discards edits. New mode starts from a fresh empty copy; update mode re-clones the original
     * and refills the view, and both then rebind as loadData does.
     */
    public void onCancel() {
        initAccountMaintenance();
        unbindAndClearAll();
        if (BrokerDBCallMode.UPDATE == maintenanceMode) {
            setAccountData(accountDataOriginal);
            fillViewFromAccountData();
        }
        bindAccountData();
        updateViewControls();
        updateMaintenanceForm();
    }

    public void onDefPostCodeLostFocus() {
        if (BrokerDBCallMode.NEW == maintenanceMode && Strings.isNullOrEmpty(accountDataWorking.regAddress1Property().get())) {
            BrokerAddressProxy brokerAddressProxy = EntityProxy.createProxy(BrokerAddressProxy.class);
            brokerAddressProxy.accountNameProperty().set(accountDataWorking.accountNameProperty().get());
            brokerAddressProxy.accountTitleProperty().set(accountDataWorking.accountTitleProperty().get());
            brokerAddressProxy.addressLine3Property().set(accountDataWorking.defAddress1Property().get());
            brokerAddressProxy.addressLine4Property().set(accountDataWorking.defAddress2Property().get());
            brokerAddressProxy.addressLine5Property().set(accountDataWorking.defAddress3Property().get());
            String addressLine6 = Strings.padStart(nullToEmpty(accountDataWorking.defAddress4Property().get()).trim(),22,' ')+ accountDataWorking.defPostcodeProperty().get();
            brokerAddressProxy.addressLine6Property().set(addressLine6);
            // The postcode comes from the view field, which is bound to the same postal postcode
            // property.
            brokerAddressProxy.postcodeProperty().set(getView().postalPostCode.textProperty().get());

            BrokerBackOfficeContext backOfficeContext = getBackOfficeContext();
            backOfficeContext.buildDefaultRegAddress(brokerAddressProxy).fire(new AbstractReceiver<BrokerAddressProxy>(getWidgetProgress(), getView().asNode()) {
                @Override
                public void onSuccess(BrokerAddressProxy response) {
                    accountDataWorking.regAddress1Property().set(response.regaddressLine1Property().get());
                    accountDataWorking.regAddress2Property().set(response.regaddressLine2Property().get());
                    accountDataWorking.regAddress3Property().set(response.regaddressLine3Property().get());
                    accountDataWorking.regAddress4Property().set(response.regaddressLine4Property().get());
                    accountDataWorking.regAddress5Property().set(response.regaddressLine5Property().get());
                    String regAddr6 = response.regaddressLine6Property().get();
                    // Splits the value as bindAccountData does: the last POSTAL_CODE_LENGTH
                    // characters become the postcode and the rest line 6. A 26-character value
                    // gives a 4-character postcode.
                    if (regAddr6!=null && regAddr6.length()>8){
                        int postalLen = regAddr6.length()-POSTAL_CODE_LENGTH;
                        getView().regAddrLine6.textProperty().set(regAddr6.substring(0, postalLen));
                        getView().regAddrPostalCode.textProperty().set(regAddr6.substring(postalLen));
                    } else{
                        // Unlike bindAccountData, a short or null value here is trimmed and null
                        // becomes empty.
                        getView().regAddrPostalCode.textProperty().set(nullToEmpty(regAddr6).trim());
                    }
                }
            });
        }
    }


    /**
     * Save stays enabled only when the current Shiro subject holds the permission for this mode:
     * edit for update, create for new.
     */
    @Override
    public void applyPermissions() {
        if (BrokerDBCallMode.UPDATE == maintenanceMode){
            getView().saveButton.setDisable(!SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_EDIT_UPDATE_ACCOUNT));
        }else if (BrokerDBCallMode.NEW == maintenanceMode){
            getView().saveButton.setDisable(!SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_ACCESS_IBROKER_CREATE_NEW_ACCOUNT));
        }
    }
}
