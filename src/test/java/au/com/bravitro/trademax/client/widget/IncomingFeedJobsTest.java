/*
 * Checks what arrives while a session runs: signIn saves two company-news alerts, for instruments
 * 101 and 102, through the alert dialog's presenter, records each TickerRequestEvent from the
 * EventBus, then builds and shows the main window inside the callback given to recoverMarketData.
 * Tests poll the recorded ticker requests, the UserMessages list or the window's notification
 * boxes, reading text off their nodes with text, or show live-news widgets and change MarketData's
 * announcement list directly. The recorded requests, the window and the instrument returned at
 * sign-in are static state shared by all tests, so each test only adds to or reads from them.
 * Waits are bounded loops, mostly 200 tries of 200 ms.
 */
package au.com.bravitro.trademax.client.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.bravitro.trademax.client.NotificationBox;
import au.com.bravitro.trademax.client.SignedInClient;
import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.config.ConfigManager;
import au.com.bravitro.trademax.client.context.FutureReceiver;
import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.domain.alerts.AlertProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.Exchange;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.events.SystemReadyEvent;
import au.com.bravitro.trademax.client.events.TickerRequestEvent;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.MarketAnnouncement;
import au.com.bravitro.trademax.client.marketdata.data.announcement.Announcement;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.search.InstrumentSearch;
import au.com.bravitro.trademax.client.service.AlertManagementContext;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.ticker.TickerRequest;
import au.com.bravitro.trademax.client.widget.alerts.CompanyNewsAlertPresenter;
import au.com.bravitro.trademax.client.widget.messages.UserMessage;
import au.com.bravitro.trademax.client.widget.messages.UserMessages;

import com.dionglobal.trademax.mdp.protocol.MDPMarketAnnouncement;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Injector;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * What comes in during the session, on a stand-in server of its own whose feed starts with it: the
 * ticker's connectors take the announcement, the article and the tweet that come, and a company-news
 * alert made in the alert dialog on BHP fires on BHP's news, while one on CBA does not.
 */
class IncomingFeedJobsTest {

    private static SignedInClient client;
    private static Injector injector;
    /**
     * A copy-on-write list, because the EventBus adds to it while passesInTheTicker iterates it;
     * each loop iterates a snapshot and cannot hit a ConcurrentModificationException.
     */
    private static final List<TickerRequest> ticker = new CopyOnWriteArrayList<>();
    private static TradeMaxWindow window;
    private static Instrument bhp;

    @BeforeAll
    static void signIn() throws Exception {
        client = SignedInClient.signIn();
        injector = client.injector;
        // Both alerts are saved before the ticker subscriber is registered and before the callback
        // handed to recoverMarketData runs.
        for (final InstrumentSearchResultProxy company : List.of(InstrumentSearch.searchResultFromData(101, "BHP", Exchange.ASX, "BHP Group Limited"),
                InstrumentSearch.searchResultFromData(102, "CBA", Exchange.ASX, "Commonwealth Bank of Australia")))
            addCompanyNewsAlert(company);
        injector.getInstance(EventBus.class).register(new Object() {
            @Subscribe
            public void onTicker(final TickerRequestEvent event) {
                ticker.add(event.getRequest());
            }
        });
        // The instrument returned here, kept in bhp, is what the live-news tests open their
        // widgets on.
        bhp = client.recoverMarketData(started -> {
            // The main window, made and shown as the program makes a new one, puts up the notifications.
            window = started.getInstance(TradeMaxWindow.class);
            window.init(started.getInstance(ConfigManager.class).getDefaultWindowConfig(true, true), true, null);
            window.show();
            // UserMessages is initialised before SystemReadyEvent is posted, following the order
            // the comment above describes.
            started.getInstance(UserMessages.class).init();
            started.getInstance(EventBus.class).post(new SystemReadyEvent());
        });
    }

    @AfterAll
    static void stop() {
        client.stop();
    }

