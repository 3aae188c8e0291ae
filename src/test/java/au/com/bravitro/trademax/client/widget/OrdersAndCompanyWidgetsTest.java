/*
 * These tests sign in one trading session for the whole class and drive its widgets, presenters
 * and contexts, all obtained from that session's Guice injector. Every touch of the scene graph
 * goes through SignedInClient.onFx, while waits and sleeps stay on the test thread so the FX
 * thread is free to handle server answers. Most tests mount a widget in a Stage, act on it, then
 * poll its node tree until data from the server appears. The node-walking helpers find, rows,
 * shows, fields and captioned do the checks, and request sends raw protocol messages the way the
 * session does. Orders and conditional orders made by one test stay in the shared session, so
 * counts are compared with values taken at the start of the test.
 */
package au.com.bravitro.trademax.client.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.bravitro.trademax.client.SignedInClient;
import au.com.bravitro.trademax.client.conditional.ClientConditionalOrder;
import au.com.bravitro.trademax.client.connect.ClientHandler;
import au.com.bravitro.trademax.client.connect.RequestResponseHandler;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.desktop.Desktop;
import au.com.bravitro.trademax.client.desktop.DesktopWidgetNode;
import au.com.bravitro.trademax.client.domain.OrganisationIdProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.trading.TradingResultProxy;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;
import au.com.bravitro.trademax.client.domain.types.FinancialStatementTypeProxy;
import au.com.bravitro.trademax.client.domain.types.PriceHistoryFrequencyProxy;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.OrdersData;
import au.com.bravitro.trademax.client.search.BackOfficeAccountSuggestBoxSearch;
import au.com.bravitro.trademax.client.service.AdviserTradingContext;
import au.com.bravitro.trademax.client.service.BackOfficeAccountContext;
import au.com.bravitro.trademax.client.service.CompanyContext;
import au.com.bravitro.trademax.client.support.CsvExporter;
import au.com.bravitro.trademax.client.support.DesktopIntegration;
import au.com.bravitro.trademax.client.support.daterange.DateRangeWidget;
import au.com.bravitro.trademax.client.support.fxmvp.PaneViewDisplay;
import au.com.bravitro.trademax.client.support.suggest.Suggestion;
import au.com.bravitro.trademax.client.widget.advice.AdviceConfigCache;
import au.com.bravitro.trademax.client.widget.advice.AdviceConfigData;
import au.com.bravitro.trademax.client.widget.companydetails.financialstatement.FinancialStatementTabWidget;
import au.com.bravitro.trademax.client.widget.daybook.DayBookEntriesPresenter;
import au.com.bravitro.trademax.client.widget.instructionhistory.OrderInstructionHistoryPresenter;
import au.com.bravitro.trademax.client.widget.orderhistory.OrderHistoryPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.direct.dialog.MarketDirectOrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.shared.advice.AdviceWidget;
import au.com.bravitro.trademax.client.widget.pims.PimsWidget;
import au.com.bravitro.trademax.client.widget.roahistory.RoaHistoryPresenter;

import com.dionglobal.trademax.client.protocol.TCAccount;
import com.dionglobal.trademax.client.protocol.TCAccountId;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderParamsData;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderPriceComparisonType;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderReferencePriceType;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderRelationshipCancelRequest;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderRelationshipCreateRequest;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderRelationshipParamsData;
import com.dionglobal.trademax.client.protocol.TCMessage;
import com.dionglobal.trademax.client.protocol.TCOrderInstructionNewParamsData;
import com.dionglobal.trademax.client.protocol.TCOrderLeg;
import com.dionglobal.trademax.client.protocol.TCOrderType;
import com.dionglobal.trademax.client.protocol.TCOrderTypeParams;
import com.dionglobal.trademax.mdp.protocol.DTAccountSource;
import com.dionglobal.trademax.mdp.protocol.DTExchangeMarket;
import com.dionglobal.trademax.mdp.protocol.DTSide;
import com.dionglobal.trademax.mdp.protocol.MDPInstrumentId;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;
import com.google.inject.Injector;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToolBar;
import javafx.scene.control.skin.VirtualFlow;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import jfxtras.scene.control.CalendarTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * Widgets of the orders and company group, each made by the WidgetTypeMapper that
 * DisplayWidgetAction uses, from the injector Start builds, signed in to the stand-in server, and
 * shown for BHP as a desktop node shows it.
 */
class OrdersAndCompanyWidgetsTest {

    /**
     * Shared by every test and stopped once in stop, so state the server keeps for this session
     * carries from one test to the next.
     */
    private static SignedInClient client;
    /**
     * All widget, presenter and context lookups in the tests go through this one injector, so they
     * share the signed-in session.
     */
    private static Injector injector;

    @BeforeAll
    static void signIn() throws Exception {
        // Runs once before any test because the field is static and BeforeAll applies to it.
        client = SignedInClient.signInTrading();
        injector = client.injector;
    }

    @AfterAll
    static void stop() {
        // Ends the shared session after every test in the class has run.
        client.stop();
    }

