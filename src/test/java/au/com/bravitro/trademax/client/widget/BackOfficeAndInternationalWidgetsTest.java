/*
 * Tests back-office and international widgets in one signed-in client whose injector builds every
 * widget. The show helper takes each widget through its setup, puts its node in a new Stage, and
 * returns it, all on the FX thread. Tests then drive a widget by posting an account-select event
 * on an EventBus, running a step that selects a tab, or setting an account property. The
 * captionOnceShown, cellsOnceThey and codesOnceShown helpers poll the scene graph on the FX thread
 * until the expected text appears, and otherwise give back null or the last value seen. The static
 * client and injector are set before any test runs and stopped after all of them.
 */
package au.com.bravitro.trademax.client.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.SignedInClient;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeProxy;
import au.com.bravitro.trademax.client.domain.external.portfolio.ExternalHoldingProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.risk.StressTestMarginParametersBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;
import au.com.bravitro.trademax.client.events.BrokerDesktopShowTabEvent;
import au.com.bravitro.trademax.client.gbst.event.GbstSelectAccountEvent;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentPriceDataSubscriptionManager;
import au.com.bravitro.trademax.client.search.AdviserCodeSuggestBoxSearch;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.summit.event.SummitSelectAccountEvent;
import au.com.bravitro.trademax.client.summit.orders.SummitOrdersWidget;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionManagerImpl;
import au.com.bravitro.trademax.client.widget.broker.BrokerWidget;
import au.com.bravitro.trademax.client.widget.pims.PimsSelectAccountEvent;
import au.com.bravitro.trademax.client.widget.pims.holdings.PimsHoldingsTabWidget;
import au.com.bravitro.trademax.client.widget.pims.holdings.PimsValuedEquityHolding;
import au.com.bravitro.trademax.client.widget.risk.stress.MarginParametersWidget;
import au.com.bravitro.trademax.client.widget.simple.SimpleWidget;

import com.google.common.eventbus.EventBus;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The back-office and international widget types, made as DisplayWidgetAction makes them (the
 * mapper of the injector Start builds, after a sign-in to the stand-in server) and shown as a
 * desktop node shows them.
 */
class BackOfficeAndInternationalWidgetsTest {

    /**
     * Set once in signIn and shared by every test, so all widgets here work over one session.
     */
    private static SignedInClient client;
    private static Injector injector;

    @BeforeAll
    static void signIn() throws Exception {
        // Sign-in has to come first, because the widget mapper and the context factory used by
        // show both come from this client's injector.
        client = SignedInClient.signIn();
        injector = client.injector;
    }

    @AfterAll
    static void stop() {
        client.stop();
    }

    /** The widget of the type, shown in a window in the order DesktopWidgetNode.setWidget follows. */
    private static Widget show(final WidgetType type) throws Exception {
        // The whole setup runs inside one onFx task, because nodes and stages must be built and
        // shown on the FX thread.
        return SignedInClient.onFx(() -> {
            final Widget widget = injector.getInstance(WidgetTypeMapper.class).getWidget(type);
            // The order is: context menu, then init with a fresh context, then viewWillShow while
            // the node has no window, then viewDidShow once the stage is showing.
            widget.configureContextMenu(new ContextMenu());
            widget.init(injector.getInstance(WidgetContextFactory.class).getWidgetContext());
            widget.viewWillShow();
            final Stage stage = new Stage();
            // The node is cast to Parent to become the scene root; a widget whose node is not a
            // Parent fails here with a ClassCastException.
            stage.setScene(new Scene((Parent) widget.getNode(), 1000, 600));
            stage.show();
            widget.viewDidShow();
            return widget;
        });
    }

