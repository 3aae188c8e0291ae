/*
 * Each test starts a StubServer on a free port from a temporary copy of its data file, connects a
 * ClientHandler through a ConnectManager and signs in before anything else runs; stop releases
 * both afterwards. One test subscribes to a price, waits for the first PriceData, then places a
 * buy and waits until listeners see last and turnover reach the expected values. The other test
 * subscribes a summary listener, then swaps it for a new one, and compares the item ids each
 * listener got. Subscription calls are made on the FX thread through Platform.runLater.
 */
package au.com.bravitro.trademax.client.marketdata.subscriptions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.bravitro.trademax.client.SignedInClient;
import au.com.bravitro.trademax.client.connect.ClientHandler;
import au.com.bravitro.trademax.client.connect.ConnectManager;
import au.com.bravitro.trademax.client.connect.RequestResponseHandler;
import au.com.bravitro.trademax.client.connect.ssl.ClientSSLEngineFactory;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.MSSummaryItem;
import au.com.bravitro.trademax.client.marketdata.data.PriceData;
import au.com.bravitro.trademax.client.support.subscription.DelayedUnsubscribeManager;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.stubserver.StubServer;

import com.dionglobal.trademax.client.protocol.TCLoginRequest;
import com.dionglobal.trademax.client.protocol.TCMessage;
import com.google.common.eventbus.EventBus;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A price subscription against the stand-in server: the snapshot comes first, and an order that
 * trades through the server moves the price the subscription holds. The server's price walk is
 * turned off, so only the order can move it. A Market Summary reopened on the same client gets each
 * item once.
 */
class PriceDataSubscriptionManagerTest {

    /**
     * Created fresh for each test in signIn and released in stop.
     */
    private StubServer server;
    private ConnectManager connectManager;
    private ClientHandler clientHandler;

    /**
     * The toolkit is started once for the class because later steps post work with
     * Platform.runLater, which needs a running toolkit.
     */
    @BeforeAll
    static void startToolkit() throws InterruptedException {
        SignedInClient.startFx();
    }

    @BeforeEach
    void signIn(@TempDir final Path dir) throws Exception {
        // The server data is read as JSON so one setting can change without editing the file under
        // stubs/; the changed copy goes to a JUnit temp directory that is removed after the test.
        final JsonObject data = JsonParser.parseString(Files.readString(Path.of("stubs/au/com/bravitro/trademax/stubserver/server-data.json")))
                .getAsJsonObject();
        // Zero is written into marketData.walkMillis before the StubServer is constructed, so the
        // server only ever reads the changed value.
        data.getAsJsonObject("marketData").addProperty("walkMillis", 0);
        final Path dataFile = dir.resolve("server-data.json");
        Files.writeString(dataFile, data.toString());
        server = new StubServer(dataFile);
        // Port 0 lets the server bind any free port; start returns the one it bound, which the
        // client then connects to.
        final int port = server.start(0);
        // The handler gets Platform::runLater, not Runnable::run as in the realm test, so work it
        // passes through that function runs on the FX thread.
        clientHandler = new ClientHandler(Platform::runLater);
        connectManager = new ConnectManager(clientHandler, new ClientSSLEngineFactory(null), null);
        // sync waits for the connect to finish, so the login below is not sent before the
        // connection exists.
        connectManager.connect("127.0.0.1", port, false, false).sync();
        // A failed login fails setup here, rather than surfacing later as a timeout in a test.
        final TCMessage login = request(clientHandler.prepareMessage(TCMessage.MessageType.LOGIN_REQUEST)
                .setLoginRequest(TCLoginRequest.newBuilder().setUsername("demo").setPassword("demo1234")).build());
        assertTrue(login.getLoginResponse().getSuccess());
    }

    @AfterEach
    void stop() {
        connectManager.shutdown();
        server.stop();
    }

    /**
     * Turns the callback-based sendRequest into a blocking call: the response handler completes
     * the future, and get throws a TimeoutException after ten seconds with no reply, failing the
     * test instead of hanging it. The cast picks RequestResponseHandler as the target of the
     * method reference.
     */
    private TCMessage request(final TCMessage message) throws Exception {
        final CompletableFuture<TCMessage> response = new CompletableFuture<>();
        clientHandler.sendRequest(message, (RequestResponseHandler) response::complete);
        return response.get(10, TimeUnit.SECONDS);
    }

