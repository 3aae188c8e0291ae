/*
 * Exercises the Order Entry jobs that go straight to the market, against one trading client signed
 * in once for every test. Each test builds request proxies with EntityProxy, fires them through
 * request contexts taken from the shared Guice injector with call, and then polls client-side data
 * until the server's effect shows up there: OrdersData, a Deals subscription, the dialogs'
 * controls or the notification queue. Anything that touches JavaFX objects or the Shiro subject
 * runs through SignedInClient.onFx, while the waiting stays on the test thread. Waits are bounded
 * loops, mostly 100 tries of 100 ms (about 10 s), so a server that never answers fails the test
 * rather than hanging it.
 */
package au.com.bravitro.trademax.client.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.bravitro.trademax.client.SignedInClient;
import au.com.bravitro.trademax.client.connect.ClientHandler;
import au.com.bravitro.trademax.client.context.FutureReceiver;
import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.CreateCombinationRequestProxy;
import au.com.bravitro.trademax.client.domain.trading.CreateCombinationResponseProxy;
import au.com.bravitro.trademax.client.domain.trading.CreateOrderParametersProxy;
import au.com.bravitro.trademax.client.domain.trading.DirectMarketInstructionResultProxy;
import au.com.bravitro.trademax.client.domain.trading.Exchange;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.trading.OrderHistoryCriteriaProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderLegProxy;
import au.com.bravitro.trademax.client.domain.trading.RegulatoryDataProxy;
import au.com.bravitro.trademax.client.domain.trading.TradingResultProxy;
import au.com.bravitro.trademax.client.domain.trading.TransactionTypeProxy;
import au.com.bravitro.trademax.client.domain.trading.WorkingAmendOrderLineParametersProxy;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;
import au.com.bravitro.trademax.client.domain.types.ClientOrderTypeProxy;
import au.com.bravitro.trademax.client.domain.types.PositionTypeProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.domain.types.TimeValidityTypeProxy;
import au.com.bravitro.trademax.client.events.ShowNotificationEvent;
import au.com.bravitro.trademax.client.marketdata.Deals;
import au.com.bravitro.trademax.client.marketdata.DealsSubscriptionManager;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.DealData;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.Side;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.OrderLeg;
import au.com.bravitro.trademax.client.orders.OrderLite;
import au.com.bravitro.trademax.client.orders.OrdersData;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.AdviserTradingContext;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.service.DirectMarketAccessContext;
import au.com.bravitro.trademax.client.service.OrderFillContext;
import au.com.bravitro.trademax.client.trading.ClientTradingService;
import au.com.bravitro.trademax.client.widget.orderpad.direct.dialog.MarketDirectOrderPadPresenter;
import au.com.bravitro.trademax.client.widget.tmc.InstrumentLegWithInstrument;
import au.com.bravitro.trademax.client.widget.tmc.TMCViewerPresenter;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Injector;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.apache.shiro.SecurityUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the Order Entry menu that go to the market directly: quote requests, trade reports,
 * crossings and tailor-made combinations, through the client's own services and request contexts,
 * signed in to the stand-in server as demo.
 */
class DirectMarketAndTmcTest {

    /**
     * Shared by every test and stopped once in stop; the injector below is taken from it, so no
     * context or presenter can be fetched before signIn has run.
     */
    private static SignedInClient client;
    private static Injector injector;
    /**
     * Filled from the EventBus subscriber and drained by notification(); it is unbounded and
     * outlives each test, so a test that waits for a message clears it first, or an older message
     * could satisfy its check.
     */
    private static final BlockingQueue<String> notifications = new LinkedBlockingQueue<>();

    @BeforeAll
    static void signIn() throws Exception {
        // One sign-in for the whole class: every context, presenter and data holder used below
        // comes from the injector this client carries.
        client = SignedInClient.signInTrading();
        injector = client.injector;
        // Guava's EventBus finds the @Subscribe method on the registered object and calls it for
        // each ShowNotificationEvent posted; only the message text is queued.
        injector.getInstance(EventBus.class).register(new Object() {
            @Subscribe
            public void shown(final ShowNotificationEvent event) {
                notifications.add(event.getMessage());
            }
        });
    }

