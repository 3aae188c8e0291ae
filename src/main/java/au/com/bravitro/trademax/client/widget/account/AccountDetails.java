/*
 * Mutable holder for one account's identifying values and three nested sections: contact, address
 * and registration. It only stores and returns references, and AccountDetailsView reads it,
 * skipping any section left null.
 */
package au.com.bravitro.trademax.client.widget.account;

public class AccountDetails {

	private String accountNumber;

	private String accountName;

	/**
	 * Shown in the view's chessHin field.
	 */
	private String hin;

	/**
	 * May stay null; the view then leaves its contact controls untouched rather than failing.
	 */
	private AccountContact contact;

	private AccountAddress address;

	private AccountRegistration registration;
	

	public String getAccountNumber() {
		return accountNumber;
	}

	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getHin() {
		return hin;
	}

	public void setHin(String hin) {
		this.hin = hin;
	}

	public AccountContact getContact() {
		return contact;
	}

	public void setContact(AccountContact contact) {
		this.contact = contact;
	}

	public AccountAddress getAddress() {
		return address;
	}

	public void setAddress(AccountAddress address) {
		this.address = address;
	}

	public AccountRegistration getRegistration() {
		return registration;
	}

	public void setRegistration(AccountRegistration registration) {
		this.registration = registration;
	}

}
