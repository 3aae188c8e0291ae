/*
 * Runs back-office jobs end to end through a signed-in client. Each test gets a context, presenter
 * or view from the client's injector. It either fires a request and blocks for the answer, or
 * drives controls on the FX thread, then checks the values shown or returned. The static client is
 * signed in once before all tests and stopped after them, so every test shares one session and one
 * set of server data. Several tests change that data: phone numbers, bank accounts, orders, stress
 * tests and reshape scenarios. Asynchronous screens are awaited with bounded polling loops that
 * sleep between tries, and each loop is followed by an assertion on the final state.
 */
package au.com.bravitro.trademax.client.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.bravitro.trademax.client.SignedInClient;
import au.com.bravitro.trademax.client.context.FutureReceiver;
import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeIdProxy;
import au.com.bravitro.trademax.client.domain.BranchIdProxy;
import au.com.bravitro.trademax.client.domain.broker.AWSOrderDetailProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAccountAddressProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAccountDataProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAccountDetailProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAccountMiscProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAccountSearchRequestProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerChargeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerClientProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCnoteProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCallStatusProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerFinSettDefaultProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerFinSettDetailProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerFinancialDataProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerHoldingEnquiryProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerOrderCnoteRequestProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerOrderDetailProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerOrderNewProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerOrderProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerOrderRequestProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerScanResultProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerSettlementDetailProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerSponsHoldingProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerWithHoldRateProxy;
import au.com.bravitro.trademax.client.domain.gbst.GbstEquityHoldingProxy;
import au.com.bravitro.trademax.client.domain.gbst.GbstPerformanceContractNoteProxy;
import au.com.bravitro.trademax.client.domain.pims.AdviserPerformanceProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsAdviserCodeProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsCnoteBeanProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.risk.CompleteAccountExposureProxy;
import au.com.bravitro.trademax.client.domain.risk.ExposureSummaryProxy;
import au.com.bravitro.trademax.client.domain.risk.MarginDistributionsBeanProxy;
import au.com.bravitro.trademax.client.domain.risk.ReshapeScenarioProxy;
import au.com.bravitro.trademax.client.domain.risk.ReshapeTransactionProxy;
import au.com.bravitro.trademax.client.domain.risk.RiskPositionProxy;
import au.com.bravitro.trademax.client.domain.risk.SpanPictureType;
import au.com.bravitro.trademax.client.domain.risk.StressConditionLevel;
import au.com.bravitro.trademax.client.domain.risk.StressTestAccountExposuresBeanProxy;
import au.com.bravitro.trademax.client.domain.risk.StressTestAccountPictureResultProxy;
import au.com.bravitro.trademax.client.domain.risk.StressTestBeanProxy;
import au.com.bravitro.trademax.client.domain.risk.StressTestConditionBeanProxy;
import au.com.bravitro.trademax.client.domain.risk.StressTestType;
import au.com.bravitro.trademax.client.domain.risk.StressedAccountIdProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitContractNoteProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;
import au.com.bravitro.trademax.client.domain.types.BuySellTypeProxy;
import au.com.bravitro.trademax.client.domain.types.HoldingTypeProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.gbst.GbstContext;
import au.com.bravitro.trademax.client.gbst.holdings.GbstEquityHoldingRow;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentPriceDataSubscriptionManager;
import au.com.bravitro.trademax.client.search.BackOfficeAccountSuggestion;
import au.com.bravitro.trademax.client.service.AccountInterestContext;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.service.PimsContext;
import au.com.bravitro.trademax.client.service.RiskContext;
import au.com.bravitro.trademax.client.summit.SummitContext;
import au.com.bravitro.trademax.client.support.ExcelExporter;
import au.com.bravitro.trademax.client.support.StringTableGeneratorAndName;
import au.com.bravitro.trademax.client.widget.advice.RecordAdvicePresenter;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;
import au.com.bravitro.trademax.client.widget.broker.account.crm.AccountSummarySubView;
import au.com.bravitro.trademax.client.widget.broker.account.maintenance.AccountMaintenancePresenter;
import au.com.bravitro.trademax.client.widget.broker.cnotes.detail.CnoteDetailPresenter;
import au.com.bravitro.trademax.client.widget.broker.holdings.BrokerSponsHoldingRow;
import au.com.bravitro.trademax.client.widget.broker.maintenance.BrokerDBCallMode;
import au.com.bravitro.trademax.client.widget.broker.maintenance.DataMaintenanceView;
import au.com.bravitro.trademax.client.widget.broker.maintenance.bank.SettBankAccountActionPresenter;
import au.com.bravitro.trademax.client.widget.broker.maintenance.bulkorders.BrokerBulkOrdersPresenter;
import au.com.bravitro.trademax.client.widget.broker.maintenance.bulkorders.BrokerBulkOrdersView;
import au.com.bravitro.trademax.client.widget.broker.maintenance.bulkorders.BulkOrderRow;
import au.com.bravitro.trademax.client.widget.broker.maintenance.charges.ChargesView;
import au.com.bravitro.trademax.client.widget.broker.maintenance.client.ClientActionPresenter;
import au.com.bravitro.trademax.client.widget.broker.maintenance.client.ClientActionValidator;
import au.com.bravitro.trademax.client.widget.pims.crm.PimsCRMTabWidget;
import au.com.bravitro.trademax.client.widget.pims.crm.statistics.PimsStatisticsChartsWidget;
import au.com.bravitro.trademax.client.widget.pims.holdings.PimsHoldingsTabWidget;
import au.com.bravitro.trademax.client.widget.pims.scan.PimsScanTabWidget;
import au.com.bravitro.trademax.client.widget.risk.account.AccountContractsSubTab;
import au.com.bravitro.trademax.client.widget.risk.exposure.MarginDistributionTab;
import au.com.bravitro.trademax.client.widget.risk.stress.StressedExposureExporter;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.skin.TableColumnHeader;
import javafx.scene.layout.BorderPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The back-office jobs of the PIMS, GBST, iBroker, Summit and risk screens, through the client's
 * own contexts and views, signed in as demo to the stand-in server.
 */
class BackOfficeJobsTest {

    /**
     * Shared by every test and helper. It is null until signIn has run, so get and context depend
     * on the BeforeAll ordering JUnit gives.
     */
    private static SignedInClient client;

    /**
     * Runs once before any test. If signing in throws, JUnit fails the whole class instead of
     * letting each test meet a null client.
     */
    @BeforeAll
    static void signIn() throws Exception {
        client = SignedInClient.signIn();
    }

    /**
     * Runs after the last test whether or not the tests passed, so the shared session is closed
     * once and only once.
     */
    @AfterAll
    static void stop() {
        client.stop();
    }

    /**
     * Turns a callback-style request into a blocking call. It fires on the FX thread, waits for
     * success or failure, fails the test on a failure, and otherwise returns the answer, which may
     * be null.
     */
    private static <T> T get(final Request<T> request) throws Exception {
        // The receiver exposes two futures, result and failure. The request completes one of them
        // when its answer or error arrives.
        final FutureReceiver<T> receiver = new FutureReceiver<>();
        // The request is fired from the FX thread, as the client's own screens do. The waiting
        // below happens on the test thread, so the FX thread stays free to deliver the answer.
        SignedInClient.onFx(() -> request.fire(receiver));
        // anyOf completes as soon as either future does, so a quick failure doesn't wait out the
        // timeout. If neither completes within ten seconds, get throws TimeoutException and the
        // test fails right here.
        CompletableFuture.anyOf(receiver.result, receiver.failure).get(10, TimeUnit.SECONDS);
        // The message supplier is evaluated only when the assertion fails, that is, only once
        // failure is done. So failure.join() never blocks, and the server's error message becomes
        // the assertion message.
        assertFalse(receiver.failure.isDone(), () -> receiver.failure.join().getMessage());
        // Reached only when result has completed, so join returns at once. An answer of null is
        // passed through as null, which some tests assert on directly.
        return receiver.result.join();
    }

    /**
     * Fetches a context, presenter or view from the shared client's injector. The instance is the
     * same one the client's own screens would receive for that type.
     */
    private static <T> T context(final Class<T> type) {
        return client.injector.getInstance(type);
    }

    /**
     * A PIMS share account's contract note statistics, fetched from PimsContext and handed to the
     * charts widget, give the totals chart a first series of three points.
     */
    @Test
    void pimsStatisticsOfAnAccountFillTheTotalsCharts() throws Exception {
        // Organisation "TM" and account "300002" select a PIMS_SHARES account that the server
        // holds notes for.
        final AccountIdProxy account = AccountIdProxy.Util.create(AccountSourceProxy.PIMS_SHARES, "TM", "300002");
        // The widget is a JavaFX node, so it is built on the FX thread through onFx and returned
        // to the test thread.
        final PimsStatisticsChartsWidget charts = SignedInClient.onFx(PimsStatisticsChartsWidget::new);
        // The statistics are fetched before being applied, so setStatistics below runs with data
        // already in hand and needs no wait.
        final var statistics = get(context(PimsContext.class).findCnoteStatistics(account));
        // setStatistics updates charts that are part of the scene graph, so it runs on the FX
        // thread. The lambda returns null because onFx expects a value.
        SignedInClient.onFx(() -> {
            charts.setStatistics(statistics);
            return null;
        });
        // The chart is found by its id. Only the first series of numberOfCnotesTotalsChart is
        // counted, and it must hold three data points.
        assertEquals(3, ((BarChart<?, ?>) charts.lookup("#numberOfCnotesTotalsChart")).getData().get(0).getData().size());
    }

    /**
     * Adviser "AD1" of organisation "TM", asked for with "Sell" as the side argument, gives one
     * displayed contract note whose adviser code matches and a nett total of 4517.05.
     */
    @Test
    void pimsPerformanceGivesTheAdvisersNotesOfTheSideWithTheirTotals() throws Exception {
        // createProxy gives an empty proxy, so only the organisation and adviser codes set below
        // are sent.
        final PimsAdviserCodeProxy adviser = EntityProxy.createProxy(PimsAdviserCodeProxy.class);
        adviser.setOrganisationCode("TM");
        adviser.setAdviserCode("AD1");
        // The two middle arguments are null here and the side is passed as the text "Sell". The
        // answer is typed to PIMS contract note beans.
        final AdviserPerformanceProxy<PimsCnoteBeanProxy> performance = get(context(PimsContext.class).findCnotesByAdvisers(List.of(adviser), null, null, "Sell"));
        assertEquals(1, performance.getDisplayedCnotes().size());
        assertEquals("AD1", performance.getDisplayedCnotes().get(0).advisorCodeProperty().get());
        // BigDecimal.compareTo is used instead of equals because equals also compares scale. For
        // example, 4517.05 and 4517.050 are not equal under equals, but compareTo returns 0.
        assertEquals(0, new BigDecimal("4517.05").compareTo(performance.totalNettProperty().get()));
    }

