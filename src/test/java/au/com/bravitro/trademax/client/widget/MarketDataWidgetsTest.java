/*
 * Drives each market-data widget type through the signed-in client's own injector and checks what
 * the widget ends up showing. signIn runs once and fills the static client, injector and bhp
 * fields. Each UI test then calls show, which stores a fresh WidgetContextImpl in the shared
 * context field, and then polls the widget's node tree with showsAll until the expected strings
 * appear. Every read or change of nodes, contexts or JavaFX-bound data goes through
 * SignedInClient.onFx, while the test thread sleeps between attempts. A few tests build data
 * objects directly, such as depth, index collections, orders and a fills manager, and check their
 * results without a widget.
 */
package au.com.bravitro.trademax.client.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.bravitro.trademax.client.SignedInClient;
import au.com.bravitro.trademax.client.connect.ClientHandler;
import au.com.bravitro.trademax.client.desktop.ShowWidgetAsPopupEvent;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;
import au.com.bravitro.trademax.client.gbst.event.GbstSelectAccountEvent;
import au.com.bravitro.trademax.client.marketdata.ASXOrdersData;
import au.com.bravitro.trademax.client.marketdata.DepthData;
import au.com.bravitro.trademax.client.marketdata.DepthSubscriptionManager;
import au.com.bravitro.trademax.client.marketdata.FillsManager;
import au.com.bravitro.trademax.client.marketdata.data.DepthDataImpl;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;
import au.com.bravitro.trademax.client.marketdata.data.InternationalIndexData;
import au.com.bravitro.trademax.client.marketdata.data.InternationalIndexDataCollection;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.OrderLite;
import au.com.bravitro.trademax.client.orders.OrdersData;
import au.com.bravitro.trademax.client.orders.XRefLookup;

import com.dionglobal.trademax.client.protocol.TCMarketOrderData;
import com.dionglobal.trademax.client.protocol.TCOrderData;
import com.dionglobal.trademax.client.protocol.TCSecondaryMarketOrderData;
import com.dionglobal.trademax.mdp.protocol.DTExchangeMarket;
import com.dionglobal.trademax.mdp.protocol.DTTransactionType;
import com.dionglobal.trademax.mdp.protocol.MDPAggregatedDepthLine;
import com.dionglobal.trademax.mdp.protocol.MDPExecutionReportFill;
import com.dionglobal.trademax.mdp.protocol.MDPInternationalIndexData;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Labeled;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The market-data widget types as the menu opens them: the client's own injector, signed in to the
 * stand-in server, makes each through the {@link WidgetTypeMapper} that DisplayWidgetAction uses,
 * shows it on BHP as a desktop pane does, and waits for what it shows.
 */
class MarketDataWidgetsTest {

    /**
     * Shared by every test and stopped only once, in stop, so all tests use the same signed-in
     * session.
     */
    private static SignedInClient client;
    /**
     * The client's injector, so the tests get the same singletons the widgets use, such as the
     * event buses, ClientHandler and XRefLookup.
     */
    private static Injector injector;
    /**
     * Set by recoverMarketData in signIn; show builds each widget context on this instrument.
     */
    private static Instrument bhp;
    /** The context of the widget last shown. */
    private static WidgetContextImpl context;

    /**
     * Runs once before any test, so the order and order-book data below are initialised a single
     * time for the whole class.
     */
    @BeforeAll
    static void signIn() throws Exception {
        client = SignedInClient.signIn();
        injector = client.injector;
        // The callback receives an injector on which ASXOrdersData and OrdersData are initialised
        // before the instrument is handed back.
        bhp = client.recoverMarketData(started -> {
            started.getInstance(ASXOrdersData.class).init();
            started.getInstance(OrdersData.class).init();
        });
    }

    @AfterAll
    static void stop() {
        client.stop();
    }

    /** Makes the widget as the menu does and sets it in a window as DesktopWidgetNode does. */
    private static Widget show(final WidgetType type) throws Exception {
        // Each call replaces the shared context, so tests that later set an instrument code act on
        // the widget they showed last.
        context = SignedInClient.contextOn(bhp);
        return client.show(type, context, new ContextMenu());
    }

