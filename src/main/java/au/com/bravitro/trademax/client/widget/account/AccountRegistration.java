/*
 * Holds registration text as five strings with plain getters and setters and no checks; each field
 * stays null until set.
 */
package au.com.bravitro.trademax.client.widget.account;

/**
 * Plain holder for the account's registration details, as supplied.
 */
public class AccountRegistration {

	private String purpose;

	/**
	 * Names, like addresses, are kept as one string each, with no split into separate lines
	 * anywhere in this class.
	 */
	private String nameLines;

	private String addressLines;

	private String postCode;

	private String country;

	public String getPurpose() {
		return purpose;
	}

	public void setPurpose(String purpose) {
		this.purpose = purpose;
	}

	public String getNameLines() {
		return nameLines;
	}

	public void setNameLines(String nameLines) {
		this.nameLines = nameLines;
	}

	public String getAddressLines() {
		return addressLines;
	}

	public void setAddressLines(String addressLines) {
		this.addressLines = addressLines;
	}

	public String getPostCode() {
		return postCode;
	}

	public void setPostCode(String postCode) {
		this.postCode = postCode;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}
}
