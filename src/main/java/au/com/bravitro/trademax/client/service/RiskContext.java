/*
 * Declares the risk calls under the RiskFacade mapping. They read branches, organisations, account
 * screen data, exposures, margin distributions, dashboard data and option prices, and they save,
 * run, find and delete stress tests and reshape scenarios. Scenarios, stress tests, pictures and
 * results are addressed by primitive int ids, while accounts, organisations, branches and adviser
 * codes use their id proxies. Several finders share one filter set: organisation, branch id list,
 * adviser code id list and account. The interface keeps no state.
 */
package au.com.bravitro.trademax.client.service;

import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.context.RequestContext;
import au.com.bravitro.trademax.client.context.ServiceMapping;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeIdProxy;
import au.com.bravitro.trademax.client.domain.BranchIdProxy;
import au.com.bravitro.trademax.client.domain.BranchProxy;
import au.com.bravitro.trademax.client.domain.OrganisationIdProxy;
import au.com.bravitro.trademax.client.domain.OrganisationProxy;
import au.com.bravitro.trademax.client.domain.risk.AccountStressTestPictureProxy;
import au.com.bravitro.trademax.client.domain.risk.CompleteAccountExposureProxy;
import au.com.bravitro.trademax.client.domain.risk.ExposureSummaryProxy;
import au.com.bravitro.trademax.client.domain.risk.MarginDistributionsBeanProxy;
import au.com.bravitro.trademax.client.domain.risk.OptionPriceDataProxy;
import au.com.bravitro.trademax.client.domain.risk.ReshapeScenarioProxy;
import au.com.bravitro.trademax.client.domain.risk.RiskAccountScreenDataProxy;
import au.com.bravitro.trademax.client.domain.risk.RiskDashboardDataBeanProxy;
import au.com.bravitro.trademax.client.domain.risk.StressTestAccountExposuresBeanProxy;
import au.com.bravitro.trademax.client.domain.risk.StressTestAccountPictureResultProxy;
import au.com.bravitro.trademax.client.domain.risk.StressTestBeanProxy;
import au.com.bravitro.trademax.client.domain.risk.StressTestIndustryGroupProxy;
import au.com.bravitro.trademax.client.domain.risk.StressTestMarginParametersBeanProxy;
import au.com.bravitro.trademax.client.domain.risk.StressedAccountIdProxy;

import java.util.Date;
import java.util.List;

@ServiceMapping("RiskFacade")
public interface RiskContext extends RequestContext {

    Request<List<BranchProxy>> getBranches();

    Request<List<OrganisationProxy>> getAccessibleOrganisations();

    Request<RiskAccountScreenDataProxy> getAccountScreenData(AccountIdProxy accountId);

    Request<List<StressTestIndustryGroupProxy>> getUserCustomisableIndustryGroups();

    /**
     * Takes and returns the same ReshapeScenarioProxy type.
     */
    Request<ReshapeScenarioProxy> saveAccountReshapeScenario(ReshapeScenarioProxy reshapeScenario);

    /**
     * Returns the same CompleteAccountExposureProxy type as the reshape, stress-test and
     * current-picture exposure getters below.
     */
    Request<CompleteAccountExposureProxy> runAccountReshapeScenario(int stressTestId);

    /**
     * The Void result carries completion only, with no data back.
     */
    Request<Void> deleteReshapeScenario(int reshapeScenarioId);

    Request<List<ReshapeScenarioProxy>> getReshapeScenarios(AccountIdProxy accountId);

    Request<List<AccountStressTestPictureProxy>> getAccountStressTestPictures(AccountIdProxy accountId);

    /**
     * Each of these three pairs the account with a different int id: a reshape scenario, a stress
     * test or a risk picture.
     */
    Request<CompleteAccountExposureProxy> getReshapeScenarioAccountExposure(AccountIdProxy accountId, int reshapeScenarioId);

    Request<CompleteAccountExposureProxy> getStressTestAccountExposure(AccountIdProxy accountId, int stressTestId);

    Request<CompleteAccountExposureProxy> getStressTestAccountExposureByRiskPictureId(AccountIdProxy accountId, int riskPictureId);

    /**
     * Takes the shared filter set plus five primitive booleans, so every flag must be passed
     * explicitly; the branch and adviser lists hold id proxies, not full proxies.
     */
    Request<List<ExposureSummaryProxy>> findAccountExposure(OrganisationIdProxy organisationId, List<BranchIdProxy> branchIds, List<AdviserCodeIdProxy> adviserCodeIds, AccountIdProxy accountId, boolean includeInactive, boolean includeZeroBalances, boolean includeOpenOrders, boolean includeNZDCashOnly, boolean includeMarginPositionsOnly);