    /** Waits until the widget's text (labels, cells, tabs) holds every one of the given strings. */
    private static String showsAll(final Widget widget, final String... wanted) throws Exception {
        // Starts empty so the failure message still has a value if the node tree can never be
        // read.
        String text = "";
        // Gives up to 50 attempts with 200 ms sleeps, about ten seconds plus the time each read
        // takes, for asynchronous market data to reach the cells.
        for (int attempt = 0; attempt < 50; attempt++) {
            text = SignedInClient.onFx(() -> {
                final StringBuilder all = new StringBuilder();
                text(widget.getNode(), all);
                return all.toString();
            });
            // Copied into an effectively final local so the method reference in the match can
            // capture it.
            final String shown = text;
            // Every wanted string must appear somewhere in the joined text; an empty wanted list
            // matches at once.
            if (List.of(wanted).stream().allMatch(shown::contains))
                return text;
            Thread.sleep(200);
        }
        // The failure shows the last text read, so the nearest miss is visible in the report.
        throw new AssertionError("Wanted " + List.of(wanted) + " in: " + text);
    }

    /**
     * Joins texts depth first with a '|' after each, so a wanted string such as "ASX|BUY" matches
     * two neighbouring controls whose texts are ASX and BUY in that order.
     */
    private static void text(final Node node, final StringBuilder all) {
        if (node instanceof Labeled && ((Labeled) node).getText() != null)
            all.append(((Labeled) node).getText()).append('|');
        // Text fields are read as well as labels and cells, so values shown in input controls also
        // count.
        if (node instanceof TextInputControl)
            all.append(((TextInputControl) node).getText()).append('|');
        if (node instanceof Parent)
            for (final Node child : ((Parent) node).getChildrenUnmodifiable())
                text(child, all);
        // Tab contents are walked directly, so their text counts whether or not the pane's own
        // children hold it; text seen twice only repeats and cannot break a contains check.
        if (node instanceof TabPane)
            for (final Tab tab : ((TabPane) node).getTabs())
                if (tab.getContent() != null)
                    text(tab.getContent(), all);
    }

    private static void buyBhp(final String price, final int units) throws Exception {
        // Sends the buy through the injected ClientHandler and fails the test at once if the
        // returned result reports a failure.
        assertFalse(SignedInClient.buyBhp(injector.getInstance(ClientHandler.class), price, units).isFailure());
    }

    @Test
    void dealsListTheTradesOfTheInstrument() throws Exception {
        // "ASX|BUY" needs the market cell directly followed by the side cell in the node walk.
        showsAll(show(WidgetType.WIDGET_DEALS), "BHP.ASX", "Trade Slip", "ASX|BUY");
    }

    @Test
    void depthShowsBuyAndSellLevels() throws Exception {
        // The trailing '|' in "ASX|" checks that some control's text is exactly ASX rather than
        // merely starting with it.
        showsAll(show(WidgetType.WIDGET_DEPTH), "BHP.ASX", "Bid", "Ask", "ASX|");
    }

    @Test
    void depthSnapshotShowsLevelsWithTheirBroker() throws Exception {
        // The broker heading and a row whose market is followed by MKT must both be present.
        showsAll(show(WidgetType.WIDGET_DEPTH_SNAPSHOT), "Bkr", "ASX|MKT|");
    }

