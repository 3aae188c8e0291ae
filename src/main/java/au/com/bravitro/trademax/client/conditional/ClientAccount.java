/*
 * Copies a protocol account record into plain fields, keeping each optional value only when its
 * presence flag is set and null otherwise. The constructor does all the work. Nested identifiers
 * are wrapped in their own client types, which follow the same presence-flag rule, and the getters
 * return the stored values unchanged.
 */
package au.com.bravitro.trademax.client.conditional;

import com.dionglobal.trademax.client.protocol.TCAccount;
import com.dionglobal.trademax.client.protocol.TCAccountId;
import com.dionglobal.trademax.client.protocol.TCAccountTypeId;
import com.dionglobal.trademax.client.protocol.TCAdviserCodeId;
import com.dionglobal.trademax.client.protocol.TCBranchId;

public class ClientAccount {

	private final ClientAccountId accountId;
	private final ClientAdviserCodeId adviserCodeId;
	private final ClientAccountTypeId accountTypeId;
	private final ClientBranchId branchId;
	private final String accountName;

	/**
	 * Every getter on data is called, so data must not be null; when a has-flag is false, the
	 * matching get value is thrown away.
	 */
	public ClientAccount(TCAccount data){
		accountId = mapAccountId(data.hasAccountId(),data.getAccountId());
		adviserCodeId = mapAdviserCodeId(data.hasAdviserCodeId(),data.getAdviserCodeId());
		accountTypeId = mapAccountTypeId(data.hasAccountTypeId(),data.getAccountTypeId());
		branchId = mapBranchId(data.hasBranchId(),data.getBranchId());
		accountName = mapString(data.hasAccountName(),data.getAccountName());
	}

	private String mapString(boolean hasValue, String value){
		return hasValue ? value : null;
	}

	/**
	 * A wrapper is built only when the field is present, so callers must null-check getBranchId
	 * and the other id getters.
	 */
	private ClientBranchId mapBranchId(boolean hasData, TCBranchId data){
		return hasData ? new ClientBranchId(data) : null;
	}

	private ClientAccountTypeId mapAccountTypeId(boolean hasData, TCAccountTypeId data){
		return hasData ? new ClientAccountTypeId(data) : null;
	}

	private ClientAdviserCodeId mapAdviserCodeId(boolean hasData, TCAdviserCodeId data){
		return hasData ? new ClientAdviserCodeId(data) : null;
	}

	private ClientAccountId mapAccountId(boolean hasData, TCAccountId data){
		return hasData ? new ClientAccountId(data) : null;
	}

	public ClientAccountId getAccountId() {
		return accountId;
	}

	public ClientAdviserCodeId getAdviserCodeId() {
		return adviserCodeId;
	}

	public ClientAccountTypeId getAccountTypeId() {
		return accountTypeId;
	}

	public ClientBranchId getBranchId() {
		return branchId;
	}

	public String getAccountName() {
		return accountName;
	}

}