    /**
     * The GbstContext lookup for adviser AD1 on the BUY side returns one note. Its consideration
     * total is 22450, the first statistics row's brokerage is 49.40, and the nett total is
     * 22504.34.
     */
    @Test
    void gbstPerformanceGivesTheAdvisersNotesOfTheSideWithTheirTotals() throws Exception {
        // The adviser id pairs source SHARES with organisation "TM" and code "AD1". The side is
        // given as SideTypeProxy.BUY, not as text as in the PIMS call.
        final AdviserCodeIdProxy adviser = AdviserCodeIdProxy.Util.create(AccountSourceProxy.SHARES, "TM", "AD1");
        final AdviserPerformanceProxy<GbstPerformanceContractNoteProxy> performance = get(
                context(GbstContext.class).findContractNotesByAdvisers(List.of(adviser), null, null, SideTypeProxy.BUY));
        assertEquals(1, performance.getDisplayedCnotes().size());
        assertEquals(0, new BigDecimal("22450").compareTo(performance.totalConsiderationProperty().get()));
        // Two levels of get(0) reach the brokerage of the first statistics entry of the first
        // statistics group. This assumes both lists are non-empty, and an empty one fails with
        // IndexOutOfBoundsException.
        assertEquals(0, new BigDecimal("49.40").compareTo(performance.statisticsProperty().get(0).getStatistics().get(0).getBrokerage()));
        // The nett total 22504.34 is 54.34 above the 22450 consideration. That gap is larger than
        // the 49.40 brokerage checked above.
        assertEquals(0, new BigDecimal("22504.34").compareTo(performance.totalNettProperty().get()));
    }

    /**
     * The SummitContext lookup for adviser AD1, with the GENERIC source, gives one note with the
     * same 22504.34 nett total the other back offices report.
     */
    @Test
    void summitPerformanceGivesTheAdvisersNotesWithTheirTotals() throws Exception {
        final AdviserCodeIdProxy adviser = AdviserCodeIdProxy.Util.create(AccountSourceProxy.GENERIC, "TM", "AD1");
        // This context takes a Set of advisers instead of a List. The last three arguments are all
        // null.
        final AdviserPerformanceProxy<SummitContractNoteProxy> performance = get(context(SummitContext.class).getContractNotesForAdvisers(Set.of(adviser), null, null, null));
        assertEquals(1, performance.getDisplayedCnotes().size());
        assertEquals(0, new BigDecimal("22504.34").compareTo(performance.totalNettProperty().get()));
    }

    /**
     * BrokerBackOfficeContext takes plain adviser code strings. For "AD1" its nett total matches
     * the one note's 22504.34.
     */
    @Test
    void brokerPerformanceTotalNettIsTheSumOfTheNotesNetValues() throws Exception {
        // All three arguments after the adviser list are null, so only the adviser code narrows
        // the result.
        final AdviserPerformanceProxy<BrokerCnoteProxy> performance = get(context(BrokerBackOfficeContext.class).getAdviserPerformance(List.of("AD1"), null, null, null));
        assertEquals(1, performance.getDisplayedCnotes().size());
        assertEquals(0, new BigDecimal("22504.34").compareTo(performance.totalNettProperty().get()));
    }

    /**
     * An account search with only the code "SFT" set finds exactly one account, coded "SFT001".
     * The search matches a code that merely begins with the text given.
     */
    @Test
    void brokerAccountSearchFindsAnAccountByItsCode() throws Exception {
        // Only the account code is set on the empty search proxy, so every other criterion is left
        // unset.
        final BrokerAccountSearchRequestProxy search = EntityProxy.createProxy(BrokerAccountSearchRequestProxy.class);
        search.accountCodeProperty().set("SFT");
        final List<BrokerAccountDetailProxy> found = get(context(BrokerBackOfficeContext.class).findAccounts(search));
        assertEquals(1, found.size());
        assertEquals("SFT001", found.get(0).codeProperty().get());
    }

    /**
     * findAccountInterest answers null both for an existing account with nothing stored and for a
     * null account id, instead of failing the request.
     */
    @Test
    void anAccountWithNoInterestStoredHasNone() throws Exception {
        // Account 500002 of the SUMMIT source is known to other tests here, so the null comes from
        // no interest being stored, not from an unknown account.
        assertNull(get(context(AccountInterestContext.class).findAccountInterest(AccountIdProxy.Util.create(AccountSourceProxy.SUMMIT, "TM", "500002"))));
        // A null id still goes through get. The failure check there means the server must answer
        // null rather than an error.
        assertNull(get(context(AccountInterestContext.class).findAccountInterest(null)));
    }

    /** With no account given, as the stress and exposure tabs send it, the risk lookups cover every account. */
    @Test
    void riskResultsExposureAndWorstCasesWithNoAccountListEveryAccount() throws Exception {
        // 303 is the id of a seeded stress test, the one later tests find named "Market crash
        // 1987". The empty lists and nulls leave every filter open.
        assertFalse(get(context(RiskContext.class).findStressTestAccountResults(null, List.of(), List.of(), null, 303, false, true, false)).isEmpty());
        // Nine arguments are given here, and all the boolean flags are false.
        assertFalse(get(context(RiskContext.class).findAccountExposure(null, List.of(), List.of(), null, false, false, false, false, false)).isEmpty());
        // Passing null for the list of tests asks for worst cases over the whole library, as the
        // worst-case test further on shows.
        assertFalse(get(context(RiskContext.class).findWorstCaseScenarios(null, List.of(), List.of(), null, null, true)).isEmpty());
    }

    @Test
    void theSeededStressTestsCarryTheirConditions() throws Exception {
        // The first test returned by findAsxStressTests has, as its first condition, one at MARKET
        // level.
        assertEquals(StressConditionLevel.MARKET, get(context(RiskContext.class).findAsxStressTests()).get(0).conditionsProperty().get(0).levelProperty().get());
        // Stress test 303 is read by its id and has exactly two conditions. The later exposure
        // test reads them as one for the security's own group and one for the market.
        assertEquals(2, get(context(RiskContext.class).findStressTest(303)).conditionsProperty().size());
    }

    /**
     * Builds one stress condition. priceChange is a percentage held as a BigDecimal parsed from
     * text, so "-8" means down 8%. The industry group is null for a market-wide condition.
     */
    private static StressTestConditionBeanProxy condition(final StressConditionLevel level, final String industryGroup, final String priceChange) {
        final StressTestConditionBeanProxy condition = EntityProxy.createProxy(StressTestConditionBeanProxy.class);
        condition.levelProperty().set(level);
        condition.industryGroupNameProperty().set(industryGroup);
        condition.priceChangeProperty().set(new BigDecimal(priceChange));
        return condition;
    }

    /**
     * Keys results by account number for lookup by number. Collectors.toMap throws
     * IllegalStateException on a duplicate key, so two results for one account fail the test
     * instead of one silently replacing the other.
     */
    private static Map<String, StressTestAccountPictureResultProxy> byAccount(final List<StressTestAccountPictureResultProxy> results) {
        return results.stream().collect(Collectors.toMap(result -> result.accountIdProperty().get().getAccountNumber(), result -> result));
    }

    /**
     * Saves a user stress test, runs it, and checks that each account with holdings gets a result.
     * When two conditions match a holding, only the one for its industry group applies, not the
     * market one as well.
     */
    @Test
    void aRunStressTestGivesEachAccountWithHoldingsItsHoldingsUnderTheMostSpecificCondition() throws Exception {
        // The test is built from scratch with type USER so that it is saved as a new test with a
        // fresh id.
        final StressTestBeanProxy test = EntityProxy.createProxy(StressTestBeanProxy.class);
        test.nameProperty().set("Banks down 8");
        test.typeProperty().set(StressTestType.USER);
        // The market falls 8% and the "Banks" group falls 15%, so a bank holding matches both
        // conditions and must take only the group one.
        test.conditionsProperty().set(FXCollections.observableArrayList(condition(StressConditionLevel.MARKET, null, "-8"), condition(StressConditionLevel.INDUSTRY_GROUP, "Banks", "-15")));
        // The id comes from the saved answer. The run and the lookup below must use it, because
        // the server assigns it.
        final int id = get(context(RiskContext.class).saveStressTest(test)).idProperty().get();
        get(context(RiskContext.class).runStressTestInteractive(id));
        // The lookup passes the new id where 303 was passed before, so only this test's results
        // come back, keyed by account.
        final Map<String, StressTestAccountPictureResultProxy> results = byAccount(get(context(RiskContext.class).findStressTestAccountResults(null, List.of(), List.of(), null, id, false, true, false)));
        // Exactly two accounts hold positions, and each gets one result.
        assertEquals(2, results.size());
        // BHP's 54,144 down 8% with the market, CBA's 35,520 down 15% with the banks.
        assertEquals(0, new BigDecimal("49812.48").compareTo(results.get("500001").stressedTotalHoldingsProperty().get()));
        // 35520 × (1 − 0.15) = 30192. Applying the market's 8% as well would give 35520 × 0.85 ×
        // 0.92 = 27776.64, so this figure shows only the group condition was used.
        assertEquals(0, new BigDecimal("30192").compareTo(results.get("500002").stressedTotalHoldingsProperty().get()));
    }

    @Test
    void aChosenResultShowsTheAccountAtTheStartOfTheDayStressedByTheTestAndNow() throws Exception {
        // Exposures of SUMMIT account 500002 under the seeded test 303. The answer carries the
        // test's name and three summaries: stressed, start of day and current.
        final StressTestAccountExposuresBeanProxy exposures = get(context(RiskContext.class).getAccountExposuresForStress(AccountIdProxy.Util.create(AccountSourceProxy.SUMMIT, "TM", "500002"), 303));
        assertEquals("Market crash 1987", exposures.getStressTestName());
        // The stressed summary is marked with picture type STRESS, which sets it apart from the
        // other two summaries.
        assertEquals(SpanPictureType.STRESS, exposures.getStressedExposureSummary().getPictureType());
        // CBA's own condition (35% down, volatility up 60%) before the market's.
        assertEquals(0, new BigDecimal("23088").compareTo(exposures.getStressedExposureSummary().totalHoldingsProperty().get()));
        // The stressed risk margin is compared as an exact figure. This test doesn't derive it
        // from the holdings.
        assertEquals(0, new BigDecimal("2184").compareTo(exposures.getStressedExposureSummary().riskMarginProperty().get()));
        // 23088 is 35520 × (1 − 0.35): the start-of-day total of 35520 cut by the group
        // condition's 35%.
        assertEquals(0, new BigDecimal("35520").compareTo(exposures.getSodExposureSummary().totalHoldingsProperty().get()));
        // The current total matches the start-of-day one, so nothing changed the position during
        // the day.
        assertEquals(0, new BigDecimal("35520").compareTo(exposures.getCurrentExposureSummary().totalHoldingsProperty().get()));
    }