    @Test
    void eachTypeOpensItsOwnWidget() throws Exception {
        // Each name gets the prefix "WIDGET_" before the WidgetType lookup, so a name that is not
        // a constant makes valueOf throw IllegalArgumentException and fails the test.
        for (final String name : ("BROKER PIMS SUMMIT GBST RISK QUOTE_REQUEST INTL_INDICES RECOGNIA_VALUE_SCREENER RECOGNIA_VALUE_LOOKUP ROLLING_RETURNS"
                + " TR_INTL_INDICES TR_COMMODITIES TR_CURRENCIES TR_INTEREST_RATES TR_WATCH_LIST TR_CONSENSUS_ESTIMATE TRACRS MS_COMMODITIES MS_CURRENCIES"
                + " MS_INTERNATIONAL_INDICES MS_SUMMARY_ITEMS CONDITIONAL_ORDER_HISTORY GENERIC").split(" ")) {
            final Widget widget = show(WidgetType.valueOf("WIDGET_" + name));
            // A back office the server does not enable would give a simple widget saying so.
            assertFalse(widget instanceof SimpleWidget, name);
            // A non-null scene shows that the node really became the root that show put in a
            // window.
            assertNotNull(widget.getNode().getScene(), name);
        }
    }

    /** A simple widget's clock stops once the widget is destroyed, as its desktop pane destroys it on closing. */
    @Test
    void simpleWidgetsClockStopsOnceDestroyed() throws Exception {
        final Widget widget = show(WidgetType.WIDGET_SIMPLE);
        // The simple widget's node is the clock label itself.
        final Labeled clock = (Labeled) widget.getNode();
        final String shown = SignedInClient.onFx(() -> {
            // The widget is destroyed and its text read in the same FX task, so no clock update
            // can fall between the two.
            widget.destroy();
            return clock.getText();
        });
        // If the clock kept running after destroy, its text would be expected to differ after this
        // wait.
        Thread.sleep(2500);
        assertEquals(shown, SignedInClient.onFx(clock::getText));
    }

    /** Dow Jones Global Indices reopen in the column order that their saved layout holds. */
    @Test
    @SuppressWarnings("unchecked")
    void intlIndicesReopenInTheColumnOrderSaved() throws Exception {
        // The first widget saves into this context, and the reopened widget gets a copy of it, so
        // the second widget reads what the first one saved.
        final WidgetContextImpl context = new WidgetContextImpl();
        final Widget widget = client.show(WidgetType.WIDGET_INTL_INDICES, context, new ContextMenu());
        SignedInClient.onFx(() -> {
            final TableView<Object> table = (TableView<Object>) widget.getNode();
            // Taking out the column at index 2 and inserting it at 0 turns columns A B C into C A
            // B.
            table.getColumns().add(0, table.getColumns().remove(2));
            // The saved layout is written into the context here, before the context is copied
            // below.
            widget.widgetContextWillSave();
            return null;
        });
        final Widget reopened = client.show(WidgetType.WIDGET_INTL_INDICES, (WidgetContextImpl) context.copy(), new ContextMenu());
        // The first three headers, joined by spaces, must be the moved column followed by the two
        // that were before it.
        assertEquals("Last Place Index", SignedInClient.onFx(() -> ((TableView<?>) reopened.getNode()).getColumns().stream().limit(3)
                .map(TableColumn::getText).collect(Collectors.joining(" "))));
    }

