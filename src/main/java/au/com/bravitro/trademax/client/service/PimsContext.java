/*
 * Declares reads under the PimsFacade mapping: cnotes, orders, holdings, transactions, bank
 * transactions, CRM and account details, plus branch, order-status and demographic lookups and
 * three multi-filter scans. Most finders are keyed by an AccountIdProxy. Where time matters they
 * take a fromDate/toDate pair of java.util.Date, while the three holding finders take an
 * include-zero flag instead. The scans share most of their filters, are capped by a primitive
 * maxResults, and return a PimsScanProxy parameterised with that scan's row type. The interface
 * keeps no state and sets no order between calls.
 */
package au.com.bravitro.trademax.client.service;

import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.context.RequestContext;
import au.com.bravitro.trademax.client.context.ServiceMapping;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.pims.AdviserPerformanceProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsAccountDetailsProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsAdviserCodeProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsBankAccountTransactionsProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsBranchProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsCRMDetailsProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsChessHoldingProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsCnoteBeanProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsCnoteStatisticsProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsDemographicProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsEquityCnoteProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsEquityHoldingProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsEquityOrderProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsEquityTransactionProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsHoldingTypeProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsOptionCnoteProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsOptionHoldingProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsOptionTransactionProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsOrderStatusProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsScanCnoteProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsScanHoldingProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsScanOrderProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsScanProxy;
import au.com.bravitro.trademax.client.domain.types.ComparisonTypeProxy;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

@ServiceMapping("PimsFacade")
public interface PimsContext extends RequestContext {
    /**
     * Takes the same AccountIdProxy key type as getLinkedAccount below and returns the same
     * AccountProxy type.
     */
    Request<AccountProxy> findAccount(AccountIdProxy accountCode);

    /**
     * Get the Account Details of the pims Linked Account if there is one.
     *
     */
    Request<AccountProxy> getLinkedAccount(AccountIdProxy account);

    /**
     * status is a plain String filter rather than a typed value; the underlying and option codes
     * filter separately.
     */
    Request<List<PimsOptionCnoteProxy>> findOptionCnotes(AccountIdProxy accountCode,
                                                         String underlyingInstrumentCode,
                                                         String optionCode,
                                                         String status,
                                                         Date fromDate,
                                                         Date toDate);

    /**
     * Uses the same date window as the cnote finders, with the equity, status and exchange filters
     * given as String codes.
     */
    Request<List<PimsEquityOrderProxy>> findEquityOrders(AccountIdProxy accountCode,
                                                         String equityCode, 
                                                         String status,
                                                         String exchangeCode,
                                                         Date fromDate,
                                                         Date toDate);

    /**
     * includeZero is a primitive boolean, so it can never be null and must always be set.
     */
    Request<List<PimsEquityHoldingProxy>> findEquityHoldings(AccountIdProxy accountCode,
                                                             String equityCode,
                                                             String marketCode,
                                                             boolean includeZero);

    /**
     * This finder narrows by chessSubreg as a String beside the equity code, and takes its own
     * primitive include flag.
     */
    Request<List<PimsChessHoldingProxy>> findChessHoldings(AccountIdProxy account,
                                                           String equityCode,
                                                           String chessSubreg,
                                                           boolean includeZeroHoldings);

    /**
     * Only the account and the date window filter here; unlike findOptionHoldings, there is no
     * instrument or option code argument.
     */
    Request<List<PimsOptionTransactionProxy>> findOptionTransactions(AccountIdProxy accountCode,
                                                                     Date fromDate,
                                                                     Date toDate);

    Request<List<PimsOptionHoldingProxy>> findOptionHoldings(AccountIdProxy accountCode,
                                                             String underlyingInstrumentCode,
                                                             String optionCode,
                                                             boolean includeZero);

    /**
     * Adds a productCode filter that findEquityOrders lacks; the other filters mirror that method.
     */
    Request<List<PimsEquityCnoteProxy>> findEquityCnotes(AccountIdProxy accountCode,
                                                         String equityCode, 
                                                         String productCode,
                                                         String exchangeCode,
                                                         Date fromDate,
                                                         Date toDate);