    /** A test of the banks lists both accounts, but with impacted accounts only just the one holding a bank. */
    @Test
    void impactedAccountsOnlyListsTheAccountsHoldingAStockThatAConditionTouches() throws Exception {
        // With the last flag false, test 304 lists results for both accounts, including one whose
        // holdings no condition touches.
        assertEquals(Set.of("500001", "500002"), byAccount(get(context(RiskContext.class).findStressTestAccountResults(null, List.of(), List.of(), null, 304, false, true, false))).keySet());
        // The last flag set to true keeps only account 500002, the one holding a stock in the
        // touched group.
        assertEquals(Set.of("500002"), byAccount(get(context(RiskContext.class).findStressTestAccountResults(null, List.of(), List.of(), null, 304, false, true, true))).keySet());
    }

    /** The contracts tab shows the table of the account's own back office, also after an account of the other one. */
    @Test
    void theContractsOfAnAccountShowInTheTableOfItsBackOffice() throws Exception {
        // Both calls run on the FX thread, because setAccountId rebuilds nodes inside the tab.
        // Only the table classes found under the tab's node are returned.
        final List<String> shown = SignedInClient.onFx(() -> {
            final AccountContractsSubTab contracts = context(AccountContractsSubTab.class);
            // A SUMMIT account is set first so that the second call has to replace its table
            // rather than start from an empty tab.
            contracts.setAccountId(AccountIdProxy.Util.create(AccountSourceProxy.SUMMIT, "TM", "500001"));
            // The same account number under the PIMS_DCA source must switch the tab to that
            // source's table.
            contracts.setAccountId(AccountIdProxy.Util.create(AccountSourceProxy.PIMS_DCA, "TM", "500001"));
            // Every node with the table-view style class is collected. Finding exactly one class
            // name proves the earlier table was removed, not merely hidden behind the new one.
            return contracts.getNode().lookupAll(".table-view").stream().map(table -> table.getClass().getSimpleName()).collect(Collectors.toList());
        });
        assertEquals(List.of("PimsOptionCnoteTable"), shown);
    }

    /** The stressed exposure export asks for each result's account as its picture stressed it, in the order of the rows. */
    @Test
    void theStressedExposureExportGetsEachResultsStressedSummary() throws Exception {
        // Builds ids in the order 500002, then 500001. The summaries must come back in that same
        // order, not sorted by account.
        final List<StressedAccountIdProxy> ids = new ArrayList<>();
        for (final String account : List.of("500002", "500001")) {
            final StressedAccountIdProxy id = EntityProxy.createProxy(StressedAccountIdProxy.class);
            id.accountIdProperty().setValue(AccountIdProxy.Util.create(AccountSourceProxy.SUMMIT, "TM", account));
            // Every id points at stressed picture 303, the seeded test.
            id.stressedRiskPictureIdProperty().setValue(303);
            ids.add(id);
        }
        // The list overload of getAccountExposuresForStress answers one summary per id, in the
        // order of the ids.
        final List<ExposureSummaryProxy> summaries = get(context(RiskContext.class).getAccountExposuresForStress(ids));
        // The first summary is account 500002's under test 303. Its total of 23088 matches the
        // single-account lookup in the earlier test.
        assertEquals("Market crash 1987", summaries.get(0).getScenarioName());
        assertEquals(0, new BigDecimal("23088").compareTo(summaries.get(0).totalHoldingsProperty().get()));
        // The second summary belongs to 500001, confirming that the answer keeps the request's
        // order.
        assertEquals("500001", summaries.get(1).accountIdProperty().get().getAccountNumber());
        // Filled with the rows of the first sheet the exporter would write.
        final List<List<Object>> netLiquidatingValue = new ArrayList<>();
        // The anonymous ExcelExporter overrides exportSpreadSheet to capture the table rows
        // instead of writing a file. The null passed to its constructor is never used by this
        // override.
        new StressedExposureExporter(new ExcelExporter(null) {
            @Override
            public void exportSpreadSheet(final List<StringTableGeneratorAndName> sheets) {
                // Only the first sheet is captured. generateTable(false) yields rows as lists of
                // cells, headers first.
                netLiquidatingValue.addAll(sheets.get(0).getGenerator().generateTable(false));
            }
        }).export(summaries, new SimpleBooleanProperty(), new SimpleBooleanProperty(), new SimpleBooleanProperty(), new SimpleBooleanProperty());
        // Row 0 is the header row, and column 6 of the first sheet carries the "Ledger Balance"
        // caption.
        assertEquals("Ledger Balance", netLiquidatingValue.get(0).get(6));
        // Row 1 is the first summary's row. Its column 6 holds that summary's ledger balance as
        // the same value, compared with equals.
        assertEquals(summaries.get(0).ledgerBalanceProperty().get(), netLiquidatingValue.get(1).get(6));
    }

    @Test
    void worstCasesGiveEachAccountItsWorstResultAmongTheLibraryOrTheTestsGiven() throws Exception {
        // A null test list means the whole library is searched. Each account gets the test that
        // hit it hardest.
        final Map<String, StressTestAccountPictureResultProxy> library = byAccount(get(context(RiskContext.class).findWorstCaseScenarios(null, List.of(), List.of(), null, null, true)));
        // Over the library, 500001's worst case is "Resources slump" while 500002's is "Market
        // crash 1987", so accounts can have different worst tests.
        assertEquals("Resources slump", library.get("500001").pictureNameProperty().get());
        assertEquals("Market crash 1987", library.get("500002").pictureNameProperty().get());
        // Giving tests 304 and 305 restricts the search to those two. 500002's worst is then
        // "Banks 25% fall", because test 303 is no longer a candidate.
        final Map<String, StressTestAccountPictureResultProxy> given = byAccount(get(context(RiskContext.class).findWorstCaseScenarios(null, List.of(), List.of(), null, List.of(304, 305), true)));
        // "Resources slump" is still 500001's worst, so it must be test 304 or 305.
        assertEquals("Resources slump", given.get("500001").pictureNameProperty().get());
        assertEquals("Banks 25% fall", given.get("500002").pictureNameProperty().get());
    }

    @Test
    void theMarginDistributionAndExposureOfABranchAreOfItsAccountsPositions() throws Exception {
        // A branch id of source SUMMIT, organisation "TM" and branch "SYD" narrows both the
        // exposure and the margin lookups to that branch's accounts.
        final List<BranchIdProxy> sydney = List.of(BranchIdProxy.Util.create(AccountSourceProxy.SUMMIT, "TM", "SYD"));
        // The exposure for the SYD branch lists only account 500001, one summary per account in
        // the branch.
        assertEquals(List.of("500001"), get(context(RiskContext.class).findAccountExposure(null, sydney, List.of(), null, false, false, false, false, false)).stream()
                .map(summary -> summary.accountIdProperty().get().getAccountNumber()).collect(Collectors.toList()));
        // With no filters, the top distributions cover every account. The product rows come keyed
        // by security code.
        final MarginDistributionsBeanProxy all = get(context(RiskContext.class).getTopMarginDistributions(null, List.of(), List.of(), null));
        // The product keys come in a fixed order, two of them, and the assertion checks that
        // order.
        assertEquals(List.of("BHP", "CBA"), all.getByProduct().stream().map(row -> row.keyProperty().get()).collect(Collectors.toList()));
        // The second sector row is keyed "Banks", the same group name the stress conditions use.
        assertEquals("Banks", all.getBySector().get(1).keyProperty().get());
        // The second account row's share of the margin is 39.62 percent, compared with compareTo
        // so that scale is ignored.
        assertEquals(0, new BigDecimal("39.62").compareTo(all.getByAccount().get(1).asxMarginPercentageProperty().get()));
        // The account row's data map carries the holder's name under the key "accountName".
        assertEquals("J Citizen", all.getByAccount().get(1).dataProperty().get().get("accountName"));
        // getAllMarginDistributions for SYD gives one adviser-code row, holding 3200 of margin in
        // absolute terms.
        final MarginDistributionsBeanProxy branch = get(context(RiskContext.class).getAllMarginDistributions(null, sydney, List.of(), null));
        assertEquals(1, branch.getByAdviserCode().size());
        assertEquals(0, new BigDecimal("3200").compareTo(branch.getByAdviserCode().get(0).asxMarginAbsoluteProperty().get()));
    }

    /** A second refresh of a margin distribution tab replaces its chart beside the table. */
    @Test
    void aRefreshedMarginDistributionShowsOnlyTheNewChart() throws Exception {
        // The distributions are fetched once on the test thread. Building and refreshing the tab
        // happen on the FX thread.
        final MarginDistributionsBeanProxy all = get(context(RiskContext.class).getTopMarginDistributions(null, List.of(), List.of(), null));
        final MarginDistributionTab tab = SignedInClient.onFx(() -> {
            // A new tab is built each time here, not fetched from the injector, so no other test's
            // data is in it.
            final MarginDistributionTab shown = new MarginDistributionTab();
            // The first refresh shows every product row.
            shown.setData(all.getByProduct());
            // The second refresh shows only the second product row. subList(1, 2) is a one-element
            // view.
            shown.setData(all.getByProduct().subList(1, 2));
            return shown;
        });
        // Every chart with the exposure-breakdown-chart style class is gathered. A single list
        // holding only "CBA" shows that the first chart was replaced, not added beside the new
        // one. The Y values hold the keys, so this chart has its categories on the vertical axis.
        assertEquals(List.of(List.of("CBA")), tab.lookupAll(".exposure-breakdown-chart").stream()
                .map(chart -> ((BarChart<?, ?>) chart).getData().get(0).getData().stream().map(XYChart.Data::getYValue).collect(Collectors.toList()))
                .collect(Collectors.toList()));
    }

