/*
 * Declares account search and check requests, mapped to BackOfficeAccountFacade, with searches and
 * lookups in trade, access and risk permission variants. Searches take a free-text string, list
 * searches also cap their results with limitResults, and trade and access searches can be narrowed
 * by a list of AccountSourceProxy.
 */
package au.com.bravitro.trademax.client.service;

import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.context.RequestContext;
import au.com.bravitro.trademax.client.context.ServiceMapping;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;

import java.util.List;

/**
 * RequestContext for account operations associated with the back-office.
 */
@ServiceMapping(value="BackOfficeAccountFacade")
public interface BackOfficeAccountContext extends RequestContext {
	Request<List<AccountProxy>> findAccountsWithTradePermission(String searchString, int limitResults,
	    List<AccountSourceProxy> accountSources);
	Request<List<AccountProxy>> findAccountsWithAccessPermission(String searchString, int limitResults,
        List<AccountSourceProxy> accountSources);
	/**
	 * The risk variants take no AccountSourceProxy list, unlike the trade and access ones.
	 */
	Request<List<AccountProxy>> findAccountsWithAccessRiskPermission(String searchString,
	    int limitResults);
	Request<AccountProxy> findAccountWithTradePermission(String searchString,
	    List<AccountSourceProxy> accountSources);
    Request<AccountProxy> findAccountWithAccessPermission(String searchString,
        List<AccountSourceProxy> accountSources);
    Request<AccountProxy> findAccountWithRiskPermission(String searchString);
	/**
	 * These overloads look up by AccountIdProxy instead of a search string and take no source
	 * list; the Boolean checks below are likewise keyed by the id.
	 */
	Request<AccountProxy> findAccountWithTradePermission(AccountIdProxy accountId);
	Request<AccountProxy> findAccountWithAccessPermission(AccountIdProxy accountId);
	Request<Boolean> isTradePermitted(AccountIdProxy accountId);
	Request<Boolean> canTradeOptions(AccountIdProxy accountId);
	Request<Boolean> canTradeWarrants(AccountIdProxy accountId);
	Request<Boolean> hasNoPreventOrderDocuments(AccountIdProxy accountId);
}