    @AfterAll
    static void stop() {
        client.stop();
    }

    /** Fires the request made from a context of the injector on the FX thread, and gives its value. */
    private static <C, T> T call(final Class<C> context, final Function<C, Request<T>> request) throws Exception {
        // The future behind result completes when the request's response arrives; the request is
        // fired inside onFx, but the 10 s wait happens outside it, so the FX thread is not held
        // while the reply comes in.
        final FutureReceiver<T> receiver = new FutureReceiver<>();
        SignedInClient.onFx(() -> {
            request.apply(injector.getInstance(context)).fire(receiver);
            return null;
        });
        // A reply that takes longer than 10 s throws TimeoutException, which fails the calling
        // test.
        return receiver.result.get(10, TimeUnit.SECONDS);
    }

    private static String notification() throws InterruptedException {
        // poll gives null when nothing arrives within 10 s, so a caller's startsWith or contains
        // then throws NullPointerException and the test fails instead of blocking.
        return notifications.poll(10, TimeUnit.SECONDS);
    }

    /**
     * Builds and shows a 200 by 200 window and returns its root pane, to be passed to a
     * presenter's start as the owner; a Stage can only be made on the FX thread, so callers use
     * this inside onFx.
     */
    private static BorderPane owner() {
        final Stage owner = new Stage();
        owner.setScene(new Scene(new BorderPane(), 200, 200));
        owner.show();
        return (BorderPane) owner.getScene().getRoot();
    }

    private static OrderLegProxy leg(final int instrumentId, final SideTypeProxy side, final String price) {
        // Every leg is on Exchange.ASX with an OPEN position and the fixed arguments shown; the
        // price is built from its string so its scale stays as written, for example "1.70" keeps
        // scale 2.
        return MarketData.buildLeg(InstrumentId.forId(instrumentId), Exchange.ASX, null, side, PositionTypeProxy.OPEN, 1, new BigDecimal(price));
    }

    @Test
    void demoMayUseTheMenuItemsOfTheDirectMarketJobs() throws Exception {
        // Each permission is checked on the FX thread against Shiro's current subject; its name is
        // the failure message, so a missing one is named in the report.
        for (final ClientPermission permission : List.of(ClientPermission.TRADE_ACCESS_QUICK_SUBMIT, ClientPermission.TRADE_ACCESS_TMC_ORDER_ENTRY,
                ClientPermission.TRADE_ACCESS_MARKET_DIRECT_ORDER_ENTRY, ClientPermission.DIRECT_MARKET_ACCESS_ACCESS_TRADE_REPORTING,
                ClientPermission.DIRECT_MARKET_ACCESS_ACCESS_CROSSINGS))
            assertTrue(SignedInClient.onFx(() -> SecurityUtils.getSubject().isPermitted(permission)), permission.name());
    }

    @Test
    void aQuoteRequestIsSentForAnInstrumentOfTheMarketOnly() throws Exception {
        // Cleared before the first request so that only the messages these two requests raise are
        // read.
        final ClientTradingService trading = injector.getInstance(ClientTradingService.class);
        notifications.clear();
        SignedInClient.onFx(() -> {
            // A BUY of 10 on instrument 1101 is expected to raise a notification starting "Quote
            // request sent.".
            trading.quoteRequest(InstrumentId.forId(1101), "BHPKA1.ASX", Side.BUY, 10);
            return null;
        });
        assertTrue(notification().startsWith("Quote request sent."));
        SignedInClient.onFx(() -> {
            // Instrument 999 with no side is expected to be turned down, with a notification
            // naming the instrument.
            trading.quoteRequest(InstrumentId.forId(999), "XYZ.ASX", null, 10);
            return null;
        });
        assertTrue(notification().contains("No market for instrument 999"));
    }

