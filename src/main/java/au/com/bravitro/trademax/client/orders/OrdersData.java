/*
 * Keeps the client's in-memory set of orders, fed by streamed order and purge messages, and turns
 * changes into user notifications and attention events. The constructor only subscribes to
 * messages, while init() builds allOrders and its filtered views and then requests the initial
 * snapshot. Because the handlers add to and remove from allOrders, init() must run before any
 * message is handled. Each order is kept by id in ordersIndex, added once to the sorted allOrders
 * list, and mapped from each of its market order ids in ordersByMarketIdIndex. Notices for an
 * existing order come from comparing its state just before and just after the update.
 */
package au.com.bravitro.trademax.client.orders;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;
import au.com.bravitro.trademax.client.attention.UserAttentionEvent;
import au.com.bravitro.trademax.client.attention.UserAttentionType;
import au.com.bravitro.trademax.client.connect.ClientSession;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.events.OrdersDataCompleteEvent;
import au.com.bravitro.trademax.client.jfx.FilteredTransformList;
import au.com.bravitro.trademax.client.jfx.SortedObservableList;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentPriceDataSubscriptionManager;
import au.com.bravitro.trademax.client.notifications.NotificationManager;
import au.com.bravitro.trademax.client.support.date.DateUtil;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;

import com.dionglobal.trademax.client.protocol.TCMessage;
import com.dionglobal.trademax.client.protocol.TCOrderData;
import com.dionglobal.trademax.client.protocol.TCOrderInstruction;
import com.dionglobal.trademax.client.protocol.TCPurgeOrder;
import com.dionglobal.trademax.client.protocol.TCStreamingOrdersData;
import com.dionglobal.trademax.client.protocol.TCStreamingOrdersSubscribeResponse;
import com.dionglobal.trademax.common.util.BigDecimalUtils;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

@Singleton
public class OrdersData {

    /**
     * Window used by expiringOrders: an order whose expiry day ends less than this far ahead, that
     * is 3 × 24 × 3600 × 1000 = 259,200,000 ms, counts as expiring.
     */
    private static final long THREE_DAYS_IN_MILLISECONDS = TimeUnit.DAYS.toMillis(3);

    /**
     * Title passed with every order and trade notification this class shows.
     */
    public static final String HEADING = "Order Notification";

    /**
     * Static description of the System.currentTimeMillis call site. It is set by ajc$preClinit and
     * used to build the join point in the expiringOrders filter.
     */
    private static JoinPoint.StaticPart ajc$tjp_0;

    static {
        // Runs once when the class loads, so the static part is ready before any filter evaluates.
        ajc$preClinit();
    }

    private final Logger logger = Logger.getLogger(getClass().getName());

    private final ClientSession clientSession;

    private final EventBus eventBus;

    private final AppContext appContext;

    private final InstrumentPriceDataSubscriptionManager instrumentPriceDataSubscriptionManager;

    private final NotificationManager notificationManager;

    /**
     * Lookup by order id. An id present here marks the order as live: the price subscriber checks
     * it and processPurge removes it.
     */
    private final Map<Integer, OrderLite> ordersIndex = new HashMap<>();

    /**
     * Maps each exchange market order id to one order. It is observable so holders of
     * getOrdersByMarketIdIndex can watch it. Entries are written by processOrderUpdate and removed
     * on purge only while they still point to the purged order.
     */
    private final ObservableMap<MarketOrderId, OrderLite> ordersByMarketIdIndex =
            FXCollections.observableHashMap();

    private final XRefLookup xRefLookup;

    /**
     * Sorted source list for every filtered view below, ordered by OrderLite.ID_COMPARATOR. It
     * stays null until init() calls initLists.
     */
    private SortedObservableList<OrderLite> allOrders;

    private ObservableList<OrderLite> openOrders;

    private ObservableList<OrderLite> completedOrders;

    private ObservableList<OrderLite> expiringOrders;

    /**
     * Operator-only view of orders pending the operator. It is an empty list for users who are not
     * operators.
     */
    private ObservableList<OrderLite> operatorOrders;

    private ObservableList<OrderLite> workingOrders;

    private ObservableList<OrderLite> unallocatedOrders;

    /**
     * Authoriser-only view of orders pending authorisation. It is an empty list for users who are
     * not authorisers.
     */
    private ObservableList<OrderLite> authoriserOrders;

    private ObservableList<OrderLite> operatorClaimedWorkingOrdersForTable;

    private ObservableList<OrderLite> operatorClaimedWorkingOrdersForCount;