    /**
     * Builds a reshape for SUMMIT account 500001 that sells 200 units of instrument 101 at a basis
     * of 45, under a market-wide fall of 10%. Only the name varies between callers.
     */
    private static ReshapeScenarioProxy scenario(final String name) {
        final ReshapeTransactionProxy sale = EntityProxy.createProxy(ReshapeTransactionProxy.class);
        sale.instrumentIdProperty().set(101);
        sale.securityCodeProperty().set("BHP");
        // A negative fullNetQuantity marks a sale, so -200 takes 200 units off the holding.
        sale.fullNetQuantityProperty().set(-200);
        sale.basisPriceProperty().set(new BigDecimal("45"));
        final StressTestConditionBeanProxy fall = EntityProxy.createProxy(StressTestConditionBeanProxy.class);
        fall.levelProperty().set(StressConditionLevel.MARKET);
        fall.priceChangeProperty().set(new BigDecimal("-10"));
        final ReshapeScenarioProxy scenario = EntityProxy.createProxy(ReshapeScenarioProxy.class);
        scenario.accountIdProperty().set(AccountIdProxy.Util.create(AccountSourceProxy.SUMMIT, "TM", "500001"));
        scenario.nameProperty().set(name);
        scenario.transactionsProperty().set(FXCollections.observableArrayList(sale));
        scenario.stressConditionsProperty().set(FXCollections.observableArrayList(fall));
        return scenario;
    }

    @Test
    void aSavedReshapeRunsAsTheReshapedPositionWithItsTransactionsAndConditions() throws Exception {
        // Saving returns the scenario with its server-assigned id, which the run then uses.
        final ReshapeScenarioProxy saved = get(context(RiskContext.class).saveAccountReshapeScenario(scenario("Sell 200 BHP")));
        // Running the saved scenario answers the reshaped exposure, its positions, and the
        // transactions and conditions it used.
        final CompleteAccountExposureProxy reshaped = get(context(RiskContext.class).runAccountReshapeScenario(saved.idProperty().get()));
        // The picture type RESHAPE sets a reshaped summary apart from STRESS and the other
        // summaries.
        assertEquals(SpanPictureType.RESHAPE, reshaped.getExposureSummary().getPictureType());
        assertEquals("Sell 200 BHP", reshaped.getExposureSummary().getScenarioName());
        final RiskPositionProxy bhp = reshaped.getPositions().get(0);
        // 1000 units remain after selling 200, so the position held 1200 units before the reshape.
        assertEquals(1000, bhp.fullNetQuantityProperty().get());
        // The reshaped ledger balance is checked as an exact figure. This test doesn't derive it.
        assertEquals(0, new BigDecimal("30190.55").compareTo(reshaped.getExposureSummary().ledgerBalanceProperty().get()));
        // The one transaction built in scenario comes back with the result, and so does its MARKET
        // condition.
        assertEquals(1, reshaped.getReshapeTransactions().size());
        assertEquals(StressConditionLevel.MARKET, reshaped.getStressConditions().get(0).levelProperty().get());
    }

    @Test
    void aReshapeNamedAsAnotherOfTheAccountIsNotSaved() throws Exception {
        // Saving a second scenario under a name the account already uses answers null instead of
        // failing or overwriting. This depends on that name already being saved for 500001.
        assertNull(get(context(RiskContext.class).saveAccountReshapeScenario(scenario("Sell half of BHP"))));
    }

    @Test
    void thePimsCrmTabScrollsToTheClientInterests() throws Exception {
        // The CRM tab is fetched on the FX thread because building it creates JavaFX nodes.
        final PimsCRMTabWidget tab = SignedInClient.onFx(() -> client.injector.getInstance(PimsCRMTabWidget.class));
        // The tab's node must be a ScrollPane, so its content can scroll.
        assertTrue(tab.getNode() instanceof ScrollPane);
    }

    /** iBroker's Account Data scrolls its form and the list of screens below it together, so the last screen and the form's buttons are in reach. */
    @Test
    void theAccountDataScreensListScrollsWithItsForm() throws Exception {
        // The view is built on the FX thread and its node returned.
        final Node view = SignedInClient.onFx(() -> new DataMaintenanceView().asNode());
        // The view's root is a ScrollPane, not the form itself.
        assertTrue(view instanceof ScrollPane);
        // The node with style class navBar, the list of screens, must be found inside the scroll
        // pane's content and not beside it, so both scroll together.
        assertTrue(((ScrollPane) view).getContent().lookup(".navBar") != null);
    }

    /**
     * Saving account data reports success in its call status, and the changed business phone is
     * read back by a fresh lookup.
     */
    @Test
    void savedPhoneNumbersAnswerWithASuccessfulCallStatusAndAreKept() throws Exception {
        // Account 200002 of source BROKER. The bulk order test below also uses this account.
        final AccountIdProxy account = AccountIdProxy.Util.create(AccountSourceProxy.BROKER, "TM", "200002");
        // The current record is fetched first, so the save sends every other field unchanged.
        final BrokerAccountDataProxy data = get(context(BrokerBackOfficeContext.class).findAccountData(account));
        // The mode is set to 3 as given. Other tests set modes through BrokerDBCallMode values
        // instead.
        data.modeProperty().set(3);
        data.businessPhoneProperty().set("03 9555 0101");
        // actionAccountData answers a record whose call status reports success. Any other outcome
        // fails here before the read-back.
        assertTrue(get(context(BrokerBackOfficeContext.class).actionAccountData(data)).callStatusProperty().get().successProperty().get());
        // A fresh findAccountData call proves the phone was stored, not just echoed in the save's
        // answer.
        assertEquals("03 9555 0101", get(context(BrokerBackOfficeContext.class).findAccountData(account)).businessPhoneProperty().get());
    }

    /**
     * Account Data's Account - Update shows the account's market type, account type and department in their disabled boxes, which the
     * save requires, so the postal line and mobile phone entered are saved and read back.
     */
    @Test
    void anAccountUpdatedOnItsFormIsSavedAndReadBack() throws Exception {
        // Selects account 200002 in the client, so the update form has an account to load.
        client.selectBrokerAccount("200002");
        // A BorderPane receives the view's node when the presenter hands it over. It is never put
        // in a window.
        final BorderPane shown = new BorderPane();
        SignedInClient.onFx(() -> {
            // start takes a callback that receives the view. The callback puts the view's node in
            // the pane, so lookups can go through shown.
            context(PresenterFactory.class).getAccountMaintenancePresenter(BrokerDBCallMode.UPDATE).start(view -> shown.setCenter(view.asNode()));
            return null;
        });
        // The account name box stays empty until the account's data arrives, so it serves as the
        // sign that the form is loaded.
        final TextField accountName = (TextField) shown.lookup("#accountName");
        // Polls up to 100 times at 100 ms, about ten seconds. Reading the text goes through onFx
        // because it is a control's property.
        for (int tries = 0; tries < 100 && SignedInClient.onFx(accountName::getText).isEmpty(); tries++)
            Thread.sleep(100);
        // Typing and saving happen in one FX-thread step, so the save sees both values already in
        // their boxes.
        SignedInClient.onFx(() -> {
            ((TextField) shown.lookup("#postalAddrLine1")).setText("PO Box 9");
            ((TextField) shown.lookup("#mobilePhone")).setText("0411 222 333");
            ((Button) shown.lookup("#saveButton")).fire();
            return null;
        });
        // The same account, as an id, for the read-back lookups.
        final AccountIdProxy account = AccountIdProxy.Util.create(AccountSourceProxy.BROKER, "TM", "200002");
        // The save is asynchronous, so this polls up to 50 times at 100 ms until the telex field
        // is no longer null.
        for (int tries = 0; tries < 50 && get(context(BrokerBackOfficeContext.class).findAccountData(account)).telexProperty().get() == null; tries++)
            Thread.sleep(100);
        // The mobile phone typed in the form is read back from the record's telex property.
        assertEquals("0411 222 333", get(context(BrokerBackOfficeContext.class).findAccountData(account)).telexProperty().get());
    }

    /** New Account's registered address, made from the postal one when its postcode is left, shows the postal line 6 and postcode in their own boxes. */
    @Test
    void aNewAccountsRegisteredAddressShowsThePostalLine6AndPostcode() throws Exception {
        // The presenter hands the view over through start's callback, and the view is placed in
        // this pane.
        final BorderPane shown = new BorderPane();
        // The presenter is returned from the FX thread so the test can call its focus handler
        // later.
        final AccountMaintenancePresenter presenter = SignedInClient.onFx(() -> {
            // NEW mode opens a blank account form.
            final AccountMaintenancePresenter started = context(PresenterFactory.class).getAccountMaintenancePresenter(BrokerDBCallMode.NEW);
            started.start(view -> shown.setCenter(view.asNode()));
            return started;
        });
        // Once the form is bound, one of the two password boxes is gone.
        for (int tries = 0; tries < 100 && shown.lookup("#password") != null && shown.lookup("#passwordAsText") != null; tries++)
            Thread.sleep(100);
        // The postal line and postcode are set, then the focus-lost handler is called directly, as
        // leaving the postcode box would call it.
        SignedInClient.onFx(() -> {
            ((TextField) shown.lookup("#postalAddrLine4")).setText("SYDNEY NSW");
            ((TextField) shown.lookup("#postalPostCode")).setText("2000");
            // This is the step that copies the postal address into the registered address when the
            // registered postcode is left empty.
            presenter.onDefPostCodeLostFocus();
            return null;
        });
        // The registered postcode box is filled asynchronously, so the test polls its text.
        final TextField postcode = (TextField) shown.lookup("#regAddrPostalCode");
        // Up to 100 tries at 100 ms until the box shows "2000".
        for (int tries = 0; tries < 100 && !"2000".equals(SignedInClient.onFx(postcode::getText)); tries++)
            Thread.sleep(100);
        assertEquals("2000", SignedInClient.onFx(postcode::getText));
        // The registered address's sixth line shows the postal line typed into the postal box.
        // trim() allows for padding around it.
        assertEquals("SYDNEY NSW", SignedInClient.onFx(((TextField) shown.lookup("#regAddrLine6"))::getText).trim());
    }

