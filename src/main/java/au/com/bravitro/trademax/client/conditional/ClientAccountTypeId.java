/*
 * Holds an organisation code and an account type copied from a protocol account-type identifier;
 * either one is null when the message does not carry it.
 */
package au.com.bravitro.trademax.client.conditional;

import com.dionglobal.trademax.client.protocol.TCAccountTypeId;

public class ClientAccountTypeId {

	private final String organisationCode;
	private final String accountType;

	public ClientAccountTypeId(TCAccountTypeId data){
		this.organisationCode = mapString(data.hasOrganisationCode(),data.getOrganisationCode());
		this.accountType = mapString(data.hasAccountType(),data.getAccountType());
	}

	public String getOrganisationCode() {
		return organisationCode;
	}

	public String getAccountType() {
		return accountType;
	}

	private String mapString(boolean hasValue, String value){
		return hasValue ? value : null;
	}

}