    private ObservableList<OrderLite> operatorUnclaimedWorkingOrders;

    // Constructor

    @Inject
    public OrdersData(
            ClientSession clientSession,
            EventBus eventBus,
            AppContext appContext,
            InstrumentPriceDataSubscriptionManager instrumentPriceDataSubscriptionManager,
            NotificationManager notificationManager,
            XRefLookup xRefLookup) {

        this.clientSession = clientSession;
        this.eventBus = eventBus;
        this.appContext = appContext;
        this.instrumentPriceDataSubscriptionManager = instrumentPriceDataSubscriptionManager;
        this.notificationManager = notificationManager;
        this.xRefLookup = xRefLookup;

        // The subscribe-response flag marks messages that continue the initial snapshot. Orders in
        // those messages are processed without any notification.
        clientSession.subscribe(TCMessage.MessageType.STREAMING_ORDERS_DATA, (final TCMessage message) ->
                processOrdersMessage(message.getStreamingOrdersData(), message.hasStreamingOrdersSubscribeResponse()));

        clientSession.subscribe(TCMessage.MessageType.PURGE_ORDER, (final TCMessage message) ->
                processPurge(message.getPurgeOrder()));
    }

    /**
     * Drops a purged order from the id index, allOrders, xRefLookup and the market-id index. An id
     * that is not in ordersIndex does nothing.
     */
    public void processPurge (final TCPurgeOrder purgeOrder) {

        int orderId = purgeOrder.getOrderId();

        OrderLite order = ordersIndex.remove(orderId);

        if (order != null) {
            // remove from collections
            allOrders.remove(order);
            xRefLookup.remove(order);
            order.dispose();
            // remove from index
            for (MarketOrderLite marketOrder : order.getMarketOrders() ) {
                for (MarketOrderId marketOrderId: marketOrder.getMarketOrderIds()) {
                    // The two-argument remove deletes the entry only if it still maps to this
                    // order, so a market id now owned by another order keeps its mapping.
                    ordersByMarketIdIndex.remove(marketOrderId, order);
                }
            }
        }
    }

    // Methods

    private void processOrdersMessage(
            final TCStreamingOrdersData streamingOrdersData,
            final boolean subscribeResponseContinuation) {

        List<TCOrderData> orders = streamingOrdersData.getOrderDataList();

        for (TCOrderData order : orders) {
            // A notice needs both a live message (not a snapshot continuation) and
            // shouldNotifyUser. For example, an update arriving inside the subscribe response
            // never notifies.
            boolean notify = !subscribeResponseContinuation && shouldNotifyUser(order);
            processOrderUpdate(order, notify);
        }
    }

