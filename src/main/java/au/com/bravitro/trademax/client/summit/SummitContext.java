/*
 * Declares the requests the client can make to the service that its ServiceMapping annotation
 * names SummitBackOfficeService. Each method returns a Request typed to its result, for example a
 * list of holdings, a BigDecimal balance or report bytes. Sending and answering those requests
 * belongs to the RequestContext this interface extends. Most lookups are keyed by one
 * AccountIdProxy, several add a since/until date range, and the scan methods share a long block of
 * filter arguments whose order must be kept exactly.
 */
package au.com.bravitro.trademax.client.summit;

import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.context.RequestContext;
import au.com.bravitro.trademax.client.context.ServiceMapping;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeIdProxy;
import au.com.bravitro.trademax.client.domain.BranchIdProxy;
import au.com.bravitro.trademax.client.domain.pims.AdviserPerformanceProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitAccountStatisticsProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitAddressProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitAdviserCodeProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitBranchProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitClassProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitClientDetailsProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitContactProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitContractNoteProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitContractNoteStatisticsProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitCurrencyLedgerBalanceProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitEquityClientDetailsProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitHoldingProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitKeyProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitOptionNetOpenPositionProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitOrderProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitOrderRequestProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitOrganisationProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitRecentActivityProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitScanContractNoteProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitScanHoldingProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitScanOrderProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitScanResultProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitSettlementDetailsProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitStatusProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitTaxFileNumberProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitTransactionProxy;
import au.com.bravitro.trademax.client.domain.types.ComparisonTypeProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Set;

