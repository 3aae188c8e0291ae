/*
 * Keeps a client-side snapshot of one market order, keyed by a fixed integer id, and refreshes it
 * in place from pushed TCMarketOrderData messages. After construction, updateFromOrderData is the
 * only method that changes state. It copies the version, decodes numbers and dates through
 * DataTypeUtils, and maps wire enums onto the client Order, MarketOrder and proxy enums. It also
 * rebuilds the leg list and the two secondary market order id sets. The getters return whatever
 * the latest push left, and give empty collections where nothing was received. The class has no
 * synchronisation of its own.
 */
package au.com.bravitro.trademax.client.orders;

import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.trading.MarketOrderProxy;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.StrategyTypeProxy;

import com.dionglobal.trademax.client.protocol.TCMarketOrderData;
import com.dionglobal.trademax.client.protocol.TCOrderLeg;
import com.dionglobal.trademax.client.protocol.TCSecondaryMarketOrderData;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;
import com.dionglobal.trademax.shared.EntityId;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lightweight view of a market order, updated from pushed market order data.
 */
public class MarketOrderLite {

    /**
     * Set only by the constructor; updates never change it, so it names the same order across
     * every push.
     */
    private int id;

    /**
     * Overwritten on every update with no comparison, so an older push applied after a newer one
     * lowers it.
     */
    private int version;

    private BigDecimal units;

    private BigDecimal averagePrice;

    private BigDecimal shortSellQuantity;

    private BigDecimal price;

    private Order.SideType side;

    private String clientReference;

    private Date expiryDate;

    private MarketOrder.MarketOrderStatusType status;

    private Order.TimeValidityType timeValidityType;

    /**
     * Null when the latest push had no legs; getLegs turns that into an empty list.
     */
    private List<OrderLeg> legs;

    /**
     * False both when the push says so and when the flag is absent.
     */
    private boolean onMarket;

    private Order.ClientOrderType orderType;

    private Order.TransactionType transactionType;

    /**
     * Every secondary market order id from the latest push, or null when that push listed none.
     */
    private Set<MarketOrderId> marketOrderIds;

    /**
     * Subset of marketOrderIds holding only the entries flagged open; it is always rebuilt or
     * nulled together with marketOrderIds.
     */
    private Set<MarketOrderId> openMarketOrderIds;

    private OrderDestinationTypeProxy orderDestination;

    private ExchangeMarket exchangeMarket;

    private BigDecimal displayedUnits;

    private boolean undisclosed;

    private BigDecimal minimumExecutionQuantity;

    private boolean preferenceOnly;

    private boolean singleFillMinimumQuantity;

    private StrategyTypeProxy strategyType;

    /**
     * Only the id is set here; every other field stays null, false or zero until the first
     * updateFromOrderData call.
     */
    public MarketOrderLite(int id) {
        this.id = id;
    }

    /**
     * Builds a new EntityId on each call, pairing the proxy EntityProxy returns for
     * MarketOrderProxy with this order's id.
     */
    public EntityId<MarketOrderProxy> getEntityId() {
        return new EntityId<MarketOrderProxy>(EntityProxy.getProxyForId(MarketOrderProxy.class), id);
    }

    public int getId() {
        return id;
    }

    public int getVersion() {
        return version;
    }

    public BigDecimal getUnits() {
        return units;
    }

    public BigDecimal getAveragePrice() {
        return averagePrice;
    }