    /**
     * Applies one order snapshot. For a new id it creates, indexes and announces an OrderLite. For
     * a known id it updates in place and announces only what differs between before and after. In
     * both cases the order's market order ids are then merged into ordersByMarketIdIndex.
     */
    public void processOrderUpdate (final TCOrderData orderData, final boolean notify) {

        OrderLite order;

        int orderId = orderData.getOrderId();

        order = ordersIndex.get(orderId);

        if (order == null) {

            order = new OrderLite(orderId);

            // The order is indexed before the price subscription is made, so the subscriber's
            // containsKey check treats it as live.
            ordersIndex.put(orderId, order);

            // Data is filled in before xRefLookup and allOrders receive the order, so both see the
            // populated fields.
            order.updateFromOrderData(orderData);
            xRefLookup.add(order);
            allOrders.add(order);

            final OrderLite finalOrder = order;

            // Only orders with an instrument id subscribe to price data. The key combines the
            // instrument id, exchange market and currency.
            if (order.getInstrumentId() != null) {

                final InstrumentCode instrumentCode =
                        new InstrumentCode(order.getInstrumentId(),
                                order.getExchangeMarket(), order.getCurrencyCode());

                SubscriptionHandle priceDataSubscriptionHandle =
                        instrumentPriceDataSubscriptionManager.subscribe(instrumentCode,
                                new Subscriber<InstrumentCode, InstrumentPriceData>() {

                                    @Override
                                    public void subscribed(final InstrumentCode instrumentCode, final InstrumentPriceData instrumentPriceData) {

                                        // The price callback can arrive after a purge has removed
                                        // the id; in that case the order is disposed instead of
                                        // updated.
                                        if (!ordersIndex.containsKey(finalOrder.getId())) {

                                            // order has been removed from system
                                            finalOrder.dispose();

                                        } else {
                                            // The price change is bracketed like any order update.
                                            // postUpdate runs only when setInstrumentPriceData
                                            // reports that something changed.
                                            allOrders.preUpdate(finalOrder);

                                            boolean updated = finalOrder.setInstrumentPriceData(instrumentPriceData);

                                            if (updated)
                                                allOrders.postUpdate(finalOrder);
                                        }
                                    }
                                });

                // The handle is stored on the order.
                order.setPriceDataSubscriptionHandle(priceDataSubscriptionHandle);
            }

            if (notify) {

                // Create Notification

                String instrumentId = getInstrumentIdForLegs(order);

                // An order first seen already CLOSED gets a single Completed notice. Otherwise it
                // gets Created, then On Market if it has units in market, then Filled if it has
                // filled units.
                if (order.getOrderStatusType() == Order.OrderStatusType.CLOSED) {

                    notificationManager.showOrderNotification(HEADING,
                            String.format("Order %s %s@%s Completed\n(%s)",
                                    instrumentId, Formats.UNITS_FORMAT.format(order.getUnits()), order.getFormattedPrice(),
                                    completionStatus (order.getOrderCompletionType())), String.valueOf(orderId), order.getUserId());

                } else {
                    notificationManager.showOrderNotification(HEADING,
                            String.format("Order %s %s@%s Created",
                                    instrumentId, Formats.UNITS_FORMAT.format(order.getUnits()), order.getFormattedPrice()),
                            String.valueOf(orderId), order.getUserId());

                    if (order.getUnitsInMarket().signum() > 0) {
                        notificationManager.showOrderNotification(HEADING,
                                String.format("Order %s %s@%s On Market\n(%s units)",
                                        instrumentId, Formats.UNITS_FORMAT.format(order.getUnits()), order.getFormattedPrice(),
                                        Formats.UNITS_FORMAT.format(order.getUnitsInMarket())),
                                String.valueOf(orderId), order.getUserId());
                    }

                    if (order.getFilledUnits().signum() > 0) {
                        notificationManager.showTradeNotification(HEADING,
                                String.format("Order %s %s@%s Filled %s",
                                        instrumentId, Formats.UNITS_FORMAT.format(order.getUnits()), order.getFormattedPrice(),
                                        Formats.UNITS_FORMAT.format(order.getFilledUnits())), String.valueOf(orderId), order.getUserId());
                    }
                }
            }

        } else {

            // Remember order state prior to update

            BigDecimal previousPrice = order.getPrice();
            // Snapshot of the fields that decide which notices fire, taken before the update
            // overwrites them.
            BigDecimal previousFilledUnits = order.getFilledUnits();
            BigDecimal previousUnitsInMarket = order.getUnitsInMarket();
            Order.OrderStatusType previousStatus = order.getOrderStatusType();
            OrderInstructionLite previousInstruction = order.getCurrentInstruction();

            Integer previousInstructionId = (previousInstruction) != null
                    ?
                    previousInstruction.getId() : null;

            OrderInstruction.OrderInstructionStatusType previousCompletionType =
                    (previousInstruction != null)
                            ?
                            previousInstruction.getInstructionStatusType()
                            :
                            null;

            // Where the current instruction sat before the update. This lets the code detect an
            // instruction leaving the authoriser or operator queue.
            boolean wasWithOperator = previousCompletionType == OrderInstruction.OrderInstructionStatusType.OPERATOR;

            boolean wasWithManager = previousCompletionType == OrderInstruction.OrderInstructionStatusType.AUTHORISER;

            // preUpdate must come before the order is mutated and postUpdate after it, so
            // allOrders sees the order both before and after the change.
            allOrders.preUpdate(order);

            order.updateFromOrderData(orderData);
            // xRefLookup receives the order again on every update, not only on creation.
            xRefLookup.add(order);

            allOrders.postUpdate(order);

            // Remember order state after update

            BigDecimal newPrice = order.getPrice();
            BigDecimal newFilledUnits = order.getFilledUnits();
            BigDecimal newUnitsInMarket = order.getUnitsInMarket();
            Order.OrderStatusType newStatus = order.getOrderStatusType();
            OrderInstructionLite currentInstruction = order.getCurrentInstruction();

            Integer currentInstructionId =
                    currentInstruction != null
                            ?
                            currentInstruction.getId() : null;

            OrderInstruction.OrderInstructionStatusType currentInstructionStatus =
                    currentInstruction != null
                            ?
                            currentInstruction.getInstructionStatusType() : null;

            // Where the same instruction sits after the update. All four flags are false when
            // there is no current instruction.
            boolean isDone = currentInstructionStatus == OrderInstruction.OrderInstructionStatusType.DONE;

            boolean isAccepted = currentInstructionStatus == OrderInstruction.OrderInstructionStatusType.ACCEPTED;

            boolean isWithOperator = currentInstructionStatus == OrderInstruction.OrderInstructionStatusType.OPERATOR;

            boolean isWithManager = currentInstructionStatus == OrderInstruction.OrderInstructionStatusType.AUTHORISER;

            if (notify) {

                // Instruction outcome notices apply only when the same instruction is current
                // before and after the update; a new instruction skips them. Equality with a
                // non-null id means currentInstructionId is non-null, so currentInstruction is
                // non-null below.
                if (previousInstructionId != null && previousInstructionId.equals(currentInstructionId)) {

                    OrderInstruction.OrderInstructionCompletionType completionType = currentInstruction.getInstructionCompletionType();

                    // Leaving the authoriser: the notice depends on whether the instruction was
                    // rejected, approved (accepted or done successfully) or passed on to the
                    // operator.
                    if (wasWithManager && !isWithManager) {

                        if (isDone && completionType == OrderInstruction.OrderInstructionCompletionType.REJECTED) {
                            notificationManager.showOrderNotification(HEADING, "Manager Rejected Instruction", String.valueOf(orderId), order.getUserId());
                        } else if (isAccepted || (isDone && completionType == OrderInstruction.OrderInstructionCompletionType.SUCCESS))
                            notificationManager.showOrderNotification(HEADING, "Manager Approved Instruction", String.valueOf(orderId), order.getUserId());
                        else if (isWithOperator)
                            notificationManager.showOrderNotification(HEADING, "Manager Approved Instruction, now with Operator", String.valueOf(orderId), order.getUserId());

                    } else if (wasWithOperator && !isWithOperator) {

                        // Leaving the operator: only a rejection or an approval gets a notice; any
                        // other outcome is silent.
                        if (isDone && completionType == OrderInstruction.OrderInstructionCompletionType.REJECTED) {
                            notificationManager.showOrderNotification(HEADING, "Operator Rejected Instruction", String.valueOf(orderId), order.getUserId());
                        } else if (isAccepted || (isDone && completionType == OrderInstruction.OrderInstructionCompletionType.SUCCESS))
                            notificationManager.showOrderNotification(HEADING, "Operator Approved Instruction", String.valueOf(orderId), order.getUserId());

                    } else if (isDone && completionType == OrderInstruction.OrderInstructionCompletionType.REJECTED) {
                        // A rejection of an instruction that did not just leave either queue.
                        notificationManager.showOrderNotification(HEADING, "Instruction Rejected", String.valueOf(orderId), order.getUserId());
                    }
                }

                String instrumentId = getInstrumentIdForLegs(order);

                // A fill takes precedence over an On Market notice, and only one of the two is
                // shown. The amount shown is the change, e.g. filled units going from 100 to 250
                // shows Filled 150.
                if (!BigDecimalUtils.isEqualCompare(previousFilledUnits, newFilledUnits)) {
                    notificationManager.showTradeNotification(HEADING,
                            String.format("Order %s %s@%s Filled %s",
                                    instrumentId, Formats.UNITS_FORMAT.format(order.getUnits()), order.getFormattedPrice(),
                                    Formats.UNITS_FORMAT.format(newFilledUnits.subtract(previousFilledUnits))),
                            String.valueOf(orderId), order.getUserId());

                } else if ((!BigDecimalUtils.isEqualCompare(previousUnitsInMarket, newUnitsInMarket)
                        || !BigDecimalUtils.isEqualCompare(previousPrice, newPrice)) && (newUnitsInMarket != null)
                        && (newUnitsInMarket.signum() > 0)) {
                    // Shown when units in market or price changed while units remain in market.
                    // For example, amending the price with 500 units in market gives this notice.
                    notificationManager.showOrderNotification(HEADING,
                            String.format("Order %s %s@%s On Market\n(%s units)",
                                    instrumentId, Formats.UNITS_FORMAT.format(order.getUnits()), order.getFormattedPrice(),
                                    Formats.UNITS_FORMAT.format(newUnitsInMarket)),
                            String.valueOf(orderId), order.getUserId());
                }

                // Completed is announced only on a transition into CLOSED, not when a closed order
                // is updated again.
                if (previousStatus != newStatus) {

                    if (newStatus == Order.OrderStatusType.CLOSED) {

                        notificationManager.showOrderNotification(HEADING,
                                String.format("Order %s %s@%s Completed\n(%s)",
                                        instrumentId, Formats.UNITS_FORMAT.format(order.getUnits()), order.getFormattedPrice(),
                                        completionStatus (order.getOrderCompletionType())), String.valueOf(orderId), order.getUserId());
                    }
                }
            }
        }

        // The guard skips building the message string unless FINE logging is enabled.
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, String.format("Order Update: %s", order.getVersionedEntityId()));
        }

        // Runs for new and updated orders alike, so market ids added by a later update are indexed
        // too.
        final OrderLite potentialOrderEntry = order;

        for (MarketOrderLite marketOrder : potentialOrderEntry.getMarketOrders() ) {

            for (MarketOrderId marketOrderId: marketOrder.getMarketOrderIds()) {

                ordersByMarketIdIndex.compute(marketOrderId, new BiFunction<MarketOrderId, OrderLite, OrderLite>() {

                    @Override
                    public OrderLite apply(final MarketOrderId marketOrderId, final OrderLite currentOrder) {

                        // An unsolicited order never displaces an existing mapping for the same
                        // market id, but it does fill an empty one. Any other order always takes
                        // the id over.
                        if (potentialOrderEntry.isUnsolicited() && currentOrder != null) {

                            // don't replace current order with unsolicited order
                            return currentOrder;

                        } else {

                            return potentialOrderEntry;
                        }
                    }
                });
            }
        }
    }

    /**
     * Posts to the shared event bus. The attention listeners in initLists use this to raise
     * UserAttentionEvents.
     */
    private void postNotification(Object event) {

        eventBus.post(event);
    }

    /**
     * Joins the security codes of the order's legs with ", ". For example, legs ABC and XYZ give
     * "ABC, XYZ", and an order with no legs gives an empty string.
     */
    private String getInstrumentIdForLegs (final OrderLite order) {

        StringBuilder id = new StringBuilder();

        for (OrderLeg orderLeg : order.getLegs() ) {

            if (id.length() > 0) {
                id.append(", ");
            }

            id.append(orderLeg.getSecurityCode());
        }

        return id.toString();
    }

    /**
     * Builds the lists first, because processOrderUpdate adds to allOrders. Then it requests the
     * order subscription and loads the response's orders without notifications.
     */
    public void init() {

        initLists ();

        TCMessage subscribeRequest =
                clientSession.prepareMessage(TCMessage.MessageType.STREAMING_ORDERS_SUBSCRIBE_REQUEST).build();

        clientSession.sendRequest(subscribeRequest, (final TCMessage message) -> {

            TCStreamingOrdersSubscribeResponse response = message.getStreamingOrdersSubscribeResponse();
            List<TCOrderData> orders = response.getOrderDataList();

            for (TCOrderData order : orders) {

                processOrderUpdate(order, false);
            }

            // Posted only after every order in the snapshot has been processed, so listeners see
            // the complete set.
            eventBus.post(new OrdersDataCompleteEvent());
        });
    }

    private void initLists() {

        allOrders = new SortedObservableList<>(new ArrayList<>(), OrderLite.ID_COMPARATOR);

        // Open means not CLOSED and not an adviser-working order; those orders appear in
        // workingOrders instead.
        openOrders = new FilteredTransformList<>(allOrders, OrderLite.ID_COMPARATOR, (OrderLite order) -> {

            if (order.getOrderStatusType() == Order.OrderStatusType.CLOSED) {
                return false;
            }

            if (order.getOrderStyleType() == Order.OrderStyleType.ADVISER_WORKING) {
                return false;
            }

            return true;
        });

        // Holds every CLOSED order regardless of style.
        completedOrders = new FilteredTransformList<>(allOrders, OrderLite.ID_COMPARATOR, (OrderLite order) -> {

            if (order.getOrderStatusType() != Order.OrderStatusType.CLOSED) {
                return false;
            }

            return true;
        });

        // Expiring means not CLOSED, valid until a DATE, with an expiry date set, and with the end
        // of that day less than three days past the current time. An expiry already passed gives a
        // negative gap and is included too; an end of day 2.5 days ahead is included, 4 days ahead
        // is not.
        expiringOrders = new FilteredTransformList<>(allOrders, OrderLite.ID_COMPARATOR, (OrderLite order) -> {

            if (order.getOrderStatusType() == Order.OrderStatusType.CLOSED) {
                return false;
            }

            if (order.getTimeValidityType() != Order.TimeValidityType.DATE) {
                return false;
            }

            Date expiryDate = order.getExpiryDate();

            if (expiryDate == null) { return false; }

            long time = DateUtil.endOfDay(expiryDate).getTime();

            // current time, adjusted to server time by the time provider aspect
            JoinPoint point = Factory.makeJP(ajc$tjp_0, null, null);
            // The join point goes at index 0 of the closure state, where CurrentTimeClosure.run
            // reads it.
            Object[] closureState = new Object[] { point };
            // The aspect's serverTimeOffsetMillis receives the linked closure and returns the time
            // boxed as an Object, which is unboxed here.
            long timeToExpiry = time - Conversions.longValue(TimeProviderAspect.aspectOf()
                    .serverTimeOffsetMillis(new CurrentTimeClosure(closureState).linkClosureAndJoinPoint(0)));
            boolean willExpireWithin3Days = timeToExpiry < THREE_DAYS_IN_MILLISECONDS;

            if (!willExpireWithin3Days) { return false; }

            return true;
        });

        // The operator views are built as locals and stored in fields afterwards.
        // operatorClaimedAllWorkingOrders stays local, and its listener is its only use.
        final ObservableList<OrderLite> operatorOrders;
        final ObservableList<OrderLite> operatorClaimedWorkingOrdersForTable;
        final ObservableList<OrderLite> operatorClaimedWorkingOrdersForCount;
        final ObservableList<OrderLite> operatorUnclaimedWorkingOrders;

        final ObservableList<OrderLite> operatorClaimedAllWorkingOrders;

        if (appContext.isOperator()) {

            operatorOrders = new FilteredTransformList<>(allOrders, OrderLite.ID_COMPARATOR, (OrderLite order) ->

                    order.getOrderStatusType() == Order.OrderStatusType.PENDING_OPERATOR
            );

            // Posts one OPERATOR attention event for any change that includes an addition. The
            // break stops after the first added sub-change, so a batch raises a single event; the
            // same pattern is used by every listener below.
            operatorOrders.addListener((ListChangeListener<OrderLite>) change -> {

                while (change.next()) {

                    if (change.wasAdded() ){

                        postNotification(new UserAttentionEvent(UserAttentionType.OPERATOR));

                        break;
                    }
                }
            });

            // For the table: open operator-working orders claimed by anyone.
            operatorClaimedWorkingOrdersForTable =
                    new FilteredTransformList<>(allOrders, OrderLite.ID_COMPARATOR, new Predicate<OrderLite>() {

                        @Override
                        public boolean test(final OrderLite order) {

                            if (order.getOrderStatusType() == Order.OrderStatusType.CLOSED) {
                                return false;
                            }

                            if (order.getOrderStyleType() != Order.OrderStyleType.OPERATOR_WORKING) {
                                return false;
                            }

                            return isClaimed(order);
                        }

                        private boolean isClaimed (final OrderLite order) {

                            if (order.getClaimedByUserId() != null) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                    });

            // For the count: open operator-working orders claimed by the current user that also
            // need operator attention.
            operatorClaimedWorkingOrdersForCount =
                    new FilteredTransformList<>(allOrders, OrderLite.ID_COMPARATOR, new Predicate<OrderLite>() {

                        @Override
                        public boolean test(final OrderLite order) {

                            if (order.getOrderStatusType() == Order.OrderStatusType.CLOSED) {
                                return false;
                            }

                            if (order.getOrderStyleType() != Order.OrderStyleType.OPERATOR_WORKING) {
                                return false;
                            }

                            if (!isClaimedByCurrentUser(order)) { return false; }

                            return order.isRequiresOperatorAttention();
                        }

                        private boolean isClaimedByCurrentUser(final OrderLite order) {

                            // equals is called on the current user's id, so an order with a null
                            // claimant gives false.
                            return appContext.getUserId().getId().equals(order.getClaimedByUserId());
                        }
                    });

            // Unclaimed operator-working orders that are not closed and not pending authorisation
            // or operator action.
            operatorUnclaimedWorkingOrders =
                    new FilteredTransformList<>(allOrders, OrderLite.ID_COMPARATOR, (OrderLite order) -> {

                        Order.OrderStatusType orderStatus = order.getOrderStatusType();

                        if (orderStatus == Order.OrderStatusType.CLOSED ||
                                orderStatus == Order.OrderStatusType.PENDING_AUTHORISE ||
                                orderStatus == Order.OrderStatusType.PENDING_OPERATOR) {

                            return false;
                        }

                        if (order.getOrderStyleType() != Order.OrderStyleType.OPERATOR_WORKING) { return false; }

                        if (order.getClaimedByUserId() == null) {
                            return true;
                        } else {
                            return false;
                        }
                    });

            // Open operator-working orders claimed by any user that need operator attention.
            operatorClaimedAllWorkingOrders = new FilteredTransformList<>(allOrders, OrderLite.ID_COMPARATOR, new Predicate<OrderLite>() {

                @Override
                public boolean test(final OrderLite order) {

                    if (order.getOrderStatusType() == Order.OrderStatusType.CLOSED) {
                        return false;
                    }

                    if (order.getOrderStyleType() != Order.OrderStyleType.OPERATOR_WORKING) {
                        return false;
                    }

                    if (!isClaimedOrder(order)) { return false; }

                    return order.isRequiresOperatorAttention();
                }

                private boolean isClaimedOrder(final OrderLite order) {

                    if (order.getClaimedByUserId() != null) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            operatorClaimedWorkingOrdersForCount.addListener((ListChangeListener<OrderLite>) change -> {

                while (change.next()) {

                    if (change.wasAdded() ){

                        // Raised when an order claimed by this user starts needing attention.
                        postNotification(new UserAttentionEvent(UserAttentionType.OPERATOR_WORKING_CLAIMED));

                        break;
                    }
                }
            });

            operatorUnclaimedWorkingOrders.addListener((ListChangeListener<OrderLite>) change -> {

                while (change.next()) {

                    if (change.wasAdded() ){

                        // Raised when an unclaimed operator-working order appears.
                        postNotification(new UserAttentionEvent(UserAttentionType.OPERATOR_WORKING_UNCLAIMED));

                        break;
                    }
                }
            });

            operatorClaimedAllWorkingOrders.addListener((ListChangeListener<OrderLite>) change -> {

                while (change.next()) {

                    if (change.wasAdded() ){

                        // Raised when any claimed order starts needing attention.
                        postNotification(new UserAttentionEvent(UserAttentionType.OPERATOR_WORKING_CLAIMED_ALL));

                        break;
                    }
                }
            });

        } else {

            // Non-operators get empty lists, so after init the getters return empty lists rather
            // than null and no operator events are posted.
            operatorOrders = FXCollections.emptyObservableList();

            operatorClaimedWorkingOrdersForTable = FXCollections.emptyObservableList();

            operatorClaimedWorkingOrdersForCount = FXCollections.emptyObservableList();

            operatorUnclaimedWorkingOrders = FXCollections.emptyObservableList();

            operatorClaimedAllWorkingOrders = FXCollections.emptyObservableList();
        }

        this.operatorOrders = operatorOrders;

        this.operatorClaimedWorkingOrdersForTable = operatorClaimedWorkingOrdersForTable;

        this.operatorClaimedWorkingOrdersForCount = operatorClaimedWorkingOrdersForCount;

        this.operatorUnclaimedWorkingOrders = operatorUnclaimedWorkingOrders;

        // Working orders are the non-closed adviser-working orders that openOrders excludes.
        workingOrders = new FilteredTransformList<>(allOrders, OrderLite.ID_COMPARATOR, (OrderLite order) -> {

            if (order.getOrderStatusType() == Order.OrderStatusType.CLOSED) {
                return false;
            }

            if (order.getOrderStyleType() != Order.OrderStyleType.ADVISER_WORKING) {
                return false;
            }

            return true;
        });

        // Bulk orders whose allocation status is UNALLOCATED, whether open or closed.
        unallocatedOrders = new FilteredTransformList<>(allOrders, OrderLite.ID_COMPARATOR, (OrderLite order) -> {

            if (!order.isBulkOrder()) { return false; }

            if (order.getAllocationStatus() != Order.AllocationStatusType.UNALLOCATED) { return false; }

            return true;
        });

        final ObservableList<OrderLite> authoriserOrders;

        if (appContext.isAuthoriser()) {

            authoriserOrders = new FilteredTransformList<>(allOrders, OrderLite.ID_COMPARATOR, (OrderLite order) ->
                            order.getOrderStatusType() == Order.OrderStatusType.PENDING_AUTHORISE
            );

            // Posts an AUTHORISER attention event for each change that adds orders pending
            // authorisation.
            authoriserOrders.addListener((ListChangeListener<OrderLite>) change -> {

                while (change.next()) {

                    if (change.wasAdded() ){

                        postNotification(new UserAttentionEvent(UserAttentionType.AUTHORISER));

                        break;
                    }
                }
            });

        } else {

            authoriserOrders = FXCollections.emptyObservableList();
        }

        this.authoriserOrders = authoriserOrders;
    }

    /**
     * Users who are neither operators nor authorisers get every notice. Operators and authorisers
     * are notified only when they took the current instruction's last action; a missing
     * instruction or missing last-action user gives false. For example, user 7 with
     * lastActionUserId 7 gives true, and with 9 gives false.
     */
    private boolean shouldNotifyUser (final TCOrderData orderData) {

        // if the user is an operator or authoriser then only notify when they have taken the last action on the order

        if (!appContext.isOperator() && !appContext.isAuthoriser()) {
            return true;
        }

        int currentUserId = appContext.getUserId().getId();

        if (orderData.hasCurrentInstruction()) {
            TCOrderInstruction currentInstruction = orderData.getCurrentInstruction();

            if (currentInstruction.hasLastActionUserId()) {

                if (currentUserId == currentInstruction.getLastActionUserId()) {
                    return true;
                } else {
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Maps a completion type to the text shown in Completed notices; any other value gives an
     * empty string. A null type makes the enum switch throw NullPointerException.
     */
    private String completionStatus (final Order.OrderCompletionType completionType) {

        switch (completionType) {

            case COMPLETION_CANCELLED:
                return "Cancelled";
            case COMPLETION_FILLED:
                return "Filled";
            case COMPLETION_EXPIRED:
                return "Expired";
            case COMPLETION_REJECTED:
                return "Rejected";
            case COMPLETION_BACK_OFFICE:
                return "Back Office";
            default:
                return "";
        }
    }

    /**
     * A null market or market id returns null without a lookup; otherwise the pair forms the
     * MarketOrderId key.
     */
    public OrderLite getOrderByMarketId (final ExchangeMarket exchangeMarket, final String marketId) {

        if (exchangeMarket == null || marketId == null) { return null; }

        return ordersByMarketIdIndex.get(new MarketOrderId(exchangeMarket, marketId));
    }

    /**
     * Returns the live observable map itself.
     */
    public ObservableMap<MarketOrderId, OrderLite> getOrdersByMarketIdIndex () {

        return ordersByMarketIdIndex;
    }

    /**
     * Returns null for an id never seen or already purged.
     */
    public OrderLite getOrderById (final Integer orderId) {

        return ordersIndex.get(orderId);
    }

    public ObservableList<OrderLite> getAllOrders() {

        return allOrders;
    }

    public ObservableList<OrderLite> getOpenOrders() {

        return openOrders;
    }

    public ObservableList<OrderLite> getCompletedOrders() {

        return completedOrders;
    }

    public ObservableList<OrderLite> getExpiringOrders() {

        return expiringOrders;
    }

    public ObservableList<OrderLite> getOperatorOrders() {

        return operatorOrders;
    }

    public ObservableList<OrderLite> getWorkingOrders() {

        return workingOrders;
    }

    public ObservableList<OrderLite> getUnallocatedOrders() {

        return unallocatedOrders;
    }

    public ObservableList<OrderLite> getAuthoriserOrders() {

        return authoriserOrders;
    }

    public ObservableList<OrderLite> getOperatorClaimedWorkingOrdersForTable() {
        return operatorClaimedWorkingOrdersForTable;
    }

    public ObservableList<OrderLite> getOperatorClaimedWorkingOrdersForCount() {
        return operatorClaimedWorkingOrdersForCount;
    }

    public ObservableList<OrderLite> getOperatorUnclaimedWorkingOrders() {

        return operatorUnclaimedWorkingOrders;
    }

    /**
     * The clock read that CurrentTimeClosure.run invokes when the time-provider aspect proceeds
     * with the call.
     */
    static final long currentTimeMillis_aroundBody0 (JoinPoint point) {

        return System.currentTimeMillis();
    }

    /**
     * Builds the static part describing the System.currentTimeMillis call in this class and stores
     * it in ajc$tjp_0. It is called from the static initializer.
     */
    private static void ajc$preClinit () {

        Factory factory =
                new Factory("OrdersData.java", OrdersData.class);

        ajc$tjp_0 = factory.makeSJP("method-call", factory.makeMethodSig
                ("109", "currentTimeMillis", "java.lang.System", "", "", "", "long"), 334);
    }
}
