/*
 * Builds a test client signed in to a local stub server and drives it. signIn wires everything
 * once, and the instance helpers then reuse its injector. Work on client objects goes to the FX
 * thread through onFx or Platform.runLater, while the test thread waits on latches and futures,
 * each limited to 10 or 20 seconds. The instance methods assume signIn has finished, and stop
 * closes both the connection and the server.
 */
package au.com.bravitro.trademax.client;

import au.com.bravitro.trademax.client.connect.ClientHandler;
import au.com.bravitro.trademax.client.connect.ConnectManager;
import au.com.bravitro.trademax.client.connect.RequestResponseHandler;
import au.com.bravitro.trademax.client.inject.ClientModule;
import au.com.bravitro.trademax.client.inject.CommonModule;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.events.MarketRecoveryEvent;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.orders.OrdersData;
import au.com.bravitro.trademax.client.search.BrokerAccountSuggestBoxSearch;
import au.com.bravitro.trademax.client.security.ClientSecurityToken;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.streaming.ClientByteStringSerializer;
import au.com.bravitro.trademax.client.widget.Widget;
import au.com.bravitro.trademax.client.widget.WidgetContextImpl;
import au.com.bravitro.trademax.client.widget.WidgetType;
import au.com.bravitro.trademax.client.widget.WidgetTypeMapper;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;
import au.com.bravitro.trademax.stubserver.StubServer;
import au.com.fincleartech.trademax.client.inject.JXBrowserModule;

import com.dionglobal.trademax.client.protocol.TCInvocationRequest;
import com.dionglobal.trademax.client.protocol.TCMessage;
import com.dionglobal.trademax.shared.EntityDescriptor;
import com.dionglobal.trademax.shared.Invocation;
import com.dionglobal.trademax.shared.InvocationResult;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.mgt.AuthorizingSecurityManager;

/**
 * What the tests of the jobs share: the FX toolkit, the stand-in server of stubs/ on a free port, and the
 * injector of Start's modules signed in to it as demo, the FX thread's user as the login screen does it.
 */
public final class SignedInClient {

    /**
     * The stub server the client is connected to; stop shuts it down.
     */
    public final StubServer server;
    /**
     * The port the server actually bound, as returned by start(0).
     */
    public final int port;
    /**
     * The injector that every helper fetches client objects from.
     */
    public final Injector injector;

    /**
     * Private, so instances come only from signIn, or from signInTrading through it.
     */
    private SignedInClient(final StubServer server, final int port, final Injector injector) {
        this.server = server;
        this.port = port;
        this.injector = injector;
    }

    /** Starts the FX toolkit, or finds it started. */
    public static void startFx() throws InterruptedException {
        final CountDownLatch started = new CountDownLatch(1);
        try {
            // Platform.startup throws IllegalStateException when the toolkit is already running,
            // for example in a second test in the same JVM. The latch is then released at once.
            Platform.startup(started::countDown);
        } catch (final IllegalStateException alreadyStarted) {
            started.countDown();
        }
        started.await(10, TimeUnit.SECONDS);
        // Keeps the toolkit alive after a test's last window closes, so later runLater calls in
        // the same JVM still run.
        Platform.setImplicitExit(false);
    }

    public static SignedInClient signIn() throws Exception {
        startFx();
        // A relative path is resolved against the working directory, so stubs/ has to be under the
        // directory the tests run from.
        final StubServer server = new StubServer(Path.of("stubs/au/com/bravitro/trademax/stubserver/server-data.json"));
        // Port 0 lets the system choose a free port, and the returned port is the one the client
        // connects to below.
        final int port = server.start(0);
        final Injector injector = Guice.createInjector(new CommonModule(), new ClientModule(), new JXBrowserModule());
        // Set for the whole process before login, because SecurityUtils.getSubject needs a
        // security manager to build a subject.
        SecurityUtils.setSecurityManager(injector.getInstance(AuthorizingSecurityManager.class));
        // sync waits for the connection before the login below uses it.
        injector.getInstance(ConnectManager.class).connect("127.0.0.1", port, false, false).sync();
        // The subject is fetched on the FX thread, so it is the one Shiro binds to that thread.
        // login is then called on that subject from the test thread.
        onFx(SecurityUtils::getSubject).login(new ClientSecurityToken("demo", "demo1234", null));
        return new SignedInClient(server, port, injector);
    }