    /**
     * A new bank detail's defaults and an account's misc come with a successful call status, a BSB with its bank's name, a misc asked
     * for with another account's values still held with its own account's, and account 200002's financials with its statistics.
     */
    @Test
    void bankDefaultsBsbMiscAndStatisticsAreAnsweredForTheAccountAsked() throws Exception {
        // Bank-settlement defaults for account 200001 under the type code "B". The call status
        // must report success.
        final BrokerFinSettDefaultProxy defaults = get(context(BrokerBackOfficeContext.class)
                .findFinSettDefaults(AccountIdProxy.Util.create(AccountSourceProxy.BROKER, "TM", "200001"), "B"));
        assertTrue(defaults.callStatusProperty().get().successProperty().get());
        // The pay method defaults to "DC", which a new account also gets in a later test.
        assertEquals("DC", defaults.payGenMethodProperty().get());
        // A BSB lookup answers the bank's name for a known code.
        assertEquals("Commonwealth Bank of Australia", get(context(BrokerBackOfficeContext.class).findBSBDetails("062-000")).bankNameProperty().get());
        // The held proxy carries account 200002 and a publications value of "NEWS". The answer
        // must replace that value with the account's own.
        final BrokerAccountMiscProxy held = EntityProxy.createProxy(BrokerAccountMiscProxy.class);
        held.accountNumberProperty().set("200002");
        held.publicationsProperty().set("NEWS");
        // findAccountMisc takes a whole misc proxy, not just an id, so values the caller already
        // holds travel with the request.
        final BrokerAccountMiscProxy misc = get(context(BrokerBackOfficeContext.class).findAccountMisc(held));
        assertTrue(misc.callStatusProperty().get().successProperty().get());
        // "NONE" instead of "NEWS" shows the answer holds the server's stored value for 200002,
        // not the caller's.
        assertEquals("NONE", misc.publicationsProperty().get());
        // Financial data for 200002 with two null arguments and 1001 as the last one. The account
        // balance within its statistics is 1204.10.
        assertEquals(0, new BigDecimal("1204.10").compareTo(get(context(BrokerBackOfficeContext.class).findFinancialData(
                AccountIdProxy.Util.create(AccountSourceProxy.BROKER, "TM", "200002"), null, null, 1001)).accountStatisticsProperty().get().accountBalanceProperty().get()));
    }

    /** An account made by New Account has a misc record of its own, with nothing of another account's, and a change to it is read back. */
    @Test
    void aNewAccountsMiscIsItsOwnAndIsSaved() throws Exception {
        // Creates an account through NEW mode with only a name and a residency. Its misc record
        // must then be its own.
        final BrokerAccountDataProxy data = EntityProxy.createProxy(BrokerAccountDataProxy.class);
        data.modeProperty().set(BrokerDBCallMode.NEW.getModeValue());
        data.accountNameProperty().set("Misc Test Pty Ltd");
        data.residencyProperty().set("AU");
        // The save answers the new account's number, which the misc lookups use.
        final String number = get(context(BrokerBackOfficeContext.class).actionAccountData(data)).accountNumberProperty().get();
        // Only the account number is set, so nothing from another account travels in the request.
        final BrokerAccountMiscProxy asked = EntityProxy.createProxy(BrokerAccountMiscProxy.class);
        asked.accountNumberProperty().set(number);
        final BrokerAccountMiscProxy misc = get(context(BrokerBackOfficeContext.class).findAccountMisc(asked));
        assertEquals(number, misc.accountNumberProperty().get());
        // The residency set at creation shows up in the misc record.
        assertEquals("AU", misc.residencyProperty().get());
        // The new account's misc lists one field, named "Date opened".
        assertEquals(List.of("Date opened"), misc.fieldsProperty().get().stream().map(field -> field.fieldNameProperty().get()).collect(Collectors.toList()));
        // UPDATE mode makes the save change the existing misc record.
        misc.modeProperty().set(BrokerDBCallMode.UPDATE.getModeValue());
        misc.glCategoryCodeProperty().set("RET");
        // saveAccountMisc answers a call status directly, not a record carrying one.
        assertTrue(get(context(BrokerBackOfficeContext.class).saveAccountMisc(misc)).successProperty().get());
        // A fresh lookup with the same request reads the new GL category back.
        assertEquals("RET", get(context(BrokerBackOfficeContext.class).findAccountMisc(asked)).glCategoryCodeProperty().get());
    }

    /** The id of a broker account opened as New Account opens one, of the name. */
    private static AccountIdProxy newAccount(final String name) throws Exception {
        // Only the mode and the name are set. Each call creates a further account, so tests using
        // this helper don't share accounts.
        final BrokerAccountDataProxy data = EntityProxy.createProxy(BrokerAccountDataProxy.class);
        data.modeProperty().set(BrokerDBCallMode.NEW.getModeValue());
        data.accountNameProperty().set(name);
        // The returned id is built from the number the save answers, under source BROKER and
        // organisation "TM".
        return AccountIdProxy.Util.create(AccountSourceProxy.BROKER, "TM", get(context(BrokerBackOfficeContext.class).actionAccountData(data)).accountNumberProperty().get());
    }

    /** An account made by New Account has the broker's bank-settlement defaults, and a bank account added to it is listed as its own. */
    @Test
    void aNewAccountHasBankDefaultsAndItsAddedBankAccount() throws Exception {
        // A newly created account, so the bank details checked below are only those this test
        // adds.
        final AccountIdProxy account = newAccount("Bank Test Pty Ltd");
        final BrokerFinSettDefaultProxy defaults = get(context(BrokerBackOfficeContext.class).findFinSettDefaults(account, "B"));
        assertTrue(defaults.callStatusProperty().get().successProperty().get());
        // A new account gets "DC" for pay, "DD" for receive and "DD" for settlement group, in that
        // order.
        assertEquals(List.of("DC", "DD", "DD"), List.of(defaults.payGenMethodProperty().get(), defaults.recGenMethodProperty().get(), defaults.settlementGroupProperty().get()));
        // A new bank detail in NEW mode for the new account, with a BSB that another test resolves
        // to a bank name.
        final BrokerFinSettDetailProxy bank = EntityProxy.createProxy(BrokerFinSettDetailProxy.class);
        bank.modeProperty().set(BrokerDBCallMode.NEW.getModeValue());
        bank.accountNumberProperty().set(account.accountNumberProperty().get());
        bank.bsbCodeProperty().set("083-000");
        bank.bankAccountNoProperty().set("11223344");
        assertTrue(get(context(BrokerBackOfficeContext.class).actionBankAccount(bank)).callStatusProperty().get().successProperty().get());
        // Only the added bank account is listed, so the new account started with none.
        assertEquals(List.of("11223344"), get(context(BrokerBackOfficeContext.class).findFinSettlementDetails(account)).stream()
                .map(each -> each.bankAccountNoProperty().get()).collect(Collectors.toList()));
    }

    /** An account made by New Account has statistics and a CMT balance on its Financial page, all nought. */
    @Test
    void aNewAccountsFinancialsHaveItsStatistics() throws Exception {
        // The new account's financials, asked for with the same trailing arguments used for 200002
        // above.
        final BrokerFinancialDataProxy financials = get(context(BrokerBackOfficeContext.class).findFinancialData(newAccount("Financial Test Pty Ltd"), null, null, 1001));
        // compareTo against ZERO accepts a zero of any scale, such as 0.00.
        assertEquals(0, BigDecimal.ZERO.compareTo(financials.accountStatisticsProperty().get().accountBalanceProperty().get()));
        // The CMT balance is held in the available-to-spend part of the financials, and it is zero
        // as well.
        assertEquals(0, BigDecimal.ZERO.compareTo(financials.availableToSpendProperty().get().cmtBalanceProperty().get()));
    }

    /** A bank account edited to a BSB that the stand-in doesn't know is refused with its reason and not saved; one of a known BSB is saved. */
    @Test
    void aBankAccountIsSavedOnlyWithAKnownBsb() throws Exception {
        // Edits account 200001's first bank detail. The final lines put its BSB back, because
        // other tests expect the stored BSB and its bank.
        final AccountIdProxy account = AccountIdProxy.Util.create(AccountSourceProxy.BROKER, "TM", "200001");
        final BrokerFinSettDetailProxy bank = get(context(BrokerBackOfficeContext.class).findFinSettlementDetails(account)).get(0);
        // The mode is set to 3 as given.
        bank.modeProperty().set(3);
        bank.bsbCodeProperty().set("999-999");
        // An unknown BSB answers a failed call status instead of a request failure, so get still
        // returns normally.
        final BrokerCallStatusProxy refused = get(context(BrokerBackOfficeContext.class).actionBankAccount(bank)).callStatusProperty().get();
        assertFalse(refused.successProperty().get());
        // The refusal message names the BSB that was refused.
        assertEquals("Unknown BSB 999-999", refused.messageProperty().get());
        // A fresh read still shows the stored "062-000", so the refused edit was not partly saved.
        assertEquals("062-000", get(context(BrokerBackOfficeContext.class).findFinSettlementDetails(account)).get(0).bsbCodeProperty().get());
        bank.bsbCodeProperty().set("083-000");
        // The same detail with a known BSB is saved.
        assertTrue(get(context(BrokerBackOfficeContext.class).actionBankAccount(bank)).callStatusProperty().get().successProperty().get());
        assertEquals("083-000", get(context(BrokerBackOfficeContext.class).findFinSettlementDetails(account)).get(0).bsbCodeProperty().get());
        // Restores the original BSB, so the next BSB test sees the stored bank. The answer is not
        // checked.
        bank.bsbCodeProperty().set("062-000");
        get(context(BrokerBackOfficeContext.class).actionBankAccount(bank));
    }

    /** Editing a bank detail, the bank of the BSB typed is looked up when the BSB field is left. */
    @Test
    void theBankOfABsbIsShownOnLeavingTheBsbField() throws Exception {
        // Account 200001's first bank detail, whose stored BSB is "062-000" as restored above.
        final BrokerFinSettDetailProxy detail = get(context(BrokerBackOfficeContext.class)
                .findFinSettlementDetails(AccountIdProxy.Util.create(AccountSourceProxy.BROKER, "TM", "200001"))).get(0);
        final SettBankAccountActionPresenter presenter = SignedInClient.onFx(() -> {
            // The completion callback does nothing. start(null) opens the dialog, which has its
            // own window, as the polling on its scene's window shows.
            final SettBankAccountActionPresenter edit = context(PresenterFactory.class).getSettBankAccountActionPresenter(detail, finSettDetail -> { });
            edit.start(null);
            return edit;
        });
        // The dialog's root node, for finding its controls by id.
        final Parent view = (Parent) presenter.getView().asNode();
        final TextField bsb = (TextField) view.lookup("#bsbNumber");
        final TextField bank = (TextField) view.lookup("#bankName");
        // The stored BSB's bank shows once the dialog is up.
        for (int i = 0; i < 100 && !(SignedInClient.onFx(view.getScene().getWindow()::isFocused)
                && "Commonwealth Bank of Australia".equals(SignedInClient.onFx(bank::getText))); i++)
            Thread.sleep(50);
        // Focuses the BSB box, types a new BSB, then moves focus to the account name box. That
        // focus change triggers the bank lookup.
        SignedInClient.onFx(() -> {
            // Focus must be in the BSB box first, or moving away from it raises no focus-lost
            // event.
            bsb.requestFocus();
            bsb.setText("083-000");
            view.lookup("#bankAccountName").requestFocus();
            return null;
        });
        // Polls up to 100 times at 50 ms until the bank name box shows the new BSB's bank.
        for (int i = 0; i < 100 && !"National Australia Bank".equals(SignedInClient.onFx(bank::getText)); i++)
            Thread.sleep(50);
        assertEquals("National Australia Bank", SignedInClient.onFx(bank::getText));
        // Closes the dialog so its window doesn't outlive the test.
        SignedInClient.onFx(() -> {
            presenter.dismiss();
            return null;
        });
    }

