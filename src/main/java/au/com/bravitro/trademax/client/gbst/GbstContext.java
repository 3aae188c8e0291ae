/*
 * Declares the client-side calls to the back-office service named in the ServiceMapping
 * annotation, each returning a Request typed with the proxy, list or value it yields. Most calls
 * are keyed by a single AccountIdProxy, such as the one GbstAccountWidget holds. The rest search
 * demographics by text or code, report across a list of adviser codes, or scan with a shared
 * filters proxy and a result count. The interface itself holds no state.
 */
package au.com.bravitro.trademax.client.gbst;

import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.context.RequestContext;
import au.com.bravitro.trademax.client.context.ServiceMapping;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeIdProxy;
import au.com.bravitro.trademax.client.domain.gbst.GbstAccountDetailsProxy;
import au.com.bravitro.trademax.client.domain.gbst.GbstAddressProxy;
import au.com.bravitro.trademax.client.domain.gbst.GbstBankAccountProxy;
import au.com.bravitro.trademax.client.domain.gbst.GbstBrokerageCodeProxy;
import au.com.bravitro.trademax.client.domain.gbst.GbstContactProxy;
import au.com.bravitro.trademax.client.domain.gbst.GbstContractNoteStatisticsProxy;
import au.com.bravitro.trademax.client.domain.gbst.GbstDemographicProxy;
import au.com.bravitro.trademax.client.domain.gbst.GbstEquityAndOptionAccountDetailsProxy;
import au.com.bravitro.trademax.client.domain.gbst.GbstEquityContractNoteProxy;
import au.com.bravitro.trademax.client.domain.gbst.GbstEquityHoldingProxy;
import au.com.bravitro.trademax.client.domain.gbst.GbstEquityLedgerTransactionProxy;
import au.com.bravitro.trademax.client.domain.gbst.GbstEquityOrderProxy;
import au.com.bravitro.trademax.client.domain.gbst.GbstNetOptionPositionProxy;
import au.com.bravitro.trademax.client.domain.gbst.GbstNoteProxy;
import au.com.bravitro.trademax.client.domain.gbst.GbstOptionContractNoteProxy;
import au.com.bravitro.trademax.client.domain.gbst.GbstOptionLedgerTransactionProxy;
import au.com.bravitro.trademax.client.domain.gbst.GbstOrderStatusProxy;
import au.com.bravitro.trademax.client.domain.gbst.GbstPerformanceContractNoteProxy;
import au.com.bravitro.trademax.client.domain.gbst.GbstRecentActivityProxy;
import au.com.bravitro.trademax.client.domain.gbst.GbstScanContractNoteProxy;
import au.com.bravitro.trademax.client.domain.gbst.GbstScanFiltersProxy;
import au.com.bravitro.trademax.client.domain.gbst.GbstScanHoldingProxy;
import au.com.bravitro.trademax.client.domain.gbst.GbstScanOrderProxy;
import au.com.bravitro.trademax.client.domain.gbst.GbstScanResultProxy;
import au.com.bravitro.trademax.client.domain.pims.AdviserPerformanceProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * The mapping sits on the whole interface, binding every method below to the one named service
 * rather than mapping each call separately.
 */
@ServiceMapping("GbstBackOfficeService")
public interface GbstContext extends RequestContext
{
    /**
     * Account-level reads from here down to getNotes take only the account id and return one
     * proxy, a plain value such as the BigDecimal balance, or a list.
     */
    Request<GbstAccountDetailsProxy> getAccountDetails(AccountIdProxy accountId);
    
    Request<GbstEquityAndOptionAccountDetailsProxy> getEquityAndOptionAccountDetails(AccountIdProxy accountId);
    
    Request<BigDecimal> getCMTBalance(AccountIdProxy accountId);
    
    Request<List<GbstAddressProxy>> getAddresses(AccountIdProxy accountId);
    
    Request<List<String>> getContractEmails(AccountIdProxy accountId);
    
    /**
     * Three brokerage defaults are fetched separately: a general one, then side-specific ones for
     * buys and sells, each a single GbstBrokerageCodeProxy.
     */
    Request<GbstBrokerageCodeProxy> getDefaultBrokerage(AccountIdProxy accountId);
    