    @Test
    void aTradeReportOfTheServersConditionsIsAcceptedUnlessItSettlesBeforeTheTrade() throws Exception {
        // Waits up to 100 × 100 ms for the trade report types to load; the cast makes the key a
        // boxed Short, matching the map's short keys, because an int literal would box to Integer
        // and never be found.
        for (int i = 0; i < 100 && !SignedInClient.onFx(() -> injector.getInstance(MarketData.class).getTradeReportTypes().containsKey((short) 1)); i++)
            Thread.sleep(100);
        // Report type 1 must carry the id "NX", the condition both reports below send.
        assertEquals("NX", SignedInClient.onFx(() -> injector.getInstance(MarketData.class).getTradeReportTypes().get((short) 1).tradeReportIdProperty().getValue()));
        final Date today = new Date();
        // Settlement three days after today: 3 × 86,400,000 ms = 259,200,000 ms.
        final Date later = new Date(today.getTime() + 3 * 86_400_000L);
        // Trade date today and settlement later is expected to succeed; the server's response text
        // is passed as the failure message.
        final DirectMarketInstructionResultProxy reported = call(DirectMarketAccessContext.class, dma -> dma.tradeReportTwoSided(101, new BigDecimal(100),
                BigDecimal.ZERO, new BigDecimal("45.10"), today, later, "NX", "CLIENTA", "", "CLIENTB", "", null, null));
        assertTrue(reported.successProperty().get(), reported.responseProperty().get());
        // The same report with the two dates swapped settles before it trades and must be refused
        // with the exact text checked below.
        final DirectMarketInstructionResultProxy refused = call(DirectMarketAccessContext.class, dma -> dma.tradeReportTwoSided(101, new BigDecimal(100),
                BigDecimal.ZERO, new BigDecimal("45.10"), later, today, "NX", "CLIENTA", "", "CLIENTB", "", null, null));
        assertFalse(refused.successProperty().get());
        assertEquals("Settlement is before the trade date", refused.responseProperty().get());
    }

    /** A side's regulatory data as the crossing dialogs send it: its order origin, which names the account. */
    private static RegulatoryDataProxy origin(final String orderOrigin) throws Exception {
        // The proxy is made on the FX thread, and only its order origin is set, as the crossing
        // dialogs set it.
        return SignedInClient.onFx(() -> {
            final RegulatoryDataProxy data = EntityProxy.createProxy(RegulatoryDataProxy.class);
            data.orderOriginProperty().setValue(orderOrigin);
            return data;
        });
    }

    /** The order of the number in the Orders widget's data, once it has all its units filled. */
    private static OrderLite filled(final String number, final int units) throws Exception {
        OrderLite order = null;
        // Re-reads the order up to 100 times, sleeping 100 ms after each try, until it exists with
        // exactly the given filled units. After about 10 s it returns whatever it last read,
        // possibly null or part-filled, so the caller's next call or assertion fails. A number
        // that is not an int makes parseInt throw NumberFormatException.
        for (int i = 0; i < 100 && (order == null || order.getFilledUnits().intValue() != units); i++, Thread.sleep(100))
            order = SignedInClient.onFx(() -> injector.getInstance(OrdersData.class).getOrderById(Integer.parseInt(number)));
        return order;
    }

