/*
 * Signs one client in for the whole class, then shows widgets on the instrument held in bhp and
 * checks what they display. Each test reads the scene graph only on the FX thread through
 * SignedInClient.onFx, and polls with short sleeps because answers arrive asynchronously. The
 * static fields client, injector, bhp and menu are shared by every test: signIn must run before
 * any test and stop after all of them. show replaces menu on each call, so a test must use the
 * menu before it shows another widget. The last test does not show widgets; it builds back-office,
 * risk and settings views from the injector and checks that each editable field has a caption.
 */
package au.com.bravitro.trademax.client.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.bravitro.trademax.client.SignedInClient;
import au.com.bravitro.trademax.client.context.FutureReceiver;
import au.com.bravitro.trademax.client.domain.broker.BrokerCnoteProxy;
import au.com.bravitro.trademax.client.domain.broker.StatementDestinationProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.PriceHistoryFrequencyProxy;
import au.com.bravitro.trademax.client.events.BrokerDesktopShowTabEvent;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.support.fxmvp.IsNode;
import au.com.bravitro.trademax.client.widget.broker.BrokerWidget;
import au.com.bravitro.trademax.client.widget.broker.cnotes.reprint.CnotesReprintView;
import au.com.bravitro.trademax.client.widget.broker.maintenance.client.ClientActionView;
import au.com.bravitro.trademax.client.widget.broker.orders.BrokerOrdersView;
import au.com.bravitro.trademax.client.widget.broker.orders.amend.charge.AmendChargesView;
import au.com.bravitro.trademax.client.widget.broker.orders.amend.holdings.AmendHoldingsView;
import au.com.bravitro.trademax.client.widget.broker.orders.amend.misc.AmendMiscellaneousView;
import au.com.bravitro.trademax.client.widget.broker.orders.amend.payment.AmendPaymentView;
import au.com.bravitro.trademax.client.widget.broker.orders.amend.settlement.AmendSettlementView;
import au.com.bravitro.trademax.client.widget.broker.scan.BrokerScanView;
import au.com.bravitro.trademax.client.widget.broker.settlement.BrokerSettlementView;
import au.com.bravitro.trademax.client.widget.broker.settlement.SettlementDetailView;
import au.com.bravitro.trademax.client.widget.broker.statements.BrokerStatementView;
import au.com.bravitro.trademax.client.widget.broker.statements.destination.SpecificDestinationView;
import au.com.bravitro.trademax.client.widget.recognia.RecogniaEngine;
import au.com.bravitro.trademax.client.widget.recognia.RecogniaValueLookupWidget;
import au.com.bravitro.trademax.client.widget.recognia.RecogniaValueScreenerWidget;
import au.com.bravitro.trademax.client.widget.risk.stress.EditMarginParametersView;
import au.com.bravitro.trademax.client.widget.risk.stress.results.StressExcessShortageView;
import au.com.bravitro.trademax.client.widget.risk.stress.results.StressNetLiquidatingValueView;
import au.com.bravitro.trademax.client.widget.settings.components.ClientSettingsDDE;
import au.com.bravitro.trademax.client.widget.settings.components.ClientSettingsOrderPad;
import au.com.bravitro.trademax.client.widget.settings.components.ClientSettingsOrders;
import au.com.bravitro.trademax.client.widget.settings.components.ClientSettingsSounds;
import au.com.bravitro.trademax.client.widget.watchlist.WatchListManager;

import com.dionglobal.trademax.client.protocol.TCDepthReplayMoreDataResponse;
import com.dionglobal.trademax.client.protocol.TCDepthReplayResponse;
import com.dionglobal.trademax.client.protocol.TCDepthReplayStep;
import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;
import com.google.inject.Injector;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TitledPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs of the market-data and company widgets as the client joins them, signed in to the stand-in
 * server: a table reloaded in a laid-out window, the watch-list name dialogs and column list, the
 * depth chart's bars, market movers on their first open, depth replay of the stand-in's history,
 * BHP's rolling returns and its filtered news, iBroker's cnote reprint; and a caption beside every field of the back-office,
 * risk and settings views.
 */