    /**
     * The caption beside the text field of the widget that comes to show the text, once the event
     * that selects an account, or its tab, is posted (or the selecting step is run); null when no field comes to show it.
     */
    private static String captionOnceShown(final Widget widget, final Key<EventBus> bus, final Object selectAccount, final String text) throws Exception {
        SignedInClient.onFx(() -> {
            // A Runnable is run directly, which lets a tab-selecting step share this helper. Any
            // other object is posted on the bus bound to the given key.
            if (selectAccount instanceof Runnable)
                ((Runnable) selectAccount).run();
            else
                injector.getInstance(bus).post(selectAccount);
            return null;
        });
        // Up to 50 reads, 100 ms apart, so about five seconds in all.
        for (int i = 0; i < 50; i++) {
            // Finds the first text field holding exactly the text. Among that field's siblings it
            // then looks for a Label in the same GridPane row and one column to its left. The
            // result is "" when the field is there but has no such label, and null when no field
            // holds the text yet.
            final String caption = SignedInClient.onFx(() -> widget.getNode().lookupAll(".text-field").stream().filter(field -> text.equals(((TextField) field).getText()))
                    .findFirst().map(field -> field.getParent().getChildrenUnmodifiable().stream().filter(label -> label instanceof Label
                            && Objects.equals(GridPane.getRowIndex(label), GridPane.getRowIndex(field)) && Objects.equals(GridPane.getColumnIndex(label), GridPane.getColumnIndex(field) - 1))
                            .map(label -> ((Label) label).getText()).findFirst().orElse("")).orElse(null));
            // Only null keeps the loop going; a field with no caption returns "" at once.
            if (caption != null)
                return caption;
            Thread.sleep(100);
        }
        return null;
    }

    /** The texts of the widget's table cells, once they hold the text, or null when they never do. */
    private static String cellsOnceThey(final Widget widget, final String text, final String before) throws Exception {
        // Up to 100 reads, 100 ms apart, so about ten seconds.
        for (int i = 0; i < 100; i++) {
            // Cell texts are joined with "|"; String.valueOf turns a null cell text into "null".
            final String cells = SignedInClient.onFx(() -> widget.getNode().lookupAll(".table-cell").stream().map(cell -> String.valueOf(((Labeled) cell).getText()))
                    .collect(Collectors.joining("|")));
            // With before null, the first read that holds the text is returned. With an earlier
            // snapshot, the cells must also have changed since that snapshot.
            if (cells.contains(text) && !cells.equals(before))
                return cells;
            Thread.sleep(100);
        }
        return null;
    }

    /** The performance widgets' adviser search: the code typed is that of the adviser's id. */
    @Test
    void adviserSearchFindsAnAdviserByItsCode() throws Exception {
        // Completed by the search's callback; the test thread waits on it outside the FX thread.
        final CompletableFuture<AdviserCodeProxy> found = new CompletableFuture<>();
        SignedInClient.onFx(() -> {
            new AdviserCodeSuggestBoxSearch(injector.getProvider(ClientContext.class)).findExact("AD1", found::complete);
            return null;
        });
        // The test passes only when the exact search for the code finds an adviser with the
        // expected description within 20 seconds.
        assertEquals("Alex Dealer", found.get(20, TimeUnit.SECONDS).descriptionProperty().get());
    }

    @Test
    void trCommoditiesShowTheQuotesOfTheirRicsAsTheyMove() throws Exception {
        final Widget widget = show(WidgetType.WIDGET_TR_COMMODITIES);
        // The first snapshot only needs the commodity's name to appear in the cells.
        final String snapshot = cellsOnceThey(widget, "Brent Crude", null);
        assertNotNull(snapshot);
        // The second call waits for the cells to differ from that snapshot while the name is still
        // there, which shows that the quotes update.
        assertNotNull(cellsOnceThey(widget, "Brent Crude", snapshot));
    }

    @Test
    void gbstShowsTheSelectedAccountInCaptionedFields() throws Exception {
        // The event is posted on the EventBus bound under the name "GbstEventBus", and the field
        // holding the adviser text must be captioned "Adviser".
        assertEquals("Adviser", captionOnceShown(show(WidgetType.WIDGET_GBST), Key.get(EventBus.class, Names.named("GbstEventBus")),
                new GbstSelectAccountEvent(AccountIdProxy.Util.create(AccountSourceProxy.SHARES, "TM", "400001")), "AD1 - Alex Dealer"));
    }

    @Test
    void pimsShowsTheSelectedAccount() throws Exception {
        // Only checks that some field comes to hold the account name; its caption text is not
        // compared.
        assertNotNull(captionOnceShown(show(WidgetType.WIDGET_PIMS), Key.get(EventBus.class),
                new PimsSelectAccountEvent(AccountIdProxy.Util.create(AccountSourceProxy.PIMS_SHARES, "TM", "300001")), "Smith Family Trust A/C"));
    }