    /** As the crossing dialog sends them: the volume where the calls name a price, and the price after it; the two orders entered trade each other. */
    @Test
    void aCrossingsLinesAreEnteredOnlyOnceTheCrossingHasStartedAndTradeEachOther() throws Exception {
        // The crossing info of instrument 1101 must give a positive maximum wait before any
        // crossing is tried.
        assertTrue(call(DirectMarketAccessContext.class, dma -> dma.getCrossingInfoForInstrument(1101)).maxWaitTimeSecondsProperty().getValue() > 0);
        final List<OrderLegProxy> legs = List.of(leg(1101, SideTypeProxy.BUY, "1.70"));
        final BigDecimal volume = new BigDecimal(50);
        final BigDecimal price = new BigDecimal("1.70");
        // Buyer and seller sides carry different order origins, one for each account.
        final RegulatoryDataProxy buyer = origin("TM100001"), seller = origin("TM100002");
        // Lines entered before startCrossing are expected to be refused.
        assertFalse(call(DirectMarketAccessContext.class, dma -> dma.enterCrossingLinesTwoSided(volume, null, price, "CLA", "CLB", "", "", buyer, seller, legs, true))
                .get(0).successProperty().get());
        // Starts a crossing of 50 units on 1101; the lines below must name the same volume.
        assertTrue(call(DirectMarketAccessContext.class, dma -> dma.startCrossing(1101, volume)).successProperty().get());
        // Lines refused for want of a price end the crossing too, so it starts again.
        assertFalse(call(DirectMarketAccessContext.class, dma -> dma.enterCrossingLinesTwoSided(volume, null, BigDecimal.ZERO, "CLA", "CLB", "", "", buyer, seller, legs, true))
                .get(0).successProperty().get());
        // Restarted because the refused lines above ended the crossing that was open.
        assertTrue(call(DirectMarketAccessContext.class, dma -> dma.startCrossing(1101, volume)).successProperty().get());
        // On success the result list holds two entries, the buy line and the sell line, each
        // carrying its order id.
        final List<DirectMarketInstructionResultProxy> lines = call(DirectMarketAccessContext.class,
                dma -> dma.enterCrossingLinesTwoSided(volume, null, price, "CLA", "CLB", "", "", buyer, seller, legs, true));
        assertTrue(lines.get(0).successProperty().get() && lines.get(1).successProperty().get());
        for (final DirectMarketInstructionResultProxy line : lines) {
            // compareTo is used because BigDecimal.equals also compares scale, so 1.70 and 1.7
            // would count as different.
            assertEquals(0, price.compareTo(filled(line.orderIdsProperty().get(0), 50).getAveragePrice()));
            // Each order is valid as the pad's orders of its account are by default.
            assertEquals(Order.TimeValidityType.GOOD_FOR_DAY, filled(line.orderIdsProperty().get(0), 50).getTimeValidityType());
            // Order History shows it on the market of the instrument's listing, as a pad's order of it.
            final OrderHistoryCriteriaProxy criteria = SignedInClient.onFx(() -> EntityProxy.createProxy(OrderHistoryCriteriaProxy.class));
            // Order History is searched by the line's order number alone.
            criteria.orderNumberProperty().setValue(line.orderIdsProperty().get(0));
            assertEquals(ExchangeMarket.ASX, call(ClientContext.class, client -> client.findForOrderHistory(criteria, 10)).get(0).exchangeMarketProperty().get());
        }
        // With both lines traded, ending the crossing is expected to report failure.
        assertFalse(call(DirectMarketAccessContext.class, dma -> dma.endCrossing(1101)).successProperty().get());
    }

    /** The deals of the instrument, as the Deals widget subscribes to them. */
    private static Deals deals(final int instrumentId) throws Exception {
        // Platform.runLater puts the subscription on the FX thread, and the future completes when
        // the manager first hands back the Deals; if that takes longer than 10 s, get throws
        // TimeoutException.
        final CompletableFuture<Deals> subscribed = new CompletableFuture<>();
        Platform.runLater(() -> injector.getInstance(DealsSubscriptionManager.class).subscribe(new InstrumentCode(InstrumentId.forId(instrumentId), ExchangeMarket.ASX, "AUD"),
                (code, deals) -> subscribed.complete(deals)));
        return subscribed.get(10, TimeUnit.SECONDS);
    }

    /** A crossing far below the market leaves its price walk going: the market trades on from the crossing's price, back towards its own. */
    @Test
    void theMarketTradesOnAfterACrossingAwayFromIt() throws Exception {
        // Subscribed before the crossing so that deals made after it are seen.
        final Deals deals = deals(1104);
        // A crossing of 30 units at 1.00 on instrument 1104.
        final BigDecimal volume = new BigDecimal(30), price = new BigDecimal("1.00");
        assertTrue(call(DirectMarketAccessContext.class, dma -> dma.startCrossing(1104, volume)).successProperty().get());
        final RegulatoryDataProxy buyer = origin("TM100001"), seller = origin("TM100002");
        assertTrue(call(DirectMarketAccessContext.class, dma -> dma.enterCrossingLinesTwoSided(volume, null, price, "CLA", "CLB", "", "", buyer, seller,
                List.of(leg(1104, SideTypeProxy.BUY, "1.00")), true)).get(0).successProperty().get());
        boolean tradedOn = false;
        // Polls up to 300 × 100 ms (about 30 s) for a deal priced strictly between 1.00 and 1.10:
        // a deal at 1.05 passes, while one at 1.00, the crossing's own price, or at 1.10 does not.
        for (int i = 0; i < 300 && !tradedOn; i++, Thread.sleep(100))
            tradedOn = SignedInClient.onFx(() -> deals.getDealData().stream().anyMatch(deal -> deal.getPrice().compareTo(price) > 0
                    && deal.getPrice().compareTo(new BigDecimal("1.10")) < 0));
        assertTrue(tradedOn);
    }