    Request<CompleteAccountExposureProxy> getCurrentPictureAccountExposure(AccountIdProxy accountId);

    /**
     * The Top and All variants take identical filter arguments and return the same
     * MarginDistributionsBeanProxy type.
     */
    Request<MarginDistributionsBeanProxy> getTopMarginDistributions(OrganisationIdProxy organisationId, List<BranchIdProxy> branchIds, List<AdviserCodeIdProxy> adviserCodeIds, AccountIdProxy accountId);

    Request<MarginDistributionsBeanProxy> getAllMarginDistributions(OrganisationIdProxy organisationId, List<BranchIdProxy> branchIds, List<AdviserCodeIdProxy> adviserCodeIds, AccountIdProxy accountId);

    /**
     * Keyed by an account picture's int id; includeDetail is primitive and must always be given.
     */
    Request<MarginDistributionsBeanProxy> getMarginDistributionForAccountPicture(int accountPictureId, boolean includeDetail);

    /**
     * These four parameterless finders each return a List of StressTestBeanProxy.
     */
    Request<List<StressTestBeanProxy>> findAsxStressTests();

    Request<List<StressTestBeanProxy>> findLibraryStressTests();

    Request<List<StressTestBeanProxy>> findLibrary2StressTests();

    Request<List<StressTestBeanProxy>> findUserStressTests();

    /**
     * Adds the int stressTestId and three include flags to the shared filter set;
     * includeNZDCashOnly and includeMarginPositionsOnly do not appear here.
     */
    Request<List<StressTestAccountPictureResultProxy>> findStressTestAccountResults(OrganisationIdProxy organisationId, List<BranchIdProxy> branchIds, List<AdviserCodeIdProxy> adviserCodeIds, AccountIdProxy accountId, int stressTestId, boolean includeInactive, boolean includeZeroBalances, boolean includeOpenOrders);

    /**
     * Overloaded: this form takes one account and an int result id and returns a
     * StressTestAccountExposuresBeanProxy, while the next takes a List of StressedAccountIdProxy
     * and returns ExposureSummaryProxy rows.
     */
    Request<StressTestAccountExposuresBeanProxy> getAccountExposuresForStress(AccountIdProxy accountId, int accountScenarioResultId);

    Request<List<ExposureSummaryProxy>> getAccountExposuresForStress(List<StressedAccountIdProxy> stressedAccountIds);

    Request<List<StressTestAccountPictureResultProxy>> findAllStressPicturesForAccount(AccountIdProxy accountId);

    /**
     * Adds exchangeCodes as a List of Integer and one primitive flag to the shared filter set.
     */
    Request<List<StressTestAccountPictureResultProxy>> findWorstCaseScenarios(OrganisationIdProxy organisationId, List<BranchIdProxy> branchIds, List<AdviserCodeIdProxy> adviserCodeIds, AccountIdProxy accountId, List<Integer> exchangeCodes, boolean ignoreNonQualifyingOrZeroLossesAreHidden);

    /**
     * Returns a StressTestBeanProxy, the same type that findStressTest yields for an int id.
     */
    Request<StressTestBeanProxy> saveStressTest(StressTestBeanProxy stressTest);

    Request<StressTestBeanProxy> findStressTest(int stressTestId);

    /**
     * This call and deleteStressTest return Void, giving completion without data.
     */
    Request<Void> runStressTestInteractive(int stressTestId);

    Request<Void> deleteStressTest(int stressTestId);

    /**
     * Margin parameters are read as a StressTestBeanProxy, but saving goes through the separate
     * StressTestMarginParametersBeanProxy type, which saveMarginParameters also returns.
     */
    Request<StressTestBeanProxy> getMarginParametersStressTest();

    Request<StressTestMarginParametersBeanProxy> saveMarginParameters(StressTestMarginParametersBeanProxy params);

    Request<RiskDashboardDataBeanProxy> getDashboardData(boolean includeDetailInResultSummary);

    /**
     * Returns a java.util.Date and takes no arguments.
     */
    Request<Date> getCurrentPictureRunTime();

    Request<OptionPriceDataProxy> getOptionPriceDataFromCurrentParameters(int stressAccountsId);

}