    /**
     * PIMS holdings: each holding of the citizen shows, OZL's though the market has no code for it; the rows still being priced when
     * the trust is picked release their prices; and a search under way when the tab is destroyed brings no rows back.
     */
    @Test
    @SuppressWarnings("unchecked")
    void pimsHoldingsShowEveryHoldingAndReleaseTheRowsOfAnAccountLeftOrATabDestroyed() throws Exception {
        // Each account is a proxy with nothing set but its id.
        final AccountProxy citizen = pimsAccount("300002"), trust = pimsAccount("300001");
        final ObjectProperty<AccountProxy> account = new SimpleObjectProperty<>(citizen);
        // When set, the next hideProgress switches the account to the trust; getAndSet(false)
        // makes that happen only once per arming.
        final AtomicBoolean leaveOnceHoldingsCome = new AtomicBoolean();
        final PimsHoldingsTabWidget tab = SignedInClient.onFx(() -> injector.getInstance(PimsHoldingsTabWidget.class));
        // The table is found by its id before init, so the same node is read all through the test.
        final TableView<PimsValuedEquityHolding> table = (TableView<PimsValuedEquityHolding>) tab.getNode().lookup("#equityHoldingsTable");
        SignedInClient.onFx(() -> {
            // The progress hides as the holdings come, their rows still to be priced.
            tab.init(account, new SimpleBooleanProperty(true), null, new WidgetProgress() {
                @Override
                public void showProgress() {
                }

                @Override
                public void hideProgress() {
                    if (leaveOnceHoldingsCome.getAndSet(false))
                        Platform.runLater(() -> account.set(trust));
                }

                @Override
                public void setProgressDelegate(final WidgetProgress delegate) {
                }
            });
            return null;
        });
        // codesOnceShown sorts the codes, so the order of the rows does not matter.
        assertEquals("CBA OZL", codesOnceShown(table, "CBA OZL"));
        pick(account, trust);
        assertEquals("BHP", codesOnceShown(table, "BHP"));

        // Arm the switch before picking the citizen, so the citizen's holdings are left as soon as
        // they come.
        leaveOnceHoldingsCome.set(true);
        pick(account, citizen);
        // Waits up to ten seconds for hideProgress to clear the flag, which shows the switch to
        // the trust was queued.
        for (int i = 0; i < 100 && leaveOnceHoldingsCome.get(); i++)
            Thread.sleep(100);
        assertEquals("BHP", codesOnceShown(table, "BHP"));
        Thread.sleep(1000);
        // getData is private on SubscriptionManagerImpl, so it is reached by reflection.
        final Method held = SubscriptionManagerImpl.class.getDeclaredMethod("getData", Object.class);
        held.setAccessible(true);
        // A null result means the price manager holds no data for the instrument code given, so
        // the rows that were left gave up their prices.
        assertNull(SignedInClient.onFx(() -> held.invoke(injector.getInstance(InstrumentPriceDataSubscriptionManager.class),
                new InstrumentCode(InstrumentId.forId(102), ExchangeMarket.ASX, "AUD"))));

        SignedInClient.onFx(() -> {
            // The search is started and the tab destroyed in the same FX task, so destroy runs
            // while the search is still under way.
            tab.onSearch(null);
            tab.destroy();
            return null;
        });
        Thread.sleep(2000);
        // With wanted "" an empty table matches at once, and the two-second sleep before it gives
        // a late search time to add rows if it ever would.
        assertEquals("", codesOnceShown(table, ""));
    }

    private static void pick(final ObjectProperty<AccountProxy> account, final AccountProxy picked) throws Exception {
        SignedInClient.onFx(() -> {
            // Set on the FX thread, because the tab's listeners update its table.
            account.set(picked);
            return null;
        });
    }