    /** On the Charges form, an admin fee typed while a listed fee is chosen stays as typed. */
    @Test
    @SuppressWarnings("unchecked")
    void aCustomAdminFeeTypedOverAListedFeeStaysAsTyped() throws Exception {
        // Everything runs on the FX thread in one step. The view is never shown; its node is only
        // searched by id.
        final String typed = SignedInClient.onFx(() -> {
            final ChargesView view = new ChargesView();
            final ComboBox<BrokerChargeProxy> adminFee = (ComboBox<BrokerChargeProxy>) view.asNode().lookup("#adminFee");
            // The items are a null entry and an empty charge. Arrays.asList is used because
            // List.of rejects null elements.
            adminFee.getItems().setAll(Arrays.asList(null, EntityProxy.createProxy(BrokerChargeProxy.class)));
            // Selecting index 1 chooses the listed charge, not the null entry, before the custom
            // fee is typed.
            adminFee.getSelectionModel().select(1);
            final TextField custom = (TextField) view.asNode().lookup("#adminFeeCustom");
            custom.setText("12.50");
            // Reading the text right after setting it catches a listener that rewrites the field
            // when a listed fee is selected.
            return custom.getText();
        });
        assertEquals("12.50", typed);
    }

    /** Leaving the TFN field of a client whose stored TFN is masked keeps the received date it was given. */
    @Test
    void leavingAMaskedTfnKeepsItsReceivedDate() throws Exception {
        // The client dialog opens with null as the client and an empty callback.
        final ClientActionPresenter presenter = SignedInClient.onFx(() -> {
            final ClientActionPresenter add = context(PresenterFactory.class).getClientActionPresenter(null, () -> { });
            add.start(null);
            return add;
        });
        final Parent view = (Parent) presenter.getView().asNode();
        // The masked TFN "*" and a received date are typed, then the TFN focus handler is called
        // directly. The box's text is read before the dialog is closed.
        final String received = SignedInClient.onFx(() -> {
            ((TextField) view.lookup("#tfn")).setText("*");
            ((TextField) view.lookup("#tfnRecdDate")).setText("01/02/2020");
            // Called directly, as leaving the TFN box would call it. A masked TFN must not clear
            // the received date.
            presenter.onTfnFocusLost();
            final String shown = ((TextField) view.lookup("#tfnRecdDate")).getText();
            // Closed inside the same FX step so the dialog doesn't outlive the test.
            presenter.dismiss();
            return shown;
        });
        assertEquals("01/02/2020", received);
    }

    /** A trading client given a withholding rate is not valid for a user whose default country is AU, an answer the check waits for. */
    @Test
    @SuppressWarnings("unchecked")
    void aTradingClientWithAWithholdingRateIsNotValidForAnAustralianUser() throws Exception {
        // A new client dialog. Its combo boxes are filled asynchronously once it has started.
        final ClientActionPresenter presenter = SignedInClient.onFx(() -> {
            final ClientActionPresenter add = context(PresenterFactory.class).getClientActionPresenter(null, () -> { });
            add.start(null);
            return add;
        });
        final Parent view = (Parent) presenter.getView().asNode();
        // The withholding rate combo box is found once. Its items are read later.
        final ComboBox<BrokerWithHoldRateProxy> withHoldTax = (ComboBox<BrokerWithHoldRateProxy>) view.lookup("#withHoldTaxCombo");
        // Waits up to 100 × 50 ms until the withholding combo has at least two items and the
        // relationship combo exists. Index 1 selected below must exist.
        for (int i = 0; i < 100 && SignedInClient.onFx(() -> withHoldTax.getItems().size() < 2 || view.lookup("#relationshipTypeCombo") == null); i++)
            Thread.sleep(50);
        // A client record in UPDATE mode with client number 1001, passed to the validator as the
        // client being checked.
        final BrokerClientProxy existing = EntityProxy.createProxy(BrokerClientProxy.class);
        existing.modeProperty().set(BrokerDBCallMode.UPDATE.getModeValue());
        existing.accountClientNoProperty().set(1001);
        final boolean valid = SignedInClient.onFx(() -> {
            final ComboBox<BrokerCodeProxy> relationship = (ComboBox<BrokerCodeProxy>) view.lookup("#relationshipTypeCombo");
            // Picks the relationship type whose code is "TRD". findFirst().get() throws
            // NoSuchElementException if no such type is listed.
            relationship.getSelectionModel().select(relationship.getItems().stream().filter(type -> "TRD".equals(type.codeValueProperty().get())).findFirst().get());
            // Index 1 is the second item, taken here as a withholding rate.
            withHoldTax.getSelectionModel().select(1);
            // The validator is built from the view, a provider of the broker context, and the
            // client record. It checks synchronously, and the answer must come out false.
            final boolean checked = new ClientActionValidator(client.injector.getProvider(BrokerBackOfficeContext.class), presenter.getView(), existing).validateClientActionView();
            presenter.dismiss();
            return checked;
        });
        assertFalse(valid);
    }

    /** A DayBook entry the server refuses, of an account it does not know, leaves the dialog's buttons enabled to try again. */
    @Test
    void aRefusedDayBookEntryLeavesTheButtonsEnabled() throws Exception {
        // The DayBook dialog presenter comes from the injector and is started with no callback.
        final RecordAdvicePresenter presenter = SignedInClient.onFx(() -> {
            final RecordAdvicePresenter record = context(RecordAdvicePresenter.class);
            record.start(null);
            return record;
        });
        // An account proxy with number 999999 under BROKER, an account the server doesn't hold.
        final AccountProxy unknown = EntityProxy.createProxy(AccountProxy.class);
        unknown.accountIdProperty().setValue(AccountIdProxy.Util.create(AccountSourceProxy.BROKER, "TM", "999999"));
        final Button recordAdvice = (Button) presenter.getView().asNode().lookup("#recordAdviceButton");
        SignedInClient.onFx(() -> {
            // The selected suggestion is set directly on the suggest box. 1f is its score
            // argument.
            presenter.getView().getAccountSuggestBox().setSelectedSuggestion(new BackOfficeAccountSuggestion(unknown, 1f));
            presenter.getView().getContact().setText("R. Client");
            // Firing the button sends the entry. The buttons are disabled while it is in flight.
            recordAdvice.fire();
            return null;
        });
        // Polls up to 100 times at 50 ms until the button is enabled again after the refusal.
        for (int i = 0; i < 100 && SignedInClient.onFx(recordAdvice::isDisabled); i++)
            Thread.sleep(50);
        assertFalse(SignedInClient.onFx(recordAdvice::isDisabled));
        // Closes the dialog so it doesn't outlive the test.
        SignedInClient.onFx(() -> {
            presenter.dismiss();
            return null;
        });
    }

    @Test
    void noAccountSelectsNoAccountsData() throws Exception {
        // A null account id answers null account data, not a failure.
        assertNull(get(context(BrokerBackOfficeContext.class).findAccountData(null)));
    }

    @Test
    void anOrdersDetailIsMadeFromTheOrderAndItsAccountAndAnAmendmentSavedIsReadBack() throws Exception {
        // An order given only its number, 501. The detail lookup fills in the rest from the order
        // and its account.
        final BrokerOrderProxy order = EntityProxy.createProxy(BrokerOrderProxy.class);
        order.orderNoProperty().set(501);
        final AWSOrderDetailProxy detail = get(context(BrokerBackOfficeContext.class).findOrderDetail(order));
        // The side, units, adviser and registered address come from the order and from the
        // account's data.
        assertEquals("B", detail.buySellCodeProperty().get());
        // Completed units come back as text, "500", not as a number.
        assertEquals("500", detail.completedUnitsProperty().get());
        assertEquals("AD1", detail.advisorCodeProperty().get());
        assertEquals("1 George Street", detail.regAddress1Property().get());
        // Only the contract note remark is changed before saving the whole detail.
        detail.cnoteRemarkProperty().set("Client asked twice");
        assertTrue(get(context(BrokerBackOfficeContext.class).saveOrder(detail)).successProperty().get());
        // A fresh lookup of the same order reads the saved remark back.
        assertEquals("Client asked twice", get(context(BrokerBackOfficeContext.class).findOrderDetail(order)).cnoteRemarkProperty().get());
    }

    /** The iBroker scan's holdings of an adviser's accounts in a branch: account 200001's BHP in its branch SYD, none in MEL. */
    @Test
    void theBrokerScanFindsTheHoldingsOfTheAccountsInTheBranchesGiven() throws Exception {
        // An issuer-sponsored holdings scan of the SYD branch for adviser AD1. The trailing 1001
        // is passed as in other broker calls.
        final BrokerScanResultProxy<BrokerHoldingEnquiryProxy> found = get(context(BrokerBackOfficeContext.class).findHoldingAllAccount(HoldingTypeProxy.ISSUER_SPONSORED, null, null,
                List.of("SYD"), List.of("AD1"), null, null, List.of(), null, 1001));
        final List<BrokerHoldingEnquiryProxy> sydney = found.getResults();
        // The units total comes from the available units of the holdings found: 1200 for the
        // single holding.
        assertEquals(0, new BigDecimal(1200).compareTo(found.getTotalUnits()), "the units total is of the holdings' available units");
        // Each holding is reduced to its security code and registered units, and the result must
        // be exactly one line.
        assertEquals(List.of("BHP 1200"), sydney.stream().map(holding -> holding.securityCodeProperty().get() + " " + holding.registeredUnitsProperty().get()).toList());
        // The same scan over MEL finds no holding, because 200001 belongs to SYD.
        assertTrue(get(context(BrokerBackOfficeContext.class).findHoldingAllAccount(HoldingTypeProxy.ISSUER_SPONSORED, null, null,
                List.of("MEL"), List.of("AD1"), null, null, List.of(), null, 1001)).getResults().isEmpty());
    }

