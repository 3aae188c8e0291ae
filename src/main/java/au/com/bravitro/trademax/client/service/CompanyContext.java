/*
 * Declares the company-data calls that client code makes through the CompanyFacade mapping: price
 * series for charts and history, shareholders and directors, dividends, summaries, descriptions
 * and key figures, financial statements, issued capital, revenue, and market-wide lists such as
 * floats, hybrids and futures. Each method only describes a call and returns a Request typed with
 * its result, so no data is computed here. Most calls take a code string that scopes them to one
 * security. getDeclaredDividends, getCompanyOptions, getUpcomingFloats, getHybridSecurities and
 * getAsxFutures take no arguments, so nothing in their signatures limits them to one company.
 */
package au.com.bravitro.trademax.client.service;

import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.context.RequestContext;
import au.com.bravitro.trademax.client.context.ServiceMapping;
import au.com.bravitro.trademax.client.domain.company.AsxFutureProxy;
import au.com.bravitro.trademax.client.domain.company.CompanyOptionsProxy;
import au.com.bravitro.trademax.client.domain.company.CompanySummaryProxy;
import au.com.bravitro.trademax.client.domain.company.DeclaredDividendProxy;
import au.com.bravitro.trademax.client.domain.company.DirectorsHoldingsProxy;
import au.com.bravitro.trademax.client.domain.company.DividendProxy;
import au.com.bravitro.trademax.client.domain.company.HybridSecurityDetailsProxy;
import au.com.bravitro.trademax.client.domain.company.IndexWeightProxy;
import au.com.bravitro.trademax.client.domain.company.IssuedCapitalDetailProxy;
import au.com.bravitro.trademax.client.domain.company.PerformanceReturnProxy;
import au.com.bravitro.trademax.client.domain.company.RevenueProxy;
import au.com.bravitro.trademax.client.domain.company.ShareRatioProxy;
import au.com.bravitro.trademax.client.domain.company.UpcomingFloatProxy;
import au.com.bravitro.trademax.client.domain.ris.ChartingPriceDataProxy;
import au.com.bravitro.trademax.client.domain.ris.CompanyDescriptionProxy;
import au.com.bravitro.trademax.client.domain.ris.CompanyKeyFiguresProxy;
import au.com.bravitro.trademax.client.domain.ris.DirectorsTransactionsProxy;
import au.com.bravitro.trademax.client.domain.ris.DividendInfoProxy;
import au.com.bravitro.trademax.client.domain.ris.FinancialStatementProxy;
import au.com.bravitro.trademax.client.domain.ris.HistoricalPriceProxy;
import au.com.bravitro.trademax.client.domain.ris.ManagementInfoProxy;
import au.com.bravitro.trademax.client.domain.ris.ShareHolderProxy;
import au.com.bravitro.trademax.client.domain.types.ChartResolutionTypeProxy;
import au.com.bravitro.trademax.client.domain.types.FinancialStatementTypeProxy;
import au.com.bravitro.trademax.client.domain.types.PeriodTypeProxy;
import au.com.bravitro.trademax.client.domain.types.PriceHistoryFrequencyProxy;
import au.com.bravitro.trademax.client.domain.types.RevenueTypeProxy;

import java.util.Date;
import java.util.List;

/**
 * The facade name for every call below comes from this annotation's value.
 */
@ServiceMapping("CompanyFacade")
public interface CompanyContext extends RequestContext {
    /**
     * The date pair bounds the series and the resolution sets the spacing of points. The range is
     * not checked here, so a fromDate after toDate is passed on unchanged. The suppression on this
     * and every other method only silences an IDE inspection about a missing implementation and
     * has no effect at run time.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<List<ChartingPriceDataProxy>> getCompanyOHLCData(final String code,
                                                             final Date fromDate,
                                                             final Date toDate,
                                                             final ChartResolutionTypeProxy chartResolutionType);

    /**
     * Unlike getCompanyOHLCData, this call takes a PriceHistoryFrequencyProxy rather than a
     * ChartResolutionTypeProxy and adds the showRawValues flag. The two price calls therefore
     * cannot share one enum argument.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<List<HistoricalPriceProxy>> getHistoricPriceData(final String code,
                                                             final Date startDate,
                                                             final Date endDate,
                                                             final PriceHistoryFrequencyProxy priceHistoryFrequencyType,
                                                             final boolean showRawValues);

    /**
     * Both parameters are strings, the company code first and the search text second. A swapped
     * call still compiles and shows up only as wrong results.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<List<ShareHolderProxy>> getShareHoldersForCompany(final String companyCode,
                                                              final String searchItem);

    /**
     * Director holdings and director transactions come from separate calls with different result
     * types. A view that shows both must issue two requests.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<List<DirectorsHoldingsProxy>> getDirectorsHoldings(final String asxCode);

    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<List<DirectorsTransactionsProxy>> getDirectorsTransactions(final String asxCode);

    /**
     * Returns the past dividends for one code as a list. Compare getDeclaredDividends, which takes
     * no code.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<List<DividendProxy>> getDividendHistoryForCompany(final String asxCode);

    /**
     * Takes no arguments, so its result is not narrowed to a company by this signature.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<List<DeclaredDividendProxy>> getDeclaredDividends();

    /**
     * Takes no arguments, like getDeclaredDividends.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<List<CompanyOptionsProxy>> getCompanyOptions();

    /**
     * Returns a single PerformanceReturnProxy rather than a list, unlike most calls here.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<PerformanceReturnProxy> getRollingReturns(final String companyCode);

    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<CompanySummaryProxy> getCompanySummary(final String code);

    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<CompanyDescriptionProxy> getCompanyDescription(final String code);

    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<CompanyKeyFiguresProxy> getKeyFigures(final String code);

    /**
     * Returns a list, while the summary, description and key-figure calls above each return one
     * object for the same code.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<List<ManagementInfoProxy>> getManagementInfo(final String code);

    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<List<UpcomingFloatProxy>> getUpcomingFloats();

    /**
     * Returns a list of DividendInfoProxy for a code. This is a different type from the
     * DividendProxy list that getDividendHistoryForCompany returns.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<List<DividendInfoProxy>> getDividendRates(final String code);

    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<ShareRatioProxy> getShareRatio(final String code);

    /**
     * The period type and statement type together select one statement, which comes back as a
     * single FinancialStatementProxy. financialStatementType is the only parameter in this file
     * not marked final, which makes no difference to callers.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<FinancialStatementProxy> getFinancialStatement(final String code, final PeriodTypeProxy periodType,
                                                           FinancialStatementTypeProxy financialStatementType);

    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<List<IssuedCapitalDetailProxy>> getIssuedCapitalDetails(final String code);

    /**
     * The revenueType argument chooses which revenue list is requested for the code.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<List<RevenueProxy>> getCompanyRevenue(final String code, final RevenueTypeProxy revenueType);

    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<List<HybridSecurityDetailsProxy>> getHybridSecurities();

    /**
     * Takes a code and returns a list of IndexWeightProxy.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<List<IndexWeightProxy>> getIndexWeights(final String code);

    /**
     * Takes no arguments and returns a list of AsxFutureProxy.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<List<AsxFutureProxy>> getAsxFutures();
}
