/*
 * Converts a protocol account identifier into a source, an organisation code and an account
 * number, each of which is null when the message does not carry it.
 */
package au.com.bravitro.trademax.client.conditional;

import com.dionglobal.trademax.client.protocol.TCAccountId;
import com.dionglobal.trademax.mdp.protocol.DTAccountSource;

public class ClientAccountId {

	private final AccountSource accountSource;
	private final String organisationCode;
	private final String accountNumber;

	public ClientAccountId(TCAccountId data){
		accountSource = mapAccountSource (data.hasAccountSource(),data.getAccountSource());
		organisationCode = mapString(data.hasOrganisationCode(),data.getOrganisationCode());
		accountNumber = mapString(data.hasAccountNumber(),data.getAccountNumber());
	}

	private String mapString(boolean hasValue, String value) {
		return hasValue ? value : null;
	}

	/**
	 * Maps case by case by name, so the constant order in AccountSource need not match the
	 * protocol enum; a protocol value with no case here throws IllegalArgumentException carrying
	 * that value.
	 */
	private AccountSource mapAccountSource(boolean hasValue, DTAccountSource value) {
		if (!hasValue){
			return null;
		}

		switch (value){
		case BROKER: return AccountSource.BROKER;
		case SHARES: return AccountSource.SHARES;
		case DCA: return AccountSource.DCA;
		case SUMMIT: return AccountSource.SUMMIT;
		case GENERIC: return AccountSource.GENERIC;
		case PIMS_SHARES: return AccountSource.PIMS_SHARES;
		case PIMS_DCA: return AccountSource.PIMS_DCA;
		}
		throw new IllegalArgumentException(String.valueOf(value));
	}

	public AccountSource getAccountSource() {
		return accountSource;
	}

	public String getOrganisationCode() {
		return organisationCode;
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	/**
	 * An absent source is held as a null field, not as a constant here.
	 */
	public static enum AccountSource {
		BROKER,
		SHARES,
		DCA,
		PIMS_DCA,
		PIMS_SHARES,
		SUMMIT,
		GENERIC,
	}

}