    /**
     * Builds the widget through the same WidgetTypeMapper the application uses and walks the
     * lifecycle in a fixed order on the FX thread. The context menu is configured first, then
     * init, then viewWillShow, then the stage is shown, and only then viewDidShow. It returns as
     * soon as the widget is shown, while server data may still be on its way, so callers poll with
     * await.
     */
    private static Widget show(final WidgetType type) throws Exception {
        return SignedInClient.onFx(() -> {
            final Widget widget = injector.getInstance(WidgetTypeMapper.class).getWidget(type);
            final WidgetContextImpl context = new WidgetContextImpl();
            // The instrument must be in the context before init, because init is handed this
            // context.
            context.setInstrumentCode(new InstrumentCode(InstrumentId.forId(101), ExchangeMarket.ASX, "AUD"));
            widget.configureContextMenu(new ContextMenu());
            widget.init(context);
            widget.viewWillShow();
            final Stage stage = new Stage();
            // Showing the node in a real 1200 by 800 window gives it skins and CSS, so table
            // cells, style-class lookups and tab contents exist for the checks.
            stage.setScene(new Scene(new BorderPane(widget.getNode()), 1200, 800));
            stage.show();
            widget.viewDidShow();
            return widget;
        });
    }

    /** Waits until the value read from the widget's node on the FX thread passes. */
    private static <T> T await(final Widget widget, final Function<Node, T> read, final java.util.function.Predicate<T> passes) throws Exception {
        // Up to 100 reads 100 ms apart, about ten seconds in all. When time runs out, the last
        // value read is returned rather than an exception thrown, so the caller's assertion
        // reports what was actually seen.
        T value = null;
        for (int i = 0; i < 100; i++) {
            // The read runs on the FX thread because nodes may only be read there. The sleep below
            // runs on the test thread, so the FX thread stays free to apply server updates between
            // reads.
            value = SignedInClient.onFx(() -> read.apply(widget.getNode()));
            if (passes.test(value))
                return value;
            Thread.sleep(100);
        }
        return value;
    }

    /**
     * Depth-first, and the node itself is tested first. A TableView can be found, but nothing
     * inside it is searched, so labels in table cells and tables nested in tables are never
     * collected. The list passed in is filled and returned, so callers pass a fresh ArrayList.
     */
    private static List<Node> find(final Node node, final Class<?> type, final List<Node> found) {
        if (type.isInstance(node))
            found.add(node);
        if (node instanceof Parent && !(node instanceof TableView))
            for (final Node child : ((Parent) node).getChildrenUnmodifiable())
                find(child, type, found);
        return found;
    }

    /**
     * Tables are indexed in the depth-first order find returns them. For example, depth replay's
     * rows(node, 1) is the second table found. An index past the last table throws
     * IndexOutOfBoundsException, and a table whose items list is null counts as 0.
     */
    private static int rows(final Node node, final int table) {
        final List<Node> tables = find(node, TableView.class, new ArrayList<>());
        final TableView<?> view = (TableView<?>) tables.get(table);
        return view.getItems() == null ? 0 : view.getItems().size();
    }

    private static boolean shows(final Node node, final String text) {
        // An exact, case-sensitive match on the text of any Labeled outside tables. Text.equals is
        // used so a null label text simply does not match.
        return find(node, Labeled.class, new ArrayList<>()).stream().anyMatch(n -> text.equals(((Labeled) n).getText()));
    }

    @Test
    void anOrderPlacedShowsInTheOrdersWidget() throws Exception {
        final Widget orders = show(WidgetType.WIDGET_ORDERS);
        // The count is taken first because earlier tests in the shared session may already have
        // placed orders.
        final int before = SignedInClient.onFx(() -> rows(orders.getNode(), 0));
        SignedInClient.buyBhp(injector.getInstance(ClientHandler.class), "40.00", 100);
        // Exactly one more row is expected, so the order showing twice or not at all fails the
        // test.
        assertEquals(before + 1, (int) await(orders, node -> rows(node, 0), n -> n > before));
    }

    /** Sends the request as the client session does and gives the answer. */
    private static TCMessage request(final TCMessage.MessageType type, final java.util.function.UnaryOperator<TCMessage.Builder> content) throws Exception {
        final ClientHandler clientHandler = injector.getInstance(ClientHandler.class);
        // Completed by the response handler with the answer message. An error or no answer leaves
        // it pending until the timeout below.
        final CompletableFuture<TCMessage> answer = new CompletableFuture<>();
        SignedInClient.onFx(() -> {
            // prepareMessage gives a builder for the message type, content fills in its body, and
            // the built message is sent on the FX thread. The cast turns answer::complete into the
            // handler for the response.
            clientHandler.sendRequest(content.apply(clientHandler.prepareMessage(type)).build(), (RequestResponseHandler) answer::complete);
            return null;
        });
        // Waits at most ten seconds, and a TimeoutException then fails the calling test.
        return answer.get(10, TimeUnit.SECONDS);
    }

