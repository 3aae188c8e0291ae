package au.com.bravitro.trademax.client.gbst.scan;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;

import java.math.BigDecimal;

/**
 * What a selected scan row gives for opening its account or placing an order: the account, the
 * security and its units.
 */
public class GbstScanSelectionDetails {
	private final AccountIdProxy accountId;
	private final String exchangeCode;
	private final String securityCode;
	private final BigDecimal units;

	public GbstScanSelectionDetails(AccountIdProxy accountId, String exchangeCode, String securityCode, BigDecimal units) {
		this.accountId = accountId;
		this.exchangeCode = exchangeCode;
		this.securityCode = securityCode;
		this.units = units;
	}

	public AccountIdProxy getAccountId() {
		return accountId;
	}

	public String getExchangeCode() {
		return exchangeCode;
	}

	public String getSecurityCode() {
		return securityCode;
	}

	public BigDecimal getUnits() {
		return units;
	}
}