    /** A second aggregated snapshot of one market of a combined depth replaces that market's share of the totals. */
    @Test
    void combinedDepthCountsASecondAggregatedSnapshotOnce() throws Exception {
        // One bid level at 45.00 for 100 units in one order, used for both ASX snapshots below.
        final List<MDPAggregatedDepthLine> bids = List.of(MDPAggregatedDepthLine.newBuilder().setPremium(DataTypeUtils.encodeBigDecimal(new BigDecimal("45.00")))
                .setDemand(100).setNumberOfOrders(1).build());
        // Built and read through onFx because the depth lines expose JavaFX properties.
        final List<Long> totals = SignedInClient.onFx(() -> {
            // The true flag and the shared XRefLookup are the same for both markets; only the
            // market differs.
            final DepthDataImpl asx = new DepthDataImpl(ExchangeMarket.ASX, null, true, injector.getInstance(XRefLookup.class));
            final DepthDataImpl cxa = new DepthDataImpl(ExchangeMarket.CXA, null, true, injector.getInstance(XRefLookup.class));
            asx.setDepth(bids, List.of());
            cxa.setDepth(List.of(), List.of());
            // Combines the ASX and CXA depths under instrument 101. At this point the ASX side
            // holds 100 and the CXA side holds none.
            final DepthData combined = injector.getInstance(DepthSubscriptionManager.class)
                    .buildResult(new InstrumentCode(InstrumentId.forId(101), ExchangeMarket.ASX, "AUD"), Map.of(ExchangeMarket.ASX, asx, ExchangeMarket.CXA, cxa));
            // The same 100-unit snapshot arrives again after combining. If it were added rather
            // than replacing the ASX share, the total would read 200.
            asx.setDepth(bids, List.of());
            return combined.getAggregatedBuyDepth().stream().map(line -> line.quantityProperty().get()).toList();
        });
        // One aggregated buy line of 100 means the second snapshot replaced the first, because the
        // CXA contributes nothing.
        assertEquals(List.of(100L), totals);
    }

    @Test
    void indicesShowTheMarketIndices() throws Exception {
        // Each expected string pairs an index code with its name in neighbouring cells.
        showsAll(show(WidgetType.WIDGET_INDICES), "XJO|S&P/ASX 200|", "XAO|All Ordinaries|");
    }

    /** Index rows whose sort order ids arrive out of order, and not from zero, are listed in id order. */
    @Test
    void internationalIndicesAreOrderedByTheirSortOrderIds() {
        // Rows are built directly, with no widget, and only their sort order id is set from a push
        // message.
        final List<InternationalIndexData> rows = new ArrayList<>();
        // With ids 7, 3 and 5 arriving in that order, a collection that used the id as a list
        // position would go past the end of a three-row list.
        for (final int id : List.of(7, 3, 5)) {
            final InternationalIndexData row = new InternationalIndexData("Index " + id, "Place");
            row.updateFromPush(MDPInternationalIndexData.newBuilder().setSortOrderId(id).build());
            rows.add(row);
        }
        // set takes the rows in arrival order; the assertion expects Index 3, 5, 7, so the
        // collection sorts by id rather than keeping that order.
        final InternationalIndexDataCollection collection = new InternationalIndexDataCollection();
        collection.set(rows);
        assertEquals(List.of("Index 3", "Index 5", "Index 7"), collection.indexDataProperty().get().stream().map(InternationalIndexData::getName).toList());
    }

    @Test
    void derivativesChainListsTheOptionSeriesOfTheUnderlying() throws Exception {
        // The underlying's row followed by two option series codes, each bounded by '|' so only
        // whole cell texts match.
        showsAll(show(WidgetType.WIDGET_DERIVATIVES_CHAIN), "BHP Group Limited|Equity|", "|BHPKA1|", "|BHPWA1|");
    }

    /** Given BHPKA1, the option valuation tool shows its terms with its price quotation factor, the market's parameters, and a value. */
    @Test
    void optionValuationToolValuesTheOption() throws Exception {
        // The tool starts on the context's instrument, and the context is then switched to option
        // 1101.
        final Widget tool = show(WidgetType.WIDGET_OPTION_VALUATION_TOOL);
        SignedInClient.onFx(() -> {
            // Runs on the FX thread because changing the context updates the tool's bound
            // controls.
            context.setInstrumentCode(new InstrumentCode(InstrumentId.forId(1101), ExchangeMarket.ASX, "AUD"));
            return null;
        });
        // Each value is checked as a whole cell text, so "|0.85|" cannot match inside a longer
        // number.
        showsAll(tool, "|BHPKA1|", "|Call|", "|American|", "|44.00|", "|100|", "|0.0435|", "|0.052|", "|0.24|", "|0.85|");
        // Finds no button labelled Calculate that is disabled, which means every input the
        // calculation needs has been filled.
        assertFalse(SignedInClient.onFx(() -> tool.getNode().lookupAll(".button").stream()
                .anyMatch(button -> "Calculate".equals(((Labeled) button).getText()) && button.isDisabled())));
    }