    Request<GbstBrokerageCodeProxy> getDefaultBuyBrokerage(AccountIdProxy accountId);
    
    Request<GbstBrokerageCodeProxy> getDefaultSellBrokerage(AccountIdProxy accountId);
    
    Request<List<GbstContactProxy>> getContacts(AccountIdProxy accountId);
    
    Request<List<GbstRecentActivityProxy>> getRecentActivity(AccountIdProxy accountId);
    
    Request<GbstContractNoteStatisticsProxy> getContractNoteStatistics(AccountIdProxy accountId);
    
    /**
     * Holdings and net option positions can be narrowed by code and name, with the includeNil flag
     * sent alongside them.
     */
    Request<List<GbstEquityHoldingProxy>> findEquityHoldings(AccountIdProxy accountId, String code, String name, boolean includeNil);
    
    Request<List<GbstNetOptionPositionProxy>> findNetOptionPositions(AccountIdProxy accountId, String code, String name, boolean includeNil);
    
    Request<List<GbstDemographicProxy>> getDemographics(AccountIdProxy accountId);
    
    /**
     * Unlike getDemographics these two are not account-scoped: one searches by free text with a
     * maxResults count, the other looks up a single record by code.
     */
    Request<List<GbstDemographicProxy>> findDemographics(String searchText, int maxResults);
    
    Request<GbstDemographicProxy> findDemographic(String code);
    
    Request<List<GbstBankAccountProxy>> getBankAccounts(AccountIdProxy accountId);
    
    Request<List<String>> getHins(AccountIdProxy accountId);
    
    Request<List<GbstNoteProxy>> getNotes(AccountIdProxy accountId);
    
    /**
     * The contract-note and order finders share one shape: account, a fromDate to toDate range,
     * then code, reference and a SideTypeProxy side; the ledger finders below take only the
     * account and the range.
     */
    Request<List<GbstEquityContractNoteProxy>> findEquityContractNotes(AccountIdProxy accountId, Date fromDate, Date toDate, String code, String reference, SideTypeProxy side);
    
    Request<List<GbstOptionContractNoteProxy>> findOptionContractNotes(AccountIdProxy accountId, Date fromDate, Date toDate, String code, String reference, SideTypeProxy side);
    
    Request<List<GbstEquityOrderProxy>> findEquityOrders(AccountIdProxy accountId, Date fromDate, Date toDate, String code, String reference, SideTypeProxy side);
    
    Request<List<GbstEquityLedgerTransactionProxy>> findEquityLedgerTransactions(AccountIdProxy accountId, Date fromDate, Date toDate);
    
    Request<List<GbstOptionLedgerTransactionProxy>> findOptionLedgerTransactions(AccountIdProxy accountId, Date fromDate, Date toDate);
    
    /**
     * Spans a list of AdviserCodeIdProxy values instead of one account and returns an
     * AdviserPerformanceProxy parameterised with GbstPerformanceContractNoteProxy rows.
     */
    Request<AdviserPerformanceProxy<GbstPerformanceContractNoteProxy>> findContractNotesByAdvisers(List<AdviserCodeIdProxy> adviserCodes, Date fromDate, Date toDate, SideTypeProxy side);
    
    /**
     * The three scans reuse one GbstScanFiltersProxy type and a maxResults count, differing only
     * in the row type inside the GbstScanResultProxy they return.
     */
    Request<GbstScanResultProxy<GbstScanHoldingProxy>> scanHoldings(GbstScanFiltersProxy filters, int maxResults);
    
    Request<GbstScanResultProxy<GbstScanContractNoteProxy>> scanContractNotes(GbstScanFiltersProxy filters, int maxResults);
    
    Request<GbstScanResultProxy<GbstScanOrderProxy>> scanOrders(GbstScanFiltersProxy filters, int maxResults);
    
    /**
     * Maps an account id to an AccountProxy, the same type GbstAccountSelectedEvent carries.
     */
    Request<AccountProxy> getMatchingEquitiesAccount(AccountIdProxy accountId);
    
    /**
     * Takes no arguments, so its result does not depend on any selected account.
     */
    Request<List<GbstOrderStatusProxy>> findOrderStatuses();
}