    /** The alert as the company-news dialog makes it of the instrument picked, saved as it saves it. */
    @SuppressWarnings("unchecked")
    private static void addCompanyNewsAlert(final InstrumentSearchResultProxy company) throws Exception {
        // The wait on saved happens after the onFx block, outside the FX thread.
        final FutureReceiver<Void> saved = new FutureReceiver<>();
        SignedInClient.onFx(() -> {
            final CompanyNewsAlertPresenter presenter = injector.getInstance(CompanyNewsAlertPresenter.class);
            final AlertProxy alert = EntityProxy.createProxy(AlertProxy.class);
            alert.activeProperty().setValue(true);
            presenter.getView().setAlert(alert);
            // instrumentSuggestBox is a declared field of the view, read by reflection and made
            // accessible before use; renaming it makes getDeclaredField throw
            // NoSuchFieldException.
            final Field box = presenter.getView().getClass().getDeclaredField("instrumentSuggestBox");
            box.setAccessible(true);
            ((SuggestBox<InstrumentSearchResultProxy>) box.get(presenter.getView())).selectedObjectProperty().setValue(company);
            // The alert sent is whatever the view gives back after the company was picked in its
            // suggest box.
            injector.getInstance(AlertManagementContext.class).addAlert(presenter.getView().getAlert()).fire(saved);
            return null;
        });
        saved.result.get(10, TimeUnit.SECONDS);
    }

    /** Waits, up to the feed's last item and a little more, until the ticker has been handed a request whose node shows the text. */
    private static void passesInTheTicker(final String text) throws Exception {
        // Up to 200 passes of 200 ms (about 40 s). Each pass renders the text of every request
        // recorded so far on the FX thread, and returns as soon as one contains the text.
        for (int attempt = 0; attempt < 200; attempt++) {
            for (final TickerRequest request : ticker)
                if (SignedInClient.onFx(() -> text(request.getNode(), new StringBuilder()).toString()).contains(text))
                    return;
            Thread.sleep(200);
        }
        throw new AssertionError(text + " did not pass in the ticker");
    }

    /**
     * Walks the node tree depth first, appending each Labeled's text followed by '|'; for example
     * a box holding labels "A" and then "B" gives "A|B|". A Labeled that is also a Parent adds its
     * own text before its children's, and a null text is appended as "null".
     */
    private static StringBuilder text(final Node node, final StringBuilder all) {
        if (node instanceof Labeled)
            all.append(((Labeled) node).getText()).append('|');
        if (node instanceof Parent)
            for (final Node child : ((Parent) node).getChildrenUnmodifiable())
                text(child, all);
        return all;
    }

    private static boolean notified(final Predicate<UserMessage> message) throws Exception {
        // The message list is read on the FX thread.
        return SignedInClient.onFx(() -> injector.getInstance(UserMessages.class).getMessages().stream().anyMatch(message));
    }

    @Test
    void anAnnouncementAndAnArticleThatComeInPassInTheTicker() throws Exception {
        // The code and the header must be separate labels, which is why the expected text holds
        // the '|' marks.
        passesInTheTicker("BHP|Dividend Reinvestment Plan Election Date|");
        passesInTheTicker("BHP Confirms Copper Study");
    }

    @Test
    void newsOfACompanyFiresItsCompanyNewsAlertOnly() throws Exception {
        // The article's arrival is taken as the point by which the alert is expected to have
        // fired.
        passesInTheTicker("BHP Confirms Copper Study");
        assertTrue(notified(message -> message.getTitle().equals("BHP.ASX Company News")
                && message.getText().equals("BHP: Dividend Reinvestment Plan Election Date")));
        // No message may have a title starting with the other alerted code, whose alert is
        // expected not to fire.
        assertTrue(!notified(message -> message.getTitle().startsWith("CBA")));
    }

    @Test
    void aTweetThatComesInPassesInTheTicker() throws Exception {
        // The tweet's author, its first label and the rest of its text must come out as three
        // labels in this order.
        passesInTheTicker("Market Desk (@marketdesk)|Miners|lead the ASX 200 higher at midday|");
    }