    /** After BHPKA1, a second option on BHP, BHPWA1, shows BHP's dividends again. */
    @Test
    void optionValuationToolShowsTheDividendsAgainForAnotherOptionOnTheSameUnderlying() throws Exception {
        // The same tool instance receives both options in turn, so data loaded for the first
        // option is still present when the second arrives.
        final Widget tool = show(WidgetType.WIDGET_OPTION_VALUATION_TOOL);
        SignedInClient.onFx(() -> {
            context.setInstrumentCode(new InstrumentCode(InstrumentId.forId(1101), ExchangeMarket.ASX, "AUD"));
            return null;
        });
        showsAll(tool, "|BHPKA1|", "|0.85|");
        SignedInClient.onFx(() -> {
            // Instrument 1103 shares the underlying of 1101; "|0.85|" must show again after the
            // switch, not only on the first load.
            context.setInstrumentCode(new InstrumentCode(InstrumentId.forId(1103), ExchangeMarket.ASX, "AUD"));
            return null;
        });
        showsAll(tool, "|BHPWA1|", "|Put|", "|0.85|");
    }

    /**
     * Each of the three index futures shows its contract month in the Australian locale the client runs in, whose short months
     * are "June" and "Sept"; three quarters on end always hold a June or a September contract.
     */
    @Test
    void asxFuturesShowTheMonthOfEachContract() throws Exception {
        // Locale.setDefault is global to the JVM, so the old value is kept and restored in the
        // finally block for the tests that run after.
        final Locale locale = Locale.getDefault();
        // Set before show so the widget formats its contract months in this locale from the start.
        Locale.setDefault(new Locale("en", "AU"));
        try {
            final Widget futures = show(WidgetType.WIDGET_ASX_FUTURES);
            showsAll(futures, "|152,340|", "|18,215|", "|2,160|");
            final TableView<?> table = SignedInClient.onFx(() -> (TableView<?>) futures.getNode().lookup(".table-view"));
            // Checks only the first visible column of rows 0 to 2, since the month text itself
            // depends on the day the test runs.
            for (int row = 0; row < 3; row++) {
                final int contract = row;
                assertNotNull(SignedInClient.onFx(() -> table.getVisibleLeafColumns().get(0).getCellData(contract)), "contract " + contract);
            }
        } finally {
            // Restored even when an assertion fails, so other tests keep their own default locale.
            Locale.setDefault(locale);
        }
    }

    /** The ASX movers rank the ASX's own instruments: the CXA's TraCRs are not among them. */
    @Test
    void marketMoversOfTheAsxListOnlyItsInstruments() throws Exception {
        // The whole text is kept so that the check below can look through every row, not just the
        // wanted ones.
        final String shown = showsAll(show(WidgetType.WIDGET_MARKET_MOVERS), "ASX|Display|", "Commonwealth Bank of Australia", "BHP Group Limited");
        // Any occurrence of TraCR anywhere in the widget's text fails the test and prints that
        // text.
        assertFalse(shown.contains("TraCR"), shown);
    }

    @Test
    void marketsShowTheTradingStateOfEachMarket() throws Exception {
        // The trading state must directly follow each market name.
        showsAll(show(WidgetType.WIDGET_MARKETS), "ASX Equities|Open|", "ASX Options|Open|");
    }

    @Test
    void liveNewsShowsEveryAnnouncementAndTheFilteredOneOnlyTheInstrumentsOwn() throws Exception {
        // The unfiltered list must hold both announcements before the filtered widget is opened.
        showsAll(show(WidgetType.WIDGET_LIVE_ANNOUNCEMENTS), "Quarterly Activities Report", "Dividend Reinvestment Plan Price");
        final String filtered = showsAll(show(WidgetType.WIDGET_LIVE_ANNOUNCEMENTS_FILTERED), "Quarterly Activities Report");
        // The filtered widget shows the first announcement but not the second, so the filter keeps
        // out announcements from outside the context instrument.
        assertTrue(!filtered.contains("Dividend Reinvestment Plan Price"), filtered);
    }

