/*
 * Holds four text values with a getter and setter each and no checks or defaults; every field
 * stays null until set, and any value, null or empty included, is stored as given.
 */
package au.com.bravitro.trademax.client.widget.account;

/**
 * Plain holder for the account's address, as supplied; the lines are one text.
 */
public class AccountAddress {

	private String type;

	private String lines;

	private String postCode;

	private String country;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLines() {
		return lines;
	}

	public void setLines(String lines) {
		this.lines = lines;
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
