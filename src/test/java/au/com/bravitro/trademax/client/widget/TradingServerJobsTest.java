/*
 * Signs one client in for the class, then sends trading requests through the client's own
 * contexts, pads, searches and protocol handler, and checks the server's answers. Each test builds
 * entity proxies on the FX thread, fires a request through call, and either checks the returned
 * value or uses eventually to poll OrdersData or UserMessages for the pushed change. Orders placed
 * by one test stay on the server for later tests, so each test gives its orders its own client
 * reference and finds them by it. Conditional orders are sent as raw protocol messages through
 * ClientHandler instead of a context.
 */
package au.com.bravitro.trademax.client.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.SignedInClient;
import au.com.bravitro.trademax.client.connect.ClientHandler;
import au.com.bravitro.trademax.client.connect.RequestResponseHandler;
import au.com.bravitro.trademax.client.context.FutureReceiver;
import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.InstoFastCodeProxy;
import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.domain.advice.RecordOfAdviceCriteriaProxy;
import au.com.bravitro.trademax.client.domain.advice.RoaHistoryBeanProxy;
import au.com.bravitro.trademax.client.domain.alerts.AlertConditionOperatorTypeProxy;
import au.com.bravitro.trademax.client.domain.alerts.AlertConditionProxy;
import au.com.bravitro.trademax.client.domain.alerts.AlertConditionTypeProxy;
import au.com.bravitro.trademax.client.domain.alerts.AlertProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadBrokerageCalculationProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadDefaultsProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadDefaultsRequestParamProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.ris.HistoricalPriceProxy;
import au.com.bravitro.trademax.client.domain.trading.AdviceBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.AmendOrderParametersProxy;
import au.com.bravitro.trademax.client.domain.trading.CancelOrderParametersProxy;
import au.com.bravitro.trademax.client.domain.trading.CreateOrderParametersProxy;
import au.com.bravitro.trademax.client.domain.trading.Exchange;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.trading.OrderAllocationBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderFillProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderHistoryBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderHistoryCriteriaProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderInstructionHistoryBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderInstructionHistoryCriteriaProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderLegBrokerageBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderLegProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderProxy;
import au.com.bravitro.trademax.client.domain.trading.TradingResultProxy;
import au.com.bravitro.trademax.client.domain.trading.TransactionTypeProxy;
import au.com.bravitro.trademax.client.domain.trading.WorkingAmendOrderLineParametersProxy;
import au.com.bravitro.trademax.client.domain.trading.WorkingOrderSubmitParametersProxy;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;
import au.com.bravitro.trademax.client.domain.types.BrokerageValueTypeProxy;
import au.com.bravitro.trademax.client.domain.types.ClientOrderTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderStyleTypeProxy;
import au.com.bravitro.trademax.client.domain.types.PriceHistoryFrequencyProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.domain.types.VettingResultTypeProxy;
import au.com.bravitro.trademax.client.marketdata.support.OrderLegsUtil;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.OrderLite;
import au.com.bravitro.trademax.client.orders.OrdersData;
import au.com.bravitro.trademax.client.search.InstrumentSearch;
import au.com.bravitro.trademax.client.service.AdviceContext;
import au.com.bravitro.trademax.client.service.AdviserTradingContext;
import au.com.bravitro.trademax.client.service.AlertManagementContext;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.service.OrderFillContext;
import au.com.bravitro.trademax.client.service.CompanyContext;
import au.com.bravitro.trademax.client.service.OrderAllocationsContext;
import au.com.bravitro.trademax.client.service.OrderPadContext;
import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.support.date.DateUtil;

import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.Suggestion;
import au.com.bravitro.trademax.client.widget.alerts.price.ConditionRow;
import au.com.bravitro.trademax.client.widget.alerts.price.EditPriceVolumeAlertPresenter;
import au.com.bravitro.trademax.client.widget.messages.UserMessages;
import au.com.bravitro.trademax.client.widget.orderpad.AbstractAmendingOrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadHelperFactory;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadPresenterFactory;
import au.com.bravitro.trademax.client.widget.orderpad.direct.component.InstoFastCodeCache;
import au.com.bravitro.trademax.client.widget.orderpad.quicksubmit.component.WorkingOrderSearch;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.OrderDestinationHelper;
import au.com.bravitro.trademax.client.widget.orderpad.submit.SubmitOrderPadPresenter;

import com.dionglobal.trademax.client.protocol.TCAccount;
import com.dionglobal.trademax.client.protocol.TCAccountId;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderParamsData;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderRelationshipCreateRequest;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderRelationshipCreateResponse;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderRelationshipParamsData;
import com.dionglobal.trademax.client.protocol.TCMessage;
import com.dionglobal.trademax.client.protocol.TCOrderInstructionNewParamsData;
import com.dionglobal.trademax.client.protocol.TCOrderLeg;
import com.dionglobal.trademax.mdp.protocol.DTAccountSource;
import com.dionglobal.trademax.mdp.protocol.DTExchangeMarket;
import com.dionglobal.trademax.mdp.protocol.DTSide;
import com.dionglobal.trademax.mdp.protocol.MDPInstrumentId;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;
import com.dionglobal.trademax.shared.VersionedEntityId;
import com.google.inject.Injector;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javafx.scene.control.ComboBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The trading jobs that the stand-in server answers, each sent by the client's own contexts, searches and
 * views from the injector Start builds, signed in as demo: alerts, vetting, quick submit of a working order,
 * instruction history, brokerage and records of advice.
 */
class TradingServerJobsTest {

    /**
     * Created by signIn and stopped by stop; all tests share its session and the orders placed in
     * it.
     */
    private static SignedInClient client;
    /**
     * The client's injector; contexts, pads and data holders are taken from it as the client
     * would.
     */
    private static Injector injector;