    /**
     * Unlike the account-scoped finders, this one is keyed by a List of PimsAdviserCodeProxy and
     * returns one AdviserPerformanceProxy parameterised with PimsCnoteBeanProxy rather than a
     * List.
     */
    Request<AdviserPerformanceProxy<PimsCnoteBeanProxy>> findCnotesByAdvisers(List<PimsAdviserCodeProxy> adviserCodes,
                                                                              Date fromDate,
                                                                              Date toDate,
                                                                              String exchangeCode);

    Request<List<PimsEquityTransactionProxy>> findEquityTransactions(AccountIdProxy accountCode,
                                                                     Date fromDate,
                                                                     Date toDate);

    /**
     * Returns a single PimsBankAccountTransactionsProxy for the window, not a List as the other
     * transaction finders do.
     */
    Request<PimsBankAccountTransactionsProxy> findBankAccountTransactions(AccountIdProxy accountCode,
                                                                          Date fromDate,
                                                                          Date toDate);

    /**
     * This call and the two below take only the account and return one proxy each, with no date or
     * code filters.
     */
    Request<PimsCRMDetailsProxy> findCRMDetails(AccountIdProxy accountCode);

    Request<PimsAccountDetailsProxy> findAccountDetails(AccountIdProxy accountCode);

    Request<PimsCnoteStatisticsProxy> findCnoteStatistics(AccountIdProxy accountCode);

    /**
     * findBranches and findOrderStatuses take no arguments; the PimsBranchProxy values returned
     * here are the type that the scan methods accept in their branches lists.
     */
    Request<List<PimsBranchProxy>> findBranches();

    Request<List<PimsOrderStatusProxy>> findOrderStatuses();
    
    /**
     * For the holdings scan, type selects a PimsHoldingTypeProxy and a single date stands in for
     * the from/to window of the other scans. age is a boxed Integer, so it may be null.
     * instrumentCodes and marketCodes are single Strings while branches, adviser codes and
     * demographics are lists. includeCBA and maxResults are primitives and always need a value.
     */
    Request<PimsScanProxy<PimsScanHoldingProxy>> scanHoldings(PimsHoldingTypeProxy type,
            String instrumentCodes,
            String marketCodes,
            List<PimsBranchProxy> branches,
            List<PimsAdviserCodeProxy> adviserCodes,
            String fundCode,
            ComparisonTypeProxy comparisonType,
            Integer age,
            BigDecimal countervalue,
            Date date,
            List<PimsDemographicProxy> demographics,
            boolean includeCBA,
            int maxResults);

    /**
     * comparisonType is passed alongside comparisonQuantity, a boxed Integer. equityDerivative is
     * a boxed Boolean, so it can be null as well as true or false.
     */
    Request<PimsScanProxy<PimsScanCnoteProxy>> scanCnotes(String instrumentCodes,
            String marketCodes,
            List<PimsBranchProxy> branches,
            List<PimsAdviserCodeProxy> adviserCodes,
            String orderType,
            ComparisonTypeProxy comparisonType,
            Integer comparisonQuantity,
            Date fromDate,
            Date toDate,
            Boolean equityDerivative,
            BigDecimal countervalue,
            List<PimsDemographicProxy> demographicsRestriction,
            boolean includeCBA,
            int maxResults);

    /**
     * Takes the same filters as scanCnotes, except that the single countervalue gives way to
     * limitAmount as an Integer and marketAmount as a BigDecimal; the result wraps
     * PimsScanOrderProxy rows.
     */
    Request<PimsScanProxy<PimsScanOrderProxy>> scanOrders(String instrumentCodes,
            String marketCodes,
            List<PimsBranchProxy> branches,
            List<PimsAdviserCodeProxy> adviserCodes,
            String orderType,
            ComparisonTypeProxy comparisonType,
            Integer comparisonQuantity,
            Date fromDate,
            Date toDate,
            Boolean equityDerivative,
            Integer limitAmount,
            BigDecimal marketAmount,
            List<PimsDemographicProxy> demographicsRestriction,
            boolean includeCBA,
            int maxResults);

    /**
     * Takes a type code and a maxResults bound; findDemographic below fetches one entry by its
     * code, and both return the PimsDemographicProxy type that the scans take as a restriction.
     */
    Request<List<PimsDemographicProxy>> findDemographics(String demographicType, int maxResults);

    Request<PimsDemographicProxy> findDemographic(String demographicCode);
}