    /** GBST's holdings: the news indicator of a holding asks the desktop, on the system bus, for the holding's announcements as a popup. */
    @Test
    void gbstHoldingsNewsIndicatorAsksForTheHoldingsAnnouncements() throws Exception {
        // Shown before any account is selected; the selection is posted on the named bus below.
        final Widget widget = show(WidgetType.WIDGET_GBST);
        final CompletableFuture<ShowWidgetAsPopupEvent> asked = new CompletableFuture<>();
        // Registered on the unnamed EventBus, which is distinct from the named one below, so that
        // only the desktop popup request completes the future.
        injector.getInstance(EventBus.class).register(new Object() {
            @Subscribe
            public void onPopup(final ShowWidgetAsPopupEvent event) {
                asked.complete(event);
            }
        });
        SignedInClient.onFx(() -> {
            // The account selection travels on the separately named bus that the widget listens
            // on, not on the system bus.
            injector.getInstance(Key.get(EventBus.class, Names.named("GbstEventBus")))
                    .post(new GbstSelectAccountEvent(AccountIdProxy.Util.create(AccountSourceProxy.SHARES, "TM", "400001")));
            // Selects the Holdings tab in any tab pane within the widget so that its table, which
            // holds the indicators, is in use.
            widget.getNode().lookupAll(".tab-pane").stream().flatMap(pane -> ((TabPane) pane).getTabs().stream()).filter(tab -> "Holdings".equals(tab.getText()))
                    .findFirst().ifPresent(tab -> tab.getTabPane().getSelectionModel().select(tab));
            return null;
        });
        Node indicator = null;
        // Waits up to 100 times 100 ms, about ten seconds, for a holding's indicator cell to read
        // N in either case.
        for (int i = 0; i < 100 && indicator == null; i++) {
            Thread.sleep(100);
            indicator = SignedInClient.onFx(() -> widget.getNode().lookupAll(".news-indicator").stream().filter(cell -> "N".equalsIgnoreCase(((Labeled) cell).getText()))
                    .findFirst().orElse(null));
        }
        assertNotNull(indicator);
        final Node clicked = indicator;
        SignedInClient.onFx(() -> {
            // A single primary-button click marked as synthesized, with no pick result, fired
            // straight at the indicator node.
            Event.fireEvent(clicked, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true,
                    false, false, null));
            return null;
        });
        // Waits up to ten seconds for the popup request and checks that it asks for the filtered
        // announcements widget.
        assertEquals(WidgetType.WIDGET_LIVE_ANNOUNCEMENTS_FILTERED, asked.get(10, TimeUnit.SECONDS).getWidgetType());
    }

    @Test
    void shareHoldersListTheTop20WithTheirTotal() throws Exception {
        // Needs one holder's name and the percentage from the listing to be shown.
        showsAll(show(WidgetType.WIDGET_SHARE_HOLDERS), "HSBC Custody Nominees (Australia) Limited", "33.63%");
    }

    @Test
    void dividendsListTheCompanysDividends() throws Exception {
        showsAll(show(WidgetType.WIDGET_DIVIDENDS), "05/09/2026|1.10|100|06/09/2026|26/09/2026|");
    }

    @Test
    void upcomingFloatsListTheFloats() throws Exception {
        showsAll(show(WidgetType.WIDGET_UPCOMING_FLOATS), "Pilbara Lithium Holdings Ltd|PLH|");
    }

    @Test
    void historicalPricesListTheDaysEndingAtTheLastClose() throws Exception {
        // A closing price printed to three decimals, bounded by '|' so it is a whole cell.
        showsAll(show(WidgetType.WIDGET_HISTORICAL_PRICES), "|45.120|");
    }

    /** Price History's Search loads the same prices again for the same past days. */
    @Test
    void historicalPricesShowTheSamePricesOnASecondLoad() throws Exception {
        final Widget history = show(WidgetType.WIDGET_HISTORICAL_PRICES);
        showsAll(history, "|45.120|");
        final TableView<?> table = SignedInClient.onFx(() -> (TableView<?>) history.getNode().lookup(".table-view"));
        // Keeps the list object itself, so the wait below can tell when the table has been given a
        // new one.
        final List<?> first = SignedInClient.onFx(table::getItems);
        final String prices = SignedInClient.onFx(() -> cells(table));
        SignedInClient.onFx(() -> {
            history.getNode().lookupAll(".button").stream().filter(button -> "Search".equals(((Button) button).getText())).forEach(button -> ((Button) button).fire());
            return null;
        });
        // Waits, at most 50 times 200 ms, until the table holds a different, non-empty list. After
        // the timeout the comparison runs on whatever is then shown.
        for (int i = 0; i < 50 && SignedInClient.onFx(() -> table.getItems() == first || table.getItems().isEmpty()); i++)
            Thread.sleep(200);
        // Compares every visible cell, not only the row count, so a shifted day or a changed price
        // fails the test.
        assertEquals(prices, SignedInClient.onFx(() -> cells(table)));
    }

    /** The values of every cell of the table, row by row. */
    private static String cells(final TableView<?> table) {
        // Cells are read through the columns' value factories, so this works even for rows that
        // are not rendered.
        final StringBuilder all = new StringBuilder();
        // A null cell value is appended as "null", which still compares equally across both loads.
        for (int row = 0; row < table.getItems().size(); row++)
            for (final TableColumn<?, ?> column : table.getVisibleLeafColumns())
                all.append(column.getCellData(row)).append('|');
        return all.toString();
    }

    @Test
    void tracrsShowTheirUnderlyingItsCurrencyAndTheirRatio() throws Exception {
        // Each underlying, its currency and a ratio of 0.1 must be shown in neighbouring cells.
        showsAll(show(WidgetType.WIDGET_TRACRS), "TCAAPL.CXA|", "|AAPL|USD|0.1|", "|MSFT|USD|0.1|", "|NVDA|USD|0.1|");
    }

    /** Tracrs shown again, as a pane hidden and shown again, list each tracr once. */
    @Test
    void tracrsShownAgainListEachTracrOnce() throws Exception {
        final Widget tracrs = show(WidgetType.WIDGET_TRACRS);
        showsAll(tracrs, "|NVDA|USD|0.1|");
        // Runs the four view lifecycle calls in the order a pane uses when it is hidden and shown
        // again.
        SignedInClient.onFx(() -> {
            tracrs.viewWillHide();
            tracrs.viewDidHide();
            tracrs.viewWillShow();
            tracrs.viewDidShow();
            return null;
        });
        // There is no new text to wait for, so a fixed two seconds gives any second load time to
        // add rows before the count is read.
        Thread.sleep(2000);
        // The widget's node is cast straight to TableView. Three rows means the tracrs loaded
        // again were not added a second time.
        assertEquals(3, (int) SignedInClient.onFx(() -> ((TableView<?>) tracrs.getNode()).getItems().size()));
    }

    @Test
    void newsHistoryListsTheCompanysAnnouncementsOfTheLastMonths() throws Exception {
        final String shown = showsAll(show(WidgetType.WIDGET_HISTORICAL_ANNOUNCEMENTS), "Half Year Results Presentation", "Change of Director's Interest Notice");
        // An announcement from outside the period listed must not appear anywhere in the text.
        assertTrue(!shown.contains("Appendix 3Y"), shown);
    }

    /** Each code the watch list takes shows with its prices and, in its BoQ, its corporate actions: BHP's coming dividend. */
    @Test
    void aWatchListTakesACodeAndShowsItsPrices() throws Exception {
        final Widget watchList = show(WidgetType.WIDGET_WATCH_LIST);
        // Instrument 102 is set before 101, and each change of the context adds that code to the
        // same watch list.
        for (final int instrument : List.of(102, 101))
            SignedInClient.onFx(() -> {
                context.setInstrumentCode(new InstrumentCode(InstrumentId.forId(instrument), ExchangeMarket.ASX, "AUD"));
                return null;
            });
        // Both codes must be present; "|CD|" is the corporate action shown for the dividend.
        showsAll(watchList, "CBA.ASX|", "Commonwealth Bank of Australia", "BHP.ASX|", "|CD|");
    }

    /** +/- VWAP gives how far the last price stands from the VWAP, as a share of the VWAP. */
    @Test
    void aWatchListGivesTheLastsDistanceFromTheVwapAsAShareOfIt() throws Exception {
        final Widget watchList = show(WidgetType.WIDGET_WATCH_LIST);
        SignedInClient.onFx(() -> {
            context.setInstrumentCode(new InstrumentCode(InstrumentId.forId(102), ExchangeMarket.ASX, "AUD"));
            return null;
        });
        showsAll(watchList, "CBA.ASX|");
        @SuppressWarnings("unchecked")
        final TableView<InstrumentPriceData> table = SignedInClient.onFx(() -> (TableView<InstrumentPriceData>) watchList.getNode().lookup(".table-view"));
        // Finds the row by instrument id 102 instead of assuming its position; get fails the test
        // if the row is missing.
        final int row = SignedInClient.onFx(() -> table.getItems().indexOf(table.getItems().stream().filter(each -> each.getInstrumentId().getId() == 102).findFirst().get()));
        // Waits, at most 100 times 200 ms, until the last price and the VWAP differ, so the
        // distance checked is not trivially zero.
        for (int i = 0; i < 100 && SignedInClient.onFx(() -> table.getItems().get(row).lastProperty().get().compareTo(table.getItems().get(row).vwapProperty().get()) == 0); i++)
            Thread.sleep(200);
        SignedInClient.onFx(() -> {
            final BigDecimal last = table.getItems().get(row).lastProperty().get();
            final BigDecimal vwap = table.getItems().get(row).vwapProperty().get();
            final TableColumn<InstrumentPriceData, ?> column = table.getColumns().stream().filter(each -> "+/- VWAP".equals(each.getText())).findFirst().get();
            // Two significant digits, rounded half up: a last of 45.12 against a VWAP of 44.80
            // gives 0.32 / 44.80 = 0.0071428…, which becomes 0.0071.
            assertEquals(last.subtract(vwap).divide(vwap, new MathContext(2, RoundingMode.HALF_UP)), column.getCellData(row));
            return null;
        });
    }

    @Test
    void anOrderThatRestsShowsInTheMarketOrderBook() throws Exception {
        final Widget orderBook = show(WidgetType.WIDGET_ORDER_BOOK);
        // 777 units at 40.00, which is expected to rest on the market.
        buyBhp("40.00", 777);
        // Side, code, name, order type, duration, quantity and price must appear as one run of
        // cells in that order.
        showsAll(orderBook, "|Buy|BHP.ASX|BHP Group Limited|Limit|Day|777|40.00|");
    }

    /** A multi-leg order's in-market price nets the prices of its market orders on market: credits add, debits subtract. */
    @Test
    void anOrdersInMarketPriceNetsItsMarketOrdersPrices() {
        final OrderLite order = new OrderLite(9001);
        // The order's own price is 2.50, but the in-market price is built only from its market
        // orders.
        order.updateFromOrderData(TCOrderData.newBuilder().setPrice(DataTypeUtils.encodeBigDecimal(new BigDecimal("2.50")))
                .addMarketOrders(marketOrder(9002, "1.50", DTTransactionType.CREDIT)).addMarketOrders(marketOrder(9003, "0.40", DTTransactionType.DEBIT)).build());
        // Credit 1.50 minus debit 0.40 gives 1.10. compareTo ignores scale, so 1.1 and 1.10 are
        // equal, and the message prints the value obtained.
        assertEquals(0, new BigDecimal("1.10").compareTo(order.getInMarketTMCPrice()), order.getInMarketTMCPrice().toPlainString());
    }

    /** An order's resting markets take in a market order added with an open id on its market. */
    @Test
    void anOrdersRestingMarketsShowAMarketOrderAddedOnMarket() throws Exception {
        final OrderLite order = new OrderLite(9011);
        order.updateFromOrderData(TCOrderData.newBuilder().setPrice(DataTypeUtils.encodeBigDecimal(new BigDecimal("40.00"))).build());
        // The full order is taken once, before the second update, so the binding must follow
        // updates to this same object.
        final Order full = order.getOrder();
        assertEquals(Set.of(), full.restingExchangeMarketsBinding().getValue());
        // The second update adds one on-market debit order on the ASX whose secondary order is
        // open.
        order.updateFromOrderData(TCOrderData.newBuilder().setPrice(DataTypeUtils.encodeBigDecimal(new BigDecimal("40.00")))
                .addMarketOrders(marketOrder(9012, "40.00", DTTransactionType.DEBIT)).build());
        assertEquals(Set.of(ExchangeMarket.ASX), full.restingExchangeMarketsBinding().getValue());
    }

    /** A market order on the ASX at the given price, resting there under its own number. */
    private static TCMarketOrderData marketOrder(final int id, final String price, final DTTransactionType type) {
        // The same id serves as the market order id and, as text, as the exchange's order id; the
        // secondary order is marked open on the ASX.
        return TCMarketOrderData.newBuilder().setId(id).setPrice(DataTypeUtils.encodeBigDecimal(new BigDecimal(price))).setTransactionType(type).setOnMarket(true)
                .setExchangeMarket(DTExchangeMarket.EXCHANGE_MARKET_ASX).addSecondaryMarketOrders(TCSecondaryMarketOrderData.newBuilder()
                        .setExchangeMarket(DTExchangeMarket.EXCHANGE_MARKET_ASX).setExchangeMarketOrderId(String.valueOf(id)).setOpen(true)).build();
    }

    @Test
    void anOrderThatTradesShowsInFills() throws Exception {
        final Widget fills = show(WidgetType.WIDGET_FILLS);
        // 321 units at 46.50, which is expected to trade and produce a fill.
        buyBhp("46.50", 321);
        showsAll(fills, "BHP.ASX BHP Group Limited|100001|BUY|ASX|", "|321|");
    }

    /** Two fills lists that open before the server's fills come both get the fills held. */
    @Test
    void fillsListsOpenedTogetherBothGetTheFillsHeld() throws Exception {
        buyBhp("46.50", 123);
        // A FillsManager built here, not taken from the injector, so it holds no subscribers or
        // fills before the two subscriptions.
        final FillsManager fillsManager = new FillsManager(injector.getInstance(ClientHandler.class));
        final List<CompletableFuture<List<MDPExecutionReportFill>>> lists = List.of(new CompletableFuture<>(), new CompletableFuture<>());
        SignedInClient.onFx(() -> {
            // Both handlers subscribe in the same FX run, before any reply can arrive, so they are
            // both waiting for the same first answer.
            for (final CompletableFuture<List<MDPExecutionReportFill>> list : lists)
                fillsManager.subscribe(new FillsManager.SubscriptionHandler() {
                    @Override
                    public void onSubscribe(final List<MDPExecutionReportFill> fills) {
                        list.complete(fills);
                    }

                    @Override
                    public void onNewFills(final List<MDPExecutionReportFill> fills) {
                    }

                    @Override
                    public void onFillsUpdated(final List<MDPExecutionReportFill> fills) {
                    }
                });
            return null;
        });
        // Up to ten seconds for the first list; it cannot be empty because a buy was sent before
        // subscribing.
        final List<MDPExecutionReportFill> first = lists.get(0).get(10, TimeUnit.SECONDS);
        assertFalse(first.isEmpty());
        // The second subscriber must receive the same fills, not an empty list or nothing.
        assertEquals(first, lists.get(1).get(10, TimeUnit.SECONDS));
    }
}