    @BeforeAll
    static void signIn() throws Exception {
        client = SignedInClient.signIn();
        injector = client.injector;
        // OrdersData and UserMessages are initialised before any test, because the tests poll
        // getAllOrders, getUnallocatedOrders and getMessages.
        SignedInClient.onFx(() -> {
            injector.getInstance(OrdersData.class).init();
            injector.getInstance(UserMessages.class).init();
            return null;
        });
    }

    /**
     * Runs once after all tests.
     */
    @AfterAll
    static void stop() {
        client.stop();
    }

    /** Fires the request on the FX thread and gives its value. */
    @SuppressWarnings("unchecked")
    private static <T> T call(final Supplier<Request<T>> request) throws Exception {
        // Collects the request's value or failure in its futures.
        final FutureReceiver<T> receiver = new FutureReceiver<>();
        SignedInClient.onFx(() -> {
            // The request is built and fired in the same FX call.
            request.get().fire(receiver);
            return null;
        });
        // Whichever future completes first wins. A failure is turned into an AssertionError that
        // carries the server's message, so get throws it wrapped in an ExecutionException. After
        // ten seconds without an answer, get throws TimeoutException. A null value passes through,
        // which the test on an equity's underlying relies on.
        return CompletableFuture.anyOf(receiver.result, receiver.failure.thenApply(f -> {
            throw new AssertionError(f.getMessage());
        })).thenApply(value -> (T) value).get(10, TimeUnit.SECONDS);
    }