class ReloadDialogsAndFeedJobsTest {

    /**
     * Created by signIn and stopped by stop; every test drives this one signed-in client.
     */
    private static SignedInClient client;
    /**
     * Taken from the client, so views and services fetched in tests are the instances the client
     * itself uses.
     */
    private static Injector injector;
    /**
     * The instrument that recoverMarketData returns; show opens every widget on it, and the replay
     * test uses its id.
     */
    private static Instrument bhp;
    /** The widget menu of the widget last shown. */
    private static ContextMenu menu;

    /**
     * Runs once before any test. The client must be signed in before its injector is read and
     * market data is recovered.
     */
    @BeforeAll
    static void signIn() throws Exception {
        client = SignedInClient.signIn();
        injector = client.injector;
        // The callback calls getInstance on what it is given and initialises the WatchListManager,
        // so watch lists load while market data is recovered.
        bhp = client.recoverMarketData(started -> started.getInstance(WatchListManager.class).init());
    }

    /**
     * Runs once after all tests, so every test shares one session.
     */
    @AfterAll
    static void stop() {
        client.stop();
    }

    /** Makes the widget as the menu does and shows it on BHP in a window styled as the client's are. */
    private static Widget show(final WidgetType type) throws Exception {
        // A fresh menu for each widget, so item lookups in later steps see only this widget's
        // items.
        menu = new ContextMenu();
        return client.show(type, SignedInClient.contextOn(bhp), menu);
    }

    /** Waits until the node's text (labels and cells) holds every one of the given strings. */
    private static String showsAll(final Node node, final String... wanted) throws Exception {
        String text = "";
        // At most 50 reads 200 ms apart, about ten seconds, before the assertion fails.
        for (int attempt = 0; attempt < 50; attempt++) {
            // The text is gathered on the FX thread because labels and cells may change while
            // answers arrive.
            text = SignedInClient.onFx(() -> {
                final StringBuilder all = new StringBuilder();
                // Each Labeled's text is followed by a bar. Labels "A" and "45.120" give
                // "A|45.120|", so a wanted "|45.120|" matches a whole label text and not part of a
                // longer one. The first label has no leading bar.
                for (final Node found : find(node, Labeled.class))
                    all.append(((Labeled) found).getText()).append('|');
                return all.toString();
            });
            // Copied into a final local so the lambda below can use it.
            final String shown = text;
            // Every wanted string must be present in the same read, not spread across reads.
            if (List.of(wanted).stream().allMatch(shown::contains))
                return text;
            Thread.sleep(200);
        }
        // The message carries the last text read, so a failure shows what the widget held at that
        // moment.
        throw new AssertionError("Wanted " + List.of(wanted) + " in: " + text);
    }

    /**
     * Walks depth-first from the node itself through getChildrenUnmodifiable and keeps every node
     * of the type. Only nodes in the children lists are reached, so a context menu's items, which
     * live in their own window, are not found.
     */
    private static List<Node> find(final Node node, final Class<?> type) {
        final List<Node> found = new ArrayList<>();
        if (type.isInstance(node))
            found.add(node);
        if (node instanceof Parent)
            for (final Node child : ((Parent) node).getChildrenUnmodifiable())
                found.addAll(find(child, type));
        return found;
    }

    /**
     * The first Button whose text equals the given text exactly; orElseThrow fails the test when
     * there is none. It reads the scene, so it must be called on the FX thread.
     */
    private static Button button(final Node node, final String text) {
        return (Button) find(node, Button.class).stream().filter(button -> text.equals(((Button) button).getText())).findFirst().orElseThrow();
    }