    /** As the conditional order pad sends it: once BHP's last price is at or above the reference price, buy 300 at $1.23. */
    private static boolean setConditional(final String referencePrice) throws Exception {
        // A limit buy of 300 units at 1.23 for account 100001, organisation TM, source GENERIC,
        // with one leg on instrument 101. Prices and units are encoded with
        // DataTypeUtils.encodeBigDecimal, as the protocol carries them.
        final TCOrderInstructionNewParamsData order = TCOrderInstructionNewParamsData.newBuilder()
                .setAccount(TCAccount.newBuilder().setAccountId(TCAccountId.newBuilder().setAccountSource(DTAccountSource.GENERIC).setOrganisationCode("TM")
                        .setAccountNumber("100001")))
                .setExchangeMarket(DTExchangeMarket.EXCHANGE_MARKET_ASX).setSide(DTSide.BUY)
                .setOrderTypeParams(TCOrderTypeParams.newBuilder().setOrderType(TCOrderType.ORDER_TYPE_LIMIT))
                .setPrice(DataTypeUtils.encodeBigDecimal(new BigDecimal("1.23"))).setUnits(DataTypeUtils.encodeBigDecimal(new BigDecimal("300")))
                .addLeg(TCOrderLeg.newBuilder().setInstrumentId(MDPInstrumentId.newBuilder().setId(101)).setSecurityCode("BHP").setSide(DTSide.BUY)).build();
        // The condition compares the last price with referencePrice using greater than or equal.
        // With "0.01", any last price of 0.01 or more meets it at once. The repeat-search test
        // sets "99.99" and expects the order to stay Active.
        final TCConditionalOrderParamsData conditional = TCConditionalOrderParamsData.newBuilder().setInstrumentId(101)
                .setExchangeMarket(DTExchangeMarket.EXCHANGE_MARKET_ASX).setReferencePriceType(TCConditionalOrderReferencePriceType.CO_REF_PRICE_TYPE_LAST)
                .setPriceComparisonType(TCConditionalOrderPriceComparisonType.CO_PRICE_COMP_TYPE_GREATER_THAN_OR_EQUAL_TO)
                .setReferencePrice(DataTypeUtils.encodeBigDecimal(new BigDecimal(referencePrice))).setOrderInstructionNewParams(order).build();
        // The conditional is wrapped as the only member of a new relationship. Only the create
        // response's success flag is returned, so callers assert on it.
        return request(TCMessage.MessageType.CONDITIONAL_ORDER_RELATIONSHIP_CREATE_REQUEST, message -> message.setConditionalOrderRelationshipCreateRequest(
                TCConditionalOrderRelationshipCreateRequest.newBuilder().setConditionalOrderRelationship(TCConditionalOrderRelationshipParamsData.newBuilder()
                        .addConditionalOrder(conditional)))).getConditionalOrderRelationshipCreateResponse().getSuccess();
    }

    @Test
    void aConditionalOrderThatTriggersPlacesItsOrder() throws Exception {
        // A reference price this low is met by the current last price, so the order should be
        // placed straight away.
        assertTrue(setConditional("0.01"));
        // Orders are read from OrdersData directly, so this test needs no widget on screen.
        final OrdersData orders = injector.getInstance(OrdersData.class);
        boolean placed = false;
        // Polls up to 100 times 100 ms apart and stops at the first match.
        for (int i = 0; i < 100 && !placed; i++) {
            // The order is matched by price and units, because the create response is read only
            // for success. BigDecimal.equals also compares scale, so a price held as 1.230 would
            // not match 1.23.
            placed = SignedInClient.onFx(() -> orders.getAllOrders().stream().anyMatch(o -> new BigDecimal("1.23").equals(o.getPrice())
                    && new BigDecimal("300").equals(o.getUnits())));
            Thread.sleep(100);
        }
        assertTrue(placed);
    }

    /** Market movers, deal history, broadcasts, consensus estimate, TraCRs and company options list the server's rows. */
    @ParameterizedTest
    @EnumSource(names = { "WIDGET_MARKET_MOVERS", "WIDGET_DEAL_HISTORY", "WIDGET_BROADCASTS", "WIDGET_TR_CONSENSUS_ESTIMATE", "WIDGET_TRACRS",
            "WIDGET_COMPANY_OPTIONS" })
    void eachTableWidgetListsTheServersRows(final WidgetType type) throws Exception {
        final Widget widget = show(type);
        // await returns its last value even when it never passed, so the result is checked again
        // here, with the widget type as the failure message.
        assertTrue(await(widget, node -> rows(node, 0), n -> n > 0) > 0, type.name());
    }

    /** In the order, instruction and ROA histories each field a user fills has a caption beside it, and no text is made from a field's id. */
    @ParameterizedTest
    @EnumSource(names = { "WIDGET_ORDER_HISTORY", "WIDGET_ORDER_INSTRUCTION_HISTORY", "WIDGET_ROA_HISTORY" })
    void eachHistoryCriterionIsCaptioned(final WidgetType type) throws Exception {
        final Widget widget = show(type);
        // Collects the ids of fields with no caption, so a failure lists exactly which fields lack
        // one.
        assertEquals(List.of(), SignedInClient.onFx(() -> fields(widget.getNode(), new ArrayList<>()).stream().filter(field -> !captioned(field))
                .map(Node::getId).collect(Collectors.toList())));
        // String.valueOf turns a null label text into "null", which matches neither ending.
        assertTrue(SignedInClient.onFx(() -> find(widget.getNode(), Labeled.class, new ArrayList<>()).stream().map(n -> String.valueOf(((Labeled) n).getText()))
                .noneMatch(text -> text.endsWith(" criterion") || text.endsWith(" titled"))));
    }

    /** The shown controls that take a value, outside tables and each taken whole. */
    private static List<Node> fields(final Node node, final List<Node> found) {
        // Hidden nodes and tables are skipped along with everything under them.
        if (!node.isVisible() || node instanceof TableView)
            return found;
        // A value control is taken as one field and not searched inside. Any other Control is
        // neither taken nor entered, so only plain layout containers are walked.
        if (node instanceof TextInputControl || node instanceof ChoiceBox || node instanceof ComboBoxBase || node instanceof MenuButton || node instanceof CalendarTextField)
            found.add(node);
        else if (node instanceof Parent && !(node instanceof Control))
            for (final Node child : ((Parent) node).getChildrenUnmodifiable())
                fields(child, found);
        return found;
    }

