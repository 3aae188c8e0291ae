/*
 * Holds a contact's salutation, name parts, email, fax and three phone numbers as separate
 * strings, each with a plain getter and setter; nothing is checked or derived, so fields stay null
 * until set and no full name or preferred number is built here.
 */
package au.com.bravitro.trademax.client.widget.account;

/**
 * Plain holder for the account's contact person, as supplied.
 */
public class AccountContact {

	private String salutation;

	private String givenName;

	private String surname;

	private String email;

	private String fax;

	/**
	 * Home, work and mobile numbers sit in separate fields, and none is marked as the one to use.
	 */
	private String homePhone;

	private String workPhone;

	private String mobilePhone;

	public String getSalutation() {
		return salutation;
	}

	public void setSalutation(String salutation) {
		this.salutation = salutation;
	}

	public String getGivenName() {
		return givenName;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	public String getSurname() {
		return surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFax() {
		return fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public String getHomePhone() {
		return homePhone;
	}

	public void setHomePhone(String homePhone) {
		this.homePhone = homePhone;
	}

	public String getWorkPhone() {
		return workPhone;
	}

	public void setWorkPhone(String workPhone) {
		this.workPhone = workPhone;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}
}