    @Test
    void priceHistoryReloadedWeeklyKeepsTheWindowLaidOutAndListsTheWeeks() throws Exception {
        final Widget widget = show(WidgetType.WIDGET_HISTORICAL_PRICES);
        // Waits for a price from the first load, so the frequency change below does not race the
        // initial request.
        showsAll(widget.getNode(), "|45.120|");
        SignedInClient.onFx(() -> {
            @SuppressWarnings("unchecked")
            final ComboBox<PriceHistoryFrequencyProxy> frequency = (ComboBox<PriceHistoryFrequencyProxy>) find(widget.getNode(), ComboBox.class).get(0);
            frequency.setValue(PriceHistoryFrequencyProxy.WEEKLY);
            button(widget.getNode(), "Search").fire();
            // The table is emptied while the request is out: a layout pass then must not fail.
            widget.getNode().getScene().getRoot().layout();
            return null;
        });
        // Each week is dated at its last trading day: the week of the last trading day before today, and the week before it.
        LocalDate last = LocalDate.now().minusDays(1);
        while (last.getDayOfWeek() == DayOfWeek.SATURDAY || last.getDayOfWeek() == DayOfWeek.SUNDAY)
            last = last.minusDays(1);
        final DateTimeFormatter format = DateTimeFormatter.ofPattern("dd/MM/yyyy");
        // TemporalAdjusters.previous is strict: from a Wednesday it gives the Friday before, and
        // from a Friday the Friday one week earlier. The trailing bar makes each date match the
        // end of a label's text.
        showsAll(widget.getNode(), format.format(last) + "|", format.format(last.with(TemporalAdjusters.previous(DayOfWeek.FRIDAY))) + "|");
    }

    @Test
    void watchListNameDialogsStayOpenWithTheirMessages() throws Exception {
        // Polls up to ten seconds until the watch lists have loaded. The second dialog check below
        // expects the name Miners to be already in use.
        for (int attempt = 0; attempt < 50 && SignedInClient.onFx(() -> injector.getInstance(WatchListManager.class).getWatchLists().isEmpty()); attempt++)
            Thread.sleep(200);
        show(WidgetType.WIDGET_WATCH_LIST);
        // An empty name must be refused with a message, and the dialog must stay open.
        assertEquals("Please enter a name", nameDialog(menu, "Save Watchlist", "Save Watch List", ""));
        assertEquals("Watchlist names must be unique", nameDialog(menu, "Save Watchlist", "Save Watch List", "Miners"));
    }

    /** Opens a name dialog from the menu, presses Ok on the name, and gives its message once it stays open. */
    private static String nameDialog(final ContextMenu menu, final String item, final String title, final String name) throws Exception {
        // Everything runs in one FX call, so the dialog is opened, filled, read and hidden without
        // other events in between.
        return SignedInClient.onFx(() -> {
            // Firing the item opens the dialog, and it is expected among the open windows as soon
            // as the action returns.
            item(menu, item).fire();
            final Stage dialog = (Stage) Window.getWindows().stream().filter(window -> window instanceof Stage && title.equals(((Stage) window).getTitle()))
                    .findFirst().orElseThrow();
            final Parent root = dialog.getScene().getRoot();
            // The first TextField in the dialog is taken as the name field.
            final TextField field = (TextField) find(root, TextField.class).get(0);
            field.setText(name);
            button(root, "Ok").fire();
            // A dialog still showing after Ok means the name was refused.
            assertTrue(dialog.isShowing());
            // The message is read as the second child of the field's parent, so it depends on that
            // layout.
            final String message = ((Label) field.getParent().getChildrenUnmodifiable().get(1)).getText();
            // Hidden so that later title lookups in other tests find only their own dialog.
            dialog.hide();
            return message;
        });
    }

    /**
     * Searches only the menu's top-level items; items of a sub-menu are not reached.
     */
    private static MenuItem item(final ContextMenu menu, final String text) {
        return menu.getItems().stream().filter(found -> text.equals(found.getText())).findFirst().orElseThrow();
    }