    private static AccountProxy pimsAccount(final String number) {
        final AccountProxy account = EntityProxy.createProxy(AccountProxy.class);
        account.accountIdProperty().setValue(AccountIdProxy.Util.create(AccountSourceProxy.PIMS_SHARES, "TM", number));
        return account;
    }

    /** The security codes of the table's rows in order, once they are those wanted, or as they stand when they never come to be. */
    private static String codesOnceShown(final TableView<PimsValuedEquityHolding> table, final String wanted) throws Exception {
        // Starting from null means the first pass reads without sleeping, and every later pass
        // sleeps 100 ms, for at most 100 reads.
        String codes = null;
        for (int i = 0; i < 100 && !wanted.equals(codes); i++) {
            if (codes != null)
                Thread.sleep(100);
            // The codes are sorted before joining, so {OZL, CBA} reads as "CBA OZL".
            codes = SignedInClient.onFx(() -> table.getItems().stream().map(row -> row.securityCodeProperty().get()).sorted().collect(Collectors.joining(" ")));
        }
        return codes;
    }

    @Test
    void summitShowsTheSelectedAccountInCaptionedFields() throws Exception {
        // Summit events go on the EventBus bound under the name "SummitEventBus".
        assertEquals("Designation", captionOnceShown(show(WidgetType.WIDGET_SUMMIT), Key.get(EventBus.class, Names.named("SummitEventBus")),
                new SummitSelectAccountEvent(AccountIdProxy.Util.create(AccountSourceProxy.SUMMIT, "TM", "500001")), "ATF Smith Family Trust"));
    }

    /**
     * Summit's Financial tab, opened once the account is picked, shows the account's adviser and,
     * for its first currency, the ledger summed from its transactions.
     */
    @Test
    void summitFinancialShowsTheAdviserAndLedgerOfTheSelectedAccount() throws Exception {
        final Widget widget = show(WidgetType.WIDGET_SUMMIT);
        final Key<EventBus> bus = Key.get(EventBus.class, Names.named("SummitEventBus"));
        // The account must show first, because the Financial tab's fields are filled for the
        // account already picked.
        assertEquals("Designation", captionOnceShown(widget, bus,
                new SummitSelectAccountEvent(AccountIdProxy.Util.create(AccountSourceProxy.SUMMIT, "TM", "500001")), "ATF Smith Family Trust"));
        // Passed as selectAccount, so captionOnceShown runs it instead of posting it. It selects
        // the first tab titled "Financial" in any tab pane of the widget.
        final Runnable openFinancial = () -> widget.getNode().lookupAll(".tab-pane").stream().flatMap(pane -> ((TabPane) pane).getTabs().stream())
                .filter(tab -> "Financial".equals(tab.getText())).findFirst().ifPresent(tab -> tab.getTabPane().getSelectionModel().select(tab));
        // Each later call runs the step again, which selects the tab that is already selected.
        assertEquals("Adviser", captionOnceShown(widget, bus, openFinancial, "AD1 - Alex Dealer"));
        // The expected amounts are formatted with the default locale's currency format, so they
        // are compared as the widget would show them.
        final NumberFormat currency = NumberFormat.getCurrencyInstance();
        assertEquals("Account balance", captionOnceShown(widget, bus, openFinancial, currency.format(new BigDecimal("12012.71"))));
        assertEquals("Total debits", captionOnceShown(widget, bus, openFinancial, currency.format(new BigDecimal("22504.34"))));
    }

