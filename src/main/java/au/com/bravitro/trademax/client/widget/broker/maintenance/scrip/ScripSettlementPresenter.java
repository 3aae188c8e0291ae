/*
 * Loads and saves an account's scrip settlement details through the back-office context and drives
 * ScripSettlementView. On start and on reload, fetchData fills the three code combo boxes from
 * code-table lookups. When an account is known, it also reads the settlement record in SELECT mode
 * and copies it into the view. onSave validates the two day fields, copies every view value into
 * the same settlement proxy, switches it to UPDATE mode and sends it, reporting the result as a
 * notification or an error box. Because one proxy serves both calls, the account number set during
 * a fetch is what a later save sends.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.scrip;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAccountSettlementProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCallStatusProxy;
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
import au.com.bravitro.trademax.client.support.validation.FormValidator;
import au.com.bravitro.trademax.client.widget.broker.BrokerPresenter;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;
import au.com.bravitro.trademax.client.widget.broker.maintenance.BrokerDBCallMode;
import au.com.bravitro.trademax.client.widget.broker.util.CodeTableFieldTypeProxy;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.List;

import javafx.geometry.Side;
import javafx.scene.control.ComboBox;
import javafx.util.converter.BigDecimalStringConverter;

import javax.validation.ValidatorFactory;

import org.apache.shiro.SecurityUtils;

public class ScripSettlementPresenter extends BrokerPresenter<ScripSettlementView> {

    private final EventBus eventBus;
    /**
     * Reused for both the SELECT and the UPDATE call; fetchData overwrites its mode and account
     * number, and onSave overwrites its fields.
     */
    private final BrokerAccountSettlementProxy settlementProxy;
    /**
     * Built in the constructor; onSave refuses to save while it reports invalid input.
     */
    private FormValidator<ScripSettlementForm> formValidator;

    @Inject
    public ScripSettlementPresenter(ScripSettlementView view,
    							    BrokerContext brokerContext,
							        Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider,
							        EventBus eventBus, ValidatorFactory validatorFactory) {
        super(view, brokerContext, brokerBackOfficeContextProvider);
        this.eventBus = eventBus;
        
        // Created before initFormValidation because the form copies the proxy's buy and sell days
        // when it is built.
        this.settlementProxy = EntityProxy.createProxy(BrokerAccountSettlementProxy.class);
        
        this.initFormValidation(validatorFactory);
    }

    /**
     * Binds each day text field to its form property through a BigDecimal converter, with its own
     * message for text that is not a number. Failures show both as CSS styling and as a popup on
     * the right of the field.
     */
    private void initFormValidation(final ValidatorFactory validatorFactory) {
        ScripSettlementForm settlementForm = new ScripSettlementForm(settlementProxy);
        this.formValidator = new FormValidator<ScripSettlementForm>(validatorFactory, settlementForm).bindBidirectional(
        		getView().buySettlementDays.textProperty(), settlementForm.buyDaysProperty(), new BigDecimalStringConverter(), "Buy days must be a number."
        ).bindBidirectional(
        		getView().sellSettlementDays.textProperty(), settlementForm.sellDaysProperty(), new BigDecimalStringConverter(), "Sell days must be a number."
        );

        new CompositeErrorVisualizer(new CssErrorVisualizer(), new ErrorInfoPopupVisualizer(Side.RIGHT))
        .addMapping(settlementForm.buyDaysProperty(), getView().buySettlementDays)
        .addMapping(settlementForm.sellDaysProperty(), getView().sellSettlementDays)
        .attachTo(formValidator);
    }

    @Override
    public void start(ViewDisplay viewDisplay) {
        // The view is displayed before any data arrives; combo boxes and fields fill in as
        // responses come back.
        viewDisplay.display(getView());
        fetchData();
    }

    @Override
    protected void reloadPresenterData() {
        fetchData();
    }

    /**
     * Registers three code-table lookups and, when an account is selected, one settlement read
     * with to(...), then calls fire last.
     */
    private void fetchData() {
        BrokerBackOfficeContext backOfficeContext = getBackOfficeContext();
        
        // Each lookup replaces the combo box's whole item list, so a reload leaves no duplicate
        // codes.
        backOfficeContext.findCodes(CodeTableFieldTypeProxy.COUNTRY_CODE.toString()).to(new AbstractReceiver<List<BrokerCodeProxy>>() {
            @Override
            public void onSuccess(List<BrokerCodeProxy> countryCodes) {
                getView().countryOfResidence.getItems().setAll(countryCodes);
            }
        });
        
        backOfficeContext.findCodes(CodeTableFieldTypeProxy.SETT_METHOD.toString()).to(new AbstractReceiver<List<BrokerCodeProxy>>() {
            @Override
            public void onSuccess(List<BrokerCodeProxy> settMethods) {
                getView().settlementMethod.getItems().setAll(settMethods);
            }
        });
        
        backOfficeContext.findCodes(CodeTableFieldTypeProxy.REG.toString()).to(new AbstractReceiver<List<BrokerCodeProxy>>() {
            @Override
            public void onSuccess(List<BrokerCodeProxy> defaultRegisters) {
            	getView().defaultRegister.getItems().setAll(defaultRegisters);
            }
        });

        // Without an account no settlement record is read, and the fields keep whatever they
        // already held.
        AccountIdProxy accountId = getAccountId();

        if (accountId != null) {

            // SELECT mode plus the account number make this a read; onSave later switches the same
            // proxy to UPDATE.
            settlementProxy.modeProperty().set(BrokerDBCallMode.SELECT.getModeValue());
            settlementProxy.accountNumberProperty().set(accountId.getAccountNumber());
            
            backOfficeContext.actionSettlement(settlementProxy).to(new AbstractReceiver<BrokerAccountSettlementProxy>() {
                @Override
                public void onSuccess(BrokerAccountSettlementProxy response) {
                    BrokerCallStatusProxy callStatusProxy = response.callStatusProperty().get();
                    // A response can come back with success false; its status code and message are
                    // then shown together in an error box.
                    if (callStatusProxy.successProperty().get()) {
                    	fillSettlementDetails(response);
                    } else {
                        new MessageBox().showMessage(getView().asNode(), "Error", String.format("%s %s ", callStatusProxy.statusCodeProperty().get(), callStatusProxy.messageProperty().get()));
                    }
                }
            });
        }

        // Called after every request above has been attached; its receiver gets the widget
        // progress and view node and does nothing on success.
        backOfficeContext.fire(new AbstractReceiver<Void>(getWidgetProgress(), getView().asNode()) {
            @Override
            public void onSuccess(Void response) {
                // Nothing to do.
            }
        });
    }
    
    /**
     * Copies a successful read into the controls; setChoiceBoxValue can only match codes already
     * loaded into each combo box.
     */
    private void fillSettlementDetails(BrokerAccountSettlementProxy accountSettlementProxy) {
    	setChoiceBoxValue(getView().settlementMethod, accountSettlementProxy.settlementMethodProperty().get());
    	setChoiceBoxValue(getView().defaultRegister, accountSettlementProxy.defaultRegisterProperty().get());
    	setChoiceBoxValue(getView().countryOfResidence, accountSettlementProxy.countryOfResidenceProperty().get());

    	// The flag is compared ignoring case, so "Y" or "y" ticks the box and anything else, null
    	// included, clears it.
    	getView().partSettlement.selectedProperty().set("Y".equalsIgnoreCase(accountSettlementProxy.partSettlementFlagProperty().get()));
    	
    	BigDecimalStringConverter bsc = new BigDecimalStringConverter();
    	// A null day count becomes an empty field rather than failing in the converter.
    	getView().buySettlementDays.textProperty().set(accountSettlementProxy.buySettDaysProperty().get() != null? bsc.toString(accountSettlementProxy.buySettDaysProperty().get()) : "");
    	getView().sellSettlementDays.textProperty().set(accountSettlementProxy.sellSettDaysProperty().get() != null? bsc.toString(accountSettlementProxy.sellSettDaysProperty().get()) : "");
    }
    
    /**
     * Selects the first item whose code value equals value. When nothing matches, null included,
     * it falls back to the first item; on an empty list nothing is selected. With items "A" and
     * "B", value "B" selects the second and "C" selects the first.
     */
    protected void setChoiceBoxValue(ComboBox<BrokerCodeProxy> choiceBox, String value) {
        for (BrokerCodeProxy brokerCode : choiceBox.getItems()) {
            if (brokerCode.codeValueProperty().get().equals(value)) {
                choiceBox.getSelectionModel().select(brokerCode);
                return;
            }
        }
        choiceBox.getSelectionModel().selectFirst();
    }
    
    public void onSave() {
        // Stops before any field is copied or sent when the form validator rejects the input.
        if (!formValidator.validate()) return;
        
        BrokerCodeProxy countryOfResidence = getView().countryOfResidence.getSelectionModel().getSelectedItem();
        BrokerCodeProxy defaultRegister = getView().defaultRegister.getSelectionModel().getSelectedItem();
        BrokerCodeProxy settlementMethod = getView().settlementMethod.getSelectionModel().getSelectedItem();
        
        // An unselected combo box is saved as null.
        settlementProxy.countryOfResidenceProperty().set(countryOfResidence != null? countryOfResidence.codeValueProperty().get() : null);
        settlementProxy.defaultRegisterProperty().set(defaultRegister != null? defaultRegister.codeValueProperty().get() : null);
        settlementProxy.settlementMethodProperty().set(settlementMethod != null? settlementMethod.codeValueProperty().get() : null);
        // Maps the checkbox back to the same "Y"/"N" letters that fillSettlementDetails reads.
        settlementProxy.partSettlementFlagProperty().set(getView().partSettlement.selectedProperty().get()? "Y" : "N");
        
        BigDecimalStringConverter bsc = new BigDecimalStringConverter();
        // fromString turns empty or blank text into null and otherwise parses a BigDecimal, so "2"
        // becomes 2 and "" clears the value.
        settlementProxy.sellSettDaysProperty().set(bsc.fromString(getView().sellSettlementDays.textProperty().get()));
        settlementProxy.buySettDaysProperty().set(bsc.fromString(getView().buySettlementDays.textProperty().get()));
        
        // Must switch to UPDATE here because fetchData left the proxy in SELECT mode; the account
        // number is whatever fetchData last set.
        settlementProxy.modeProperty().set(BrokerDBCallMode.UPDATE.getModeValue());
        
        // Sent at once with fire, with the widget's progress shown while it runs.
        getBackOfficeContext().actionSettlement(settlementProxy).fire(new AbstractReceiver<BrokerAccountSettlementProxy>(getWidgetProgress(), getView().asNode()){
            @Override
            public void onSuccess(BrokerAccountSettlementProxy response) {

                BrokerCallStatusProxy callStatusProxy = response.callStatusProperty().get();
                if (callStatusProxy.successProperty().get()) {
                    eventBus.post(new ShowNotificationEvent("Scrip details saved."));
                } else {
                    new MessageBox().showMessage(getView().asNode(), "Error", String.format("%s %s ", callStatusProxy.statusCodeProperty().get(), callStatusProxy.messageProperty().get()));
                }
            }
        });
    }
    
    @Override
    public void applyPermissions() {
        // Save is disabled, not hidden, when the scrip-details permission is missing.
        getView().saveButton.setDisable(!SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_EDIT_SCRIP_DETAILS));
    }

}
