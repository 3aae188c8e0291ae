/*
 * JavaFX view that shows one AccountDetails in twenty text controls and can blank them again. The
 * constructor builds the UI through FXBinder and hands it to initWidget. No control field is
 * assigned anywhere else in this class, so both methods depend on that binding having filled the
 * public controls. setAccountDetails copies the top-level values first and then each nested
 * section that is not null; clear() empties every control.
 */
package au.com.bravitro.trademax.client.widget.account;

import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import com.google.inject.Inject;

import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

public class AccountDetailsView extends AbstractFXView {
	
	public TextField accountNumber;
	
	public TextField accountName;
	
	public TextField chessHin;
	
	public TextField contactSalutation;
	
	public TextField contactGivenName;
	
	public TextField contactSurname;
	
	public TextField contactEmail;
	
	public TextField contactFax;
	
	public TextField contactHomePhone;
	
	public TextField contactWorkPhone;
	
	public TextField contactMobilePhone;
	
	public TextField addressType;
	
	public TextArea addressLines;
	
	public TextField addressPostCode;
	
	public TextField addressCountry;
	
	public TextField regPurpose;
	
	public TextArea regNameLines;
	
	public TextArea regAddressLines;
	
	public TextField regPostCode;
	
	public TextField regCountry;


	@Inject
	public AccountDetailsView() {
		initWidget(FXBinder.createAndBindUi(this));
    }
	
	/**
	 * Requires a non-null accountDetails, since its getters are called straight away. A null
	 * contact, address or registration skips that whole group, so those controls keep whatever
	 * text they showed before; calling clear() first makes a skipped group show as empty.
	 */
	public void setAccountDetails(AccountDetails accountDetails) {
		accountNumber.setText(accountDetails.getAccountNumber());
		accountName.setText(accountDetails.getAccountName());
		chessHin.setText(accountDetails.getHin());
		AccountContact contact = accountDetails.getContact();
		if (contact != null) {
			contactSalutation.setText(contact.getSalutation());
			contactGivenName.setText(contact.getGivenName());
			contactSurname.setText(contact.getSurname());
			contactEmail.setText(contact.getEmail());
			contactFax.setText(contact.getFax());
			contactHomePhone.setText(contact.getHomePhone());
			contactWorkPhone.setText(contact.getWorkPhone());
			contactMobilePhone.setText(contact.getMobilePhone());
		}
		AccountAddress address = accountDetails.getAddress();
		if (address != null) {
			addressType.setText(address.getType());
			addressLines.setText(address.getLines());
			addressPostCode.setText(address.getPostCode());
			addressCountry.setText(address.getCountry());
		}
		AccountRegistration registration = accountDetails.getRegistration();
		if (registration != null) {
			regPurpose.setText(registration.getPurpose());
			regNameLines.setText(registration.getNameLines());
			regAddressLines.setText(registration.getAddressLines());
			regPostCode.setText(registration.getPostCode());
			regCountry.setText(registration.getCountry());
		}
	}
	
	/**
	 * Resets all twenty controls to empty text: the three top-level ones and every contact,
	 * address and registration control.
	 */
	public void clear() {
		accountNumber.clear();
		accountName.clear();
		chessHin.clear();
		contactSalutation.clear();
		contactGivenName.clear();
		contactSurname.clear();
		contactEmail.clear();
		contactFax.clear();
		contactHomePhone.clear();
		contactWorkPhone.clear();
		contactMobilePhone.clear();
		addressType.clear();
		addressLines.clear();
		addressPostCode.clear();
		addressCountry.clear();
		regPurpose.clear();
		regNameLines.clear();
		regAddressLines.clear();
		regPostCode.clear();
		regCountry.clear();
	}
}