    @Test
    void visibleColumnsNamesEachColumnInTheMenusTextColour() throws Exception {
        final Widget widget = show(WidgetType.WIDGET_WATCH_LIST);
        // The user opens the widget menu and its Visible Columns sub-menu, here from the keyboard.
        SignedInClient.onFx(() -> {
            // Showing the menu on the widget's node creates its skin, which the lookup below
            // searches.
            menu.show(widget.getNode(), 0, 0);
            return null;
        });
        final Node list = SignedInClient.onFx(() -> {
            // The .menu node whose .label reads Visible Columns, found in the shown menu's skin.
            final Node columns = menu.getSkin().getNode().lookupAll(".menu").stream()
                    .filter(node -> node.lookup(".label") instanceof Label label && "Visible Columns".equals(label.getText())).findFirst().orElseThrow();
            columns.requestFocus();
            // A RIGHT key press on the focused menu node opens its sub-menu.
            Event.fireEvent(columns, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.RIGHT, false, false, false, false));
            // The sub-menu's first item is a CustomMenuItem whose content node holds the column
            // labels.
            return ((CustomMenuItem) ((Menu) item(menu, "Visible Columns")).getItems().get(0)).getContent();
        });
        List<String> readable = List.of();
        // Up to 50 reads 100 ms apart, stopping early once all three column names are found.
        for (int attempt = 0; attempt < 50 && !readable.containsAll(List.of("ID", "Bid", "LastUpd")); attempt++) {
            Thread.sleep(100);
            readable = SignedInClient.onFx(() -> find(list, Label.class).stream().map(Label.class::cast)
                    .filter(name -> list.getScene() != null && ((Color) name.getTextFill()).getBrightness() < 0.5).map(Label::getText).toList());
        }
        SignedInClient.onFx(() -> {
            // The menu is hidden before the assertion, so a failure does not leave it open.
            menu.hide();
            return null;
        });
        assertTrue(readable.containsAll(List.of("ID", "Bid", "LastUpd")), readable.toString());
    }

    @Test
    void rollingReturnsShowGainsGreenAndLossesRed() throws Exception {
        final Node node = show(WidgetType.WIDGET_ROLLING_RETURNS).getNode();
        // Both values must be shown before their colours are read.
        showsAll(node, "|2.4%|", "|-1.8%|");
        final Color gain = SignedInClient.onFx(() -> textFill(node, "2.4%"));
        final Color loss = SignedInClient.onFx(() -> textFill(node, "-1.8%"));
        // A gain needs more green than red, and a loss more red than green. The message prints
        // both colours.
        assertTrue(gain.getGreen() > gain.getRed() && loss.getRed() > loss.getGreen(), gain + " " + loss);
    }

    /**
     * The first Label whose text equals the given text exactly; its fill is cast to Color.
     */
    private static Color textFill(final Node node, final String text) {
        return (Color) find(node, Label.class).stream().map(Label.class::cast).filter(label -> text.equals(label.getText())).findFirst().orElseThrow().getTextFill();
    }

    @Test
    void depthChartBarsAreColouredBySide() throws Exception {
        final Widget widget = show(WidgetType.WIDGET_DEPTH);
        // The buy side and the sell side are checked in turn, each with its own wait.
        for (final String side : List.of("depthBarBuy", "depthBarSell")) {
            // A bar takes its style class as it is laid out, and its colour at the next pulse.
            Region bar = null;
            boolean coloured = false;
            // Up to 50 tries 200 ms apart for each side.
            for (int attempt = 0; !coloured && attempt < 50; attempt++) {
                Thread.sleep(200);
                // lookup returns the first node with the style class, or null while no bar has it
                // yet.
                bar = SignedInClient.onFx(() -> (Region) widget.getNode().lookup("." + side));
                final Region shown = bar;
                // Coloured only when the bar has a background with at least one fill.
                coloured = shown != null && SignedInClient.onFx(() -> shown.getBackground() != null && !shown.getBackground().getFills().isEmpty());
            }
            // Asserted apart from the colour, so a failure tells a missing bar from an uncoloured
            // one.
            assertNotNull(bar, side);
            assertTrue(coloured, side);
        }
    }

    @Test
    void marketMoversFillOnOpenWhenTheGroupsAreAlreadyHeld() throws Exception {
        showsAll(show(WidgetType.WIDGET_MARKET_MOVERS).getNode(), "BHP Group Limited", "Commonwealth Bank of Australia");
        // The same widget type opened a second time, while the groups are already held, must fill
        // too.
        showsAll(show(WidgetType.WIDGET_MARKET_MOVERS).getNode(), "BHP Group Limited", "Commonwealth Bank of Australia");
    }

    @Test
    void depthReplayServesTheStretchOfChangesAsked() throws Exception {
        // Waits 3.5 seconds before asking; the assertions below need the current step's index to
        // be at least 2.
        Thread.sleep(3500);
        final MarketData marketData = injector.getInstance(MarketData.class);
        final FutureReceiver<TCDepthReplayResponse> now = new FutureReceiver<>();
        // The request is made on the FX thread, and its answer is read from the receiver's future
        // with a ten-second limit.
        Platform.runLater(() -> marketData.getDepthReplayData(bhp.getInstrumentId(), new Date(), false, now));
        final TCDepthReplayResponse replay = now.result.get(10, TimeUnit.SECONDS);
        final TCDepthReplayStep current = replay.getStep(0);
        // Step 0 of the answer is the current step; it must have buy depth.
        assertTrue(current.getIndex() >= 2 && current.getDepthData().getBuyDepthCount() > 0, replay.toString());
        assertTrue(replay.getRangeStart().getMillis() < replay.getRangeEnd().getMillis());

        final FutureReceiver<TCDepthReplayMoreDataResponse> before = new FutureReceiver<>();
        // Asks for the steps before the current step's index.
        Platform.runLater(() -> marketData.getDepthReplayMoreData(bhp.getInstrumentId(), new Date(), current.getIndex(), false, true, before));
        final List<TCDepthReplayStep> earlier = before.result.get(10, TimeUnit.SECONDS).getStepList();
        // At most 50 steps come back. A current index of 7 gives 7 earlier steps, and an index of
        // 80 gives 50.
        assertEquals(Math.min(current.getIndex(), 50), earlier.size());
        // The last step returned is the one just before the current step: index 7 gives 6.
        assertEquals(current.getIndex() - 1, earlier.get(earlier.size() - 1).getIndex());
        // The earliest step returned must carry aggregated depth with buy entries.
        assertTrue(earlier.get(0).getDepthData().getAggregated() && earlier.get(0).getDepthData().getAggregatedBuyDepthCount() > 0);
    }

    @Test
    void anInstrumentCodeSetAgainTakesBackTheIdThatALinkedSelectionMoved() {
        // The context is built directly, without the injector or the FX thread.
        final WidgetContextImpl context = new WidgetContextImpl();
        final InstrumentCode bhpCode = new InstrumentCode(InstrumentId.forId(101), ExchangeMarket.ASX, "AUD");
        context.setInstrumentCode(bhpCode);
        // Setting id 1101 moves the id away from the code's 101, as a linked selection would.
        context.setInstrumentId(InstrumentId.forId(1101));
        context.setInstrumentCode(bhpCode);
        // Setting the same code again must bring back id 101, as read from a copy of the context.
        assertEquals(InstrumentId.forId(101), context.copy().instrumentIdProperty().getValue());
    }

    /** The Value Analyzer shown again on BHP while its login pages load, as an instrument change does, leaves the login page loading. */
    @Test
    void theValueAnalyzerShownAgainDuringItsLoginWaitsForIt() throws Exception {
        final RecogniaValueLookupWidget widget = (RecogniaValueLookupWidget) show(WidgetType.WIDGET_RECOGNIA_VALUE_LOOKUP);
        final String location = SignedInClient.onFx(() -> {
            // showRecognia is called again while the login page loads, and the location is read in
            // the same FX call.
            widget.showRecognia();
            return ((WebView) find(widget.getNode(), WebView.class).get(0)).getEngine().getLocation();
        });
        assertEquals(RecogniaEngine.login, location);
    }

    /**
     * The Value Analyzer whose login page fails to load, as it does with the site out of reach, takes its info box away and shows its
     * view; shown again, it logs in afresh.
     */
    @Test
    void theValueAnalyzerWhoseLoginFailsShowsItsViewAndLogsInAgainWhenShownAgain() throws Exception {
        final RecogniaValueLookupWidget widget = (RecogniaValueLookupWidget) show(WidgetType.WIDGET_RECOGNIA_VALUE_LOOKUP);
        // The first WebView in the widget; it is read again in each poll by loginFailed.
        final WebView webView = SignedInClient.onFx(() -> (WebView) find(widget.getNode(), WebView.class).get(0));
        // Waits for the first failed login before showing the widget again.
        assertTrue(loginFailed(widget, webView));
        assertNotNull(SignedInClient.onFx(() -> {
            widget.showRecognia();
            // Showing it again brings the info box back at once.
            return widget.getNode().lookup(".infoWindow");
        }));
        // The new login must fail in the same way: view shown, info box gone.
        assertTrue(loginFailed(widget, webView));
    }

    /** Waits until the login page has failed to load in the view, the view is shown and the info box gone. */
    private static boolean loginFailed(final RecogniaValueLookupWidget widget, final WebView webView) throws Exception {
        // Up to 150 polls 200 ms apart, about thirty seconds.
        for (int attempt = 0; attempt < 150; attempt++) {
            // All four conditions are read in one FX call, so they describe the same moment.
            if (SignedInClient.onFx(() -> RecogniaEngine.login.equals(webView.getEngine().getLocation())
                    && webView.getEngine().getLoadWorker().getState() == Worker.State.FAILED && webView.isVisible()
                    && widget.getNode().lookup(".infoWindow") == null))
                return true;
            Thread.sleep(200);
        }
        return false;
    }

    @Test
    void filteredLiveNewsShowsTheDowJonesArticleOnTheInstrument() throws Exception {
        final String shown = showsAll(show(WidgetType.WIDGET_LIVE_ANNOUNCEMENTS_FILTERED).getNode(), "BHP Lifts Iron Ore Output as Pilbara Expansion Ramps Up");
        // The filtered list must not hold an article about another instrument; the message shows
        // the whole text.
        assertFalse(shown.contains("Commonwealth Bank Holds Lending Margins Steady"), shown);
    }

    /** iBroker's Cnotes tab reprints the ticked notes to the ticked client destinations; the dialog closes once the server takes it. */
    @Test
    void reprintCnotesSendsTheTickedNotesToTheTickedDestinations() throws Exception {
        final Widget widget = show(WidgetType.WIDGET_BROKER);
        // The broker account is chosen after the widget is shown.
        client.selectBrokerAccount("200001");
        SignedInClient.onFx(() -> {
            // Posting on the client's EventBus switches the broker widget to its Cnotes tab.
            injector.getInstance(EventBus.class).post(new BrokerDesktopShowTabEvent(BrokerWidget.BrokerTab.CNOTES));
            return null;
        });
        // Waits until a contract note number shows in the table.
        showsAll(widget.getNode(), "880011");
        final Stage dialog = SignedInClient.onFx(() -> {
            // Every note is ticked through its selectProperty; the cast expects the table's items
            // to be BrokerCnoteProxy.
            for (final Object cnote : ((TableView<?>) widget.getNode().lookup("#cnotesTableView")).getItems())
                ((BrokerCnoteProxy) cnote).selectProperty().set(true);
            button(widget.getNode(), "Reprint cnotes").fire();
            // The dialog is found by title in the same FX call that fires the button.
            return (Stage) Window.getWindows().stream().filter(window -> window instanceof Stage && "Reprint Contract Notes".equals(((Stage) window).getTitle()))
                    .findFirst().orElseThrow();
        });
        // Waits until the client's destinations are listed.
        showsAll(dialog.getScene().getRoot(), "trustee@smithtrust.example", "PO Box 100, Sydney NSW 2001");
        SignedInClient.onFx(() -> {
            // Every destination in the dialog's first TableView is ticked.
            for (final Object destination : ((TableView<?>) find(dialog.getScene().getRoot(), TableView.class).get(0)).getItems())
                ((StatementDestinationProxy) destination).selectProperty().set(true);
            button(dialog.getScene().getRoot(), "Reprint").fire();
            return null;
        });
        // Polls up to ten seconds for the dialog to close, which follows the server's answer.
        for (int attempt = 0; attempt < 50 && SignedInClient.onFx(dialog::isShowing); attempt++)
            Thread.sleep(200);
        assertFalse(SignedInClient.onFx(dialog::isShowing));
    }

    /** The caption of a field: its prompt text, or the label just before the grid cell that holds it. */
    private static String caption(final Node field) {
        if (field instanceof TextInputControl && !Strings.isNullOrEmpty(((TextInputControl) field).getPromptText()))
            return ((TextInputControl) field).getPromptText();
        Node cell = field;
        // Stops at the first GridPane ancestor, so with nested grids the innermost one is
        // searched.
        while (cell.getParent() != null && !(cell.getParent() instanceof GridPane))
            cell = cell.getParent();
        final Node inCell = cell;
        return cell.getParent() == null ? null : cell.getParent().getChildrenUnmodifiable().stream()
                .filter(label -> label instanceof Label && Objects.equals(GridPane.getRowIndex(label), GridPane.getRowIndex(inCell))
                        && Objects.equals(GridPane.getColumnIndex(label), GridPane.getColumnIndex(inCell) - 1))
                .map(label -> ((Label) label).getText()).findFirst().orElse(null);
    }

    @Test
    void theBackOfficeRiskAndSettingsViewsCaptionEveryField() throws Exception {
        // All views are built and inspected on the FX thread in one call.
        final List<String> uncaptioned = SignedInClient.onFx(() -> {
            final List<String> missing = new ArrayList<>();
            for (final Class<?> type : List.of(BrokerOrdersView.class, AmendChargesView.class, AmendHoldingsView.class, AmendMiscellaneousView.class,
                    AmendPaymentView.class, AmendSettlementView.class, BrokerScanView.class, BrokerSettlementView.class, SettlementDetailView.class,
                    BrokerStatementView.class, RecogniaValueScreenerWidget.class, EditMarginParametersView.class, ClientSettingsOrderPad.class,
                    ClientSettingsSounds.class, ClientSettingsDDE.class, ClientSettingsOrders.class, ClientActionView.class, CnotesReprintView.class,
                    SpecificDestinationView.class, StressNetLiquidatingValueView.class, StressExcessShortageView.class)) {
                // Each view comes from the injector, with whatever it is bound to.
                final Object view = injector.getInstance(type);
                // The root is asNode for an IsNode, getNode for a Widget, and otherwise the view
                // itself, which must then be a Parent.
                final Parent node = (Parent) (view instanceof IsNode ? ((IsNode) view).asNode() : view instanceof Widget ? ((Widget) view).getNode() : view);
                // Placing the node in a scene and applying CSS makes the controls' skins, so find
                // walks the nodes inside them.
                new Scene(new StackPane(node)).getRoot().applyCss();
                // Only controls with an id count, and only the four editable kinds without a
                // caption are listed.
                for (final Node field : find(node, Control.class))
                    if (field.getId() != null && caption(field) == null
                            && (field instanceof TextInputControl || field instanceof ComboBoxBase || field instanceof ChoiceBox || field instanceof DateTextField))
                        missing.add(type.getSimpleName() + "#" + field.getId());
                // A pane's title is set from its fx:id only where no words were given.
                for (final Node pane : find(node, TitledPane.class))
                    if (((TitledPane) pane).getText().endsWith(" title"))
                        missing.add(type.getSimpleName() + "#" + pane.getId());
            }
            return missing;
        });
        // An empty list means every field is captioned; otherwise the message lists each as
        // View#id.
        assertEquals(List.of(), uncaptioned);
    }
}