    public BigDecimal getShortSellQuantity() {
        return shortSellQuantity;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public Order.SideType getSide() {
        return side;
    }

    public String getClientReference() {
        return clientReference;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public MarketOrder.MarketOrderStatusType getStatus() {
        return status;
    }

    public Order.TimeValidityType getTimeValidityType() {
        return timeValidityType;
    }

    /**
     * Hands out the internal list itself when legs exist, so a later update clears and refills the
     * list a caller may still hold; the empty fallback is immutable.
     */
    public List<OrderLeg> getLegs() {
        return legs != null ? legs : Collections.<OrderLeg> emptyList();
    }

    public boolean isOnMarket() {
        return onMarket;
    }

    public Order.ClientOrderType getOrderType() {
        return orderType;
    }

    public Order.TransactionType getTransactionType() {
        return transactionType;
    }

    public OrderDestinationTypeProxy getOrderDestination() {
        return orderDestination;
    }

    public ExchangeMarket getExchangeMarket() {
        return exchangeMarket;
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

    public StrategyTypeProxy getStrategyType() {
        return strategyType;
    }

    /**
     * Applies one pushed snapshot over the current state. Most optional fields are reset to null
     * or false when the message lacks them, but units, price and strategyType keep their earlier
     * values. An enum value with no matching case falls to default and leaves its field as it was.
     */
    public void updateFromOrderData(TCMarketOrderData marketOrderData) {
        version = marketOrderData.getVersion();
        if (marketOrderData.hasUnits()) {
            // An absent units value keeps the previous one rather than clearing it; price below
            // follows the same rule.
            units = DataTypeUtils.decodeBigDecimal(marketOrderData.getUnits());
        }
        if (marketOrderData.hasShortSellQuantity()) {
            shortSellQuantity = DataTypeUtils.decodeBigDecimal(marketOrderData.getShortSellQuantity());
        } else {
            shortSellQuantity = null;
        }
        if (marketOrderData.hasPrice()) {
            price = DataTypeUtils.decodeBigDecimal(marketOrderData.getPrice());
        }
        if (marketOrderData.hasSide()) {
            // Example: a push with BUY sets BUY; a later push whose side matches no case keeps
            // BUY, while a push with no side clears it to null.
            switch (marketOrderData.getSide()) {
            case BUY:
                side = Order.SideType.BUY;
                break;
            case SELL:
                side = Order.SideType.SELL;
                break;
            default:
                break;
            }
        } else {
            side = null;
        }
        clientReference = marketOrderData.getClientReference();
        if (marketOrderData.hasStatus()) {
            // Each listed wire status maps to the client status of the same name; a missing status
            // clears the field.
            switch (marketOrderData.getStatus()) {
            case MARKET_ORDER_STATUS_PENDING_NEW:
                status = MarketOrder.MarketOrderStatusType.PENDING_NEW;
                break;
            case MARKET_ORDER_STATUS_NEW:
                status = MarketOrder.MarketOrderStatusType.NEW;
                break;
            case MARKET_ORDER_STATUS_PARTIALLY_FILLED:
                status = MarketOrder.MarketOrderStatusType.PARTIALLY_FILLED;
                break;
            case MARKET_ORDER_STATUS_FILLED:
                status = MarketOrder.MarketOrderStatusType.FILLED;
                break;
            case MARKET_ORDER_STATUS_DONE_FOR_DAY:
                status = MarketOrder.MarketOrderStatusType.DONE_FOR_DAY;
                break;
            case MARKET_ORDER_STATUS_PENDING_CANCEL:
                status = MarketOrder.MarketOrderStatusType.PENDING_CANCEL;
                break;
            case MARKET_ORDER_STATUS_PENDING_REPLACE:
                status = MarketOrder.MarketOrderStatusType.PENDING_REPLACE;
                break;
            case MARKET_ORDER_STATUS_CANCELLED:
                status = MarketOrder.MarketOrderStatusType.CANCELLED;
                break;
            case MARKET_ORDER_STATUS_REJECTED:
                status = MarketOrder.MarketOrderStatusType.REJECTED;
                break;
            case MARKET_ORDER_STATUS_STOPPED:
                status = MarketOrder.MarketOrderStatusType.STOPPED;
                break;
            case MARKET_ORDER_STATUS_SUSPENDED:
                status = MarketOrder.MarketOrderStatusType.SUSPENDED;
                break;
            case MARKET_ORDER_STATUS_EXPIRED:
                status = MarketOrder.MarketOrderStatusType.EXPIRED;
                break;
            default:
                break;
            }
        } else {
            status = null;
        }
        // A missing validity type clears the field, but an unmatched value keeps the old one, as
        // with side and status.
        if (marketOrderData.hasTimeValidityType()) {
            switch (marketOrderData.getTimeValidityType()) {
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
        if (marketOrderData.hasExpiryDate()) {
            expiryDate = DataTypeUtils.decodeDate(marketOrderData.getExpiryDate());
        } else {
            expiryDate = null;
        }
        // The list is read even when empty; emptiness decides between rebuilding the sets and
        // dropping them.
        List<TCSecondaryMarketOrderData> marketOrdersList = marketOrderData.getSecondaryMarketOrdersList();
        if (!marketOrdersList.isEmpty()) {
            // Existing sets are cleared and reused rather than replaced, so a set a caller got
            // earlier from a getter changes under it.
            if (marketOrderIds == null) {
                marketOrderIds = new HashSet<MarketOrderId>(marketOrdersList.size());
            } else {
                marketOrderIds.clear();
            }
            if (openMarketOrderIds == null) {
                openMarketOrderIds = new HashSet<MarketOrderId>(marketOrdersList.size());
            } else {
                openMarketOrderIds.clear();
            }
            for (TCSecondaryMarketOrderData secondaryMarketOrderData : marketOrdersList) {
                // An entry is identified by its exchange market and exchange order id; entries
                // equal under MarketOrderId's equals and hashCode collapse into one HashSet
                // element.
                MarketOrderId marketOrderId = new MarketOrderId(ExchangeMarket.fromPush(secondaryMarketOrderData
                        .getExchangeMarket()), secondaryMarketOrderData.getExchangeMarketOrderId());
                marketOrderIds.add(marketOrderId);
                // Example: three distinct secondary orders with one open give marketOrderIds three
                // entries and openMarketOrderIds one.
                if (secondaryMarketOrderData.getOpen()) {
                    openMarketOrderIds.add(marketOrderId);
                }
            }
        } else {
            // Both sets are dropped together, and the getters then report empty sets.
            marketOrderIds = null;
            openMarketOrderIds = null;
        }
        if (marketOrderData.hasOnMarket()) {
            // A missing onMarket flag reads as false, not as the previous value.
            onMarket = marketOrderData.getOnMarket();
        } else {
            onMarket = false;
        }
        if (marketOrderData.hasOrderType()) {
            // The wire-to-client mapping is left to the ClientOrderType factory, unlike the inline
            // switches elsewhere.
            orderType = Order.ClientOrderType.fromTradeMaxClientClientOrderType(marketOrderData.getOrderType());
        } else {
            orderType = null;
        }
        List<TCOrderLeg> orderLegList = marketOrderData.getOrderLegList();
        if (!orderLegList.isEmpty()) {
            if (legs == null) {
                legs = new ArrayList<OrderLeg>(orderLegList.size());
            } else {
                legs.clear();
            }
            for (TCOrderLeg leg : orderLegList) {
                OrderLeg orderLeg = new OrderLeg();
                // Each leg fills itself from its own wire data before it is appended, keeping the
                // push order.
                orderLeg.updateFromOrderData(leg);
                legs.add(orderLeg);
            }
        } else {
            legs = null;
        }
        if (marketOrderData.hasTransactionType()) {
            switch (marketOrderData.getTransactionType()) {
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
        if (marketOrderData.hasOrderDestination()) {
            // Only the listed destinations are mapped; any other wire value keeps the earlier
            // destination.
            switch (marketOrderData.getOrderDestination()) {
            case SOR:
                orderDestination = OrderDestinationTypeProxy.SOR;
                break;
            case UBS:
                orderDestination = OrderDestinationTypeProxy.UBS;
                break;
            case INSTINET:
                orderDestination = OrderDestinationTypeProxy.INSTINET;
                break;
            case IRESS44:
                orderDestination = OrderDestinationTypeProxy.IRESS44;
                break;
            case FIX_SERVICE:
                orderDestination = OrderDestinationTypeProxy.FIX_SERVICE;
                break;
            case VELOCITY_TRADE:
                orderDestination = OrderDestinationTypeProxy.VELOCITY_TRADE;
                break;
            default:
                break;
            }
        } else {
            orderDestination = null;
        }
        // A missing exchange market clears the field to null.
        exchangeMarket = marketOrderData.hasExchangeMarket() ? ExchangeMarket.fromPush(marketOrderData.getExchangeMarket())
                : null;
        if (marketOrderData.hasDisplayedUnits()) {
            displayedUnits = DataTypeUtils.decodeBigDecimal(marketOrderData.getDisplayedUnits());
        } else {
            displayedUnits = null;
        }
        // A flag counts as true only when present and set; preferenceOnly and
        // singleFillMinimumQuantity below use the same rule, so a missing flag always reads false.
        undisclosed = marketOrderData.hasUndisclosed() && marketOrderData.getUndisclosed();
        if (marketOrderData.hasMinimumExecutionQuantity()) {
            minimumExecutionQuantity = DataTypeUtils.decodeBigDecimal(marketOrderData.getMinimumExecutionQuantity());
        } else {
            minimumExecutionQuantity = null;
        }
        preferenceOnly = marketOrderData.hasPreferenceOnly() && marketOrderData.getPreferenceOnly();
        singleFillMinimumQuantity = marketOrderData.hasSingleFillMinimumQuantity()
                && marketOrderData.getSingleFillMinimumQuantity();
        if (marketOrderData.hasStrategyType()) {
            // Unlike most fields, an absent strategy type keeps the value from an earlier push.
            strategyType = StrategyTypeProxy.fromPush(marketOrderData.getStrategyType());
        }
        // The average price is cleared when absent, so an order with no fills reported yet shows
        // null here.
        if (marketOrderData.hasAveragePrice()) {
            averagePrice = DataTypeUtils.decodeBigDecimal(marketOrderData.getAveragePrice());
        } else {
            averagePrice = null;
        }
    }

    /**
     * Returns the live internal set when present, otherwise an immutable empty set; callers must
     * not add to the result.
     */
    public Set<MarketOrderId> getMarketOrderIds() {
        return marketOrderIds != null ? marketOrderIds : Collections.<MarketOrderId> emptySet();
    }

    /**
     * Same contract as getMarketOrderIds, limited to the entries that were flagged open in the
     * latest push.
     */
    public Set<MarketOrderId> getOpenMarketOrderIds() {
        return openMarketOrderIds != null ? openMarketOrderIds : Collections.<MarketOrderId> emptySet();
    }
}