@ServiceMapping("SummitBackOfficeService")
public interface SummitContext
		extends RequestContext {

	/**
	 * The result is a list of address proxies for the account id rather than a single address.
	 */
	Request<List<SummitAddressProxy>> getAddresses(AccountIdProxy accountId);

	/**
	 * Balances come back as BigDecimal, which keeps exact decimal values; getTradingBalance below
	 * has the same shape.
	 */
	Request<BigDecimal> getCMTBalance(AccountIdProxy accountId);

	Request<BigDecimal> getTradingBalance(AccountIdProxy accountId);

	/**
	 * Returns AccountProxy values, the same type as getParentAccount, so each result's account id
	 * can be passed back into these lookups.
	 */
	Request<List<AccountProxy>> getChildrenAccounts(AccountIdProxy accountId);

	Request<List<SummitClassProxy>> getClasses(AccountIdProxy accountId);

	/**
	 * Client details and equity client details are separate requests with separate proxy types,
	 * each for one account.
	 */
	Request<SummitClientDetailsProxy> getClientDetails(AccountIdProxy accountId);

	Request<List<SummitContactProxy>> getContacts(AccountIdProxy accountId);

	/**
	 * since and until bound the contract notes by date; getContractNotesRisk below takes the same
	 * arguments and returns the same list type, so the two are told apart by name only.
	 */
	Request<List<SummitContractNoteProxy>> getContractNotes(AccountIdProxy accountId,
	                                                        Date since,
	                                                        Date until);

	Request<List<SummitContractNoteProxy>> getContractNotesRisk(AccountIdProxy accountId,
	                                                            Date since,
	                                                            Date until);

	/**
	 * Unlike the account-keyed calls, this one spans a set of adviser code ids plus a
	 * SideTypeProxy, and it wraps the contract notes in an AdviserPerformanceProxy rather than
	 * returning a plain list.
	 */
	Request<AdviserPerformanceProxy<SummitContractNoteProxy>> getContractNotesForAdvisers(Set<AdviserCodeIdProxy> adviserCodeIds,
	                                                                                      Date since,
	                                                                                      Date until,
	                                                                                      SideTypeProxy sideType);

	Request<SummitEquityClientDetailsProxy> getEquityClientDetails(AccountIdProxy accountId);

	/**
	 * filterCode and includeCode are adjacent String arguments, so swapping them still compiles;
	 * the boolean is passed as includeChildAccounts. getSponsoredHoldings and
	 * getOptionNetOpenPositions take the same four arguments.
	 */
	Request<List<SummitHoldingProxy>> getHoldings(AccountIdProxy accountId,
	                                              String filterCode,
	                                              String includeCode,
	                                              boolean includeChildAccounts);

	Request<List<SummitHoldingProxy>> getSponsoredHoldings(AccountIdProxy accountId,
	                                                       String filterCode,
	                                                       String includeCode,
	                                                       boolean includeChildAccounts);

	/**
	 * Both report calls yield raw bytes rather than proxies; the caller decides what to do with
	 * the returned array.
	 */
	Request<byte[]> generateSponsoredHoldingsReport(AccountIdProxy accountId);

	Request<byte[]> generatePortfolioHoldingsReport(AccountIdProxy accountId);

	Request<List<SummitOptionNetOpenPositionProxy>> getOptionNetOpenPositions(AccountIdProxy accountId,
	                                                                          String filterCode,
	                                                                          String includeCode,
	                                                                          boolean includeChildAccounts);

	Request<List<SummitKeyProxy>> getKeys(AccountIdProxy accountId);

	/**
	 * getOrders is overloaded: this form takes an account with a date range, and the next takes a
	 * single SummitOrderRequestProxy instead.
	 */
	Request<List<SummitOrderProxy>> getOrders(AccountIdProxy accountId,
	                                           Date since,
	                                           Date until);

	Request<List<SummitOrderProxy>> getOrders(SummitOrderRequestProxy summitOrderRequest);

	/**
	 * Returns one AccountProxy, where getChildrenAccounts returns a list.
	 */
	Request<AccountProxy> getParentAccount(AccountIdProxy accountId);

	/**
	 * Settlement details and tax file numbers are per-account lists, like the addresses and
	 * contacts above.
	 */
	Request<List<SummitSettlementDetailsProxy>> getSettlementDetails(AccountIdProxy accountId);

	Request<List<SummitTaxFileNumberProxy>> getTaxFileNumbers(AccountIdProxy accountId);

	/**
	 * Same account and since/until shape as getOrders and getContractNotes, but returning
	 * transactions.
	 */
	Request<List<SummitTransactionProxy>> getTransactions(AccountIdProxy accountId,
	                                                      Date since,
	                                                      Date until);

	/**
	 * Recent activity and contract note statistics need only the account id, with no date range.
	 */
	Request<List<SummitRecentActivityProxy>> getRecentActivity(AccountIdProxy accountId);

	Request<SummitContractNoteStatisticsProxy> getContractNoteStatistics(AccountIdProxy accountId);

	/**
	 * The two status lookups take no arguments and return the same proxy type, SummitStatusProxy:
	 * one for contract notes, one for orders.
	 */
	Request<List<SummitStatusProxy>> getContractNoteStatuses();

	Request<List<SummitStatusProxy>> getOrderStatuses();

	/**
	 * Takes no account argument; the call passes nothing that selects which organisations come
	 * back.
	 */
	Request<List<SummitOrganisationProxy>> getAccessibleOrganisations();

	/**
	 * Returns one adviser for a source and code, while the search methods below return lists.
	 */
	Request<SummitAdviserCodeProxy> findAdviser(String source,
	                                            String code);

	/**
	 * max is passed through with the query; orderedRepresentative is a flag passed through
	 * unchanged and shared with searchBranches.
	 */
	Request<List<SummitAdviserCodeProxy>> searchAdviserCodes(String source,
	                                                         boolean orderedRepresentative,
	                                                         int max);

	Request<List<SummitBranchProxy>> searchBranches(String source,
	                                                boolean orderedRepresentative,
	                                                int max);

	/**
	 * searchClasses has no orderedRepresentative flag, only the source string and max.
	 */
	Request<List<SummitClassProxy>> searchClasses(String source,
	                                              int max);

	/**
	 * The scan methods open with the same eight arguments: source, content and company strings,
	 * then sets of branch, adviser and account ids, then a quantity comparison type and quantity.
	 * Many neighbouring arguments share a type, such as Date after and before or BigDecimal
	 * quantity and price, so a wrong order still compiles. Each returns a SummitScanResultProxy of
	 * its own row type.
	 */
	Request<SummitScanResultProxy<SummitScanContractNoteProxy>> scanContractNotes(String source,
	                                                                              String content,
	                                                                              String company,
	                                                                              Set<BranchIdProxy> branchIdProxies,
	                                                                              Set<AdviserCodeIdProxy> adviserIds,
	                                                                              Set<AccountIdProxy> accountIds,
	                                                                              ComparisonTypeProxy quantityComparisonType,
	                                                                              BigDecimal quantity,
	                                                                              Date after,
	                                                                              Date before,
	                                                                              SideTypeProxy sideType,
	                                                                              BigDecimal price,
	                                                                              String orderRequestId,
	                                                                              List<SummitClassProxy> classIds,
	                                                                              boolean valuationRequired,
	                                                                              int eventHorizon);

	/**
	 * Has exactly the argument list of scanContractNotes and differs only in name and in returning
	 * SummitScanOrderProxy rows.
	 */
	Request<SummitScanResultProxy<SummitScanOrderProxy>> scanOrders(String source,
	                                                                 String content,
	                                                                 String company,
	                                                                 Set<BranchIdProxy> branchIdProxies,
	                                                                 Set<AdviserCodeIdProxy> adviserIds,
	                                                                 Set<AccountIdProxy> accountIds,
	                                                                 ComparisonTypeProxy quantityComparisonType,
	                                                                 BigDecimal quantity,
	                                                                 Date after,
	                                                                 Date before,
	                                                                 SideTypeProxy sideType,
	                                                                 BigDecimal price,
	                                                                 String orderRequestId,
	                                                                 List<SummitClassProxy> classIds,
	                                                                 boolean valuationRequired,
	                                                                 int eventHorizon);

	/**
	 * Holding scans drop the dates, side, price and order request id, and add a BigDecimal
	 * exposureValue right after quantity, so those two are easy to swap.
	 */
	Request<SummitScanResultProxy<SummitScanHoldingProxy>> scanHoldings(String source,
	                                                                    String content,
	                                                                    String company,
	                                                                    Set<BranchIdProxy> branchIdProxies,
	                                                                    Set<AdviserCodeIdProxy> adviserIds,
	                                                                    Set<AccountIdProxy> accountIds,
	                                                                    ComparisonTypeProxy quantityComparisonType,
	                                                                    BigDecimal quantity,
	                                                                    BigDecimal exposureValue,
	                                                                    List<SummitClassProxy> classIds,
	                                                                    boolean valuationRequired,
	                                                                    int eventHorizon);

	/**
	 * Same as scanHoldings plus an expiry comparison type and expiry date placed between
	 * valuationRequired and eventHorizon.
	 */
	Request<SummitScanResultProxy<SummitScanHoldingProxy>> scanOpenPositions(String source,
	                                                                         String content,
	                                                                         String company,
	                                                                         Set<BranchIdProxy> branchIdProxies,
	                                                                         Set<AdviserCodeIdProxy> adviserIds,
	                                                                         Set<AccountIdProxy> accountIds,
	                                                                         ComparisonTypeProxy quantityComparisonType,
	                                                                         BigDecimal quantity,
	                                                                         BigDecimal exposureValue,
	                                                                         List<SummitClassProxy> classIds,
	                                                                         boolean valuationRequired,
	                                                                         ComparisonTypeProxy expiryComparisonType,
	                                                                         Date expiryDate,
	                                                                         int eventHorizon);

	/**
	 * Takes exactly the scanHoldings arguments and returns the same SummitScanHoldingProxy rows.
	 */
	Request<SummitScanResultProxy<SummitScanHoldingProxy>> scanInterestRates(String source,
	                                                                         String content,
	                                                                         String company,
	                                                                         Set<BranchIdProxy> branchIdProxies,
	                                                                         Set<AdviserCodeIdProxy> adviserIds,
	                                                                         Set<AccountIdProxy> accountIds,
	                                                                         ComparisonTypeProxy quantityComparisonType,
	                                                                         BigDecimal quantity,
	                                                                         BigDecimal exposureValue,
	                                                                         List<SummitClassProxy> classIds,
	                                                                         boolean valuationRequired,
	                                                                         int eventHorizon);

	/**
	 * Takes exactly the scanOpenPositions arguments and returns the same row type.
	 */
	Request<SummitScanResultProxy<SummitScanHoldingProxy>> scanWarrants(String source,
	                                                                    String content,
	                                                                    String company,
	                                                                    Set<BranchIdProxy> branchIdProxies,
	                                                                    Set<AdviserCodeIdProxy> adviserIds,
	                                                                    Set<AccountIdProxy> accountIds,
	                                                                    ComparisonTypeProxy quantityComparisonType,
	                                                                    BigDecimal quantity,
	                                                                    BigDecimal exposureValue,
	                                                                    List<SummitClassProxy> classIds,
	                                                                    boolean valuationRequired,
	                                                                    ComparisonTypeProxy expiryComparisonType,
	                                                                    Date expiryDate,
	                                                                    int eventHorizon);

	Request<SummitAccountStatisticsProxy> getAccountStatistics(AccountIdProxy accountId);

	/**
	 * The result is a Set, so each currency id appears at most once; its String entries match the
	 * currencyId argument of getLedgerBalanceForCurrency.
	 */
	Request<Set<String>> getTransactionCurrencies(AccountIdProxy accountId);

	/**
	 * Gives the balance for one currency of one account as a SummitCurrencyLedgerBalanceProxy
	 * rather than a bare BigDecimal.
	 */
	Request<SummitCurrencyLedgerBalanceProxy> getLedgerBalanceForCurrency(AccountIdProxy accountId,
	                                                                      String currencyId);

}
