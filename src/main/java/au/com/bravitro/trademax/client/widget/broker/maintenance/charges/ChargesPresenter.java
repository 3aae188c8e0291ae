/*
 * Loads and saves an account's charge settings: admin fee, brokerage, stamp duty and GST type. On
 * start and on reload, showCharges queues requests with to(...) for the charge lists, the code
 * tables and, when an account is known, a SELECT of the stored settings. It then sends them with
 * one fire(...) whose receiver drives the progress indicator. Saving runs validateForm, then
 * setCurrentValues, then an UPDATE through the same back-office call. Success is reported as an
 * event-bus notification and failure in a message box. The custom text fields are bound to a
 * ChargesForm so that the validator built in initFormValidation can check they are numeric.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.charges;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCallStatusProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerChargeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerChargeSettingProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.events.ShowNotificationEvent;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.fxmvp.ViewDisplay;
import au.com.bravitro.trademax.client.support.validation.CompositeErrorVisualizer;
import au.com.bravitro.trademax.client.support.validation.CssErrorVisualizer;
import au.com.bravitro.trademax.client.support.validation.ErrorInfoPopupVisualizer;
import au.com.bravitro.trademax.client.support.validation.ErrorVisualizer;
import au.com.bravitro.trademax.client.support.validation.FormValidator;
import au.com.bravitro.trademax.client.widget.broker.BrokerPresenter;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;
import au.com.bravitro.trademax.client.widget.broker.maintenance.BrokerDBCallMode;
import au.com.bravitro.trademax.client.widget.broker.util.CodeTableFieldTypeProxy;

import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javafx.geometry.Side;
import javafx.util.converter.BigDecimalStringConverter;

import javax.validation.ValidatorFactory;

import org.apache.shiro.SecurityUtils;

public class ChargesPresenter extends BrokerPresenter<ChargesView> {

    private final EventBus eventBus;
    private final ValidatorFactory validatorFactory;
    /**
     * Assigned only in initFormValidation during start; validateForm dereferences it, so saving
     * relies on start having run first.
     */
    private FormValidator<ChargesForm> formValidator;

    @Inject
    public ChargesPresenter(ChargesView view, BrokerContext brokerContext,
                            Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider, EventBus eventBus,
                            ValidatorFactory validatorFactory) {
        super(view, brokerContext,  brokerBackOfficeContextProvider);
        this.eventBus = eventBus;
        this.validatorFactory = validatorFactory;
    }

    @Override
    public void start(ViewDisplay viewDisplay) {
        // The view is shown first, then data is requested, then validation is wired; the settings
        // response may fill the custom fields after the bindings exist.
        viewDisplay.display(getView());
        showCharges(getAccountId());
        initFormValidation(validatorFactory);
    }

    private void showCharges(AccountIdProxy accountId) {

        BrokerBackOfficeContext backOfficeContext = getBackOfficeContext();

        // The response map is keyed by the same strings passed in: the "A" list feeds the
        // admin-fee box and the "B" list feeds the brokerage box.
        backOfficeContext.findCharges(new String[]{"A", "B"}).to(new AbstractReceiver<Map<String, List<BrokerChargeProxy>>>() {
            @Override
            public void onSuccess(Map<String, List<BrokerChargeProxy>> response) {
                getView().adminFee.getItems().setAll(response.get("A"));
                // this is for Admin Fee = None in the list - we use null as value
                getView().adminFee.getItems().add(0, null);
                // Index 0 is the null None entry, so this selects None; in ChargesView a change of
                // the admin-fee selection to null writes "0" into an empty custom field.
                getView().adminFee.getSelectionModel().selectFirst();
                getView().brokerage.getItems().setAll(response.get("B"));
                // this is for Brokerage = None in the list - we use null as value
                getView().brokerage.getItems().add(0, null);
                getView().brokerage.getSelectionModel().selectFirst();
            }
        });

        // Fetches both code tables in one call; each list is then read back from the map by its
        // own key.
        List<CodeTableFieldTypeProxy> codes = Arrays.asList(CodeTableFieldTypeProxy.A_M_SD_TYPE, CodeTableFieldTypeProxy.GST_TYPE);
        backOfficeContext.findCodes(codes).to(
                new AbstractReceiver<Map<CodeTableFieldTypeProxy, List<BrokerCodeProxy>>>() {
                    @Override
                    public void onSuccess(
                            Map<CodeTableFieldTypeProxy, List<BrokerCodeProxy>> response) {
                        // Clearing before adding makes a reload replace the list instead of
                        // appending a second copy.
                        getView().stampDuty.getItems().clear();
                        getView().stampDuty.getItems().addAll(
                                response.get(CodeTableFieldTypeProxy.A_M_SD_TYPE));
                        getView().gstType.getItems().clear();
                        getView().gstType.getItems().addAll(
                                response.get(CodeTableFieldTypeProxy.GST_TYPE));
                    }
        });

        // With no account only the lists are loaded, and the boxes stay on their defaults.
        if (accountId != null) {
            BrokerChargeSettingProxy brokerChargeProxy = EntityProxy
                    .createProxy(BrokerChargeSettingProxy.class);
            brokerChargeProxy.accountNumberProperty().set(
                    accountId.getAccountNumber());
            // SELECT makes the shared selectOrUpdateChargeSettings call read the settings;
            // onUpdateCharges sends UPDATE through the same call to write them.
            brokerChargeProxy.modeProperty().set(
                    BrokerDBCallMode.SELECT.getModeValue());

            backOfficeContext.selectOrUpdateChargeSettings(brokerChargeProxy).to(
                    new AbstractReceiver<BrokerChargeSettingProxy>() {
                        @Override
                        public void onSuccess(BrokerChargeSettingProxy response) {
                            // Success is read from the call status inside the response, not from
                            // the transport; on failure the status code and message are shown and
                            // the boxes keep their list defaults.
                            if (response.callStatusProperty().get().successProperty().get()) {
                                populateView(response);
                            } else {
                                BrokerCallStatusProxy status = response.callStatusProperty()
                                        .get();
                                new MessageBox().showMessage(getView().asNode(), "Error",
                                        String.format("%s %s ",
                                                status.statusCodeProperty().get(),
                                                status.messageProperty().get()));
                            }
                        }
            });
        }
        // Sends every request queued above; this receiver only carries the progress widget and
        // node, and the per-request receivers do the real work.
        backOfficeContext.fire(new AbstractReceiver<Void>(getWidgetProgress(),
                getView().asNode()) {
            @Override
            public void onSuccess(Void response) {
                // do nothing
            }
        });
    }

    /**
     * A stored admin fee or brokerage is either a charge code or a plain number. Codes select the
     * matching list entry, and numbers go into the custom field. populateView searches the
     * combo-box items, so it finds matches only once the list results are in place.
     */
    private void populateView(BrokerChargeSettingProxy chargeSetting) {
        ChargesView chargesView = getView();
        // getCode yields null when no item has that code value; the result is passed straight to
        // select.
        BrokerCodeProxy stampDuty = getCode(chargesView.stampDuty.getItems(), chargeSetting.stampDutyProperty().get());
        chargesView.stampDuty.getSelectionModel().select(stampDuty);
        BrokerCodeProxy gstType = getCode(chargesView.gstType.getItems(), chargeSetting.gstTypeProperty().get());
        chargesView.gstType.getSelectionModel().select(gstType);

        // For example, "12.50" parses and is written to the custom field. A null value makes new
        // BigDecimal throw, so isNumber returns false and getCharge is searched with null; no
        // equals(null) matches, so null is selected.
        if (!isNumber(chargeSetting.adminFeeProperty().get())) {
            BrokerChargeProxy adminFeeCharge = getCharge(chargesView.adminFee.getItems(), chargeSetting
                    .adminFeeProperty().get());
            chargesView.adminFee.getSelectionModel().select(adminFeeCharge);
        } else {
            // Setting non-empty custom text makes the view's listener select the null None entry
            // in the admin-fee box.
            chargesView.adminFeeCustom.textProperty().set(chargeSetting
                    .adminFeeProperty().get());
        }

        if (!isNumber(chargeSetting.bkgeScaleRateProperty().get())) {
            BrokerChargeProxy bkgeCharge = getCharge(chargesView.brokerage.getItems(), chargeSetting
                    .bkgeScaleRateProperty().get());
            chargesView.brokerage.getSelectionModel().select(bkgeCharge);
        } else {
            chargesView.brokerageCustom.textProperty().set(chargeSetting
                    .bkgeScaleRateProperty().get());
        }
    }

    /**
     * Linear search returning the first item whose code value equals the given code, or null. The
     * code lists carry no null placeholder, so items are not null-checked.
     */
    protected BrokerCodeProxy getCode(List<BrokerCodeProxy> items, String code) {
        for (BrokerCodeProxy brokerCode : items) {
            if (brokerCode.codeValueProperty().get().equals(code)) {
                return brokerCode;
            }
        }
        return null;
    }

    /**
     * Same search over charge codes, but it skips the null None placeholder that showCharges
     * inserts at index 0.
     */
    protected BrokerChargeProxy getCharge(List<BrokerChargeProxy> items, String charge) {
        for (BrokerChargeProxy brokerCharge : items) {
            if (brokerCharge != null && brokerCharge.chargeCodeProperty().get().equals(charge)) {
                return brokerCharge;
            }
        }
        return null;
    }

    /**
     * Does nothing when validation fails; otherwise it builds an UPDATE from the current controls
     * and sends it at once with its own progress receiver.
     */
    public void onUpdateCharges() {

        if (!validateForm()) {
            return;
        }

        // The account number comes from brokerContext, while showCharges uses getAccountId.
        BrokerChargeSettingProxy chargeSetting = setCurrentValues(brokerContext.getAccountNumber());

        getBackOfficeContext().selectOrUpdateChargeSettings(chargeSetting)
                .fire(new AbstractReceiver<BrokerChargeSettingProxy>(getWidgetProgress(),
                getView().asNode()) {
                    @Override
                    public void onSuccess(BrokerChargeSettingProxy response) {

                        if (response.callStatusProperty().get().successProperty().get()) {
                            // Success is shown as a notification posted on the shared event bus,
                            // not in a dialog.
                            eventBus.post(new ShowNotificationEvent("Charge settings updated."));
                        } else {
                            BrokerCallStatusProxy status = response.callStatusProperty()
                                    .get();
                            new MessageBox().showMessage(getView().asNode(), "Error",
                                    String.format("%s %s ", status.statusCodeProperty().get(),
                                            status.messageProperty().get()));
                        }
                    }
                });


    }

    /**
     * Custom text takes precedence over the list selection. For example, custom brokerage "15"
     * sends "15" whatever is selected, while empty custom text with None selected sends "".
     */
    private BrokerChargeSettingProxy setCurrentValues(String accountNumber) {
        BrokerChargeSettingProxy chargeSetting = EntityProxy.createProxy(BrokerChargeSettingProxy.class);
        chargeSetting.accountNumberProperty().set(accountNumber);
        chargeSetting.modeProperty().set(BrokerDBCallMode.UPDATE.getModeValue());

        ChargesView chargesView = getView();
        BrokerCodeProxy gstType = chargesView.gstType.getValue();
        BrokerCodeProxy stampDuty = chargesView.stampDuty.getValue();
        BrokerChargeProxy adminFee = chargesView.adminFee.getValue();
        BrokerChargeProxy brokerage = chargesView.brokerage.getValue();

        String customAdminFee = getView().adminFeeCustom.textProperty().get();
        String customBrokerage = getView().brokerageCustom.textProperty().get();

        if (Strings.isNullOrEmpty(customAdminFee)) {
            // A null selection, the None entry, is sent as an empty string rather than null.
            chargeSetting.adminFeeProperty().set(adminFee != null ? adminFee.chargeCodeProperty().get() : "");
        } else {
            chargeSetting.adminFeeProperty().set(customAdminFee);
        }
        if (Strings.isNullOrEmpty(customBrokerage)) {
            chargeSetting.bkgeScaleRateProperty().set(brokerage != null ? brokerage.chargeCodeProperty().get() : "");
        } else {
            chargeSetting.bkgeScaleRateProperty().set(customBrokerage);
        }

        // A missing GST or stamp-duty selection is likewise sent as an empty string.
        chargeSetting.gstTypeProperty().set(gstType != null ? gstType.codeValueProperty().get() : "");
        chargeSetting.stampDutyProperty().set(stampDuty != null ? stampDuty.codeValueProperty().get() : "");
        return chargeSetting;
    }

    /**
     * First the bound custom fields must convert to BigDecimal; then each charge needs either
     * custom text or a non-null list entry.
     */
    private boolean validateForm() {
        if (!formValidator.validate()) {
            return false;
        }

        // Brokerage has no default, so None with an empty custom field stops the save here.
        if (Strings.isNullOrEmpty(getView().brokerageCustom.textProperty().get())) {
            if (getView().brokerage.getSelectionModel().getSelectedItem() == null) {
                new MessageBox().showMessage(getView().asNode(), "Error:", "Brokerage must be numeric value or chosen from list.");
                return false;
            }
        }

        // For admin fee, the view usually writes "0" into the custom field when None is chosen,
        // which lets that case pass.
        if (Strings.isNullOrEmpty(getView().adminFeeCustom.textProperty().get())) {
            if (getView().adminFee.getSelectionModel().getSelectedItem() == null) {
                new MessageBox().showMessage(getView().asNode(), "Error:", "Admin Fee be numeric value or chosen from list.");
                return false;
            }
        }

        return true;
    }

    /**
     * Binds each custom text field both ways to a BigDecimal form property through
     * BigDecimalStringConverter, with the message shown when conversion fails.
     */
    private void initFormValidation(ValidatorFactory validatorFactory) {

        ChargesForm chargesForm = new ChargesForm();

        formValidator = new FormValidator<ChargesForm>(validatorFactory, chargesForm)
                .bindBidirectional(getView().adminFeeCustom.textProperty(), chargesForm.customAdminFeeProperty()
                        , new BigDecimalStringConverter(), "Admin Fee must be a number.")
                .bindBidirectional(getView().brokerageCustom.textProperty(), chargesForm.customBrokerageProperty()
                        , new BigDecimalStringConverter(), "Brokerage must be a number.");


        // Errors on each form property are shown on its text field as a CSS style and as a popup
        // to the field's right.
        ErrorVisualizer errorVisualizer = new CompositeErrorVisualizer(
                new CssErrorVisualizer(),
                new ErrorInfoPopupVisualizer(Side.RIGHT))
                .addMapping(chargesForm.customAdminFeeProperty(), getView().adminFeeCustom)
                .addMapping(chargesForm.customBrokerageProperty(), getView().brokerageCustom);

        // Attaching hooks the visualizer to the validator's results, so errors appear as
        // validation runs.
        errorVisualizer.attachTo(formValidator);
    }

    /**
     * Any exception counts as not numeric, including the NullPointerException for null; exponent
     * forms such as "1e3" parse and count as numbers.
     */
    private static boolean isNumber(String value) {
        try {
            new BigDecimal(value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Re-requests lists and settings for the current account; the lists are replaced, not appended
     * to.
     */
    @Override
    protected void reloadPresenterData() {
        showCharges(getAccountId());
    }

    @Override
    public void applyPermissions() {
        // Only the save button depends on the ACCOUNT_EDIT_CHARGES permission; the fields stay
        // editable.
        getView().saveButton.setDisable(!SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_EDIT_CHARGES));
    }
}