    /** Signs in, and starts the market data and the orders as TradeMaxClient does once signed in. */
    public static SignedInClient signInTrading() throws Exception {
        final SignedInClient client = signIn();
        onFx(() -> {
            client.injector.getInstance(MarketData.class).init();
            client.injector.getInstance(OrdersData.class).init();
            return null;
        });
        return client;
    }

    /**
     * Starts the market data and what else the test names, as TradeMaxClient does once signed in, waits for the market's
     * recovery, after which widgets open, and gives BHP.
     */
    public Instrument recoverMarketData(final Consumer<Injector> alsoStart) throws Exception {
        final CountDownLatch recovered = new CountDownLatch(1);
        // Registered before init below so that a recovery which completes quickly is not missed.
        // Only the RECOVERY_COMPLETE state releases the latch; other states are ignored.
        injector.getInstance(EventBus.class).register(new Object() {
            @Subscribe
            public void onRecovery(final MarketRecoveryEvent event) {
                if (event.getState() == MarketData.InitState.RECOVERY_COMPLETE)
                    recovered.countDown();
            }
        });
        onFx(() -> {
            injector.getInstance(MarketData.class).init();
            alsoStart.accept(injector);
            return null;
        });
        if (!recovered.await(20, TimeUnit.SECONDS))
            throw new AssertionError("the market data did not recover");
        final CompletableFuture<Instrument> instrument = new CompletableFuture<>();
        // Instrument 101 is the one buyBhp orders as BHP. The subscription callback completes the
        // future with the instrument it found.
        Platform.runLater(() -> injector.getInstance(InstrumentSubscriptionManager.class).subscribe(InstrumentId.forId(101),
                (id, found) -> instrument.complete(found)));
        // get throws TimeoutException if the callback does not arrive within 10 seconds.
        return instrument.get(10, TimeUnit.SECONDS);
    }

    /** A widget context on the instrument, as a desktop pane's. */
    public static WidgetContextImpl contextOn(final Instrument instrument) throws Exception {
        return onFx(() -> {
            final WidgetContextImpl context = new WidgetContextImpl();
            context.setInstrumentCode(new InstrumentCode(instrument.getInstrumentId(), ExchangeMarket.ASX, "AUD"));
            context.setInstrument(instrument);
            return context;
        });
    }

    /**
     * Makes the widget of the type as the menu does (the WidgetTypeMapper of DisplayWidgetAction) and shows it in the context, with
     * its widget menu, in a window styled as the client's are, in the order DesktopWidgetNode follows.
     */
    public Widget show(final WidgetType type, final WidgetContextImpl context, final ContextMenu menu) throws Exception {
        // All steps run in one FX task: context menu, init with the context, viewWillShow, then
        // the themed 1000 by 600 window. viewDidShow runs only after stage.show has put the node
        // on screen.
        return onFx(() -> {
            final Widget widget = injector.getInstance(WidgetTypeMapper.class).getWidget(type);
            widget.configureContextMenu(menu);
            widget.init(context);
            widget.viewWillShow();
            final Scene scene = new Scene(new StackPane(widget.getNode()), 1000, 600);
            injector.getInstance(CurrentTheme.class).customize(scene);
            final Stage stage = new Stage();
            stage.setScene(scene);
            stage.show();
            widget.viewDidShow();
            return widget;
        });
    }

