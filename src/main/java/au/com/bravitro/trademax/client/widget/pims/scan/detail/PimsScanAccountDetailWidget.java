/*
 * Shows one CRM account's codes, designation, first address, phone numbers and balance, and turns
 * its buttons into order and account-selection requests. setDetails stores the account with a
 * security code and unit count, fills every field, and enables each button only when the account
 * code it needs is present. The place-order handlers read the stored account and the buy/sell
 * radio choice and hand them to the parent tab widget. The select handlers build an account id and
 * post it on the event bus. init has to run before any button is pressed, because those two paths
 * use the parent widget and event bus it stores.
 */
package au.com.bravitro.trademax.client.widget.pims.scan.detail;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsAddressProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsCRMDetailsProxy;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.widget.pims.PimsSelectAccountEvent;
import au.com.bravitro.trademax.client.widget.pims.scan.PimsScanTabWidget;

import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;

import java.text.DecimalFormat;

import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;

public class PimsScanAccountDetailWidget extends TitledPane {

	@FXML
	private TextField accountName;
	@FXML
	private TextField address;
	@FXML
	private TextField workPhone;
	@FXML
	private TextField homePhone;
	@FXML
	private TextField mobilePhone;
	@FXML
	private TextField cmtBalance;
	@FXML
	private Button selectAccountButton;
	@FXML
	private Button selectOptionAccountButton;
    @FXML
    private RadioButton buyCheck;
    @FXML
    private RadioButton sellCheck;
    @FXML
    private Button placeOrderButton;
    @FXML
    private Button placeOptionOrderButton;
	private EventBus eventBus;
	/**
	 * Account last passed to setDetails. placeOrder and selectAccount dereference it directly, and
	 * setDetails disables all four buttons whenever it is null.
	 */
	private PimsCRMDetailsProxy account;
	/**
	 * The security code and units are not displayed anywhere; placeOrder passes both to the parent
	 * unchanged.
	 */
	private String securityCode;
	private Integer units;
	private PimsScanTabWidget parentWidget;
	
	public PimsScanAccountDetailWidget() {
		FXBinder.bindRootUi(this);
	}

	/**
	 * Must run before any button handler, since placeOrder calls parentWidget and selectAccount
	 * posts on eventBus.
	 */
	public void init(PimsScanTabWidget parentWidget, EventBus eventBus) {
		this.parentWidget = parentWidget;
		this.eventBus = eventBus;
	}

	public void setDetails(PimsCRMDetailsProxy account, String securityCode, Integer units) {
		this.account = account;
		this.securityCode = securityCode;
		this.units = units;
		// Both radio buttons are cleared on every call, so a side picked for the previous account
		// never carries over to the next one.
		buyCheck.setSelected(false);
		sellCheck.setSelected(false);
		// A null account blanks all six fields and disables every button and both radio buttons.
		if (account == null) {
			accountName.setText("");
			address.setText("");
			workPhone.setText("");
			homePhone.setText("");
			mobilePhone.setText("");
			cmtBalance.setText("");
	        selectAccountButton.setDisable(true);
	        selectOptionAccountButton.setDisable(true);
	        placeOrderButton.setDisable(true);
	        placeOptionOrderButton.setDisable(true);
			buyCheck.setDisable(true);
			sellCheck.setDisable(true);
		} else {
			accountName.setText(formatAccountName(account));
			address.setText(formatAddress(account));
			workPhone.setText(account.workPhoneProperty().getValue());
			homePhone.setText(account.homePhoneProperty().getValue());
			mobilePhone.setText(account.mobilePhoneProperty().getValue());
			cmtBalance.setText(formatNumber(account.cmtBalanceProperty()));
	        // Equity buttons follow accountCode and option buttons follow optionAccountCode. For
	        // example, an account with code A1 and an empty option code can select and trade
	        // equity but not options.
	        selectAccountButton.setDisable(Strings.isNullOrEmpty(account.accountCodeProperty().getValue()));
	        selectOptionAccountButton.setDisable(Strings.isNullOrEmpty(account.optionAccountCodeProperty().getValue()));
	        placeOrderButton.setDisable(Strings.isNullOrEmpty(account.accountCodeProperty().getValue()));
	        placeOptionOrderButton.setDisable(Strings.isNullOrEmpty(account.optionAccountCodeProperty().getValue()));
			buyCheck.setDisable(false);
			sellCheck.setDisable(false);
		}
	}