    /** As the cross with book dialog sends it: its one line, priced through the book, trades there at once. */
    @Test
    void aCrossingWithTheBookTradesItsLineAgainstTheBook() throws Exception {
        // A single BUY leg on 1103 at 0.60, the price the line must trade through the book at.
        final List<OrderLegProxy> legs = List.of(leg(1103, SideTypeProxy.BUY, "0.60"));
        final BigDecimal volume = new BigDecimal(40);
        assertTrue(call(DirectMarketAccessContext.class, dma -> dma.startCrossing(1103, volume)).successProperty().get());
        final RegulatoryDataProxy buyer = origin("TM100001");
        // A LIMIT buy of 40 at 0.60, immediate-or-cancel, for one side only; the unset arguments
        // are passed as null as the dialog leaves them.
        final DirectMarketInstructionResultProxy line = call(DirectMarketAccessContext.class, dma -> dma.enterLine(ClientOrderTypeProxy.LIMIT, volume, null,
                SideTypeProxy.BUY, null, new BigDecimal("0.60"), TimeValidityTypeProxy.IMMEDIATE_OR_CANCEL, null, "CLA", "", legs, buyer));
        assertTrue(line.successProperty().get(), line.responseProperty().get());
        // Both conditions must hold: all 40 units filled and the order CLOSED.
        assertEquals(Order.OrderStatusType.CLOSED, filled(line.orderIdsProperty().get(0), 40).getOrderStatusType());
    }

    /**
     * As the Deals and Depth menus' Cancel Trade sends it: the side, its leg, the deal's instance and trade slip number. The cancelled
     * trade comes off its order's filled units and out of Fills History, and the order's events record it.
     */
    @Test
    void onlyTheOwnSideOfADealIsCancelledOnceAndTheDealShowsCancelled() throws Exception {
        // The Deals subscription is made first so that the deal from the purchase below arrives in
        // it.
        final Deals deals = deals(101);
        // Buys 10 at 60.00 through the SignedInClient helper, using the client's ClientHandler;
        // only failure of the call itself is checked here.
        assertFalse(SignedInClient.buyBhp(injector.getInstance(ClientHandler.class), "60.00", 10).isFailure());
        DealData found = null;
        // Waits up to 10 s for the first deal whose buy trade is the client's own; if none comes,
        // found stays null and deal.getInstance below throws.
        for (int i = 0; i < 100 && found == null; i++, Thread.sleep(100))
            found = SignedInClient.onFx(() -> deals.getDealData().stream().filter(DealData::buyTradeIsOwn).findFirst().orElse(null));
        // A final copy, so the lambdas below can capture it.
        final DealData deal = found;
        final List<OrderLegProxy> legs = List.of(leg(101, SideTypeProxy.BUY, "60.00"));
        // The SELL side of the deal is not the client's own, so cancelling it must fail.
        assertFalse(call(DirectMarketAccessContext.class, dma -> dma.cancelTrade(SideTypeProxy.SELL, legs, deal.getInstance(), deal.tradeSlipNumberProperty().get()))
                .successProperty().get());
        // The own BUY side, with the same leg, instance and slip number, must succeed.
        assertTrue(call(DirectMarketAccessContext.class, dma -> dma.cancelTrade(SideTypeProxy.BUY, legs, deal.getInstance(), deal.tradeSlipNumberProperty().get()))
                .successProperty().get());
        // The cancellation reaches the deal asynchronously; this waits up to 10 s for its
        // cancel-as-of date to be set.
        for (int i = 0; i < 100 && SignedInClient.onFx(() -> deal.cancelAsOfDateProperty().getValue()) == null; i++)
            Thread.sleep(100);
        assertNotNull(SignedInClient.onFx(() -> deal.cancelAsOfDateProperty().getValue()));
        final int number = Integer.parseInt(deal.getBuyOrderNumber());
        // signum is checked because a zero BigDecimal can have any scale; filled waits for the
        // units to drop back to 0.
        assertEquals(0, filled(deal.getBuyOrderNumber(), 0).getFilledUnits().signum());
        // None of the fills returned may belong to the cancelled order.
        assertTrue(call(OrderFillContext.class, fills -> fills.getLiteOrderFills(101, false, false, null, null, null, null, 100)).stream()
                .noneMatch(fill -> fill.marketOrderProperty().getValue().idProperty().getValue() == number));
        // The order's audit events must include one starting "Trade cancelled: 10", naming the 10
        // units bought.
        assertTrue(call(ClientContext.class, context -> context.getOrderAuditEvent(number)).stream()
                .anyMatch(event -> event.descriptionProperty().get().startsWith("Trade cancelled: 10")));
        // A second cancel of the same trade must be refused.
        assertFalse(call(DirectMarketAccessContext.class, dma -> dma.cancelTrade(SideTypeProxy.BUY, legs, deal.getInstance(), deal.tradeSlipNumberProperty().get()))
                .successProperty().get());
    }