    /** Summit's external holdings tab, opened once the account is picked, lists the account's external holdings. */
    @Test
    void summitExternalHoldingsListTheSelectedAccountsHoldings() throws Exception {
        final Widget widget = show(WidgetType.WIDGET_SUMMIT);
        assertEquals("Designation", captionOnceShown(widget, Key.get(EventBus.class, Names.named("SummitEventBus")),
                new SummitSelectAccountEvent(AccountIdProxy.Util.create(AccountSourceProxy.SUMMIT, "TM", "500001")), "ATF Smith Family Trust"));
        // The tab title comes from AppContext, not from fixed text.
        final String tabName = injector.getInstance(AppContext.class).getExternalHoldingsTabName();
        SignedInClient.onFx(() -> {
            widget.getNode().lookupAll(".tab-pane").stream().flatMap(pane -> ((TabPane) pane).getTabs().stream()).filter(tab -> tabName.equals(tab.getText()))
                    .findFirst().ifPresent(tab -> tab.getTabPane().getSelectionModel().select(tab));
            return null;
        });
        String codes = "";
        // The loop sleeps first, then reads every table's ExternalHoldingProxy rows, and stops
        // once any code appears or after 100 tries.
        for (int i = 0; i < 100 && codes.isEmpty(); i++) {
            Thread.sleep(100);
            codes = SignedInClient.onFx(() -> widget.getNode().lookupAll(".table-view").stream().flatMap(table -> ((TableView<?>) table).getItems().stream())
                    .filter(ExternalHoldingProxy.class::isInstance).map(holding -> ((ExternalHoldingProxy) holding).securityCodeProperty().get())
                    .collect(Collectors.joining(" ")));
        }
        // Exactly one external holding is expected.
        assertEquals("CBA", codes);
    }

    /** Summit's Orders tab lays out while its order statuses are still to come, their choice empty. */
    @Test
    void summitOrdersLayOutBeforeTheOrderStatusesCome() throws Exception {
        SignedInClient.onFx(() -> {
            // The widget is neither shown nor initialised here; the Scene lets applyCss and layout
            // run, and the test passes if neither throws.
            final Parent orders = (Parent) injector.getInstance(SummitOrdersWidget.class).getNode();
            new Scene(orders, 1000, 600);
            orders.applyCss();
            orders.layout();
            return null;
        });
    }

    /** iBroker's Account Data tab, opened on the account the search found, captions the fields it fills. */
    @Test
    void brokerAccountDataShowsTheSelectedAccountInCaptionedFields() throws Exception {
        final Widget widget = show(WidgetType.WIDGET_BROKER);
        // The broker account is picked before the tab event is posted.
        client.selectBrokerAccount("200001");
        // The posted event brings up the DATA_MAINTENANCE tab, whose fields are then searched for
        // the account name.
        assertEquals("Account name", captionOnceShown(widget, Key.get(EventBus.class),
                new BrokerDesktopShowTabEvent(BrokerWidget.BrokerTab.DATA_MAINTENANCE), "SMITH FAMILY TRUST"));
    }

    /** The Risk desktop's Stress tab lists, beside the stress tests, the margin parameters of the server's margin parameters test. */
    @Test
    @SuppressWarnings("unchecked")
    void riskStressTabListsTheMarginParameters() throws Exception {
        final Widget widget = show(WidgetType.WIDGET_RISK);
        SignedInClient.onFx(() -> {
            widget.getNode().lookupAll(".tab-pane").stream().flatMap(pane -> ((TabPane) pane).getTabs().stream()).filter(tab -> "Stress".equals(tab.getText()))
                    .findFirst().ifPresent(tab -> tab.getTabPane().getSelectionModel().select(tab));
            return null;
        });
        String codes = "";
        for (int i = 0; i < 100 && codes.isEmpty(); i++) {
            Thread.sleep(100);
            // Only tables whose direct parent is a MarginParametersWidget are read; their
            // commodity codes are joined in row order and not sorted.
            codes = SignedInClient.onFx(() -> widget.getNode().lookupAll(".table-view").stream().filter(table -> table.getParent() instanceof MarginParametersWidget)
                    .flatMap(table -> ((TableView<StressTestMarginParametersBeanProxy>) table).getItems().stream()).map(row -> row.commodityCodeProperty().get())
                    .collect(Collectors.joining(" ")));
        }
        // Since the codes are not sorted, this also checks the row order.
        assertEquals("BHP CBA", codes);
    }
}