    /** A label in the grid cell before the field, or just before it in its row of controls. */
    private static boolean captioned(final Node field) {
        // getParent is not null here, because fields only returns nodes it reached through a
        // parent's children.
        final List<Node> siblings = field.getParent().getChildrenUnmodifiable();
        // In a GridPane the caption must be a Label in the same row, one column to the left. For
        // example, a field at row 2, column 1 needs a Label at row 2, column 0. Objects.equals
        // lets unset row indexes, which are null, compare equal.
        if (field.getParent() instanceof GridPane)
            return siblings.stream().anyMatch(label -> label instanceof Label && Objects.equals(GridPane.getRowIndex(label), GridPane.getRowIndex(field))
                    && Objects.equals(GridPane.getColumnIndex(label), GridPane.getColumnIndex(field) - 1));
        // Outside a grid, the caption is the sibling just before the field. A field that is the
        // first child has none and counts as uncaptioned.
        final int index = siblings.indexOf(field);
        return index > 0 && siblings.get(index - 1) instanceof Label;
    }

    /** The read-only disclosure description of the order pad's Advice tab and the DayBook, and the PIMS pane's account search box in its title bar, show a caption. */
    @Test
    void theDisclosureDescriptionAndThePimsTitleSearchBoxAreCaptioned() throws Exception {
        // Both prompt texts are expected in this order: the advice field's first, then the search
        // box's.
        assertEquals(List.of("Disclosure description", "Account"), SignedInClient.onFx(() -> {
            final TextField search = new TextField();
            // The no-op callback is enough, because only the prompt text that addContextSearch
            // gives the box is checked.
            injector.getInstance(PimsWidget.class).addContextSearch(search, () -> { });
            // AdviceWidget is built directly, and the field is found by its id. The cast fails the
            // test if that node is not a text input.
            return List.of(((TextInputControl) new AdviceWidget().lookup("#disclosureDescription")).getPromptText(), search.getPromptText());
        }));
    }

    @Test
    void companyDetailsNameTheCompany() throws Exception {
        final Widget details = show(WidgetType.WIDGET_COMPANY_DETAILS);
        // The predicate passes the Boolean through, so await stops as soon as the company name
        // appears in a label.
        final boolean named = await(details, node -> shows(node, "BHP Group Limited"), shown -> shown);
        assertTrue(named);
    }

