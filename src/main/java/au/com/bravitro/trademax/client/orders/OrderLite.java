/*
 * Holds a lightweight client-side view of one trading order as decoded fields, alongside the raw
 * serialized TCOrderData bytes from the latest update. updateFromOrderData refreshes everything
 * from a protocol message: it stores the bytes, maps protocol enums onto Order enums, rebuilds
 * legs, market orders and the current instruction, and derives filled-today, unfilled units and
 * the in-market TMC price. A full Order is built on demand by getOrder from the stored bytes and
 * held only through a weak reference, so the garbage collector can reclaim it. While that Order is
 * still reachable, later updates, the price-data subscription handle and instrument price data are
 * forwarded to it, and dispose releases the subscription and disposes it.
 */
package au.com.bravitro.trademax.client.orders;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeIdProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.trading.OrderProxy;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.StrategyTypeProxy;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;

import com.dionglobal.trademax.client.protocol.TCMarketOrderData;
import com.dionglobal.trademax.client.protocol.TCOrderData;
import com.dionglobal.trademax.client.protocol.TCOrderDestinationType;
import com.dionglobal.trademax.client.protocol.TCOrderInstruction;
import com.dionglobal.trademax.client.protocol.TCOrderLeg;
import com.dionglobal.trademax.common.util.EnumUtil;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;
import com.dionglobal.trademax.shared.VersionedEntityId;
import com.google.protobuf.InvalidProtocolBufferException;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class OrderLite implements HasOrderLegs {
    /**
     * Compares by id alone with int ordering, so two snapshots of the same order with different
     * versions compare as equal.
     */
    public static final Comparator<? super OrderLite> ID_COMPARATOR = Comparator.comparingInt(OrderLite::getId);

    private int id;
    private int version;
    private Date orderTimestamp;
    private String accountName;
    private AccountSourceProxy accountSource;
    private String accountOrganisationCode;
    private String accountNumber;
    private String accountAdviserCodeOrganisationCode;
    private String accountAdviserCode;
    private BigDecimal units;
    private BigDecimal shortSellQuantity;
    private BigDecimal price;
    private BigDecimal filledUnits;
    private BigDecimal filledToday;
    private BigDecimal filledShortSellQuantity;
    private BigDecimal unfilledUnits;
    private BigDecimal unitsInMarket;
    private BigDecimal shortSellQuantityInMarket;
    private BigDecimal averagePriceInMarket;
    private BigDecimal averagePrice;
    private Order.SideType orderSide;
    private Order.TransactionType transactionType;
    private String clientReference;
    private Date expiryDate;
    private Order.OrderStatusType orderStatusType;
    private OrderDestinationTypeProxy destination;
    private ExchangeMarket exchangeMarket;
    private Order.ClientOrderType orderType;
    private Order.OrderStyleType orderStyleType;
    private Order.OrderCompletionType orderCompletionType;
    private Order.TimeValidityType timeValidityType;
    private String orderOrigin;

    /**
     * Null when the latest message had no legs; getLegs turns that into an empty list.
     */
    private List<OrderLeg> legs;

    private OrderInstructionLite currentInstruction;
    private boolean requiresOperatorAttention;
    private Integer userId;
    private Integer claimedByUserId;
    private BigDecimal displayedUnits;
    private boolean undisclosed;
    private BigDecimal minimumExecutionQuantity;
    private boolean preferenceOnly;
    private boolean singleFillMinimumQuantity;
    private boolean bulkOrder;
    private Order.AllocationStatusType allocationStatus;
    /**
     * Null when the latest message had no market orders; getMarketOrders turns that into an empty
     * list.
     */
    private List<MarketOrderLite> marketOrders = null;

    private String currencyCode;
    private String settlementCurrencyCode;
    private BigDecimal inMarketTMCPrice;

    private StrategyTypeProxy strategyType;     // The order strategy type (or null if plain order)
    private boolean option;     // true if this order is for an option (set when instrument priceData received)
    private InstrumentId instrumentId;
    private String securityCode;
    private String userName;
    private String iamUserName;
    private boolean unsolicited;

    /**
     * Kept here as well as on the Order so that a later rebuilt Order can be given the same
     * handle.
     */
    private SubscriptionHandle priceDataSubscriptionHandle;
    /**
     * Kept so buildOrder can hand it to a newly built Order; setInstrumentPriceData also derives
     * the option flag from it.
     */
    private InstrumentPriceData instrumentPriceData;

    // Full order built on demand from the serialized order data
    private WeakReference<Order> orderRef;
    /**
     * Bytes of the TCOrderData passed to the most recent updateFromOrderData; each getOrderData
     * call parses them again, producing a fresh message.
     */
    private byte[] orderData;

    public OrderLite(int id) {
        this.id = id;
    }

    /**
     * Returns the weakly held Order if it has not been collected, otherwise builds a new one from
     * the current bytes and replaces the reference. A caller that keeps the returned Order keeps
     * it alive, and it then receives later updates; after collection a later call returns a
     * different instance holding the latest data.
     */
    public Order getOrder() {
        Order order = null;
        if (orderRef != null) {
            order = orderRef.get();
        }
        if (order == null) {
            // The replacement reflects the latest stored bytes plus whatever subscription handle
            // and price data this object holds now, so no earlier state is lost when the old Order
            // was collected.
            order = buildOrder();
            orderRef = new WeakReference<>(order);
        }
        return order;
    }

    /**
     * Builds the {@link Order} object for this order and adds the price subscription details
     * @return Order object
     */
    private Order buildOrder() {
        Order order = new Order(getId());
        // Parses the stored bytes, so the Order matches the most recent updateFromOrderData call.
        order.updateFromOrderData(getOrderData());
        if (priceDataSubscriptionHandle != null) {
            order.setPriceDataSubscriptionHandle(priceDataSubscriptionHandle);
        }
        if (instrumentPriceData != null) {
            order.setInstrumentPriceData(instrumentPriceData);
        }
        return order;
    }

    /**
     * Wraps the checked parse exception in an unchecked RuntimeException, so callers such as
     * buildOrder need no handling of their own.
     */
    public TCOrderData getOrderData() {
        try {
            return TCOrderData.parseFrom(orderData);
        } catch (InvalidProtocolBufferException e) {
            throw new RuntimeException(e);
        }
    }

    public VersionedEntityId<OrderProxy> getVersionedEntityId() {
        // The identity includes the version, so after an update that changes the version this
        // returns an id that differs from one taken earlier.
        return new VersionedEntityId<OrderProxy>(EntityProxy.getProxyForId(OrderProxy.class), getId(), getVersion());
    }


    public AccountIdProxy getAccountIdProxy() {
        // Account id and adviser code id are both built with the same account source from the
        // latest update.
        return AccountIdProxy.Util.create(getAccountSource(), getAccountOrganisationCode(), getAccountNumber());
    }

    public AdviserCodeIdProxy getAdviserCodeIdProxy() {
        return AdviserCodeIdProxy.Util.create(getAccountSource(), getAccountAdviserCodeOrganisationCode(),
                getAccountAdviserCode());
    }

    /* ------------------------------------------------ HasOrderLegs Methods ------------------------------------------------ */
    /**
     * Get the instrument id.
     *
     * @return instrument id
     */
    @Override
    public InstrumentId getInstrumentId() {
        return instrumentId;
    }

    /**
     * Get the primary security code.
     *
     * @return primary security code
     */
    @Override
    public String getSecurityCode() {
        return securityCode;
    }

    /**
     * Get the orderLegs.
     *
     * @return the orderLegs, or always return an empty list if it's a simple order.
     */
    @Override
    public List<OrderLeg> getLegs() {
        // The non-empty case returns the internal list itself, which updateFromOrderData clears
        // and refills in place, so a caller holding it sees its contents change; the empty case is
        // immutable.
        return (legs != null) ? legs : Collections.emptyList();
    }
    /* --------------------------------------------- END OF HasOrderLegs Methods --------------------------------------------- */

    public int getId() {
        return id;
    }

    public int getVersion() {
        return version;
    }

    public Date getOrderTimestamp() {
        return orderTimestamp;
    }

    public String getAccountName() {
        return accountName;
    }

    public AccountSourceProxy getAccountSource() {
        return accountSource;
    }

    public String getAccountOrganisationCode() {
        return accountOrganisationCode;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getAccountAdviserCodeOrganisationCode() {
        return accountAdviserCodeOrganisationCode;
    }

    public String getAccountAdviserCode() {
        return accountAdviserCode;
    }

    public BigDecimal getUnits() {
        return units;
    }

    public BigDecimal getShortSellQuantity() {
        return shortSellQuantity;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public BigDecimal getFilledUnits() {
        return filledUnits;
    }

    public BigDecimal getFilledToday() {
        return filledToday;
    }

    public BigDecimal getFilledShortSellQuantity() {
        return filledShortSellQuantity;
    }

    public BigDecimal getUnfilledUnits() {
        return unfilledUnits;
    }

    public BigDecimal getUnitsInMarket() {
        return unitsInMarket;
    }

    public BigDecimal getShortSellQuantityInMarket() {
        return shortSellQuantityInMarket;
    }

    public BigDecimal getAveragePriceInMarket() {
        return averagePriceInMarket;
    }

    public BigDecimal getAveragePrice() {
        return averagePrice;
    }

    public Order.SideType getOrderSide() {
        return orderSide;
    }

    public Order.TransactionType getTransactionType() {
        return transactionType;
    }

    public String getOrderOrigin() {
        return orderOrigin;
    }

    public String getClientReference() {
        return clientReference;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public Order.OrderStatusType getOrderStatusType() {
        return orderStatusType;
    }

    public OrderDestinationTypeProxy getDestination() {
        return destination;
    }

    public ExchangeMarket getExchangeMarket() { return exchangeMarket; }

    public Order.ClientOrderType getOrderType() {
        return orderType;
    }

    public Order.OrderStyleType getOrderStyleType() {
        return orderStyleType;
    }

    public Order.OrderCompletionType getOrderCompletionType() {
        return orderCompletionType;
    }

    public Order.TimeValidityType getTimeValidityType() {
        return timeValidityType;
    }

    public OrderInstructionLite getCurrentInstruction() {
        return currentInstruction;
    }

    public boolean isRequiresOperatorAttention() {
        return requiresOperatorAttention;
    }

    public Integer getUserId() {
        return userId;
    }

    public Integer getClaimedByUserId() {
        return claimedByUserId;
    }

    public BigDecimal getDisplayedUnits() {
        return displayedUnits;
    }

    public boolean isUndisclosed() {
        return undisclosed;
    }

    public BigDecimal getMinimumExecutionQuantity() {
        return minimumExecutionQuantity;
    }

    public boolean isPreferenceOnly() {
        return preferenceOnly;
    }

    public boolean isSingleFillMinimumQuantity() {
        return singleFillMinimumQuantity;
    }

    public boolean isBulkOrder() {
        return bulkOrder;
    }

    public Order.AllocationStatusType getAllocationStatus() {
        return allocationStatus;
    }

    public List<MarketOrderLite> getMarketOrders() {
        // As with getLegs, the non-empty case exposes the internal list, which a later update
        // clears and refills.
        return (marketOrders != null) ? marketOrders : Collections.emptyList();
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getSettlementCurrencyCode() {
        return settlementCurrencyCode;
    }

    public BigDecimal getInMarketTMCPrice() {
        return inMarketTMCPrice;
    }

    public StrategyTypeProxy getStrategyType() {
        return strategyType;
    }

    public boolean isOption() {
        return option;
    }

    public String getUserName() {
        return userName;
    }

    public String getIamUserName() {
        return iamUserName;
    }

    public boolean isUnsolicited() { return unsolicited; }

    public void updateFromOrderData(TCOrderData orderData) {
        // Stored first so a later getOrder builds its Order from exactly this message.
        this.orderData = orderData.toByteArray();
        version = orderData.getVersion();
        orderTimestamp = DataTypeUtils.decodeDate(orderData.getOrderTimestamp());
        accountSource = EnumUtil.mapByName(orderData.getAccountSource(), AccountSourceProxy.class);
        accountNumber = orderData.getAccountNumber();
        accountOrganisationCode = orderData.getAccountOrganisationCode();
        accountName = orderData.getAccountName();
        accountAdviserCodeOrganisationCode = orderData.getAccountAdviserCodeOrganisationCode();
        accountAdviserCode = orderData.getAccountAdviserCode();

        // Side is null when absent; a value matched by no case falls to default and leaves the
        // previous side in place. The transaction type, status, style, completion and time
        // validity switches below follow the same rule.
        if (orderData.hasSide()) {
            switch (orderData.getSide()) {
                case BUY:
                    orderSide = Order.SideType.BUY;
                    break;
                case SELL:
                    orderSide = Order.SideType.SELL;
                    break;
                default:
                    break;
            }
        } else {
            orderSide = null;
        }
        if (orderData.hasTransactionType()) {
            switch (orderData.getTransactionType()) {
                case CREDIT:
                    transactionType = Order.TransactionType.CREDIT;
                    break;
                case DEBIT:
                    transactionType = Order.TransactionType.DEBIT;
                    break;
                default:
                    break;
            }
        } else {
            transactionType = null;
        }

        // Read without a has-check and always boxed to a non-null Integer, unlike claimedByUserId,
        // which becomes null when absent.
        userId = orderData.getUserId();
        claimedByUserId = orderData.hasClaimedByUserId() ? orderData.getClaimedByUserId() : null;
        units = DataTypeUtils.decodeBigDecimal(orderData.getUnits());
        shortSellQuantity = orderData.hasShortSellQuantity() ?
                DataTypeUtils.decodeBigDecimal(orderData.getShortSellQuantity()) : null;
        price = DataTypeUtils.decodeBigDecimal(orderData.getPrice());
        averagePrice = DataTypeUtils.decodeBigDecimal(orderData.getAveragePrice());
        // Defaults to zero rather than null when absent, unlike shortSellQuantity above.
        averagePriceInMarket = orderData.hasAveragePriceInMarket() ?
                DataTypeUtils.decodeBigDecimal(orderData.getAveragePriceInMarket()) : BigDecimal.ZERO;
        filledUnits = DataTypeUtils.decodeBigDecimal(orderData.getFilledUnits());
        // Computed from the market orders in the message itself, not from the marketOrders field,
        // so it does not depend on the market-order rebuild further down.
        filledToday = calculateFilledToday(orderData);
        filledShortSellQuantity = DataTypeUtils.decodeBigDecimal(orderData.getFilledShortSellQuantity());
        unitsInMarket = DataTypeUtils.decodeBigDecimal(orderData.getUnitsInMarket());
        shortSellQuantityInMarket = DataTypeUtils.decodeBigDecimal(orderData.getShortSellQuantityInMarket());
        clientReference = orderData.getClientReference();
        expiryDate = DataTypeUtils.decodeDate(orderData.getExpiryDate());
        if (orderData.hasOrderStatus()) {
            switch (orderData.getOrderStatus()) {
                case OPEN:
                    orderStatusType = Order.OrderStatusType.OPEN;
                    break;
                case PENDING_AUTHORISE:
                    orderStatusType = Order.OrderStatusType.PENDING_AUTHORISE;
                    break;
                case PENDING_OPERATOR:
                    orderStatusType = Order.OrderStatusType.PENDING_OPERATOR;
                    break;
                case PENDING_MARKET:
                    orderStatusType = Order.OrderStatusType.PENDING_MARKET;
                    break;
                case CLOSED:
                    orderStatusType = Order.OrderStatusType.CLOSED;
                    break;
                default:
                    break;
            }
        } else {
            orderStatusType = null;
        }
        if (orderData.hasDestination()) {
            // An unrecognised destination throws IllegalStateException, which stops the rest of
            // the update; fields assigned above keep their new values and the stored bytes are
            // already replaced.
            destination = getOrderDestinationTypeProxy(orderData.getDestination());
        } else {
            destination = null;
        }

        exchangeMarket = orderData.hasExchangeMarket() ?
                ExchangeMarket.fromPush(orderData.getExchangeMarket()) : null;
        if (orderData.hasOrderType()) {
            // Mapped by Order.ClientOrderType rather than by a local switch; null when absent.
            orderType = Order.ClientOrderType.fromTradeMaxClientClientOrderType(orderData.getOrderType());
        } else {
            orderType = null;
        }
        if (orderData.hasOrderStyle()) {
            switch (orderData.getOrderStyle()) {
                case STANDARD:
                    orderStyleType = Order.OrderStyleType.STANDARD;
                    break;
                case ADVISER_WORKING:
                    orderStyleType = Order.OrderStyleType.ADVISER_WORKING;
                    break;
                case BACK_OFFICE:
                    orderStyleType = Order.OrderStyleType.BACK_OFFICE;
                    break;
                case OPERATOR_WORKING:
                    orderStyleType = Order.OrderStyleType.OPERATOR_WORKING;
                    break;
                default:
                    break;
            }
        } else {
            orderStyleType = null;
        }
        if (orderData.hasOrderCompletionType()) {
            switch (orderData.getOrderCompletionType()) {
                case COMPLETION_CANCELLED:
                    orderCompletionType = Order.OrderCompletionType.COMPLETION_CANCELLED;
                    break;
                case COMPLETION_FILLED:
                    orderCompletionType = Order.OrderCompletionType.COMPLETION_FILLED;
                    break;
                case COMPLETION_EXPIRED:
                    orderCompletionType = Order.OrderCompletionType.COMPLETION_EXPIRED;
                    break;
                case COMPLETION_REJECTED:
                    orderCompletionType = Order.OrderCompletionType.COMPLETION_REJECTED;
                    break;
                case COMPLETION_BACK_OFFICE:
                    orderCompletionType = Order.OrderCompletionType.COMPLETION_BACK_OFFICE;
                    break;
                default:
                    break;
            }
        } else {
            orderCompletionType = null;
        }
        if (orderData.hasTimeValidityType()) {
            switch (orderData.getTimeValidityType()) {
                case IMMEDIATE_OR_CANCEL:
                    timeValidityType = Order.TimeValidityType.IMMEDIATE_OR_CANCEL;
                    break;
                case FILL_OR_KILL:
                    timeValidityType = Order.TimeValidityType.FILL_OR_KILL;
                    break;
                case GOOD_FOR_DAY:
                    timeValidityType = Order.TimeValidityType.GOOD_FOR_DAY;
                    break;
                case DATE:
                    timeValidityType = Order.TimeValidityType.DATE;
                    break;
                case GOOD_TIL_CANCEL:
                    timeValidityType = Order.TimeValidityType.GOOD_TIL_CANCEL;
                    break;
                default:
                    break;
            }
        } else {
            timeValidityType = null;
        }
        // Only changed when present, so an update without the flag keeps the previous value, which
        // starts as false.
        if (orderData.hasBulkOrder()) {
            bulkOrder = orderData.getBulkOrder();
        }
        // There is no else branch, so an absent or unmatched allocation status keeps the previous
        // value, which starts as null.
        if (orderData.hasAllocationStatus()) {
            switch (orderData.getAllocationStatus()) {
                case UNALLOCATED:
                    allocationStatus = Order.AllocationStatusType.UNALLOCATED;
                    break;
                case ALLOCATED:
                    allocationStatus = Order.AllocationStatusType.ALLOCATED;
                    break;
                case DISCARDED:
                    allocationStatus = Order.AllocationStatusType.DISCARDED;
                    break;
                default:
                    break;
            }
        }

        // Rebuilds legs from scratch on each update. For example, a message with two legs followed
        // by one with none leaves legs null, and getLegs returns an empty list.
        List<TCOrderLeg> orderLegList = orderData.getOrderLegList();
        if (!orderLegList.isEmpty()) {
            // An existing list is cleared and reused rather than replaced, so callers holding it
            // from getLegs see the new legs.
            if (legs == null) {
                legs = new ArrayList<>(orderLegList.size());
            } else {
                legs.clear();
            }
            for (TCOrderLeg leg : orderLegList) {
                OrderLeg orderLeg = new OrderLeg();
                orderLeg.updateFromOrderData(leg);
                legs.add(orderLeg);
            }
        } else {
            legs = null;
        }

        // Kept from an earlier update when absent, so a strategy type, once set, is not cleared by
        // a message that omits it.
        if (orderData.hasStrategyType()) {
            strategyType = StrategyTypeProxy.fromPush(orderData.getStrategyType());
        }

        // Every update creates fresh MarketOrderLite objects, keyed by each message's id, into a
        // reused list; earlier MarketOrderLite instances are dropped rather than updated.
        List<TCMarketOrderData> marketOrdersList = orderData.getMarketOrdersList();
        if (!marketOrdersList.isEmpty()) {
            if (marketOrders == null) {
                marketOrders = new ArrayList<>(marketOrdersList.size());
            } else {
                marketOrders.clear();
            }
            for (TCMarketOrderData marketOrder : marketOrdersList) {
                MarketOrderLite newOrder = new MarketOrderLite(marketOrder.getId());
                newOrder.updateFromOrderData(marketOrder);
                marketOrders.add(newOrder);
            }
        } else {
            marketOrders = null;
        }

        // A new OrderInstructionLite replaces the previous one on each update, and absence clears
        // it.
        if (orderData.hasCurrentInstruction()) {
            TCOrderInstruction currentInstruction = orderData.getCurrentInstruction();
            this.currentInstruction = new OrderInstructionLite(currentInstruction.getInstructionId());
            this.currentInstruction.updateFromOrderData(currentInstruction);
        } else {
            this.currentInstruction = null;
        }
        // Each of these boolean flags is false when absent, so an update that omits one resets it,
        // unlike bulkOrder and unsolicited.
        requiresOperatorAttention = orderData.hasRequiresOperatorAttention() && orderData.getRequiresOperatorAttention();

        if (orderData.hasDisplayedUnits()) {
            displayedUnits = DataTypeUtils.decodeBigDecimal(orderData.getDisplayedUnits());
        } else {
            displayedUnits = null;
        }
        undisclosed = orderData.hasUndisclosed() && orderData.getUndisclosed();
        if (orderData.hasMinimumExecutionQuantity()) {
            minimumExecutionQuantity = DataTypeUtils.decodeBigDecimal(orderData.getMinimumExecutionQuantity());
        } else {
            minimumExecutionQuantity = null;
        }
        preferenceOnly = orderData.hasPreferenceOnly() && orderData.getPreferenceOnly();

        singleFillMinimumQuantity = orderData.hasSingleFillMinimumQuantity() && orderData.getSingleFillMinimumQuantity();

        // Both currency codes are only overwritten when present, so they keep earlier values
        // otherwise.
        if (orderData.hasCurrencyCode()) {
            currencyCode = orderData.getCurrencyCode();
        }
        if (orderData.hasSettlementCurrencyCode()) {
            settlementCurrencyCode = orderData.getSettlementCurrencyCode();
        }
        // This must run after the market order list is refreshed above, because
        // computeInMarketTMCPrice reads getMarketOrders() rather than orderData.
        inMarketTMCPrice = computeInMarketTMCPrice();

        // Instrument id, security code and order origin are cleared to null when absent.
        instrumentId = orderData.hasInstrumentId()
                ? InstrumentId.fromPush(orderData.getInstrumentId())
                : null;
        securityCode = orderData.hasSecurityCode()
                ? orderData.getSecurityCode()
                : null;
        orderOrigin = orderData.hasOrderOrigin()
                ? orderData.getOrderOrigin()
                : null;
        // The user names and the unsolicited flag keep earlier values when absent.
        if (orderData.hasUserUsername()) {
            userName = orderData.getUserUsername();
        }
        if (orderData.hasIamUserName()) {
            iamUserName = orderData.getIamUserName();
        }
        if (orderData.hasUnsolicited()) {
            unsolicited = orderData.getUnsolicited();
        }
        // Runs after units and filledUnits are decoded. For example, 1000 units with 400 filled
        // gives 600, and 1000 with 1200 filled gives 0, never negative.
        unfilledUnits = calculateUnfilledUnits(units, filledUnits);

        // A still-reachable Order is given the same message so both views stay in step; if it was
        // collected, the next getOrder builds from the bytes stored above.
        if (orderRef != null) {
            Order order = orderRef.get();
            if (order != null) {
                order.updateFromOrderData(orderData);
            }
        }
    }

    /**
     * Returns null if either input is null, and clamps a negative difference to zero.
     */
    private BigDecimal calculateUnfilledUnits(BigDecimal units, BigDecimal filledUnits) {
        if (units == null || filledUnits == null) {
            return null;
        }
        BigDecimal unfilledUnits = units.subtract(filledUnits);
        return (unfilledUnits.signum() >= 0) ? unfilledUnits : BigDecimal.ZERO;
    }

    /**
     * Calculates the total fills for today from the market orders
     *
     * @param orderData TCOrderData object
     * @return Total amount of fills for today
     */
    private BigDecimal calculateFilledToday(TCOrderData orderData) {
        // Each market order's fill list is reduced to today's total by
        // OrderUtil.computeFillsToday, and the totals are summed. For example, market orders with
        // 300 and 200 filled today give 500, and a message with no market orders gives zero.
        return orderData.getMarketOrdersList()
                .stream()
                .map(o -> OrderUtil.computeFillsToday(o.getOrderFillList())) // Sums the fills for today for each market order
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Estimated average in-market (on-market) price.
     *
     * @return estimated average in-market (on-market) price.
     */
    private BigDecimal computeInMarketTMCPrice() {
        // This is a signed sum, not an average, as Order computes it. Each on-market market
        // order's price is added for a CREDIT and subtracted for a DEBIT. For example, CREDIT 1.50
        // and DEBIT 0.40 give 1.10. It is zero when no market order is on market with a price.
        BigDecimal averageInMarketPrice = BigDecimal.ZERO;
        // Iterates the list just rebuilt by updateFromOrderData; getMarketOrders yields an empty
        // list when there are none, so the loop is skipped and zero is returned.
        for (MarketOrderLite marketOrder : getMarketOrders()) {
            if (marketOrder.isOnMarket()) {
                BigDecimal marketPrice = marketOrder.getPrice();
                Order.TransactionType marketTransactionType = marketOrder.getTransactionType();
                // A market order missing either its price or its transaction type contributes
                // nothing to the sum.
                if ((marketPrice != null) && (marketTransactionType != null)) {
                    switch (marketTransactionType) {
                        case CREDIT:
                            averageInMarketPrice = averageInMarketPrice.add(marketPrice);
                            break;
                        case DEBIT:
                            averageInMarketPrice = averageInMarketPrice.subtract(marketPrice);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        return averageInMarketPrice;
    }

    /**
     * Get units remaining to submit; if negative, units need to be removed from market
     *
     * @return units remaining.
     */
    public BigDecimal getUnitsRemainingForSubmit() {
        // Units minus units in market minus filled units, with a null in-market or filled value
        // counted as zero; units itself must be non-null because subtract is called on it. For
        // example, 1000 units with 300 in market and 500 filled gives 200 still to submit, while
        // 700 in market and 500 filled gives -200, meaning 200 units to withdraw.
        BigDecimal remainingForSubmit = getUnits();
        BigDecimal inMarket = getUnitsInMarket();
        if (inMarket != null) {
            remainingForSubmit = remainingForSubmit.subtract(inMarket);
        }
        BigDecimal filled = getFilledUnits();
        if (filled != null) {
            remainingForSubmit = remainingForSubmit.subtract(filled);
        }
        return remainingForSubmit;
    }

    /**
     * Get short sell quantity remaining to submit; if negative, short sell quantity need to be removed from market.
     *
     * @return short sell quantity remaining.
     */
    public BigDecimal getShortSellQuantityRemainingForSubmit() {
        // CHECKSTYLE.OFF: VariableDeclarationUsageDistance
        BigDecimal remainingForSubmit = getShortSellQuantity();
        // An absent short sell quantity counts as zero, so any short sell quantity in market or
        // filled drives the result negative; for example, none requested with 100 in market gives
        // -100.
        if (remainingForSubmit == null) {
            remainingForSubmit = BigDecimal.ZERO;
        }
        // CHECKSTYLE.ON: VariableDeclarationUsageDistance
        BigDecimal inMarket = getShortSellQuantityInMarket();
        if (inMarket != null) {
            remainingForSubmit = remainingForSubmit.subtract(inMarket);
        }
        BigDecimal filled = getFilledShortSellQuantity();
        if (filled != null) {
            remainingForSubmit = remainingForSubmit.subtract(filled);
        }
        return remainingForSubmit;
    }

    /**
     * Builds the text as the currency-formatted price followed by the order type's short text for
     * any type other than LIMIT, joined by one space only when both parts are present. A LIMIT
     * order shows only its price, a priceless non-LIMIT order shows only the short text, and a
     * null order type also counts as non-LIMIT.
     */
    public String getFormattedPrice() {
        StringBuilder sb = new StringBuilder();
        BigDecimal price = getPrice();
        Order.ClientOrderType orderType = getOrderType();
        if (price != null) {
            sb.append(Formats.CURRENCY_FORMAT.format(price));
        }
        if (orderType != Order.ClientOrderType.LIMIT) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(ClientOrderTypeUtils.getOrderTypeShortText(getExchangeMarket(), orderType));
        }
        return sb.toString();
    }

    public void setPriceDataSubscriptionHandle(SubscriptionHandle priceDataSubscriptionHandle) {
        // Stored so a later rebuilt Order gets it, then pushed to the current Order if it is still
        // reachable.
        this.priceDataSubscriptionHandle = priceDataSubscriptionHandle;
        if (orderRef != null) {
            // Notify linked order.
            // CHECKSTYLE.OFF: InnerAssignment
            Order order;
            if ((order = orderRef.get()) != null) {
                order.setPriceDataSubscriptionHandle(priceDataSubscriptionHandle);
            }
            // CHECKSTYLE.ON: InnerAssignment
        }
    }


    /**
     * Set instrument data, this is called when instrument details are received from server.
     *
     * @param instrumentPriceData instrument data
     * @return true if the option flag has changed or a linked order was updated.
     */
    public boolean setInstrumentPriceData(InstrumentPriceData instrumentPriceData) {
        // Stored before the option flag is derived; the argument and its instrument must be
        // non-null, since both are dereferenced below.
        this.instrumentPriceData = instrumentPriceData;

        boolean wasOption = option;
        boolean updatedOrder = false;
        option = instrumentPriceData.getInstrument().isOption();

        if (orderRef != null) {
            // Notify linked order.
            Order order;
            if ((order = orderRef.get()) != null) {
                order.setInstrumentPriceData(instrumentPriceData);
                updatedOrder = true;
            }
        }
        // True when the option flag flipped or a live Order was handed the data. For example, a
        // first call for an option instrument changes option from false to true and returns true
        // even when no Order has been built.
        boolean wasUpdated = wasOption != option || updatedOrder;
        return wasUpdated;
    }

    /**
     * @return true if this is an adviser working order.
     */
    public boolean isAdviserWorkingOrder() {
        // Compares the style from the latest update, so a null or absent style gives false.
        return (orderStyleType == Order.OrderStyleType.ADVISER_WORKING);
    }

    /**
     * @return true if this is an operator working order.
     */
    public boolean isOperatorWorkingOrder() {
        // Compares the style from the latest update, so a null or absent style gives false.
        return (orderStyleType == Order.OrderStyleType.OPERATOR_WORKING);
    }

    /**
     * Checks if this object was created by the current logged in user
     * @param appContext AppContext object containing current logged in user
     * @return True if order is owned by logged in user, false otherwise
     */
    public boolean isMyOrder(AppContext appContext) {
        // userId is only non-null after an updateFromOrderData call, because the field starts null
        // and each update sets it, so this is meant to be called after the first update.
        return userId.equals(appContext.getUserId().getId());
    }

    /**
     * Releases what this object holds: unsubscribes the price-data handle once, drops the
     * instrument price data, and disposes the Order if it is still reachable.
     */
    public void dispose() {
        // Check that the price subscription handle hasn't been disposed already
        if (priceDataSubscriptionHandle != null) {
            priceDataSubscriptionHandle.unsubscribe();
            // Nulling the handle means a repeated dispose skips unsubscribe; a later
            // setPriceDataSubscriptionHandle can supply a fresh handle.
            priceDataSubscriptionHandle = null;
        }
        instrumentPriceData = null;

        if (orderRef != null) {
            Order order;
            if ((order = orderRef.get()) != null) {
                order.dispose();
            }
        }
    }

    /**
     * @param value The type of destination
     * @return An {@link OrderDestinationTypeProxy} enum corresponding to the given type
     * @throws IllegalStateException if an invalid type is given
     */
    private OrderDestinationTypeProxy getOrderDestinationTypeProxy(TCOrderDestinationType value) {
        // Maps each of the six supported protocol destinations to its proxy value; any other value
        // throws IllegalStateException carrying the value's text.
        switch (value) {
            case SOR:
                return OrderDestinationTypeProxy.SOR;
            case UBS:
                return OrderDestinationTypeProxy.UBS;
            case INSTINET:
                return OrderDestinationTypeProxy.INSTINET;
            case IRESS44:
                return OrderDestinationTypeProxy.IRESS44;
            case FIX_SERVICE:
                return OrderDestinationTypeProxy.FIX_SERVICE;
            case VELOCITY_TRADE:
                return OrderDestinationTypeProxy.VELOCITY_TRADE;
            default:
                throw new IllegalStateException(String.valueOf(value));
        }
    }

    @Override
    public String toString() {
        // Includes only identity and quantity fields; absent values print as null.
        final StringBuilder sb = new StringBuilder("OrderLite{");
        sb.append("id=").append(id);
        sb.append(", version=").append(version);
        sb.append(", accountNumber='").append(accountNumber).append('\'');
        sb.append(", units=").append(units);
        sb.append(", filledUnits=").append(filledUnits);
        sb.append(", unfilledUnits=").append(unfilledUnits);
        sb.append('}');
        return sb.toString();
    }
}