    /** Live news moved from BHP to CBA, which has stopped trading, shows no BHP news that comes in under CBA's title. */
    @Test
    void filteredLiveNewsMovedToAnInactiveInstrumentAddsNoNewsOfTheOldOne() throws Exception {
        final CompletableFuture<Instrument> cba = new CompletableFuture<>();
        // Subscribes to instrument 102 and marks the instrument it gets inactive, up to 10 s
        // later.
        SignedInClient.onFx(() -> injector.getInstance(InstrumentSubscriptionManager.class).subscribe(InstrumentId.forId(102), (id, found) -> cba.complete(found)));
        cba.get(10, TimeUnit.SECONDS).setActive(false);
        // The widget opens on the first instrument's context; the context is then moved to 102.
        final WidgetContextImpl context = SignedInClient.contextOn(bhp);
        final Widget widget = client.show(WidgetType.WIDGET_LIVE_ANNOUNCEMENTS_FILTERED, context, new ContextMenu());
        SignedInClient.onFx(() -> {
            context.setInstrumentCode(new InstrumentCode(InstrumentId.forId(102), ExchangeMarket.ASX, "AUD"));
            return null;
        });
        // Adds, on the FX thread, a "Trading Halt" announcement addressed to the first instrument,
        // dated today.
        SignedInClient.onFx(() -> injector.getInstance(MarketData.class).getAnnouncements().add(new MarketAnnouncement(MDPMarketAnnouncement.newBuilder()
                .setSequenceNumber(99).setBroadcastDate(DataTypeUtils.encodeDate(new Date())).setMessageHeader("Trading Halt")
                .setInformationType(MDPMarketAnnouncement.MessageInformationType.COMPANY_ANNOUNCEMENT)
                .setDestinationLevel(MDPMarketAnnouncement.DestinationLevel.INSTRUMENT).setInstrumentId(bhp.getInstrumentId().toPush()).build())));
        // The table must be completely empty, not just free of "Trading Halt".
        assertEquals(List.of(), SignedInClient.onFx(() -> ((TableView<?>) widget.getNode().lookup(".table-view")).getItems().stream()
                .map(row -> ((Announcement) row).getMessageHeader()).toList()));
    }

    /** An announcement of the market data list replaced by one that compares equal (itself) keeps its row in live news. */
    @Test
    void liveNewsKeepsAnAnnouncementReplacedInTheMarketDataList() throws Exception {
        // Unfiltered live news, opened on the first instrument's context.
        final Widget widget = client.show(WidgetType.WIDGET_LIVE_ANNOUNCEMENTS, SignedInClient.contextOn(bhp), new ContextMenu());
        final List<String> headers = SignedInClient.onFx(() -> {
            final List<MarketAnnouncement> announcements = injector.getInstance(MarketData.class).getAnnouncements();
            // Replacing an element with itself makes a list change that removes and adds the same
            // item; the widget is expected to keep its row.
            for (int index = 0; index < announcements.size(); index++)
                if (announcements.get(index).getMessageHeader().equals("Quarterly Activities Report"))
                    announcements.set(index, announcements.get(index));
            // The rows are read in the same FX block, straight after the replacement.
            return ((TableView<?>) widget.getNode().lookup(".table-view")).getItems().stream().map(row -> ((Announcement) row).getMessageHeader()).toList();
        });
        assertTrue(headers.contains("Quarterly Activities Report"), headers.toString());
    }

    @Test
    void aLongNotificationKeepsToTheNotificationsAreaWithNoScrollBarAcross() throws Exception {
        // Up to 200 passes of 200 ms; each pass looks for the shown alert box and judges its fit.
        for (int attempt = 0; attempt < 200; attempt++) {
            final String fault = SignedInClient.onFx(() -> {
                // Only a NotificationBox with width above zero whose text contains the
                // announcement's header is judged; other alert boxes are skipped.
                for (final Node box : window.lookupAll(".alert-box"))
                    // Judged once the box has been laid out.
                    if (box instanceof NotificationBox && box.getLayoutBounds().getWidth() > 0
                            && text(box, new StringBuilder()).toString().contains("Dividend Reinvestment Plan Election Date")) {
                        // Climbs to the nearest ScrollPane above the box; if there is none,
                        // getParent eventually gives null and the loop throws
                        // NullPointerException.
                        Parent area = box.getParent();
                        while (!(area instanceof ScrollPane))
                            area = area.getParent();
                        for (final Node bar : area.lookupAll(".scroll-bar"))
                            if (((ScrollBar) bar).getOrientation() == Orientation.HORIZONTAL && bar.isVisible())
                                return "a scroll bar shows across the notifications";
                        // The box must fit within the width of the viewport, not of the whole
                        // scroll pane.
                        final double width = ((ScrollPane) area).getViewportBounds().getWidth();
                        return box.getLayoutBounds().getWidth() <= width ? "" : "the box is wider than the area's " + width;
                    }
                // null means no such box was shown yet, so the outer loop tries again; an empty
                // string means the box fits.
                return null;
            });
            // Any non-null result ends the test, and a fault text becomes the assertion's message.
            if (fault != null) {
                assertEquals("", fault);
                return;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("the company news alert was not shown");
    }
}