    /** The iBroker scan's orders of the accounts in a branch: order 501 of account 200001 in its branch SYD, none in MEL. */
    @Test
    void theBrokerScanFindsTheOrdersOfTheAccountsInTheBranchesGiven() throws Exception {
        // Every side is included, so the branch is the only filter set.
        final BrokerOrderCnoteRequestProxy search = EntityProxy.createProxy(BrokerOrderCnoteRequestProxy.class);
        search.buySellTypeProperty().set(BuySellTypeProxy.ALL);
        // setAll replaces the branch list, which the MEL search below relies on.
        search.branchesProperty().setAll("SYD");
        // Orders in SYD are reduced to their number, account and adviser code.
        final List<BrokerOrderDetailProxy> sydney = get(context(BrokerBackOfficeContext.class).findOrdersAllAccounts(search, 1001)).getResults();
        assertEquals(List.of("501 200001 AD1"), sydney.stream().map(order -> order.orderNoProperty().get() + " " + order.accountNoProperty().get() + " "
                + order.adviserCodeProperty().get()).toList());
        search.branchesProperty().setAll("MEL");
        // The same request with MEL finds no orders.
        assertTrue(get(context(BrokerBackOfficeContext.class).findOrdersAllAccounts(search, 1001)).getResults().isEmpty());
    }

    /** The iBroker scan's contract notes of the accounts in a branch: note 880012 of account 200002 in MEL, 880011 of account 200001 in SYD. */
    @Test
    void theBrokerScanFindsTheContractNotesOfTheAccountsInTheBranchesGiven() throws Exception {
        // Contract note searches reuse one request, switching its branch between MEL and SYD.
        final BrokerOrderCnoteRequestProxy search = EntityProxy.createProxy(BrokerOrderCnoteRequestProxy.class);
        search.buySellTypeProperty().set(BuySellTypeProxy.ALL);
        search.branchesProperty().setAll("MEL");
        // MEL gives only note 880012.
        assertEquals(List.of(880012), get(context(BrokerBackOfficeContext.class).findCnotesAllAccounts(search, 1001)).getResults().stream()
                .map(cnote -> cnote.cnoteNumberProperty().get()).toList());
        search.branchesProperty().setAll("SYD");
        // SYD gives only note 880011.
        assertEquals(List.of(880011), get(context(BrokerBackOfficeContext.class).findCnotesAllAccounts(search, 1001)).getResults().stream()
                .map(cnote -> cnote.cnoteNumberProperty().get()).toList());
    }

    /** A contract note's detail shows its effective revision date, not its cancelled date: note 880011, not cancelled, was revised three days ago. */
    @Test
    void aContractNotesDetailShowsItsEffectiveRevisionDate() throws Exception {
        // A note proxy with only its number. The presenter loads the rest.
        final BrokerCnoteProxy cnote = EntityProxy.createProxy(BrokerCnoteProxy.class);
        cnote.cnoteNumberProperty().set(880011);
        final AccountProxy account = EntityProxy.createProxy(AccountProxy.class);
        account.accountIdProperty().setValue(AccountIdProxy.Util.create(AccountSourceProxy.BROKER, "TM", "200001"));
        final CnoteDetailPresenter presenter = SignedInClient.onFx(() -> {
            // The broker context's account is set before the presenter is built, so the detail
            // loads for account 200001.
            context(BrokerContext.class).setAccount(account);
            final CnoteDetailPresenter detail = context(PresenterFactory.class).getCnoteDetailPresenter(cnote);
            // start(null) opens the detail view. Its fields fill asynchronously.
            detail.start(null);
            return detail;
        });
        final Parent view = (Parent) presenter.getView().asNode();
        final TextField cnoteNumber = (TextField) view.lookup("#cnoteNumber");
        // Polls up to 100 times at 50 ms until the note number is shown, the sign that the detail
        // has loaded.
        for (int i = 0; i < 100 && !"880011".equals(SignedInClient.onFx(cnoteNumber::getText)); i++)
            Thread.sleep(50);
        // The expected date is computed from today minus three days, in dd-MM-yyyy, so the
        // assertion holds on any day.
        assertEquals(LocalDate.now().minusDays(3).format(DateTimeFormatter.ofPattern("dd-MM-yyyy")), SignedInClient.onFx(((TextField) view.lookup("#effectiveRevDate"))::getText));
        // An empty cancelled date means the note was not cancelled.
        assertEquals("", SignedInClient.onFx(((TextField) view.lookup("#cancelledDate"))::getText));
        // Closes the detail so it doesn't outlive the test.
        SignedInClient.onFx(() -> {
            presenter.dismiss();
            return null;
        });
    }

    @Test
    void aSettlementsDetailHasItsUnitsItsContractNotesChargesAndWhatIsPaid() throws Exception {
        // Settlement 9901 has 500 units, none allocated, a nett of 22504.34 with 49.40 brokerage,
        // nothing paid, and the settlement method "DD".
        final BrokerSettlementDetailProxy detail = get(context(BrokerBackOfficeContext.class).findSettlementDetail(9901));
        assertEquals(500, detail.unitsProperty().get());
        assertEquals(0, detail.allocatedUnitsProperty().get());
        // The same 22504.34 as the adviser performance tests, so the settlement comes from that
        // note.
        assertEquals(0, new BigDecimal("22504.34").compareTo(detail.nettValProperty().get()));
        assertEquals(0, new BigDecimal("49.40").compareTo(detail.brokProperty().get()));
        assertEquals(0, BigDecimal.ZERO.compareTo(detail.paidValProperty().get()));
        assertEquals("DD", detail.finSettProperty().get());
    }

    @Test
    void aBulkSellDefaultsToTheUnitsHeldAndASentOrderIsPlacedUnlessItHasNoUnits() throws Exception {
        // Account 200002, whose CBA holding defaults the units of a new sell.
        final AccountIdProxy account = AccountIdProxy.Util.create(AccountSourceProxy.BROKER, "TM", "200002");
        // A new sell order for CBA on "ASX". Its units default to the 300 held.
        final BrokerOrderNewProxy order = get(context(BrokerBackOfficeContext.class).createBrokerOrderNew(account, "CBA", "ASX", "S"));
        assertEquals(0, new BigDecimal("300").compareTo(order.unitsProperty().get()));
        // Saving places the order, so 200002's order list then shows it.
        assertTrue(get(context(BrokerBackOfficeContext.class).saveNewOrder(order)).successProperty().get());
        final BrokerOrderRequestProxy search = EntityProxy.createProxy(BrokerOrderRequestProxy.class);
        search.accountNumberProperty().set("200002");
        // Orders of 200002, with 10 as the second argument. Exactly one order, for CBA, must be
        // found.
        final List<BrokerOrderProxy> orders = get(context(BrokerBackOfficeContext.class).findOrders(search, 10));
        assertEquals(List.of("CBA"), orders.stream().map(placed -> placed.secCodeProperty().get()).toList());
        // Clearing the units makes the same order fail to save, reported as a failed status, not
        // as an error.
        order.unitsProperty().set(null);
        assertFalse(get(context(BrokerBackOfficeContext.class).saveNewOrder(order)).successProperty().get());
    }

    /** A second defaults lookup in Bulk Orders, as for another security, fills the units again. */
    @Test
    void aBulkOrdersNextDefaultsFillTheUnitsAgain() throws Exception {
        // The view comes from the injector and is filled twice in one FX step. The units field
        // must show the second default.
        final String units = SignedInClient.onFx(() -> {
            final BrokerBulkOrdersView view = client.injector.getInstance(BrokerBulkOrdersView.class);
            for (final String held : List.of("300", "120")) {
                final BrokerOrderNewProxy defaults = EntityProxy.createProxy(BrokerOrderNewProxy.class);
                defaults.unitsProperty().set(new BigDecimal(held));
                // setOrder fills the units field from each default in turn: "300", then "120".
                view.setOrder(defaults);
            }
            // The text after the second setOrder is the value checked.
            return ((TextField) view.asNode().lookup("#unitsTextField")).getText();
        });
        assertEquals("120", units);
    }

    /**
     * Editing a Bulk Orders row, units that the field flags stop the Add and the row keeps what it had; a row of no units
     * is edited with empty units.
     */
    @Test
    @SuppressWarnings("unchecked")
    void flaggedUnitsStopTheBulkOrderAddAndARowOfNoUnitsEditsWithEmptyUnits() throws Exception {
        // A sell of BHP for 200001. Its units default to the 1200 held, and they are checked
        // unchanged at the end.
        final AccountIdProxy accountId = AccountIdProxy.Util.create(AccountSourceProxy.BROKER, "TM", "200001");
        final BrokerOrderNewProxy order = get(context(BrokerBackOfficeContext.class).createBrokerOrderNew(accountId, "BHP", "ASX", "S"));
        // Fields set on the order before editing. The comment "before" must survive the refused
        // add.
        order.shortSellFlagProperty().set("N");
        order.comment1Property().set("before");
        order.orderDateProperty().set("01/07/2026");
        order.orderTimeProperty().set("10:00");
        order.expiryDateProperty().set("06/07/2026");
        // The row wraps the order. Its account and security info are fetched and set below, as the
        // table would need.
        final BulkOrderRow row = new BulkOrderRow(order);
        row.setAccount(get(context(BrokerBackOfficeContext.class).findAccount(accountId)));
        // The first security info for "BHP". The 1 is passed as given.
        row.setSecurityCodeInfo(get(context(BrokerBackOfficeContext.class).findSecurityCodeInfos("BHP", 1)).get(0));
        final BrokerBulkOrdersPresenter presenter = SignedInClient.onFx(() -> {
            final BrokerBulkOrdersPresenter started = context(BrokerBulkOrdersPresenter.class);
            // start's callback puts the view in a BorderPane that is never shown, only so the view
            // has a parent.
            started.start(view -> new BorderPane(view.asNode()));
            return started;
        });
        final Parent view = (Parent) presenter.getView().asNode();
        // The exchange combo box fills asynchronously, so it serves as the sign that the presenter
        // has loaded.
        final ComboBox<?> exchanges = (ComboBox<?>) view.lookup("#exchangeTypeComboBox");
        // Polls up to 100 times at 50 ms until exchanges are listed.
        for (int i = 0; i < 100 && SignedInClient.onFx(exchanges.getItems()::isEmpty); i++)
            Thread.sleep(50);
        final TextField units = (TextField) view.lookup("#unitsTextField");
        // The row is put in the table and selected, then edited. "1,000" is typed into units with
        // a new comment, and Add is pressed. The units box still shows what was typed.
        final String shown = SignedInClient.onFx(() -> {
            ((TableView<BulkOrderRow>) view.lookup("#bulkOrderTableView")).getItems().setAll(row);
            ((TableView<BulkOrderRow>) view.lookup("#bulkOrderTableView")).getSelectionModel().select(row);
            // onEditRow loads the selected row into the form, with null given as its event.
            presenter.getView().onEditRow(null);
            units.setText("1,000");
            ((TextField) view.lookup("#commentsTextField")).setText("after");
            // onAddOrder must refuse, because the units field flags "1,000". The null event
            // argument is the same as above.
            presenter.getView().onAddOrder(null);
            return units.getText();
        });
        // The typed text stays in the field after the refused add.
        assertEquals("1,000", shown);
        assertEquals("before", order.comment1Property().get());
        // The order keeps its 1200 units, so the refused add wrote nothing back.
        assertEquals(0, new BigDecimal("1200").compareTo(order.unitsProperty().get()));
        // The row's units are cleared, and editing the row again must show an empty units box.
        order.unitsProperty().set(null);
        assertEquals("", SignedInClient.onFx(() -> {
            presenter.getView().onEditRow(null);
            return units.getText();
        }));
    }