    @Test
    void aTailorMadeCombinationIsCreatedOnceQuotedAndOrderedWithItsLegs() throws Exception {
        // Buy 1101 at 1.66 and sell 1103 at 0.44; tmcViewer and
        // aReceiveOrderOfACombinationSellsInItsBook use the same pair.
        final List<OrderLegProxy> legs = List.of(leg(1101, SideTypeProxy.BUY, "1.66"), leg(1103, SideTypeProxy.SELL, "0.44"));
        final CreateCombinationRequestProxy request = EntityProxy.createProxy(CreateCombinationRequestProxy.class);
        request.legsProperty().setValue(legs);
        final CreateCombinationResponseProxy created = call(ClientContext.class, context -> context.createCombination(request));
        assertTrue(created.successProperty().get(), created.errorMessageProperty().get());
        // Asking again with the same legs must give back the same instrument id, not a second
        // combination.
        assertEquals(created.instrumentIdProperty().getValue(), call(ClientContext.class, context -> context.createCombination(request)).instrumentIdProperty().getValue());

        // Cleared so that only the quote request's notification is read.
        notifications.clear();
        SignedInClient.onFx(() -> {
            // The quote request names the legs rather than the combination, yet its notification
            // must end with "Id:TMC" and the combination's id.
            injector.getInstance(ClientTradingService.class).quoteRequest(List.of(
                    new OrderLeg(InstrumentId.forId(1101), Exchange.ASX, "BHPKA1", null, 1, Order.SideType.BUY, Order.PositionType.OPEN, new BigDecimal("1.66")),
                    new OrderLeg(InstrumentId.forId(1103), Exchange.ASX, "BHPWA1", null, 1, Order.SideType.SELL, Order.PositionType.OPEN, new BigDecimal("0.44"))));
            return null;
        });
        assertTrue(notification().endsWith("Id:TMC" + created.instrumentIdProperty().getValue()));

        // A DEBIT of 10 at 1.00, placed through the same path as the TMC pad.
        final int number = placeCombinationOrder(legs, TransactionTypeProxy.DEBIT, "1.00");
        OrderLite order = null;
        // Waits up to 10 s for the new order to appear in OrdersData.
        for (int i = 0; i < 100 && order == null; i++, Thread.sleep(100))
            order = SignedInClient.onFx(() -> injector.getInstance(OrdersData.class).getOrderById(number));
        assertNotNull(order);
        assertEquals(2, order.getLegs().size());
        assertEquals(Order.TransactionType.DEBIT, order.getTransactionType());

        // As the working amend pad sends it: the order and its line, at a new price and size.
        final WorkingAmendOrderLineParametersProxy amend = EntityProxy.createProxy(WorkingAmendOrderLineParametersProxy.class);
        // The amend targets the versioned id held in OrdersData.
        amend.setOrderId(order.getVersionedEntityId());
        amend.setPrice(new BigDecimal("0.98"));
        amend.setUnits(new BigDecimal(12));
        amend.setLegs(legs);
        // The reply is not checked; the amend is judged by the order as OrdersData later shows it.
        call(AdviserTradingContext.class, trading -> trading.workingAmendOrderLineV2(amend));
        // Re-reads the order until its units become 12, or up to 10 s.
        for (int i = 0; i < 100 && order.getUnits().intValue() != 12; i++, Thread.sleep(100))
            order = SignedInClient.onFx(() -> injector.getInstance(OrdersData.class).getOrderById(number));
        assertEquals(0, new BigDecimal("0.98").compareTo(order.getPrice()));
        // Both the new price and the units in the market must match the amend.
        assertEquals(0, new BigDecimal(12).compareTo(order.getUnitsInMarket()));
    }