    /**
     * Runs the check on the FX thread up to 100 times, 100 ms apart, about ten seconds. It returns
     * false instead of failing, so each caller asserts on the result.
     */
    private static boolean eventually(final Supplier<Boolean> check) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (SignedInClient.onFx(check::get))
                return true;
            Thread.sleep(100);
        }
        return false;
    }

    private static <T> T proxy(final Class<T> type) throws Exception {
        // Proxies are created on the FX thread, like the property changes made to them.
        return SignedInClient.onFx(() -> EntityProxy.createProxy(type));
    }

    /**
     * A fresh account id for each caller: GENERIC source, organisation TM, account 100001. The
     * fast-code test changes the number on its own copy.
     */
    private static AccountIdProxy account() throws Exception {
        final AccountIdProxy account = proxy(AccountIdProxy.class);
        SignedInClient.onFx(() -> {
            account.accountSourceProperty().setValue(AccountSourceProxy.GENERIC);
            account.organisationCodeProperty().setValue("TM");
            account.accountNumberProperty().setValue("100001");
            return null;
        });
        return account;
    }

    /** An order of BHP as the order pad sends it. */
    private static CreateOrderParametersProxy order(final String units, final OrderStyleTypeProxy style, final String reference) throws Exception {
        // Each proxy is created by its own FX call first, and all of them are filled in one FX
        // call below.
        final CreateOrderParametersProxy order = proxy(CreateOrderParametersProxy.class);
        final OrderLegProxy leg = proxy(OrderLegProxy.class);
        final AccountIdProxy account = account();
        SignedInClient.onFx(() -> {
            // A single buy leg on instrument 101. The order is a limit buy at 30.00 with the given
            // units, style and client reference; tests change fields afterwards where they need
            // something else.
            leg.instrumentIdProperty().setValue(101);
            leg.securityCodeProperty().setValue("BHP");
            leg.sideProperty().setValue(SideTypeProxy.BUY);
            order.setAccountId(account);
            order.setExchangeMarket(ExchangeMarket.ASX);
            order.setSide(SideTypeProxy.BUY);
            order.setClientOrderType(ClientOrderTypeProxy.LIMIT);
            order.setPrice(new BigDecimal("30.00"));
            order.setUnits(new BigDecimal(units));
            order.setOrderStyle(style);
            order.setClientReference(reference);
            order.setLegs(List.of(leg));
            return null;
        });
        return order;
    }

    private static AdviserTradingContext trading() {
        return injector.getInstance(AdviserTradingContext.class);
    }

    /** The order pad's market info asks for an option's underlying to show its prices: BHPKA1's is BHP, and an equity has none. */
    @Test
    void anOptionSeriesNamesItsUnderlying() throws Exception {
        final ClientContext context = injector.getInstance(ClientContext.class);
        // Series 1101 names 101 as its underlying.
        assertEquals(101, call(() -> context.getUnderlyingInstrumentId(1101)));
        // Instrument 101 has none, so the answer is null.
        assertNull(call(() -> context.getUnderlyingInstrumentId(101)));
    }

    @Test
    void aPriceAlertThatIsMetSendsItsNotification() throws Exception {
        final AlertProxy alert = proxy(AlertProxy.class);
        final AlertConditionProxy condition = proxy(AlertConditionProxy.class);
        SignedInClient.onFx(() -> {
            condition.conditionTypeProperty().setValue(AlertConditionTypeProxy.LAST_TRADED_PRICE);
            condition.conditionOperatorProperty().setValue(AlertConditionOperatorTypeProxy.GREATER_THAN_VALUE);
            // Greater than 1 on the last traded price of instrument 102, so any last price above 1
            // meets it.
            condition.triggerValueProperty().setValue(BigDecimal.ONE);
            alert.instrumentIdProperty().setValue(102);
            alert.descriptionProperty().setValue("CBA above 1.00");
            alert.activeProperty().setValue(true);
            alert.conditionsProperty().setValue(javafx.collections.FXCollections.observableArrayList(condition));
            return null;
        });
        // Adding the alert is all the test sends; the notification must follow on its own.
        call(() -> injector.getInstance(AlertManagementContext.class).addAlert(alert));
        final UserMessages messages = injector.getInstance(UserMessages.class);
        // The notification is found by its title, which must equal the alert's description.
        assertTrue(eventually(() -> messages.getMessages().stream().anyMatch(message -> "CBA above 1.00".equals(message.getTitle()))));
    }

    /** The dialog's alert names the instrument picked, so the list shows it and Edit finds its exchange. */
    @SuppressWarnings("unchecked")
    @Test
    void theAlertDialogNamesThePickedInstrument() throws Exception {
        // The presenter, the proxies and the pick are all handled in one FX call.
        final AlertProxy alert = SignedInClient.onFx(() -> {
            final EditPriceVolumeAlertPresenter presenter = injector.getInstance(EditPriceVolumeAlertPresenter.class);
            final AlertProxy unnamed = EntityProxy.createProxy(AlertProxy.class);
            final AlertConditionProxy condition = EntityProxy.createProxy(AlertConditionProxy.class);
            condition.conditionTypeProperty().setValue(AlertConditionTypeProxy.LAST_TRADED_PRICE);
            condition.conditionOperatorProperty().setValue(AlertConditionOperatorTypeProxy.GREATER_THAN_VALUE);
            condition.triggerValueProperty().setValue(BigDecimal.TEN);
            unnamed.conditionsProperty().setValue(javafx.collections.FXCollections.observableArrayList(condition));
            // The alert given to the view has a condition but names no instrument.
            presenter.getView().setAlert(unnamed);
            // Reads the view's private field by reflection; renaming the field makes this throw
            // NoSuchFieldException.
            final Field box = presenter.getView().getClass().getDeclaredField("instrumentSuggestBox");
            box.setAccessible(true);
            ((SuggestBox<InstrumentSearchResultProxy>) box.get(presenter.getView())).selectedObjectProperty()
                    .setValue(InstrumentSearch.searchResultFromData(101, "BHP", Exchange.ASX, "BHP Group Limited"));
            // The alert read back must have taken the security code and exchange from the pick.
            return presenter.getView().getAlert();
        });
        assertEquals("BHP", alert.securityCodeProperty().getValue());
        assertEquals(Exchange.ASX, alert.exchangeProperty().getValue());
    }

    /** A shown condition row changed to Volume offers its two operators, the first chosen, without an exception. */
    @SuppressWarnings("unchecked")
    @Test
    void aConditionChangedToVolumeOffersItsOperatorsWithoutAnException() throws Exception {
        final List<Throwable> thrown = new java.util.concurrent.CopyOnWriteArrayList<>();
        final List<Object> operators = SignedInClient.onFx(() -> {
            // The FX thread's uncaught-exception handler is swapped for one that collects, so an
            // exception thrown while the selection is handled fails the test instead of only being
            // logged. The old handler is put back below.
            final Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
            Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> thrown.add(e));
            // The row's child 0 is the condition type box and child 1 the operator box, as the
            // casts below expect.
            final ConditionRow row = new ConditionRow();
            final javafx.stage.Stage stage = new javafx.stage.Stage();
            stage.setScene(new javafx.scene.Scene(row, 600, 100));
            // The row is shown in a window so that its controls are skinned and laid out as in the
            // dialog.
            stage.show();
            ((javafx.scene.control.ComboBox<AlertConditionTypeProxy>) row.getChildren().get(0)).getSelectionModel().select(AlertConditionTypeProxy.VOLUME);
            final javafx.scene.control.ComboBox<?> operator = (javafx.scene.control.ComboBox<?>) row.getChildren().get(1);
            stage.close();
            Thread.currentThread().setUncaughtExceptionHandler(handler);
            // The operators and the chosen value are read after the selection has been handled.
            return List.of(operator.getItems(), operator.getValue());
        });
        assertTrue(thrown.isEmpty(), () -> thrown.toString());
        // Exactly two operators, in this order, with the first one chosen.
        assertEquals(List.of(List.of(AlertConditionOperatorTypeProxy.GREATER_THAN_VALUE, AlertConditionOperatorTypeProxy.LESS_THAN_VALUE),
                AlertConditionOperatorTypeProxy.GREATER_THAN_VALUE), operators);
    }

    @Test
    void anOrderWithNoInstrumentSideUnitsOrLimitPriceIsRefusedWithItsReasons() throws Exception {
        // Zero units, and then the leg, side and price are removed, which leaves four missing
        // things.
        final CreateOrderParametersProxy order = order("0", OrderStyleTypeProxy.STANDARD, "EMPTY-1");
        SignedInClient.onFx(() -> {
            order.setLegs(List.of());
            order.setSide(null);
            order.setPrice(null);
            return null;
        });
        // Refused orders still come back as a result: the status is ERROR, with one message for
        // each reason.
        final TradingResultProxy result = call(() -> trading().createOrder(order));
        assertEquals(VettingResultTypeProxy.ERROR, result.instructionResultProperty().getValue().statusProperty().getValue());
        assertEquals(4, result.instructionResultProperty().getValue().messagesProperty().size());
    }

    /**
     * As the conditional order pad sends an empty one, and one of only a trigger instrument and units: refused, with the reasons the
     * pad's result table lists (no orders; no trigger price, no order instrument, no side and, for its limit order, no price).
     */
    @Test
    void anEmptyOrIncompleteConditionalOrderIsRefusedWithItsReasons() throws Exception {
        // An empty relationship has one reason: it holds no orders.
        assertEquals(1, conditionalRefusals(TCConditionalOrderRelationshipParamsData.newBuilder()));
        // One conditional order with only instrument 101 and 10 units has four reasons.
        assertEquals(4, conditionalRefusals(TCConditionalOrderRelationshipParamsData.newBuilder().addConditionalOrder(TCConditionalOrderParamsData.newBuilder()
                .setInstrumentId(101).setOrderInstructionNewParams(TCOrderInstructionNewParamsData.newBuilder().setUnits(DataTypeUtils.encodeBigDecimal(BigDecimal.TEN))))));
    }

    /** The number of reasons the stand-in refuses the conditional order for; fails when it is created. */
    private static int conditionalRefusals(final TCConditionalOrderRelationshipParamsData.Builder relationship) throws Exception {
        // The creation must fail, and the count of code-and-message entries is the number of
        // reasons.
        final TCConditionalOrderRelationshipCreateResponse response = createConditional(relationship);
        assertFalse(response.getSuccess());
        return response.getCodeAndMessageCount();
    }

    /** Sends the conditional order relationship as the conditional order pad does, and gives the answer. */
    private static TCConditionalOrderRelationshipCreateResponse createConditional(final TCConditionalOrderRelationshipParamsData.Builder relationship)
            throws Exception {
        // Sends the request through the client's handler, as the conditional order pad does,
        // instead of through a context.
        final ClientHandler clientHandler = injector.getInstance(ClientHandler.class);
        final CompletableFuture<TCMessage> answered = new CompletableFuture<>();
        SignedInClient.onFx(() -> {
            // prepareMessage gives a builder of the given type; the relationship is set on it and
            // the message is built and sent.
            clientHandler.sendRequest(clientHandler.prepareMessage(TCMessage.MessageType.CONDITIONAL_ORDER_RELATIONSHIP_CREATE_REQUEST)
                    .setConditionalOrderRelationshipCreateRequest(TCConditionalOrderRelationshipCreateRequest.newBuilder()
                            .setConditionalOrderRelationship(relationship))
                    .build(), (RequestResponseHandler) answered::complete);
            return null;
        });
        // Waits up to ten seconds and takes the creation response out of the message.
        return answered.get(10, TimeUnit.SECONDS).getConditionalOrderRelationshipCreateResponse();
    }

    /**
     * The limit buy that a triggered conditional order places, its leg as the conditional pad sends it (instrument and side), shows
     * as BHP.ASX in Order History's and Order Instruction History's security column.
     */
    @Test
    void theOrderThatAConditionalOrderPlacesShowsItsLegInTheHistories() throws Exception {
        // A limit buy of 10 at 45.00 for account TM 100001 on the ASX, with reference COND-1 and
        // one buy leg on 101, as the pad sends it.
        final TCOrderInstructionNewParamsData.Builder order = TCOrderInstructionNewParamsData.newBuilder().setAccount(TCAccount.newBuilder()
                .setAccountId(TCAccountId.newBuilder().setAccountSource(DTAccountSource.GENERIC).setOrganisationCode("TM").setAccountNumber("100001")))
                .setExchangeMarket(DTExchangeMarket.EXCHANGE_MARKET_ASX).setSide(DTSide.BUY).setUnits(DataTypeUtils.encodeBigDecimal(BigDecimal.TEN))
                .setPrice(DataTypeUtils.encodeBigDecimal(new BigDecimal("45.00"))).setClientReference("COND-1").addLeg(TCOrderLeg.newBuilder().setInstrumentId(MDPInstrumentId.newBuilder().setId(101)).setSide(DTSide.BUY));
        // The conditional order on 101 has a reference price of 0.01; the test expects it to be
        // created and then to place its order.
        assertTrue(createConditional(TCConditionalOrderRelationshipParamsData.newBuilder().addConditionalOrder(TCConditionalOrderParamsData.newBuilder()
                .setInstrumentId(101).setReferencePrice(DataTypeUtils.encodeBigDecimal(new BigDecimal("0.01"))).setOrderInstructionNewParams(order))).getSuccess());
        // Waits until the placed order reaches OrdersData under its reference.
        assertTrue(eventually(() -> injector.getInstance(OrdersData.class).getAllOrders().stream().anyMatch(o -> "COND-1".equals(o.getClientReference()))));
        final OrderHistoryCriteriaProxy criteria = proxy(OrderHistoryCriteriaProxy.class);
        final OrderInstructionHistoryCriteriaProxy instructionCriteria = proxy(OrderInstructionHistoryCriteriaProxy.class);
        SignedInClient.onFx(() -> {
            criteria.clientReferenceProperty().setValue("COND-1");
            instructionCriteria.clientReferenceProperty().setValue("COND-1");
            return null;
        });
        final ClientContext context = injector.getInstance(ClientContext.class);
        // Both histories are searched by the same reference, and the first row of each is checked.
        final OrderHistoryBeanProxy placed = call(() -> context.findForOrderHistory(criteria, 10)).get(0);
        final OrderInstructionHistoryBeanProxy instruction = call(() -> context.findOrderInstructionHistory(instructionCriteria, 10)).get(0);
        // The converted legs give the security-and-exchange code that the history columns show.
        assertEquals("BHP.ASX", SignedInClient.onFx(() -> OrderLegsUtil.convert(placed).getValue().getLegs().get(0).getSecurityAndExchangeCode()));
        assertEquals("BHP.ASX", SignedInClient.onFx(() -> OrderLegsUtil.convert(instruction).getValue().getLegs().get(0).getSecurityAndExchangeCode()));
    }

    /** Placed adviser-working from the pad, the order is offered by quick submit's search, and its line goes to the market. */
    @Test
    void anAdviserWorkingOrderIsQuickSubmitted() throws Exception {
        // 500 units placed adviser-working, so the order waits with the adviser until a line is
        // sent to the market.
        final CreateOrderParametersProxy working = order("500", OrderStyleTypeProxy.ADVISER_WORKING, "qswork");
        call(() -> trading().createOrder(working));
        assertTrue(eventually(() -> injector.getInstance(OrdersData.class).getAllOrders().stream().anyMatch(o -> "qswork".equals(o.getClientReference()))));
        final CompletableFuture<List<?>> found = new CompletableFuture<>();
        SignedInClient.onFx(() -> {
            // The quick-submit search is built directly on the client's OrdersData and AppContext,
            // and its callback completes the future with the suggestions.
            new WorkingOrderSearch(injector.getInstance(OrdersData.class), injector.getInstance(AppContext.class))
                    .findMatches("qswork", 10, (query, response) -> found.complete(response.getSuggestions()));
            return null;
        });
        // The first suggestion's underlying object is the working order.
        final OrderLite order = (OrderLite) ((Suggestion<?>) found.get(10, TimeUnit.SECONDS).get(0)).getUnderlyingObject();
        assertEquals(Order.OrderStyleType.ADVISER_WORKING, order.getOrderStyleType());
        final WorkingOrderSubmitParametersProxy line = proxy(WorkingOrderSubmitParametersProxy.class);
        SignedInClient.onFx(() -> {
            // A line of 200 of the 500 units at 30.00 is sent to the market.
            line.setOrderId(order.getVersionedEntityId());
            line.setUnits(new BigDecimal("200"));
            line.setPrice(new BigDecimal("30.00"));
            return null;
        });
        assertEquals(VettingResultTypeProxy.OK, call(() -> trading().workingSubmitOrderV2(line)).instructionResultProperty().getValue().statusProperty().getValue());
        // compareTo is used instead of equals so that a different scale, such as 200 and 200.00,
        // still matches.
        assertTrue(eventually(() -> injector.getInstance(OrdersData.class).getAllOrders().stream()
                .anyMatch(o -> "qswork".equals(o.getClientReference()) && new BigDecimal("200").compareTo(o.getUnitsInMarket()) == 0)));
        // The working amend pad's units are the line's: the market holds them, the order keeps its own.
        final WorkingAmendOrderLineParametersProxy amend = proxy(WorkingAmendOrderLineParametersProxy.class);
        SignedInClient.onFx(() -> {
            // The order is found again from OrdersData, so the amend uses the id held after the
            // line was sent.
            amend.setOrderId(injector.getInstance(OrdersData.class).getAllOrders().stream().filter(o -> "qswork".equals(o.getClientReference())).findFirst()
                    .orElseThrow().getVersionedEntityId());
            amend.setUnits(new BigDecimal("150"));
            amend.setPrice(new BigDecimal("30.00"));
            return null;
        });
        call(() -> trading().workingAmendOrderLineV2(amend));
        // 150 units in the market after the amend, while the order's own units stay at 500.
        assertTrue(eventually(() -> injector.getInstance(OrdersData.class).getAllOrders().stream().anyMatch(o -> "qswork".equals(o.getClientReference())
                && new BigDecimal("150").compareTo(o.getUnitsInMarket()) == 0 && new BigDecimal("500").compareTo(o.getUnits()) == 0)));
    }

    /** Tick line up or down on a working order's line opens its pad. */
    @Test
    void theWorkingTickLinePadOpens() throws Exception {
        assertNotNull(SignedInClient.onFx(() -> injector.getInstance(OrderPadPresenterFactory.class).getWorkingTickLineOrderPadPresenter()));
    }

    /**
     * The operator's Submit Order pad whose submit the server fails gives its buttons back, so the user can submit again: on filled order 502,
     * and the TMC pad on a two-leg order that is cancelled while the pad is open.
     */
    @Test
    void aFailedOperatorSubmitGivesThePadsButtonsBack() throws Exception {
        final OrderPadPresenterFactory pads = injector.getInstance(OrderPadPresenterFactory.class);
        // The pad opens on JC-7, order 502, and submits with no prior step; the submit fails
        // because the order is filled.
        assertTrue(buttonsBackAfterFailedSubmit(SignedInClient.onFx(pads::getSubmitOrderPadPresenter), "JC-7", "#submitButton", () -> null,
                SubmitOrderPadPresenter::submitOrder));
        final CreateOrderParametersProxy combination = order("100", OrderStyleTypeProxy.STANDARD, "TMC-FAIL");
        final OrderLegProxy bought = proxy(OrderLegProxy.class), sold = proxy(OrderLegProxy.class);
        SignedInClient.onFx(() -> {
            // Two legs, one of each: buy 101 and sell 1101, each at ratio 1. The order side is
            // cleared and the transaction type is DEBIT.
            bought.instrumentIdProperty().setValue(101);
            bought.sideProperty().setValue(SideTypeProxy.BUY);
            bought.ratioProperty().setValue(1);
            sold.instrumentIdProperty().setValue(1101);
            sold.sideProperty().setValue(SideTypeProxy.SELL);
            sold.ratioProperty().setValue(1);
            combination.setLegs(List.of(bought, sold));
            combination.setSide(null);
            combination.setTransactionType(TransactionTypeProxy.DEBIT);
            return null;
        });
        call(() -> trading().createOrder(combination));
        // Waits until the combination order is in OrdersData, because the pad is opened on it.
        assertTrue(eventually(() -> injector.getInstance(OrdersData.class).getAllOrders().stream().anyMatch(o -> "TMC-FAIL".equals(o.getClientReference()))));
        final CancelOrderParametersProxy cancel = proxy(CancelOrderParametersProxy.class);
        // The order is cancelled while its TMC pad is open, so the submit that follows fails.
        assertTrue(buttonsBackAfterFailedSubmit(SignedInClient.onFx(pads::getTMCSubmitOrderPadPresenter), "TMC-FAIL", "#submitPayButton", () -> {
            SignedInClient.onFx(() -> {
                cancel.setOrderId(injector.getInstance(OrdersData.class).getAllOrders().stream().filter(o -> "TMC-FAIL".equals(o.getClientReference()))
                        .findFirst().orElseThrow().getVersionedEntityId());
                return null;
            });
            // The cancel goes through call, which waits for its answer before the submit.
            return call(() -> trading().cancelOrder(cancel));
        }, pad -> pad.submitOrder(TransactionTypeProxy.DEBIT)));
    }

    /** Opens the pad on the order of the reference, then submits from it, and tells whether its button is enabled again after the failure. */
    private static <P extends AbstractAmendingOrderPadPresenter<?>> boolean buttonsBackAfterFailedSubmit(final P pad, final String reference,
            final String button, final java.util.concurrent.Callable<?> beforeSubmit, final java.util.function.Consumer<P> submit) throws Exception {
        SignedInClient.onFx(() -> {
            // start takes the full Order of the OrderLite, with null as its second argument.
            pad.start(injector.getInstance(OrdersData.class).getAllOrders().stream().filter(o -> reference.equals(o.getClientReference())).findFirst()
                    .orElseThrow().getOrder(), null);
            return null;
        });
        // Polls until the pad's dialog stage exists and is showing.
        assertTrue(eventually(() -> pad.getDialogStage() != null && pad.getDialogStage().isShowing()));
        // Runs on the test thread, not the FX thread, so it can use onFx and call itself.
        beforeSubmit.call();
        // The button is looked up in the same FX call as the submit.
        final javafx.scene.Node submitButton = SignedInClient.onFx(() -> {
            submit.accept(pad);
            return pad.getView().asNode().lookup(button);
        });
        // The button must become enabled again within about ten seconds.
        final boolean back = eventually(() -> !submitButton.isDisable());
        SignedInClient.onFx(() -> {
            // Dismissed before returning, so the next pad starts with no open dialog.
            pad.dismiss();
            return null;
        });
        return back;
    }

    /** Amended to more units as the amend pad sends it, a standard order has them all in the market; an amend to no units is refused. */
    @Test
    void anAmendedOrderHasItsNewUnitsInTheMarket() throws Exception {
        final CreateOrderParametersProxy placed = order("100", OrderStyleTypeProxy.STANDARD, "AMEND-1");
        // A standard limit buy of 100 under reference AMEND-1.
        call(() -> trading().createOrder(placed));
        assertTrue(eventually(() -> injector.getInstance(OrdersData.class).getAllOrders().stream().anyMatch(o -> "AMEND-1".equals(o.getClientReference()))));
        final OrderLite order = injector.getInstance(OrdersData.class).getAllOrders().stream().filter(o -> "AMEND-1".equals(o.getClientReference())).findFirst().get();
        final AmendOrderParametersProxy amend = proxy(AmendOrderParametersProxy.class);
        SignedInClient.onFx(() -> {
            amend.setOrderId(order.getVersionedEntityId());
            // An amend to zero units, sent first, must be refused with ERROR.
            amend.setUnits(BigDecimal.ZERO);
            return null;
        });
        assertEquals(VettingResultTypeProxy.ERROR, call(() -> trading().amendOrder(amend)).instructionResultProperty().getValue().statusProperty().getValue());
        SignedInClient.onFx(() -> {
            // The same amend proxy is then sent again with 150 units, more than the 100 placed.
            amend.setUnits(new BigDecimal("150"));
            return null;
        });
        call(() -> trading().amendOrder(amend));
        // The order must show all 150 units in the market.
        assertTrue(eventually(() -> injector.getInstance(OrdersData.class).getAllOrders().stream()
                .anyMatch(o -> "AMEND-1".equals(o.getClientReference()) && new BigDecimal("150").compareTo(o.getUnitsInMarket()) == 0)));
    }

    /** Today's instructions of an order are listed with their events; a range of earlier days lists none. */
    @Test
    void anOrdersInstructionsAreListedInItsDateRange() throws Exception {
        final CreateOrderParametersProxy order = order("100", OrderStyleTypeProxy.STANDARD, "HIST-1");
        final TradingResultProxy placed = call(() -> trading().createOrder(order));
        // The order number from the creation result is used for the audit events.
        final int number = placed.instructionResultProperty().getValue().orderIdProperty().getValue().getId();
        final OrderInstructionHistoryCriteriaProxy criteria = proxy(OrderInstructionHistoryCriteriaProxy.class);
        SignedInClient.onFx(() -> {
            criteria.clientReferenceProperty().setValue("HIST-1");
            // The range covers the last 24 hours, so today's instruction falls inside it.
            criteria.fromDateProperty().setValue(new Date(System.currentTimeMillis() - 86_400_000L));
            criteria.toDateProperty().setValue(new Date());
            return null;
        });
        final ClientContext context = injector.getInstance(ClientContext.class);
        final List<OrderInstructionHistoryBeanProxy> today = call(() -> context.findOrderInstructionHistory(criteria, 10));
        // One order placed gives one instruction and one audit event.
        assertEquals(1, today.size());
        assertEquals(1, call(() -> context.getOrderAuditEvent(number)).size());
        SignedInClient.onFx(() -> {
            // A range from four days ago to two days ago ends before the order was placed.
            criteria.fromDateProperty().setValue(new Date(System.currentTimeMillis() - 4 * 86_400_000L));
            criteria.toDateProperty().setValue(new Date(System.currentTimeMillis() - 2 * 86_400_000L));
            return null;
        });
        assertTrue(call(() -> context.findOrderInstructionHistory(criteria, 10)).isEmpty());
    }

    /** Order History lists today's seed orders for the range up to today, and no order for a range of earlier days. */
    @Test
    void orderHistoryListsTheOrdersOfItsDateRange() throws Exception {
        final OrderHistoryCriteriaProxy criteria = proxy(OrderHistoryCriteriaProxy.class);
        SignedInClient.onFx(() -> {
            // The last 24 hours, which hold today's seed orders.
            criteria.fromDateProperty().setValue(new Date(System.currentTimeMillis() - 86_400_000L));
            criteria.toDateProperty().setValue(new Date());
            return null;
        });
        final ClientContext context = injector.getInstance(ClientContext.class);
        // Order number 501 must be among those found.
        assertTrue(call(() -> context.findForOrderHistory(criteria, 501)).stream().anyMatch(order -> order.orderNumberProperty().get() == 501));
        SignedInClient.onFx(() -> {
            // From fourteen days ago to four days ago: no order is dated in it.
            criteria.fromDateProperty().setValue(new Date(System.currentTimeMillis() - 14 * 86_400_000L));
            criteria.toDateProperty().setValue(new Date(System.currentTimeMillis() - 4 * 86_400_000L));
            return null;
        });
        assertTrue(call(() -> context.findForOrderHistory(criteria, 501)).isEmpty());
    }

    /** Fills History asked for an order number lists that order's fills only: order 502's, and none of the open order 501. */
    @Test
    void fillsHistoryFindsTheFillsOfTheOrderNumberGiven() throws Exception {
        final OrderFillContext fills = injector.getInstance(OrderFillContext.class);
        // Fills asked for order 502, with 101 as the last argument.
        final List<OrderFillProxy> found = call(() -> fills.getLiteOrderFills(null, false, false, null, 502, null, null, 101));
        assertFalse(found.isEmpty());
        // Every fill found must belong to market order 502.
        assertTrue(found.stream().allMatch(fill -> fill.marketOrderProperty().getValue().idProperty().getValue() == 502));
        // Order 501 is open and has no fills.
        assertTrue(call(() -> fills.getLiteOrderFills(null, false, false, null, 501, null, null, 101)).isEmpty());
    }

    /** One per cent of 200 at $44.50 is $89.00, GST $8.90 on it; the minimum of $19.95 holds for a smaller amount. */
    @Test
    void brokerageIsWorkedOutFromTheOrder() throws Exception {
        final OrderLegBrokerageBeanProxy leg = proxy(OrderLegBrokerageBeanProxy.class);
        SignedInClient.onFx(() -> {
            // One per cent of the value, with a minimum of 19.95.
            leg.brokerageValueProperty().setValue(BigDecimal.ONE);
            leg.brokerageValueTypeProperty().setValue(BrokerageValueTypeProxy.PERCENTAGE);
            leg.minimumBrokerageProperty().setValue(new BigDecimal("19.95"));
            return null;
        });
        final OrderPadContext pad = injector.getInstance(OrderPadContext.class);
        final AccountIdProxy account = account();
        // Buy 200 at 44.50: a value of 8,900.00, commission 89.00, GST a tenth of that at 8.90,
        // total 8,900.00 + 89.00 + 8.90 = 8,997.90.
        OrderPadBrokerageCalculationProxy estimate = call(() -> pad.getBrokerageEstimate(account, SideTypeProxy.BUY, null, new BigDecimal("200"), new BigDecimal("44.50"), leg));
        assertEquals(0, new BigDecimal("89.00").compareTo(estimate.commissionProperty().getValue()));
        assertEquals(0, new BigDecimal("8997.90").compareTo(estimate.totalValueProperty().getValue()));
        // Sell 10 at 44.50: a value of 445.00. One per cent is 4.45, under the minimum, so
        // commission is 19.95. GST is 1.995, shown as 2.00, and the total is 445.00 − 19.95 − 2.00
        // = 423.05.
        estimate = call(() -> pad.getBrokerageEstimate(account, SideTypeProxy.SELL, null, new BigDecimal("10"), new BigDecimal("44.50"), leg));
        assertEquals(0, new BigDecimal("19.95").compareTo(estimate.commissionProperty().getValue()));
        assertEquals(0, new BigDecimal("423.05").compareTo(estimate.totalValueProperty().getValue()));
    }

    /** The Direct Market Order pad's fast codes: a fetch that the server fails reaches the receiver that asked for them as that failure. */
    @Test
    void aFailedFastCodeFetchReachesItsReceiver() throws Exception {
        final OrderPadContext pad = injector.getInstance(OrderPadContext.class);
        final AccountIdProxy unknown = account();
        SignedInClient.onFx(() -> {
            // Account 999999 is one the server does not know, so a request for it fails.
            unknown.accountNumberProperty().setValue("999999");
            return null;
        });
        // The server fails the fetch as it fails any call, here one for an account that it does not know.
        final InstoFastCodeCache cache = new InstoFastCodeCache(() -> (OrderPadContext) Proxy.newProxyInstance(OrderPadContext.class.getClassLoader(),
                new Class<?>[] { OrderPadContext.class }, (proxy, method, arguments) -> pad.getAccountDetails(unknown)));
        final FutureReceiver<List<InstoFastCodeProxy>> receiver = new FutureReceiver<>();
        SignedInClient.onFx(() -> {
            // loadData runs on the FX thread and reports to the receiver.
            cache.loadData(receiver);
            return null;
        });
        // The failure future must complete within ten seconds; a missing failure ends in a
        // timeout.
        assertNotNull(receiver.failure.get(10, TimeUnit.SECONDS));
    }

    /** The watch list's second stock has its overview and history, share ratios and returns. */
    @Test
    void theSecondStocksCompanyScreensAnswer() throws Exception {
        final CompanyContext company = injector.getInstance(CompanyContext.class);
        // The company's description, share ratios and rolling returns are asked by the second
        // stock's code; each must hold data.
        assertFalse(call(() -> company.getCompanyDescription("CBA")).historyProperty().get().isEmpty());
        assertFalse(call(() -> company.getShareRatio("CBA")).getShareRatioItemList().isEmpty());
        assertEquals("118.40", call(() -> company.getRollingReturns("CBA")).closePriceProperty().get());
    }

    /** Monthly prices, asked to the end of the month as the widget asks, date no row after today. */
    @Test
    void noMonthlyPriceIsDatedAfterToday() throws Exception {
        // The end of the current month, which is after today unless today is its last day. The
        // window starts 90 days earlier.
        final Date to = DateUtil.endOfMonth(new Date());
        final List<HistoricalPriceProxy> months = call(() -> injector.getInstance(CompanyContext.class).getHistoricPriceData("CBA",
                new Date(to.getTime() - 90 * 86_400_000L), to, PriceHistoryFrequencyProxy.MONTHLY, false));
        // Each row's date is compared with the time at the check; none may be later.
        assertTrue(months.stream().noneMatch(month -> month.priceDateProperty().get().after(new Date())));
    }

    @Test
    void recordedAdviceShowsInRoaHistory() throws Exception {
        // An advice proxy with no fields set is enough to record.
        final AdviceBeanProxy advice = proxy(AdviceBeanProxy.class);
        final AccountIdProxy account = account();
        // Recorded for the demo account on instrument 101 today, with a contact name that the
        // search below matches.
        call(() -> injector.getInstance(AdviceContext.class).recordAdvice(account, "R. Client", 101, new Date(), advice));
        final RecordOfAdviceCriteriaProxy criteria = proxy(RecordOfAdviceCriteriaProxy.class);
        SignedInClient.onFx(() -> {
            // The last 24 hours, which hold the record just made.
            criteria.fromDateProperty().setValue(new Date(System.currentTimeMillis() - 86_400_000L));
            criteria.toDateProperty().setValue(new Date());
            return null;
        });
        final List<RoaHistoryBeanProxy> records = call(() -> injector.getInstance(ClientContext.class).findRecordsOfAdvice(criteria, 10));
        // The record is found by the contact name given.
        assertTrue(records.stream().anyMatch(record -> "R. Client".equals(record.contactProperty().getValue())));
    }

    /**
     * A filled bulk order is unallocated till its allocations are posted; the allocations saved come back, and posting more units than it
     * filled is refused with the reason.
     */
    @Test
    void aFilledBulkOrderIsAllocatedToClientAccounts() throws Exception {
        final CreateOrderParametersProxy bulk = order("300", OrderStyleTypeProxy.STANDARD, "BULK-1");
        SignedInClient.onFx(() -> {
            // 300 units at 60.00, marked as a bulk order.
            bulk.setBulkOrder(true);
            bulk.setPrice(new BigDecimal("60.00"));
            return null;
        });
        call(() -> trading().createOrder(bulk));
        // The list is kept and polled, so the test relies on OrdersData updating this same list as
        // orders fill and are allocated.
        final List<OrderLite> unallocated = injector.getInstance(OrdersData.class).getUnallocatedOrders();
        // Waits until the order is unallocated with all 300 units filled.
        assertTrue(eventually(() -> unallocated.stream().anyMatch(o -> "BULK-1".equals(o.getClientReference()) && o.getFilledUnits().intValue() == 300)));
        final VersionedEntityId<OrderProxy> id = unallocated.stream().filter(o -> "BULK-1".equals(o.getClientReference())).findFirst().get().getVersionedEntityId();
        final AccountProxy account = proxy(AccountProxy.class);
        // Two allocations of 200 to the same account, 400 in all, more than the 300 filled.
        final OrderAllocationBeanProxy first = proxy(OrderAllocationBeanProxy.class), second = proxy(OrderAllocationBeanProxy.class);
        final AccountIdProxy accountId = account();
        SignedInClient.onFx(() -> {
            account.accountIdProperty().setValue(accountId);
            first.accountProperty().setValue(account);
            first.unitsProperty().setValue(new BigDecimal("200"));
            second.accountProperty().setValue(account);
            second.unitsProperty().setValue(new BigDecimal("200"));
            return null;
        });
        final OrderAllocationsContext allocations = injector.getInstance(OrderAllocationsContext.class);
        // Saving does not check units against the fill; both allocations come back.
        call(() -> allocations.updateOrderAllocations(id, List.of(first, second)));
        assertEquals(2, call(() -> allocations.getOrderAllocationsAndOrderAdvice(id)).orderAllocationsProperty().size());
        // Posting 400 against 300 filled is refused, and the message gives both numbers.
        assertEquals("Only 300 units of the order are filled; 400 are allocated", call(() -> allocations.submitOrderAllocations(id, List.of(first, second))));
        SignedInClient.onFx(() -> {
            // 200 + 100 = 300, equal to the fill.
            second.unitsProperty().setValue(new BigDecimal("100"));
            return null;
        });
        // A null answer means the allocations were posted.
        assertEquals(null, call(() -> allocations.submitOrderAllocations(id, List.of(first, second))));
        // Once posted, the order leaves the unallocated list.
        assertTrue(eventually(() -> unallocated.stream().noneMatch(o -> "BULK-1".equals(o.getClientReference()))));
    }

    /** An order pad's validity that Submit and Repeat or Clear empties is given its default again when the pad's fields are reset. */
    @Test
    void anOrderPadsClearedValidityIsGivenItsDefaultAgain() throws Exception {
        final OrderPadDefaultsRequestParamProxy parameters = proxy(OrderPadDefaultsRequestParamProxy.class);
        final AccountIdProxy account = account();
        SignedInClient.onFx(() -> {
            parameters.accountIdProperty().setValue(account);
            parameters.exchangeMarketProperty().setValue(ExchangeMarket.ASX);
            return null;
        });
        // The pad defaults for the demo account on the ASX, fetched as the order pad fetches them.
        final OrderPadDefaultsProxy defaults = call(() -> injector.getInstance(OrderPadContext.class).getDefaults(parameters));
        final List<Order.TimeValidityType> shown = SignedInClient.onFx(() -> {
            final ComboBox<Order.TimeValidityType> validity = new ComboBox<>();
            // The validity box is the fifth argument; the other boxes and the date field are built
            // only so the helper can be made.
            final OrderDestinationHelper helper = injector.getInstance(OrderPadHelperFactory.class).newOrderTypeHelper(new ComboBox<>(), new ComboBox<>(),
                    new ComboBox<>(), new ComboBox<>(), validity, new DateTextField(), null, () -> { });
            // Applying the defaults sets the validity box to its default.
            helper.configureDefaultValues(defaults);
            final Order.TimeValidityType first = validity.getValue();
            // Clearing the value stands for what Submit and Repeat or Clear leave behind.
            validity.setValue(null);
            helper.resetFields();
            return Arrays.asList(first, validity.getValue());
        });
        // A default must exist, and the reset must restore that same default.
        assertNotNull(shown.get(0));
        assertEquals(shown.get(0), shown.get(1));
    }
}
