/*
 * Shows the contact details and cash balance of one broker account in a titled pane, and forwards
 * order placement and account selection to the scan view. init must supply the view before either
 * button handler runs. setDetails must be called with each new account, since both handlers read
 * the stored account, security code and units. With no account every field is blanked and all
 * controls are disabled. Otherwise the two buttons are enabled only when the account has a
 * non-empty code.
 */
package au.com.bravitro.trademax.client.widget.broker.scan.detail;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAccountDataProxy;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.widget.broker.scan.BrokerScanView;

import com.google.common.base.Strings;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;

public class BrokerScanAccountDetailWidget extends TitledPane {
	
	@FXML private TextField accountName;
	@FXML private TextField address;
	@FXML private TextField workPhone;
	@FXML private TextField homePhone;
	@FXML private TextField mobilePhone;
	@FXML private TextField cmtBalance;
	@FXML private Button selectAccountButton;
	@FXML private RadioButton buyCheck;
	@FXML private RadioButton sellCheck;
	@FXML private Button placeOrderButton;
	
	private BrokerScanView scanView;
	private BrokerAccountDataProxy account;
	private String securityCode;
	private Integer units;
	
	public BrokerScanAccountDetailWidget() {
		FXBinder.bindRootUi(this);
	}

	public void init(BrokerScanView brokerScanView) {
		this.scanView = brokerScanView;
	}
	
	public void setDetails(BrokerAccountDataProxy account, String securityCode, Integer units, BigDecimal cmtBalanceNumber) {
		this.account = account;
		this.securityCode = securityCode;
		this.units = units;
		
		// Side choice is reset on every call, so a buy or sell picked for a previous account does
		// not carry over.
		buyCheck.setSelected(false);
		sellCheck.setSelected(false);
		
		if(account == null) {
			accountName.setText("");
			address.setText("");
			workPhone.setText("");
			homePhone.setText("");
			mobilePhone.setText("");
			cmtBalance.setText("");
			
			selectAccountButton.setDisable(true);
			placeOrderButton.setDisable(true);
			buyCheck.setDisable(true);
			sellCheck.setDisable(true);
		} else {
			accountName.setText(account.accountNameProperty().getValue());
			address.setText(formatAddress(account));
			workPhone.setText(account.businessPhoneProperty().getValue());
			homePhone.setText(account.privatePhoneProperty().getValue());
			mobilePhone.setText(account.telexProperty().getValue());
			cmtBalance.setText(formatNumber(cmtBalanceNumber));
			
			selectAccountButton.setDisable(Strings.isNullOrEmpty(account.accountCodeProperty().getValue()));
			placeOrderButton.setDisable(Strings.isNullOrEmpty(account.accountCodeProperty().getValue()));
			buyCheck.setDisable(false);
			sellCheck.setDisable(false);
		}
	}
	
	@FXML
	public void onPlaceOrder(ActionEvent event) {
		
		// Buy wins if selected, then sell; with neither chosen, the side passed on is null.
		SideTypeProxy sideType = buyCheck.isSelected() ? SideTypeProxy.BUY : sellCheck.isSelected() ? SideTypeProxy.SELL : null;
		String accountNumber = account.accountNumberProperty().getValue();
		String organisationCode = account.organisationCodeProperty().getValue();
		// The account is identified by its organisation code and account number, tagged with the
		// broker source.
		AccountIdProxy accountId = AccountIdProxy.Util.create(AccountSourceProxy.BROKER, organisationCode, accountNumber);
		scanView.placeOrder(sideType, accountId, securityCode, units);
	}
	
	@FXML
	public void onSelectAccount(ActionEvent event) {
		String accountNumber = account.accountNumberProperty().getValue();
		String organisationCode = account.organisationCodeProperty().getValue();
		AccountIdProxy accountId = AccountIdProxy.Util.create(AccountSourceProxy.BROKER, organisationCode, accountNumber);
		scanView.onSelectAccount(accountId);
	}
	
	private static String formatNumber(Number number) {
		// Groups thousands and keeps up to four decimals, so 1234.56789 becomes "1,234.5679". A
		// null balance yields null rather than a formatted zero.
		return number != null ?
				new DecimalFormat("#,###.####").format(number) : null;
	}
	
	private String formatAddress(
			BrokerAccountDataProxy account) {
		// Joins the four address lines with single spaces: "1 High St", an empty line, "Sydney "
		// and null give "1 High St Sydney".
		StringBuilder address = new StringBuilder();
		appendProperty(address, account.defAddress1Property());
		appendProperty(address, account.defAddress2Property());
		appendProperty(address, account.defAddress3Property());
		appendProperty(address, account.defAddress4Property());
		return address.toString();
	}

	private void appendProperty(StringBuilder sb, ReadOnlyStringProperty property) {
		// Same as the prefixed form with no prefix.
		appendProperty(sb, null, property);
	}
	
	private void appendProperty(StringBuilder sb, String prefix, ReadOnlyStringProperty property) {
		String value = property.getValue();
		// Null or empty values are skipped entirely, so no doubled spaces appear. A separator goes
		// in only once something has already been written.
		if(!Strings.isNullOrEmpty(value)) {
			if(sb.length() > 0) {
				sb.append(' ');
			}
			if(prefix != null) {
				sb.append(prefix);
			}
			sb.append(value.trim());
		}
	}

}