    @Test
    void anOrderThatTradesMovesTheSubscribedPrice() throws Exception {
        // A new EventBus and DelayedUnsubscribeManager per test keep subscription state from
        // carrying over between tests.
        final PriceDataSubscriptionManager manager = new PriceDataSubscriptionManager(clientHandler, new EventBus(), new DelayedUnsubscribeManager());
        final CompletableFuture<PriceData> subscribed = new CompletableFuture<>();
        // The subscriber completes the future with the first PriceData it gets for instrument 101
        // on ASX in AUD; later calls to complete are ignored.
        Platform.runLater(() -> manager.subscribe(new InstrumentCode(InstrumentId.forId(101), ExchangeMarket.ASX, "AUD"),
                (key, data) -> subscribed.complete(data)));
        final PriceData price = subscribed.get(10, TimeUnit.SECONDS);
        // The best ask must lie above the 45.12 last price, so a trade at that ask is a visible
        // change of last.
        assertEquals(new BigDecimal("45.12"), price.lastProperty().get());
        final BigDecimal bestAsk = price.bestAskProperty().get();
        assertTrue(bestAsk.compareTo(new BigDecimal("45.12")) > 0);

        final CompletableFuture<Void> traded = new CompletableFuture<>();
        // One listener on both properties checks both each time, because last and turnover
        // invalidate separately and in no fixed order; it completes only once last equals the ask
        // read before the order and turnover equals 200.
        final InvalidationListener trade = observable -> {
            if (bestAsk.equals(price.lastProperty().get()) && Long.valueOf(200L).equals(price.turnoverProperty().get()))
                traded.complete(null);
        };
        // Listeners are attached before the order goes out, so no update can slip by between
        // placing the order and listening.
        price.lastProperty().addListener(trade);
        price.turnoverProperty().addListener(trade);
        // Only the order's acceptance is checked here; the trade itself is seen only through the
        // listeners.
        assertFalse(SignedInClient.buyBhp(clientHandler, "45.50", 200).isFailure());

        // Times out after ten seconds if the expected trade never reaches this PriceData.
        traded.get(10, TimeUnit.SECONDS);
    }

    /** Runs the action on the FX thread, then waits until the replies to what it asked for are handled. */
    private void onFxThread(final Runnable action) throws Exception {
        // The extra subscribe request is sent from the same FX task, after action has run; its
        // reply completing the future is taken as the point by which the replies to the action's
        // own requests have been handled.
        final CompletableFuture<TCMessage> handled = new CompletableFuture<>();
        Platform.runLater(() -> {
            action.run();
            clientHandler.sendRequest(clientHandler.prepareMessage(TCMessage.MessageType.MS_SUMMARY_ITEMS_SUBSCRIBE_REQUEST).build(),
                    (RequestResponseHandler) handled::complete);
        });
        handled.get(10, TimeUnit.SECONDS);
    }

    @Test
    void aReopenedMarketSummaryGetsEachItemOnce() throws Exception {
        // One manager serves both steps, so the second subscriber joins the state the first one
        // left.
        final MSSummaryItemsSubscriptionManager manager = new MSSummaryItemsSubscriptionManager(clientHandler);
        final List<String> first = new ArrayList<>();
        final List<String> reopened = new ArrayList<>();
        final Subscriber<String, MSSummaryItem> firstWidget = (id, item) -> first.add(id);
        // firstWidget is held in a variable so the same instance can be handed to unsubscribe
        // later.
        onFxThread(() -> manager.subscribe(firstWidget));
        // Unsubscribe and the new subscribe run in one FX task, with no reply handled in between.
        onFxThread(() -> {
            manager.unsubscribe(firstWidget);
            manager.subscribe((id, item) -> reopened.add(id));
        });
        // first must be non-empty, or an empty reopened list would also pass; equal lists mean the
        // new listener got the same ids in the same order, with none repeated.
        assertFalse(first.isEmpty());
        assertEquals(first, reopened);
    }
}