    /** Opens iBroker's account of the number, as the account search finds it, in the broker context its widgets read. */
    public void selectBrokerAccount(final String number) throws Exception {
        final CompletableFuture<AccountProxy> found = new CompletableFuture<>();
        onFx(() -> {
            // findExact reports the account through the callback, which completes the future.
            new BrokerAccountSuggestBoxSearch(injector.getProvider(BrokerBackOfficeContext.class)).findExact(number, found::complete);
            return null;
        });
        // The wait happens on the calling thread, between the two FX tasks, so the FX thread stays
        // free while the search runs. It lasts up to 20 seconds, after which the account is set in
        // a second FX task.
        final AccountProxy account = found.get(20, TimeUnit.SECONDS);
        onFx(() -> {
            injector.getInstance(BrokerContext.class).setAccount(account);
            return null;
        });
    }

    public void stop() {
        // The connection is closed before the server is stopped.
        injector.getInstance(ConnectManager.class).shutdown();
        server.stop();
    }

    /** Places an order to buy BHP for account 100001 through the trading service, as the order pad sends it; gives its result. */
    public static InvocationResult buyBhp(final ClientHandler clientHandler, final String price, final int units) throws Exception {
        // Nested descriptors built with entity: the order carries an account id and one leg, and
        // price and units are sent as BigDecimal.
        final EntityDescriptor order = entity("trading.CreateOrderParametersProxy", "accountId",
                entity("AccountIdProxy", "accountSource", "GENERIC", "organisationCode", "TM", "accountNumber", "100001"), "exchangeMarket", "ASX",
                "side", "BUY", "price", new BigDecimal(price), "units", new BigDecimal(units), "clientOrderType", "LIMIT", "legs",
                List.of(entity("trading.OrderLegProxy", "instrumentId", 101, "securityCode", "BHP", "side", "BUY")));
        // The same serializer encodes the invocation list and decodes the response.
        final ClientByteStringSerializer serializer = new ClientByteStringSerializer();
        final CompletableFuture<TCMessage> placed = new CompletableFuture<>();
        // Sent on the FX thread. The response handler completes the future with the response
        // message.
        Platform.runLater(() -> clientHandler.sendRequest(clientHandler.prepareMessage(TCMessage.MessageType.INVOCATION_REQUEST)
                .setInvocationRequest(TCInvocationRequest.newBuilder()
                        .setInvocations(serializer.encode(List.of(new Invocation("AdviserTradingFacade", "createOrder", new Object[] { order })))))
                .build(), (RequestResponseHandler) placed::complete));
        // Only one invocation was sent, so the first entry of the decoded list is its result.
        return (InvocationResult) ((List<?>) serializer.decode(placed.get(10, TimeUnit.SECONDS).getInvocationResponse().getResults())).get(0);
    }

    private static EntityDescriptor entity(final String type, final Object... properties) {
        // Type names are short forms below the client domain package, so "AccountIdProxy" becomes
        // the full proxy interface name.
        final EntityDescriptor entity = new EntityDescriptor("au.com.bravitro.trademax.client.domain." + type);
        // The properties alternate name and value: ("side", "BUY") puts side=BUY. An odd count
        // fails on the last name with ArrayIndexOutOfBoundsException, and a name that is not a
        // String fails with ClassCastException.
        for (int i = 0; i < properties.length; i += 2)
            entity.getProperties().put((String) properties[i], properties[i + 1]);
        return entity;
    }

    /**
     * Runs the work on the FX thread and waits up to 20 seconds for its value. Any Throwable the
     * work raises comes back wrapped in an ExecutionException. Calling this from the FX thread
     * itself blocks that thread, so the queued work can't run and get times out.
     */
    public static <T> T onFx(final Callable<T> work) throws Exception {
        final CompletableFuture<T> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                done.complete(work.call());
            } catch (final Throwable t) {
                done.completeExceptionally(t);
            }
        });
        return done.get(20, TimeUnit.SECONDS);
    }
}