    @FXML
    public void onPlaceOrder(ActionEvent event){
    	placeOrder(true);
    }
    
    @FXML
    public void onOptionPlaceOrder(ActionEvent event){
    	placeOrder(false);
    }
    
    private void placeOrder(boolean equity){
        // BUY is checked first. If neither radio button is selected, the side passed on is null.
        // Both account codes go to the parent whichever kind of order this is.
        SideTypeProxy side_type = buyCheck.isSelected() ? SideTypeProxy.BUY : sellCheck.isSelected() ? SideTypeProxy.SELL : null;
        String accountNumber = account.accountCodeProperty().getValue();
        String optionAccountNumber = account.optionAccountCodeProperty().getValue();
        String organisationCode = account.organisationCodeProperty().getValue();
        parentWidget.placeOrder(side_type, equity, organisationCode, accountNumber, optionAccountNumber, securityCode, units);
    }

    @FXML
    public void onSelectAccount(ActionEvent event){
    	selectAccount(true);
    }
    
    @FXML
    public void onSelectOptionAccount(ActionEvent event){
    	selectAccount(false);
    }
    
    private void selectAccount(boolean equity){
        String accountNumber = account.accountCodeProperty().getValue();
        String optionAccountNumber = account.optionAccountCodeProperty().getValue();
        String organisationCode = account.organisationCodeProperty().getValue();
		AccountIdProxy accountId;
		// Equity builds a PIMS_SHARES id from the account code; otherwise a PIMS_DCA id is built
		// from the option account code. Both use the organisation code.
		if (equity)
			accountId = AccountIdProxy.Util.create(AccountSourceProxy.PIMS_SHARES, organisationCode, accountNumber);
		else
			accountId = AccountIdProxy.Util.create(AccountSourceProxy.PIMS_DCA, organisationCode, optionAccountNumber);
        eventBus.post(new PimsSelectAccountEvent(accountId));
    }
    
    /**
     * A null value yields null. Otherwise the value is grouped in thousands and keeps at most four
     * decimals, using the default locale's symbols; in an English locale 1234567.5 becomes
     * 1,234,567.5 and 12.34567 rounds to 12.3457.
     */
    private static String formatNumber(ReadOnlyProperty<? extends Number> numberProperty){
        Number value = numberProperty.getValue();
        return value != null ? new DecimalFormat("#,###.####").format(value) : null;
    }
    
    /**
     * Only the first address in the collection is used. Its non-empty lines, post code and country
     * are joined by single spaces, and an account with no address gives an empty string.
     */
    private String formatAddress(PimsCRMDetailsProxy account) {
    	StringBuilder address = new StringBuilder();
    	if (!account.addressesProperty().isEmpty()) {
	    	PimsAddressProxy addressProxy = account.addressesProperty().iterator().next();
	    	appendProperty(address, addressProxy.addressLine1Property());
	    	appendProperty(address, addressProxy.addressLine2Property());
	    	appendProperty(address, addressProxy.addressLine3Property());
	    	appendProperty(address, addressProxy.addressLine4Property());
	    	appendProperty(address, addressProxy.addressLine5Property());
	    	appendProperty(address, addressProxy.postCodeProperty());
	    	appendProperty(address, addressProxy.countryProperty());
    	}
    	return address.toString();
    }

    private String formatAccountName(PimsCRMDetailsProxy account) {
    	StringBuilder accountName = new StringBuilder();
    	// For account code A1, an empty option code and designation " Trust ", this builds
    	// "Shares:A1 Trust".
    	appendProperty(accountName, "Shares:", account.accountCodeProperty());
    	appendProperty(accountName, "DCA:", account.optionAccountCodeProperty());
    	appendProperty(accountName, account.designationProperty());
    	return accountName.toString();
    }
    
    private void appendProperty(StringBuilder sb, ReadOnlyStringProperty property) {
    	appendProperty(sb, null, property);
    }
    
    /**
     * Null or empty values are skipped. Otherwise a space goes in first if the builder already has
     * text, then the prefix with no gap, then the trimmed value. A value made only of spaces is
     * not skipped, so it adds the separating space and nothing after it.
     */
    private void appendProperty(StringBuilder sb, String prefix, ReadOnlyStringProperty property) {
    	String value = property.getValue();
    	if (!Strings.isNullOrEmpty(value)) {
    		if (sb.length()>0)
    			sb.append(' ');
    		if (prefix != null)
    			sb.append(prefix);
    		sb.append(value.trim());
    	}
    }
}