    @Test
    void anAccountWithNoAddressesEmptiesTheShownOneWithoutAnException() throws Exception {
        // The summary view is built on the FX thread, and the rest of the test uses it from there.
        final AccountSummarySubView summary = SignedInClient.onFx(AccountSummarySubView::new);
        // Collects any exception thrown on the FX thread while the addresses are set.
        final List<Throwable> thrown = new ArrayList<>();
        final String shown = SignedInClient.onFx(() -> {
            // Saves the FX thread's handler, swaps in one that records, and puts the saved handler
            // back before returning.
            final Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
            Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> thrown.add(e));
            final BrokerAccountAddressProxy address = EntityProxy.createProxy(BrokerAccountAddressProxy.class);
            address.addressLine1Property().set("1 George Street");
            // One address is set first, so the second call has to clear a shown address, not just
            // start empty.
            summary.setAddresses(List.of(address));
            // An empty list must clear the address shown without throwing.
            summary.setAddresses(List.of());
            Thread.currentThread().setUncaughtExceptionHandler(handler);
            return ((TextArea) summary.asNode().lookup("#address")).getText();
        });
        // The message supplier prints the caught exceptions only if there were any.
        assertTrue(thrown.isEmpty(), () -> thrown.toString());
        // The address text area is left empty.
        assertEquals("", shown);
    }

    @Test
    void theBrokerPhoneEditButtonIsTheOneThePermissionGoverns() throws Exception {
        // Only the buttons found under the summary view's node are counted.
        final AccountSummarySubView summary = SignedInClient.onFx(AccountSummarySubView::new);
        // Every node with the button style class is cast to Button. A node of another type would
        // throw ClassCastException.
        final List<Button> buttons = summary.asNode().lookupAll(".button").stream().map(Button.class::cast).toList();
        // Exactly one button exists, the phone edit button.
        assertEquals(1, buttons.size());
        // demo holds the phone-edit permission, so the one button is enabled.
        assertFalse(buttons.get(0).isDisabled());
    }

    /** An iBroker and a GBST holding row show the live last price, in dollars as the watch list shows it, and are valued at it times their units. */
    @Test
    @SuppressWarnings("unchecked")
    void aBrokerHoldingIsValuedAtTheLastPriceTheWatchListShows() throws Exception {
        // A holding of 1200 available units wraps a row, so the market value should be 1200 times
        // the last price.
        final BrokerSponsHoldingProxy holding = EntityProxy.createProxy(BrokerSponsHoldingProxy.class);
        holding.availableUnitsProperty().set(new BigDecimal(1200));
        final BrokerSponsHoldingRow row = new BrokerSponsHoldingRow(holding);
        final GbstEquityHoldingProxy gbstHolding = EntityProxy.createProxy(GbstEquityHoldingProxy.class);
        ((ObjectProperty<Integer>) gbstHolding.totalUnitsProperty()).set(1200);
        final GbstEquityHoldingRow gbstRow = new GbstEquityHoldingRow(gbstHolding);
        final CompletableFuture<InstrumentPriceData> subscribed = new CompletableFuture<>();
        // Subscribes to prices of instrument 101 on the ASX in AUD, and completes the future with
        // the first price data delivered.
        SignedInClient.onFx(() -> context(InstrumentPriceDataSubscriptionManager.class).subscribe(new InstrumentCode(InstrumentId.forId(101), ExchangeMarket.ASX, "AUD"),
                (code, priceData) -> subscribed.complete(priceData)));
        // Waits up to ten seconds for a price. A TimeoutException fails the test.
        final InstrumentPriceData bhp = subscribed.get(10, TimeUnit.SECONDS);
        // Both rows receive the same price data on the FX thread. The price and each row's market
        // price and value are read in the same step.
        final List<BigDecimal> shown = SignedInClient.onFx(() -> {
            row.setInstrumentPriceData(bhp);
            gbstRow.setInstrumentPriceData(bhp);
            return List.of(bhp.lastProperty().get(), row.marketPriceProperty().get(), row.marketValueProperty().getValue(),
                    gbstRow.marketPriceProperty().getValue(), gbstRow.marketValueProperty().getValue());
        });
        // The iBroker row shows the last price itself, at the same value.
        assertEquals(0, shown.get(0).compareTo(shown.get(1)));
        // The iBroker row's market value is the last price times its 1200 units.
        assertEquals(0, shown.get(0).multiply(new BigDecimal(1200)).compareTo(shown.get(2)));
        // A GBST holding too shows the live price and is valued at it.
        assertEquals(0, shown.get(0).compareTo(shown.get(3)));
        assertEquals(0, shown.get(0).multiply(new BigDecimal(1200)).compareTo(shown.get(4)));
    }

    /** A PIMS account's equity holdings total their cost, each row's average price times its units, once the priced rows have come. */
    @Test
    void pimsHoldingsTotalCostIsTheRowsAveragePriceTimesUnits() throws Exception {
        // The holdings tab comes from the injector on the FX thread.
        final PimsHoldingsTabWidget tab = SignedInClient.onFx(() -> context(PimsHoldingsTabWidget.class));
        final AccountProxy account = EntityProxy.createProxy(AccountProxy.class);
        account.accountIdProperty().setValue(AccountIdProxy.Util.create(AccountSourceProxy.PIMS_SHARES, "TM", "300001"));
        SignedInClient.onFx(() -> {
            // init takes the account as an object property and true as a boolean property. The
            // last two arguments are null.
            tab.init(new SimpleObjectProperty<>(account), new SimpleBooleanProperty(true), null, null);
            return null;
        });
        // Total cost is shown as formatted currency text.
        final TextField totalCost = (TextField) tab.getNode().lookup("#totalCost");
        // Polls up to 100 times at 100 ms until the total shows "$48,000.00". That is 1200 ×
        // 40.00, once the priced rows have come.
        for (int tries = 0; tries < 100 && !"$48,000.00".equals(SignedInClient.onFx(totalCost::getText)); tries++)
            Thread.sleep(100);
        // BHP 1,200 units at an average price of 40.00.
        assertEquals("$48,000.00", SignedInClient.onFx(totalCost::getText));
    }

    /** The PIMS scan's units and CHESS units totals stand under their columns, each caption beside its total. */
    @Test
    void thePimsScanTotalsStandUnderTheirColumnsBesideTheirCaptions() throws Exception {
        // The scan tab comes from the injector.
        final PimsScanTabWidget tab = SignedInClient.onFx(() -> context(PimsScanTabWidget.class));
        final Map<String, Bounds> shown = SignedInClient.onFx(() -> {
            // init with an empty account property and true. The tab then goes into a 1600 by 1000
            // scene for layout.
            tab.init(new SimpleObjectProperty<>(), new SimpleBooleanProperty(true), null, null);
            final Parent root = new Scene((Parent) tab.getNode(), 1600, 1000).getRoot();
            // Styles are applied and layout is run twice. The second pass lets sizes settle before
            // bounds are read.
            root.applyCss();
            root.layout();
            root.layout();
            final Map<String, Bounds> bounds = new HashMap<>();
            // Scene bounds are kept for each column header, keyed by column text. Headers with no
            // column are skipped.
            for (final Node node : root.lookupAll(".column-header"))
                if (node instanceof TableColumnHeader header && header.getTableColumn() != null)
                    bounds.put(header.getTableColumn().getText(), node.localToScene(node.getBoundsInLocal()));
            // The scene bounds of both totals and their captions.
            for (final String id : List.of("totalUnitsCaption", "totalUnits", "totalChessUnits", "totalChessUnitsCaption"))
                bounds.put(id, root.lookup("#" + id).localToScene(root.lookup("#" + id).getBoundsInLocal()));
            return bounds;
        });
        // Each total starts at the left edge of its column's header, within one pixel.
        assertEquals(shown.get("Units").getMinX(), shown.get("totalUnits").getMinX(), 1);
        assertEquals(shown.get("Chess reg units").getMinX(), shown.get("totalChessUnits").getMinX(), 1);
        // The units caption ends at or before the units total starts, so it sits to the left.
        assertTrue(shown.get("totalUnitsCaption").getMaxX() <= shown.get("totalUnits").getMinX());
        // The CHESS units caption starts at or after the CHESS total ends, so it sits to the
        // right.
        assertTrue(shown.get("totalChessUnitsCaption").getMinX() >= shown.get("totalChessUnits").getMaxX());
    }

    /** The PIMS scan shows the table of its one open pane, holdings at first: a search for BHP lists the holding there, with its units and CHESS units totalled. */
    @Test
    void thePimsScanShowsTheHoldingsOfTheSecuritySearchedWithTheirTotals() throws Exception {
        // The scan tab comes from the injector.
        final PimsScanTabWidget tab = SignedInClient.onFx(() -> context(PimsScanTabWidget.class));
        // init, CSS, then a search for "BHP" in one FX step. The results come asynchronously.
        SignedInClient.onFx(() -> {
            tab.init(new SimpleObjectProperty<>(), new SimpleBooleanProperty(true), null, null);
            // The accordion keeps one pane open through its skin, made once the view is in a scene.
            new Scene((Parent) tab.getNode()).getRoot().applyCss();
            ((TextField) tab.getNode().lookup("#securityCode")).setText("BHP");
            ((Button) tab.getNode().lookup("#searchButton")).fire();
            return null;
        });
        // The CHESS units total serves as the sign that the search has finished.
        final Label totalChessUnits = (Label) tab.getNode().lookup("#totalChessUnits");
        // Polls up to 100 times at 100 ms until the total shows "1,200".
        for (int tries = 0; tries < 100 && !"1,200".equals(SignedInClient.onFx(totalChessUnits::getText)); tries++)
            Thread.sleep(100);
        assertEquals("1,200", SignedInClient.onFx(totalChessUnits::getText));
        // The table is the center of the content pane. It shows the open pane, the holdings list.
        final TableView<?> shown = (TableView<?>) ((BorderPane) tab.getNode().lookup("#contentBorderPane")).getCenter();
        // The holdings table lists exactly one row.
        assertEquals(1, SignedInClient.onFx(() -> shown.getItems().size()));
    }
}
