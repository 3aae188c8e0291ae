/*
 * Declares requests, mapped by ServiceMapping to AccountInterestFacade, that read and write one
 * account's custom interest rate, both keyed by AccountIdProxy.
 */
package au.com.bravitro.trademax.client.service;

import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.context.RequestContext;
import au.com.bravitro.trademax.client.context.ServiceMapping;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.interest.AccountInterestProxy;

/**
 * RequestContext for retrieving and updating custom interest rates for a given account.
 */
@ServiceMapping(value="AccountInterestFacade")
public interface AccountInterestContext extends RequestContext {

	Request<AccountInterestProxy> findAccountInterest(AccountIdProxy accountId);
	/**
	 * The rate is passed as a String, and the Void request returns no value.
	 */
	Request<Void> createOrUpdateAccountInterest(AccountIdProxy accountId, String interestRate);
}