    /** As Ctrl+K opens it: the pad takes the default account's regulatory data, whose order origin its order carries. */
    @Test
    void theDirectMarketPadShowsTheAccountsOrderOrigin() throws Exception {
        // The pad is made from the injector and started on a fresh owner window, all on the FX
        // thread.
        final MarketDirectOrderPadPresenter pad = SignedInClient.onFx(() -> {
            final MarketDirectOrderPadPresenter presenter = injector.getInstance(MarketDirectOrderPadPresenter.class);
            presenter.start(owner());
            return presenter;
        });
        String origin = null;
        // Reads the field whose CSS id is orderOrigin, up to 100 times, until it shows the default
        // account's origin; the pad fills it in after start returns.
        for (int i = 0; i < 100 && !"TM100001".equals(origin); i++, Thread.sleep(100))
            origin = SignedInClient.onFx(() -> ((TextField) pad.getView().getComponent().lookup("#orderOrigin")).getText());
        // Dismissed before the assertion, so the pad is closed even when the check fails.
        SignedInClient.onFx(() -> {
            pad.dismiss();
            return null;
        });
        assertEquals("TM100001", origin);
    }

    /** As Create TMC opens it: the viewer of a combination of two options, once its dialog is shown. */
    private static TMCViewerPresenter tmcViewer() throws Exception {
        final CreateCombinationRequestProxy request = EntityProxy.createProxy(CreateCombinationRequestProxy.class);
        request.legsProperty().setValue(List.of(leg(1101, SideTypeProxy.BUY, "1.66"), leg(1103, SideTypeProxy.SELL, "0.44")));
        // Makes, or gets back, the combination of the same two legs used elsewhere in this class.
        final int combination = call(ClientContext.class, context -> context.createCombination(request)).instrumentIdProperty().getValue();
        final TMCViewerPresenter viewer = SignedInClient.onFx(() -> {
            // The viewer comes from the PresenterFactory for the combination's instrument id and
            // is started on a fresh owner.
            final TMCViewerPresenter presenter = injector.getInstance(PresenterFactory.class).getTMCViewerPresenter(InstrumentId.forId(combination));
            presenter.start(owner());
            return presenter;
        });
        // The dialog stage is only there once the viewer has shown its dialog; this waits up to 10
        // s for it.
        for (int i = 0; i < 100 && SignedInClient.onFx(() -> viewer.getDialogStage()) == null; i++)
            Thread.sleep(100);
        return viewer;
    }

    /** The viewer of a combination fits a screen 1000 px tall. */
    @Test
    void theTmcViewerFitsTheScreen() throws Exception {
        final TMCViewerPresenter viewer = tmcViewer();
        // The height is read before closing, while the stage is still shown.
        final double height = SignedInClient.onFx(() -> viewer.getDialogStage().getHeight());
        SignedInClient.onFx(() -> {
            viewer.close();
            return null;
        });
        // Must be positive and under 960, so a stage that never got a height fails as well.
        assertTrue(height > 0 && height < 960, "height " + height);
    }