    /** The revenue tab left and opened again offers its segments, geography chosen, without an exception. */
    @Test
    void companyDetailsRevenueTabOpenedAgainOffersItsSegments() throws Exception {
        final Widget details = show(WidgetType.WIDGET_COMPANY_DETAILS);
        // Collects exceptions that the FX thread would otherwise report only to its
        // uncaught-exception handler.
        final List<Throwable> thrown = new java.util.concurrent.CopyOnWriteArrayList<>();
        final Object chosen = SignedInClient.onFx(() -> {
            // The FX thread's handler is saved, replaced with one that collects, and put back
            // before this block returns. So only failures raised while the tabs switch are caught.
            final Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
            Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> thrown.add(e));
            // The first TabPane found depth-first is taken as the details' tab pane.
            final javafx.scene.control.TabPane tabs = (javafx.scene.control.TabPane) find(details.getNode(), javafx.scene.control.TabPane.class, new ArrayList<>()).get(0);
            // get throws if no tab is captioned Revenue, which fails the test.
            final javafx.scene.control.Tab revenue = tabs.getTabs().stream().filter(tab -> "Revenue".equals(tab.getText())).findFirst().get();
            // Selecting Revenue, then the first tab, then Revenue again takes the path of a user
            // leaving the tab and coming back to it.
            tabs.getSelectionModel().select(revenue);
            tabs.getSelectionModel().select(0);
            tabs.getSelectionModel().select(revenue);
            Thread.currentThread().setUncaughtExceptionHandler(handler);
            // Reads the first ComboBox found in the Revenue tab's content.
            return ((ComboBox<?>) find(revenue.getContent(), ComboBox.class, new ArrayList<>()).get(0)).getValue();
        });
        // The supplier form builds the message only if the assertion fails.
        assertTrue(thrown.isEmpty(), () -> thrown.toString());
        assertEquals(au.com.bravitro.trademax.client.domain.types.RevenueTypeProxy.REVENUE_TYPE_GEOGRAPHY, chosen);
    }

    /** Answered before its tabs are in a scene, as when it opens in a pane on an instrument, Company Details shows the overview once shown. */
    @Test
    void companyDetailsAnsweredBeforeShownShowTheOverview() throws Exception {
        // Initialised and told it was shown while its node is in no scene, and with no context
        // menu configured. This is the state the test describes.
        final Widget details = SignedInClient.onFx(() -> {
            final Widget widget = injector.getInstance(WidgetTypeMapper.class).getWidget(WidgetType.WIDGET_COMPANY_DETAILS);
            final WidgetContextImpl context = new WidgetContextImpl();
            context.setInstrumentCode(new InstrumentCode(InstrumentId.forId(101), ExchangeMarket.ASX, "AUD"));
            widget.init(context);
            widget.viewWillShow();
            widget.viewDidShow();
            return widget;
        });
        // Gives the server's answers a second to arrive while the tabs are still outside any
        // scene.
        Thread.sleep(1000);
        SignedInClient.onFx(() -> {
            final Stage stage = new Stage();
            stage.setScene(new Scene(new BorderPane(details.getNode()), 1200, 800));
            stage.show();
            return null;
        });
        // Passes once a label reading "Overview" is found after the node was put in a window.
        final boolean shown = await(details, node -> shows(node, "Overview"), overview -> overview);
        assertTrue(shown);
    }

    /** The income statement's export carries the figures its table shows. */
    @Test
    void theFinancialStatementExportsTheFiguresItShows() throws Exception {
        // Completed with the file the exporter writes. The DesktopIntegration below captures that
        // file instead of opening it.
        final CompletableFuture<File> exported = new CompletableFuture<>();
        final CsvExporter exporter = new CsvExporter(new DesktopIntegration() {
            @Override
            public void show(final File file) {
                exported.complete(file);
            }
        });
        final FinancialStatementTabWidget tab = SignedInClient.onFx(() -> {
            // Built directly with a CompanyContext provider, the capturing exporter and the profit
            // and loss statement type, without going through the WidgetTypeMapper.
            final FinancialStatementTabWidget widget = new FinancialStatementTabWidget(injector.getProvider(CompanyContext.class), exporter,
                    FinancialStatementTypeProxy.PROFIT_LOSS);
            // Started with the code and instrument id given as properties.
            widget.start(new SimpleStringProperty("BHP"), new SimpleObjectProperty<>(InstrumentId.forId(101)));
            return widget;
        });
        // Polls up to about ten seconds until the statement's first table has rows. The tab is
        // never put in a window.
        for (int i = 0; i < 100 && SignedInClient.onFx(() -> rows(tab.asNode(), 0)) == 0; i++)
            Thread.sleep(100);
        SignedInClient.onFx(() -> {
            // The export handler is called with a null event.
            tab.handleExcelExport(null);
            return null;
        });
        // Files.readString decodes the file as UTF-8. get waits at most ten seconds for the file.
        final String csv = Files.readString(exported.get(10, TimeUnit.SECONDS).toPath());
        // The whole CSV is the failure message, so a mismatch shows what was actually written.
        assertTrue(csv.contains(",83500.00,90700.00"), csv);
    }

    @Test
    void depthReplayShowsTheBooksDepth() throws Exception {
        final Widget replay = show(WidgetType.WIDGET_DEPTH_REPLAY);
        // Counts the first two tables together, so rows in either one pass. rows throws if fewer
        // than two tables are found.
        assertTrue(await(replay, node -> rows(node, 0) + rows(node, 1), n -> n > 0) > 0);
    }

    @Test
    void declaredDividendsListTheServersDividends() throws Exception {
        final Widget dividends = show(WidgetType.WIDGET_DECLARED_DIVIDENDS);
        // The wait ends once more than one row is present, and exactly two are then required. A
        // third row arriving before the read fails the test.
        assertEquals(2, (int) await(dividends, node -> rows(node, 0), n -> n > 1));
    }

    /** The chart page of BHP draws a year of daily bars, the last at the close the server holds, and shows the price. */
    @Test
    void chartsDrawTheInstrumentsBarsAndPrice() throws Exception {
        final Widget chart = show(WidgetType.WIDGET_CHART_IQ);
        // The script returns null until the page has defined bars, holds more than 200 of them,
        // and the element with id price has text. It then returns the last bar's close, which
        // WebEngine gives back as a Java Number.
        final Object shown = await(chart, node -> ((WebView) find(node, WebView.class, new ArrayList<>()).get(0)).getEngine()
                .executeScript("typeof bars !== 'undefined' && bars.length > 200 && document.getElementById('price').textContent ? bars[bars.length - 1].close : null"), close -> close != null);
        // Compared exactly as a double with the close the server holds.
        assertEquals(45.12, ((Number) shown).doubleValue());
    }

    @Test
    void adviceTablesGetTheOrganisationsCategories() throws Exception {
        final CompletableFuture<AdviceConfigData> loaded = new CompletableFuture<>();
        SignedInClient.onFx(() -> {
            // Loads advice configuration for organisation TM with source BROKER. The receiver
            // handles success only, so a failure leaves the future pending and get times out.
            injector.getInstance(AdviceConfigCache.class).loadData(OrganisationIdProxy.Util.create(AccountSourceProxy.BROKER, "TM"),
                    new AbstractReceiver<AdviceConfigData>() {
                        @Override
                        public void onSuccess(final AdviceConfigData data) {
                            loaded.complete(data);
                        }
                    });
            return null;
        });
        final AdviceConfigData data = loaded.get(10, TimeUnit.SECONDS);
        // Exactly two personal advice categories and two natures of contact are expected.
        assertEquals(2, data.getPersonalAdviceCategories().size());
        assertEquals(2, data.getNaturesOfContact().size());
    }

    @Test
    void accountSuggestionsNameEachAccountsType() throws Exception {
        final CompletableFuture<List<String>> texts = new CompletableFuture<>();
        SignedInClient.onFx(() -> {
            // Asks for at most 10 matches for "smith". The callback receives the query and the
            // response, and keeps the text of each suggestion in order.
            new BackOfficeAccountSuggestBoxSearch(injector.getProvider(BackOfficeAccountContext.class)).findMatches("smith", 10, (query, response) ->
                    texts.complete(response.getSuggestions().stream().map(Suggestion::getSuggestionText).collect(Collectors.toList())));
            return null;
        });
        // Passes if any one suggestion has exactly the expected text, with the account source
        // word, number, type letter and name.
        assertTrue(texts.get(10, TimeUnit.SECONDS).contains("Broker 200001 [T] Smith Family Trust"));
    }

    /** The Orders widget in a desktop's widget node, shown in a window. */
    private static DesktopWidgetNode showInDesktop(final WidgetType type) throws Exception {
        // Despite its Javadoc, this mounts whichever widget type is given. The desktop is set on
        // the node before the widget, and the same context as show uses gives the node its
        // instrument.
        return SignedInClient.onFx(() -> {
            final WidgetContextImpl context = new WidgetContextImpl();
            context.setInstrumentCode(new InstrumentCode(InstrumentId.forId(101), ExchangeMarket.ASX, "AUD"));
            final DesktopWidgetNode node = new DesktopWidgetNode(context);
            node.setDesktop(injector.getInstance(Desktop.class));
            node.setWidget(injector.getInstance(WidgetTypeMapper.class).getWidget(type), true);
            final Stage stage = new Stage();
            stage.setScene(new Scene(new BorderPane(node.getNode()), 1200, 800));
            stage.show();
            return node;
        });
    }

    /** Hides the widget's desktop node and shows it again, as a switch to another desktop and back does. */
    private static void leaveAndShowAgain(final DesktopWidgetNode desktopNode) throws Exception {
        SignedInClient.onFx(() -> {
            // Hide and show are each called as will then did, the order a node sees them in when
            // the user leaves a desktop and returns to it.
            desktopNode.viewWillHide();
            desktopNode.viewDidHide();
            desktopNode.viewWillShow();
            desktopNode.viewDidShow();
            return null;
        });
        // Half a second for work that the show calls start before the caller goes on.
        Thread.sleep(500);
    }

    @SuppressWarnings("unchecked")
    private static TableView<Order> ordersTable(final Node node) {
        // lookup returns the first node with the table-view style class, searching the node itself
        // and then its descendants. The cast is unchecked, so a table of another row type would
        // fail only when its items are used.
        return (TableView<Order>) node.lookup(".table-view");
    }

    /** Ticked up as the Tick up pad sends it, the selected order is updated and keeps its row selected. */
    @Test
    void theSelectedOrderStaysSelectedThroughItsUpdate() throws Exception {
        final Widget orders = showInDesktop(WidgetType.WIDGET_ORDERS).getWidget();
        // Three buys with distinct strings ("40.00", "40.01", "40.02") and counts 100 to 102, so
        // the rows differ.
        for (int i = 0; i < 3; i++)
            SignedInClient.buyBhp(injector.getInstance(ClientHandler.class), "40.0" + i, 100 + i);
        // More than three rows guarantees that index 2, selected below, exists.
        await(orders, node -> ordersTable(node).getItems().size(), n -> n > 3);
        final Order selected = SignedInClient.onFx(() -> {
            // Index 2 is the third row in the table's current sort order.
            ordersTable(orders.getNode()).getSelectionModel().select(2);
            return ordersTable(orders.getNode()).getSelectionModel().getSelectedItem();
        });
        // The price is read before the tick, so the rise can be detected.
        final BigDecimal price = selected.priceProperty().get();
        SignedInClient.onFx(() -> {
            // Only the order's versioned id is given, and every other argument is null. The result
            // receiver is built from nulls, so its result is not handled.
            injector.getInstance(AdviserTradingContext.class).tickOrderUp(selected.getVersionedEntityId(), null, null, null, null, null, null, null)
                    .fire(AbstractReceiver.<TradingResultProxy>create(null, null));
            return null;
        });
        // Waits until the same Order object's price is above the old one. This needs the update to
        // change that object in place.
        await(orders, node -> selected.priceProperty().get(), ticked -> ticked.compareTo(price) > 0);
        // assertSame checks identity, not equality, so an equal but new Order replacing the
        // selected row would fail the test.
        assertSame(selected, SignedInClient.onFx(() -> ordersTable(orders.getNode()).getSelectionModel().getSelectedItem()));
    }

    /** Each tab of the Orders widget shows only the filter choices its view fills (the resting venue on Open orders alone). */
    @Test
    void eachOrdersTabShowsNoEmptyChoice() throws Exception {
        final Widget orders = show(WidgetType.WIDGET_ORDERS);
        // Each tab is selected before its content is walked. A ChoiceBox with no items is reported
        // as the tab's user data and the field's id, so an empty list means none was found.
        assertEquals(List.of(), SignedInClient.onFx(() -> ((TabPane) orders.getNode().lookup(".tab-pane")).getTabs().stream().flatMap(tab -> {
            tab.getTabPane().getSelectionModel().select(tab);
            return fields(tab.getContent(), new ArrayList<>()).stream().filter(field -> field instanceof ChoiceBox && ((ChoiceBox<?>) field).getItems().isEmpty())
                    .map(field -> tab.getUserData() + "." + field.getId());
        }).collect(Collectors.toList())));
    }

    /** Its desktop left and shown again, the Orders widget lays out the rows of orders placed after. */
    @Test
    void anOrderPlacedAfterADesktopSwitchIsListed() throws Exception {
        // Mounted in a desktop node so that leaveAndShowAgain can hide and show it as a desktop
        // switch does.
        final DesktopWidgetNode desktopNode = showInDesktop(WidgetType.WIDGET_ORDERS);
        final Widget orders = desktopNode.getWidget();
        // Needs at least one row before the switch, and keeps that count to compare with.
        final int before = await(orders, node -> ordersTable(node).getItems().size(), n -> n > 0);
        leaveAndShowAgain(desktopNode);
        SignedInClient.buyBhp(injector.getInstance(ClientHandler.class), "39.00", 300);
        final int items = await(orders, node -> ordersTable(node).getItems().size(), n -> n > before);
        // The VirtualFlow's cell count must come to equal the item count, so rows merely added to
        // the list but never laid out fail the test.
        assertEquals(items, (int) await(orders, node -> ((VirtualFlow<?>) node.lookup(".virtual-flow")).getCellCount(), n -> n == items));
    }

    /** Its desktop left and shown again, the Depth widget's chart takes the price levels of orders placed after. */
    @Test
    void theDepthChartFollowsTheBookAfterADesktopSwitch() throws Exception {
        final DesktopWidgetNode desktopNode = showInDesktop(WidgetType.WIDGET_DEPTH);
        final Widget depth = desktopNode.getWidget();
        // True once any point in any series of any chart has an x value of exactly 38.55, the
        // price of the buy placed below.
        final Function<Node, Boolean> charted = node -> node.lookupAll(".chart").stream().flatMap(chart -> ((XYChart<?, ?>) chart).getData().stream())
                .flatMap(series -> series.getData().stream()).anyMatch(point -> ((Number) point.getXValue()).doubleValue() == 38.55);
        // Waits until the charts hold at least one series before the switch, so the switch happens
        // after the chart was first filled.
        await(depth, node -> node.lookupAll(".chart").stream().mapToInt(chart -> ((XYChart<?, ?>) chart).getData().size()).sum(), n -> n > 0);
        leaveAndShowAgain(desktopNode);
        SignedInClient.buyBhp(injector.getInstance(ClientHandler.class), "38.55", 700);
        assertTrue(await(depth, charted, shown -> shown));
    }

    /** Price History shows its date range for Daily prices only, whichever frequency came before. */
    @Test
    void priceHistoryShowsTheDateRangeForDailyPricesOnly() throws Exception {
        final Widget history = show(WidgetType.WIDGET_HISTORICAL_PRICES);
        final List<Boolean> shown = SignedInClient.onFx(() -> {
            // The first ToolBar found holds both the frequency box and the date range. Its items
            // list is live, so contains shows what the bar holds now.
            final List<Node> items = ((ToolBar) find(history.getNode(), ToolBar.class, new ArrayList<>()).get(0)).getItems();
            @SuppressWarnings("unchecked")
            final ComboBox<PriceHistoryFrequencyProxy> frequency = (ComboBox<PriceHistoryFrequencyProxy>) items.stream().filter(ComboBox.class::isInstance).findFirst().get();
            final Node dateRange = items.stream().filter(DateRangeWidget.class::isInstance).findFirst().get();
            final List<Boolean> inToolBar = new ArrayList<>();
            // Daily comes once after Weekly and once after Monthly, so showing the range does not
            // depend on which frequency came before.
            for (final PriceHistoryFrequencyProxy each : List.of(PriceHistoryFrequencyProxy.WEEKLY, PriceHistoryFrequencyProxy.DAILY,
                    PriceHistoryFrequencyProxy.MONTHLY, PriceHistoryFrequencyProxy.DAILY)) {
                frequency.setValue(each);
                inToolBar.add(items.contains(dateRange));
            }
            return inToolBar;
        });
        // The range must be present after each Daily and absent after Weekly and Monthly.
        assertEquals(List.of(false, true, false, true), shown);
    }

    /** The status shown in the history's row of the conditional order with the reference price, once the Search button was pressed. */
    private static String searchedStatus(final Widget history, final BigDecimal referencePrice) throws Exception {
        SignedInClient.onFx(() -> {
            // Fires the first button captioned Search, if there is one, and does nothing
            // otherwise.
            history.getNode().lookupAll(".button").stream().filter(button -> "Search".equals(((Labeled) button).getText())).findFirst()
                    .ifPresent(button -> ((javafx.scene.control.Button) button).fire());
            return null;
        });
        // A fixed second for the search answer to fill the table, with no polling.
        Thread.sleep(1000);
        // Matches the row by reference price using compareTo, which ignores scale, and reads the
        // text of that row's first cell. Returns null if no row matches.
        return SignedInClient.onFx(() -> history.getNode().lookupAll(".table-row-cell").stream()
                .filter(row -> ((TableRow<?>) row).getItem() instanceof ClientConditionalOrder
                        && referencePrice.compareTo(((ClientConditionalOrder) ((TableRow<?>) row).getItem()).getReferencePrice()) == 0)
                .map(row -> ((TableCell<?, ?>) row.lookup(".table-cell")).getText()).findFirst().orElse(null));
    }

    /** A repeat search shows the conditional order's state now, Active, then Cancelled once it was cancelled as its pad does it, and its account by name. */
    @Test
    void aRepeatConditionalOrderHistorySearchShowsTheCurrentState() throws Exception {
        // Held as a BigDecimal so the same value drives both the request and the row match.
        final BigDecimal referencePrice = new BigDecimal("99.99");
        // toPlainString gives "99.99", which setConditional parses back into a BigDecimal.
        assertTrue(setConditional(referencePrice.toPlainString()));
        final Widget history = show(WidgetType.WIDGET_CONDITIONAL_ORDER_HISTORY);
        // Expects Active, so the condition must not be met by the current last price.
        assertEquals("Active", searchedStatus(history, referencePrice));
        // Takes the order object behind the row with this reference price. get throws if the
        // search did not list it.
        final ClientConditionalOrder shown = SignedInClient.onFx(() -> ((TableView<?>) history.getNode().lookup(".table-view")).getItems().stream()
                .map(ClientConditionalOrder.class::cast).filter(row -> referencePrice.compareTo(row.getReferencePrice()) == 0).findFirst().get());
        // Set with its account's id alone, it names the account as the server keeps it, as its Replace pad shows it.
        assertEquals("Smith Family Trust", shown.getAccount().getAccountName());
        // The adviser code comes with the account, as well as its name.
        assertEquals("AD1", shown.getAccount().getAdviserCodeId().getAdviserCode());
        // Cancels by the relationship id and the version the row holds, as the pad does. The
        // server's success flag must be true.
        assertTrue(request(TCMessage.MessageType.CONDITIONAL_ORDER_RELATIONSHIP_CANCEL_REQUEST, message -> message.setConditionalOrderRelationshipCancelRequest(
                TCConditionalOrderRelationshipCancelRequest.newBuilder().setConditionalOrderRelationshipId(shown.getRelationshipId())
                        .setConditionalOrderRelationshipVersion(shown.getVersion()))).getConditionalOrderRelationshipCancelResponse().getSuccess());
        // startsWith allows text that follows Cancelled in the status cell.
        assertTrue(searchedStatus(history, referencePrice).startsWith("Cancelled"));
    }

    /**
     * The rows a history's first table shows once a search the server refused, its from date after its to date, came back and the
     * Search button was pressed with the dates put back.
     */
    private static int rowsAfterARefusedSearch(final Node view, final Runnable search) throws Exception {
        // Everything in this block runs in one FX call. The from and to dates are swapped, the
        // search runs with the reversed range, and the dates are put back straight after. The
        // Search button is found while on the FX thread.
        final Button searchButton = SignedInClient.onFx(() -> {
            final DateRangeWidget dates = (DateRangeWidget) find(view, DateRangeWidget.class, new ArrayList<>()).get(0);
            final Date from = dates.fromProperty().get();
            final Date to = dates.toProperty().get();
            dates.fromProperty().set(to);
            dates.toProperty().set(from);
            search.run();
            dates.fromProperty().set(from);
            dates.toProperty().set(to);
            return (Button) view.lookupAll(".button").stream().filter(button -> "Search".equals(((Labeled) button).getText())).findFirst().get();
        });
        // Waits up to five seconds while the Search button is disabled, so the refused answer has
        // come back before the next search.
        for (int i = 0; i < 50 && SignedInClient.onFx(searchButton::isDisabled); i++)
            Thread.sleep(100);
        SignedInClient.onFx(() -> {
            // The repeat search is made through the button, as a user makes it, with the dates
            // already restored.
            searchButton.fire();
            return null;
        });
        // Waits up to five seconds for the first table to show rows, then reads the count once
        // more to return it.
        for (int i = 0; i < 50 && SignedInClient.onFx(() -> rows(view, 0)) == 0; i++)
            Thread.sleep(100);
        return SignedInClient.onFx(() -> rows(view, 0));
    }

    /** A history search the server refused leaves Search working: the next one lists the server's rows, in the day book, the instruction, order and ROA history. */
    @Test
    void aHistorySearchAfterARefusedOneListsTheRows() throws Exception {
        // The presenter comes from the injector, and its view is used without being put in a
        // window.
        final DayBookEntriesPresenter dayBook = SignedInClient.onFx(() -> injector.getInstance(DayBookEntriesPresenter.class));
        assertTrue(rowsAfterARefusedSearch(dayBook.getView().asNode(), dayBook::search) > 0);
        // Places an order first, so the instruction and order histories have at least one row to
        // list.
        SignedInClient.buyBhp(injector.getInstance(ClientHandler.class), "40.00", 100);
        final OrderInstructionHistoryPresenter instructions = SignedInClient.onFx(() -> injector.getInstance(OrderInstructionHistoryPresenter.class));
        assertTrue(rowsAfterARefusedSearch(instructions.getView().asNode(), instructions::search) > 0);
        final OrderHistoryPresenter orders = SignedInClient.onFx(() -> injector.getInstance(OrderHistoryPresenter.class));
        // The order history's search takes an argument, and null is passed.
        assertTrue(rowsAfterARefusedSearch(orders.getView().asNode(), () -> orders.search(null)) > 0);
        final RoaHistoryPresenter roa = SignedInClient.onFx(() -> {
            final RoaHistoryPresenter presenter = injector.getInstance(RoaHistoryPresenter.class);
            // The ROA presenter is started on a pane display over a new StackPane before its view
            // is used.
            presenter.start(new PaneViewDisplay(new StackPane()));
            return presenter;
        });
        assertTrue(rowsAfterARefusedSearch(roa.getView().asNode(), roa::search) > 0);
    }

    /** Closed before the server answers the defaults it asked for, as a submit closes it, the market-direct pad takes no answer. */
    @Test
    void theMarketDirectPadClosedBeforeItsDefaultsAnswerTakesNone() throws Exception {
        final List<Throwable> thrown = new java.util.concurrent.CopyOnWriteArrayList<>();
        // The FX thread's handler is swapped for a collecting one inside this call and returned,
        // so it can be put back after the wait.
        final Thread.UncaughtExceptionHandler handler = SignedInClient.onFx(() -> {
            final Thread.UncaughtExceptionHandler previous = Thread.currentThread().getUncaughtExceptionHandler();
            Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> thrown.add(e));
            // A shown owner window, whose scene root the pad starts on.
            final Stage owner = new Stage();
            owner.setScene(new Scene(new BorderPane(), 200, 200));
            owner.show();
            final MarketDirectOrderPadPresenter pad = injector.getInstance(MarketDirectOrderPadPresenter.class);
            pad.start(owner.getScene().getRoot());
            // Dismissed straight after start, before the server can answer what the pad asked for.
            pad.dismiss();
            return previous;
        });
        // Gives the server's answer 1.5 seconds to arrive after the pad is gone, while the
        // collecting handler is still in place.
        Thread.sleep(1500);
        SignedInClient.onFx(() -> {
            Thread.currentThread().setUncaughtExceptionHandler(handler);
            return null;
        });
        // An empty list means the late answer raised no exception on the FX thread.
        assertEquals(List.of(), thrown);
    }
}