    /** Quote leg is enabled while a leg row of the all table is selected, and disabled again once that selection is cleared. */
    @Test
    void theTmcViewersQuoteLegFollowsTheSelectionOfALeg() throws Exception {
        final TMCViewerPresenter viewer = tmcViewer();
        final Node view = SignedInClient.onFx(() -> viewer.getView().asNode());
        @SuppressWarnings("unchecked")
        final TableView<InstrumentLegWithInstrument> all = SignedInClient.onFx(() -> (TableView<InstrumentLegWithInstrument>) view.lookup("#allTable"));
        // Waits until the all table holds at least 3 rows.
        for (int i = 0; i < 100 && SignedInClient.onFx(() -> all.getItems().size()) < 3; i++)
            Thread.sleep(100);
        // Selecting, reading, clearing and reading again all happen in one FX block, so no other
        // FX work runs in between; the viewer is closed there too.
        final List<Boolean> disabled = SignedInClient.onFx(() -> {
            final Node quoteLeg = view.lookup("#quoteLegButton");
            // Picks the first row that carries an instrument leg; get throws if there is no such
            // row.
            all.getSelectionModel().select(all.getItems().stream().filter(row -> row.getInstrumentLeg() != null).findFirst().get());
            final boolean selected = quoteLeg.isDisabled();
            all.getSelectionModel().clearSelection();
            viewer.close();
            return List.of(selected, quoteLeg.isDisabled());
        });
        // Enabled (not disabled) while a leg row is selected, then disabled after clearSelection.
        assertEquals(List.of(false, true), disabled);
    }

    /** As the TMC pad's Submit Receive sends it, a credit with no side of its own: it sells in the combination's book, so a low price meets its bids at once. */
    @Test
    void aReceiveOrderOfACombinationSellsInItsBook() throws Exception {
        // A CREDIT of 10 at 0.01, a price low enough to meet any bids in the combination's book.
        final int number = placeCombinationOrder(List.of(leg(1101, SideTypeProxy.BUY, "1.66"), leg(1103, SideTypeProxy.SELL, "0.44")), TransactionTypeProxy.CREDIT,
                "0.01");
        OrderLite order = null;
        // Waits until the order exists and has any units filled.
        for (int i = 0; i < 100 && (order == null || order.getFilledUnits().signum() == 0); i++, Thread.sleep(100))
            order = SignedInClient.onFx(() -> injector.getInstance(OrdersData.class).getOrderById(number));
        assertEquals(Order.SideType.SELL, order.getOrderSide());
        // The order must be a SELL with all 10 units filled.
        assertEquals(0, BigDecimal.TEN.compareTo(order.getFilledUnits()));
    }

    /** Places 10 of a combination's legs, paid or received at the price, as the TMC order pad sends it; gives the order's number. */
    private static int placeCombinationOrder(final List<OrderLegProxy> legs, final TransactionTypeProxy type, final String price) throws Exception {
        // The account is given by source, organisation code and number, the three parts set here.
        final AccountIdProxy account = EntityProxy.createProxy(AccountIdProxy.class);
        account.accountSourceProperty().setValue(AccountSourceProxy.GENERIC);
        account.organisationCodeProperty().setValue("TM");
        account.accountNumberProperty().setValue("100001");
        final CreateOrderParametersProxy parameters = EntityProxy.createProxy(CreateOrderParametersProxy.class);
        parameters.setAccountId(account);
        parameters.setExchangeMarket(ExchangeMarket.ASX);
        parameters.setClientOrderType(ClientOrderTypeProxy.LIMIT);
        parameters.setPrice(new BigDecimal(price));
        // Every order placed through this helper is for 10 units.
        parameters.setUnits(BigDecimal.TEN);
        parameters.setTransactionType(type);
        parameters.setLegs(legs);
        final TradingResultProxy placed = call(AdviserTradingContext.class, trading -> trading.createOrder(parameters));
        // The order number is read from the result's instruction result; a failed placement gives
        // no order id and throws here.
        return placed.instructionResultProperty().getValue().orderIdProperty().getValue().getId();
    }
}
