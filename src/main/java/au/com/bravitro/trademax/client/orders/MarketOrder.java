/*
 * Holds the client-side observable state of one market order that belongs to a parent Order, and
 * refreshes it from protocol messages through updateFromOrderData. Each update copies fields from
 * the market order data into JavaFX-style observables and rebuilds the leg list, the attribute
 * list and the two sets of secondary market order ids. Three derived properties (unfilled units,
 * the side and transaction type pair, and the time validity and expiry date pair) are bound in the
 * constructor, so they follow their inputs whenever an update sets them. Pending units and pending
 * displayed units come from the parent order data, and only when that data names this market order
 * as its sole pending one. Callers read state through the property accessors, whose return types
 * are observable interfaces with no setters.
 */
package au.com.bravitro.trademax.client.orders;

import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.trading.MarketOrderProxy;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.StrategyTypeProxy;
import au.com.bravitro.trademax.client.jfx.observable.LiteBooleanObservable;
import au.com.bravitro.trademax.client.jfx.observable.LiteObjectObservable;
import au.com.bravitro.trademax.client.jfx.observable.LiteStringObservable;
import au.com.bravitro.trademax.client.jfx.observable.ro.ReadOnlyObjectObservable;
import au.com.bravitro.trademax.client.jfx.property.LiteObjectProperty;
import au.com.bravitro.trademax.client.support.format.Formats;

import com.dionglobal.trademax.client.protocol.TCAttributeValue;
import com.dionglobal.trademax.client.protocol.TCMarketOrderData;
import com.dionglobal.trademax.client.protocol.TCOrderData;
import com.dionglobal.trademax.client.protocol.TCOrderLeg;
import com.dionglobal.trademax.client.protocol.TCRegulatoryData;
import com.dionglobal.trademax.client.protocol.TCSecondaryMarketOrderData;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;
import com.dionglobal.trademax.shared.EntityId;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableStringValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;

public class MarketOrder {
	/**
	 * Compared with the parent order's pending market order ids in updateFromOrderData and
	 * combined with the MarketOrderProxy proxy in getEntityId.
	 */
	private final int id;
	/**
	 * Replaced by the version of every incoming market order message; no accessor in this class
	 * returns it.
	 */
	private int version;

	private final LiteObjectObservable<BigDecimal> units = new LiteObjectObservable<>();
	private final LiteObjectObservable<BigDecimal> leavesQuantity = new LiteObjectObservable<>();
	private final LiteObjectObservable<BigDecimal> filledUnits = new LiteObjectObservable<>();
	private final LiteObjectObservable<BigDecimal> filledToday = new LiteObjectObservable<>();
	private final LiteObjectObservable<BigDecimal> pendingUnits = new LiteObjectObservable<>();
	private final LiteObjectObservable<BigDecimal> pendingDisplayedUnits = new LiteObjectObservable<>();

	/**
	 * A property rather than a plain observable because the constructor binds it to
	 * UnfilledUnitsBinding; its value is always derived from units and filledUnits, never set
	 * directly.
	 */
	private final LiteObjectProperty<BigDecimal> unfilledUnits = new LiteObjectProperty<BigDecimal>();
	private final LiteObjectObservable<BigDecimal> averagePrice = new LiteObjectObservable<>();

	private final LiteObjectObservable<BigDecimal> shortSellQuantity = new LiteObjectObservable<>();

	private final LiteObjectObservable<BigDecimal> price = new LiteObjectObservable<BigDecimal>();
	private final LiteObjectObservable<Order.SideType> side = new LiteObjectObservable<Order.SideType>();
	private final LiteObjectObservable<String> clientReference = new LiteObjectObservable<String>();
	private final LiteObjectObservable<String> orderOrigin = new LiteObjectObservable<>();
	private final LiteObjectObservable<String> customerInfo = new LiteObjectObservable<String>();
	private final LiteObjectObservable<String> exchangeInfo = new LiteObjectObservable<String>();
	private final LiteObjectObservable<Date> expiryDate = new LiteObjectObservable<Date>();
	private final LiteObjectObservable<MarketOrderStatusType> status = new LiteObjectObservable<MarketOrderStatusType>();
	private final LiteObjectObservable<Order.TimeValidityType> timeValidityType = new LiteObjectObservable<>();
	/**
	 * Cleared and refilled with fresh OrderLeg objects on each update, so earlier leg instances
	 * are dropped rather than modified.
	 */
	private final ObservableList<OrderLeg> legs = FXCollections
			.observableArrayList(new ArrayList<OrderLeg>(1));
	private final LiteBooleanObservable onMarket = new LiteBooleanObservable();
	private final LiteStringObservable clientOrderId = new LiteStringObservable();
	private final LiteObjectObservable<Order.ClientOrderType> orderType = new LiteObjectObservable<Order.ClientOrderType>();
	/**
	 * Bound in the constructor to TimeValidityAndExpiryDateBinding, which exposes timeValidityType
	 * and expiryDate as one object.
	 */
	private final LiteObjectProperty<TimeValidityAndExpiryDate> timeValidityAndExpiryDate = new LiteObjectProperty<TimeValidityAndExpiryDate>();
	private final LiteObjectObservable<Order.TransactionType> transactionType = new LiteObjectObservable<Order.TransactionType>();
	/**
	 * Bound in the constructor to SideAndTransactionTypeBinding, which exposes side and
	 * transactionType as one object.
	 */
	private final LiteObjectProperty<Order.SideAndTransactionType> sideAndTransactionType = new LiteObjectProperty<Order.SideAndTransactionType>();

	// Ids of all secondary market orders
	private final ObservableSet<MarketOrderId> marketOrderIds = FXCollections
			.observableSet();

	// Open secondary market orders (subset of full set above)
	private final ObservableSet<MarketOrderId> openMarketOrderIds = FXCollections
			.observableSet();

	private final LiteObjectObservable<OrderDestinationTypeProxy> orderDestination = new LiteObjectObservable<OrderDestinationTypeProxy>();
	private final LiteObjectObservable<ExchangeMarket> exchangeMarket = new LiteObjectObservable<ExchangeMarket>();
	private final LiteStringObservable currencyCode = new LiteStringObservable();
	private final LiteObjectObservable<BigDecimal> displayedUnits = new LiteObjectObservable<BigDecimal>();
	private final LiteBooleanObservable undisclosed = new LiteBooleanObservable();
	private final LiteBooleanObservable pendingUndisclosed = new LiteBooleanObservable();
	private final LiteObjectObservable<BigDecimal> minimumExecutionQuantity = new LiteObjectObservable<BigDecimal>();
	private final LiteBooleanObservable preferenceOnly = new LiteBooleanObservable();
	private final LiteBooleanObservable singleFillMinimumQuantity = new LiteBooleanObservable();
	/**
	 * Rebuilt from the message's attribute list on each update; starts empty.
	 */
	private final ObservableList<AttributeValue> attributeValues = FXCollections
	    .observableArrayList(new ArrayList<AttributeValue>(0));
	private final LiteObjectObservable<StrategyTypeProxy> strategyType = new LiteObjectObservable<>();

	/**
	 * The owning order, fixed at construction and returned as is by getOrder.
	 */
	private final Order order;

	public MarketOrder(int id, Order order) {
		this.id = id;
		this.order = order;
		// Field initializers run before the constructor body, so every observable the bindings
		// register with already exists when these bind calls run.
		sideAndTransactionType.bind(new SideAndTransactionTypeBinding());
		timeValidityAndExpiryDate.bind(new TimeValidityAndExpiryDateBinding());
		unfilledUnits.bind(new UnfilledUnitsBinding());
	}

	public Order getOrder() {
		return order;
	}

	/**
	 * Builds a new EntityId on each call from the MarketOrderProxy proxy and the int id, so two
	 * calls return distinct but matching ids.
	 */
	public EntityId<MarketOrderProxy> getEntityId() {
		return new EntityId<MarketOrderProxy>(
				EntityProxy.getProxyForId(MarketOrderProxy.class), id);
	}

	public int getId() {
		return id;
	}

	public ObservableObjectValue<BigDecimal> unitsProperty() {
		return units;
	}

	public ObservableObjectValue<BigDecimal> leavesQuantityProperty() {
		return leavesQuantity;
	}

	public ObservableObjectValue<BigDecimal> filledUnitsProperty() {
		return filledUnits;
	}

	public ObservableObjectValue<BigDecimal> filledTodayProperty() {
    return filledToday;
  }

	/**
	 * Null until both units and filledUnits are known, and never negative; see
	 * UnfilledUnitsBinding.
	 */
	public ObservableObjectValue<BigDecimal> unfilledUnitsProperty() {
		return unfilledUnits;
	}

	public ObservableObjectValue<BigDecimal> averagePriceProperty() {
		return averagePrice;
	}

	public ObservableObjectValue<BigDecimal> pendingUnitsProperty() {
		return pendingUnits;
	}

	public ObservableObjectValue<BigDecimal> pendingDisplayedUnitsProperty() {
		return pendingDisplayedUnits;
	}

	public ObservableBooleanValue pendingUndisclosedProperty() {
		return pendingUndisclosed;
	}

	public ObservableObjectValue<BigDecimal> shortSellQuantityProperty() {
		return shortSellQuantity;
	}


	public ObservableObjectValue<BigDecimal> priceProperty() {
		return price;
	}

	public ObservableObjectValue<Order.SideType> sideProperty() {
		return side;
	}

	public ObservableObjectValue<String> clientReferenceProperty() {
		return clientReference;
	}

	public ObservableObjectValue<String> orderOriginProperty() {
		return orderOrigin;
	}

	public ObservableObjectValue<String> customerInfoProperty() {
		return customerInfo;
	}

	public ObservableObjectValue<String> exchangeInfoProperty() {
		return exchangeInfo;
	}

	public ObservableObjectValue<Date> expiryDateProperty() {
		return expiryDate;
	}

	public ObservableObjectValue<TimeValidityAndExpiryDate> timeValidityAndExpiryDateProperty() {
		return timeValidityAndExpiryDate;
	}

	public ObservableObjectValue<MarketOrderStatusType> statusProperty() {
		return status;
	}

	public ObservableObjectValue<Order.TimeValidityType> timeValidityTypeProperty() {
		return timeValidityType;
	}

	public ObservableObjectValue<Order.ClientOrderType> orderTypeProperty() {
		return orderType;
	}

	/**
	 * Plain-value shortcut for onMarketProperty(); false whenever the last message carried no
	 * onMarket field.
	 */
	public boolean isOnMarket() {
		return onMarket.get();
	}

	public ObservableBooleanValue onMarketProperty() {
		return onMarket;
	}

	public ObservableStringValue clientOrderIdProperty() {
		return clientOrderId;
	}

	public ObservableList<OrderLeg> legsProperty() {
		return legs;
	}

	public ObservableObjectValue<Order.TransactionType> transactionTypeProperty() {
		return transactionType;
	}

	public ObservableObjectValue<Order.SideAndTransactionType> sideAndTransactionTypeProperty() {
		return sideAndTransactionType;
	}

	public ObservableBooleanValue preferenceOnlyProperty() {
		return preferenceOnly;
	}

	public ObservableBooleanValue singleFillMinimumQuantityProperty() {
		return singleFillMinimumQuantity;
	}

	public ObservableObjectValue<BigDecimal> minimumExecutionQuantityProperty() {
		return minimumExecutionQuantity;
	}

	public ObservableBooleanValue undisclosedProperty() {
		return undisclosed;
	}

	public ObservableObjectValue<BigDecimal> displayedUnitsProperty() {
		return displayedUnits;
	}

	public ObservableObjectValue<OrderDestinationTypeProxy> orderDestinationProperty() {
		return orderDestination;
	}

	public ObservableObjectValue<ExchangeMarket> exchangeMarketProperty() {
		return exchangeMarket;
	}

	public ObservableStringValue currencyCodeProperty() {
		return currencyCode;
	}

	public ObservableSet<MarketOrderId> marketOrderIdsProperty() {
		return marketOrderIds;
	}

	public ObservableSet<MarketOrderId> openMarketOrderIdsProperty() {
		return openMarketOrderIds;
	}

	public ObservableList<AttributeValue> attributeValuesProperty() {
	  return attributeValues;
	}

	public ObservableObjectValue<StrategyTypeProxy> strategyTypeProperty() {
    return strategyType;
  }

	/**
	 * Builds display text from the formatted price followed by the order type's short text. For
	 * example, a price with a non-limit type gives "<price> <short text>", a LIMIT order gives the
	 * price alone, and a LIMIT order with no price gives "".
	 */
	public String getPriceText() {
		final StringBuilder sb = new StringBuilder();
		final BigDecimal price = this.price.getValue();
		final Order.ClientOrderType orderType = this.orderType.getValue();
		if (price != null) {
			sb.append(Formats.CURRENCY_FORMAT.format(price));
		}
		// A null order type also takes this branch, so the short text lookup is called with the
		// current exchange market and null.
		if (orderType != Order.ClientOrderType.LIMIT) {
			// The separating space is added only when a price was written, so there is no leading
			// space when the price is null.
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(ClientOrderTypeUtils.getOrderTypeShortText(
					this.exchangeMarket.getValue(), orderType));
		}
		return sb.toString();
	}

	/**
	 * Derives unfilled units as units minus filledUnits, held at zero when the difference is
	 * negative.
	 */
	private class UnfilledUnitsBinding extends ObjectBinding<BigDecimal> {
		{
			// Registers both inputs, so the cached value is invalidated and recomputed whenever
			// units or filledUnits changes.
			bind(units, filledUnits);
		}

		@Override
		protected BigDecimal computeValue() {
			final BigDecimal units = MarketOrder.this.units.getValue();
			final BigDecimal filledUnits = MarketOrder.this.filledUnits
					.getValue();

			// Either side unknown means the difference cannot be known, so the result stays null
			// rather than treating a missing value as zero.
			if (units == null || filledUnits == null) {
				return null;
			}

			final BigDecimal unfilledUnits = units.subtract(filledUnits);
			// Clamps an overfill to zero: units 100 with filled 30 gives 70, while units 100 with
			// filled 120 gives -20, which becomes 0.
			return (unfilledUnits.signum() >= 0) ? unfilledUnits
					: BigDecimal.ZERO;
		}
	}

	/**
	 * Applies one message snapshot. Most optional fields are reset to null or false when absent,
	 * but units, price, exchangeInfo and strategyType keep their previous values when absent.
	 * clientReference and customerInfo are copied without a presence check. An enum constant that
	 * no switch case maps also leaves its observable unchanged. The orderData argument supplies
	 * only the pending fields.
	 */
	public void updateFromOrderData(
	    TCMarketOrderData marketOrderData,
	    TCOrderData orderData) {

		version = marketOrderData.getVersion();

		// With no units field the previous units value stays, so unfilledUnits still derives from
		// it.
		if (marketOrderData.hasUnits())
		  units.setValue(DataTypeUtils.decodeBigDecimal(marketOrderData
		      .getUnits()));

		if (marketOrderData.hasLeavesQty())
		  leavesQuantity.setValue(DataTypeUtils
				.decodeBigDecimal(marketOrderData.getLeavesQty()));
		else
			leavesQuantity.setValue(null);

		if (marketOrderData.hasShortSellQuantity())
			shortSellQuantity.setValue(DataTypeUtils
			    .decodeBigDecimal(marketOrderData.getShortSellQuantity()));
		else
			shortSellQuantity.setValue(null);

		if (marketOrderData.hasPrice())
			price.setValue(DataTypeUtils.decodeBigDecimal(marketOrderData
			    .getPrice()));

		// Only BUY and SELL are mapped; any other side constant leaves the previous side in place.
		if (marketOrderData.hasSide())
			switch (marketOrderData.getSide()) {
			case BUY:
				side.setValue(Order.SideType.BUY);
				break;
			case SELL:
				side.setValue(Order.SideType.SELL);
				break;
			default:
				break;
			}
		else
			side.setValue(null);

		// Copied with no presence check, so whatever the message getters return replaces the old
		// value.
		clientReference.setValue(marketOrderData.getClientReference());
		customerInfo.setValue(marketOrderData.getCustomerInfo());

		// Maps each protocol status one to one onto MarketOrderStatusType; an absent status clears
		// it to null.
		if (marketOrderData.hasStatus())
			switch (marketOrderData.getStatus()) {
			case MARKET_ORDER_STATUS_PENDING_NEW:
				status.setValue(MarketOrderStatusType.PENDING_NEW);
				break;
			case MARKET_ORDER_STATUS_NEW:
				status.setValue(MarketOrderStatusType.NEW);
				break;
			case MARKET_ORDER_STATUS_PARTIALLY_FILLED:
				status.setValue(MarketOrderStatusType.PARTIALLY_FILLED);
				break;
			case MARKET_ORDER_STATUS_FILLED:
				status.setValue(MarketOrderStatusType.FILLED);
				break;
			case MARKET_ORDER_STATUS_DONE_FOR_DAY:
				status.setValue(MarketOrderStatusType.DONE_FOR_DAY);
				break;
			case MARKET_ORDER_STATUS_PENDING_CANCEL:
				status.setValue(MarketOrderStatusType.PENDING_CANCEL);
				break;
			case MARKET_ORDER_STATUS_PENDING_REPLACE:
				status.setValue(MarketOrderStatusType.PENDING_REPLACE);
				break;
			case MARKET_ORDER_STATUS_CANCELLED:
				status.setValue(MarketOrderStatusType.CANCELLED);
				break;
			case MARKET_ORDER_STATUS_REJECTED:
				status.setValue(MarketOrderStatusType.REJECTED);
				break;
			case MARKET_ORDER_STATUS_STOPPED:
				status.setValue(MarketOrderStatusType.STOPPED);
				break;
			case MARKET_ORDER_STATUS_SUSPENDED:
				status.setValue(MarketOrderStatusType.SUSPENDED);
				break;
			case MARKET_ORDER_STATUS_EXPIRED:
				status.setValue(MarketOrderStatusType.EXPIRED);
				break;
			default:
				break;
			}
		else
			status.setValue(null);

		// Maps the five protocol validity types onto Order.TimeValidityType; setting this or
		// expiryDate invalidates the combined time validity binding.
		if (marketOrderData.hasTimeValidityType())
      switch (marketOrderData.getTimeValidityType()) {
      case IMMEDIATE_OR_CANCEL:
        timeValidityType.setValue(Order.TimeValidityType.IMMEDIATE_OR_CANCEL);
        break;
      case FILL_OR_KILL:
        timeValidityType.setValue(Order.TimeValidityType.FILL_OR_KILL);
        break;
      case GOOD_FOR_DAY:
        timeValidityType.setValue(Order.TimeValidityType.GOOD_FOR_DAY);
        break;
      case DATE:
        timeValidityType.setValue(Order.TimeValidityType.DATE);
        break;
      case GOOD_TIL_CANCEL:
        timeValidityType.setValue(Order.TimeValidityType.GOOD_TIL_CANCEL);
        break;
      default:
        break;
      }
		else
      timeValidityType.setValue(null);

		if (marketOrderData.hasExpiryDate())
			expiryDate.setValue(DataTypeUtils.decodeDate(marketOrderData
			    .getExpiryDate()));
		else
			expiryDate.setValue(null);

		// Unlike most fields, an absent exchangeInfo keeps the previous value instead of clearing
		// it.
		if (marketOrderData.hasExchangeInfo())
			exchangeInfo.setValue(marketOrderData.getExchangeInfo());

		if (marketOrderData.hasClientOrderId())
			clientOrderId.setValue(marketOrderData.getClientOrderId());
		else
			clientOrderId.setValue(null);

		// Both sets are emptied and rebuilt from this message alone, so ids missing from it
		// disappear, and every open id is also added to the full set.
		openMarketOrderIds.clear();
		marketOrderIds.clear();

		for (final TCSecondaryMarketOrderData secondaryMarketOrderData : marketOrderData
		    .getSecondaryMarketOrdersList()) {
			// An id pairs the secondary order's exchange market with that exchange's own order id;
			// a repeat collapses into one set entry according to MarketOrderId equality.
			final MarketOrderId marketOrderId = new MarketOrderId(
			    ExchangeMarket.fromPush(secondaryMarketOrderData
					.getExchangeMarket()), secondaryMarketOrderData
					.getExchangeMarketOrderId());

			marketOrderIds.add(marketOrderId);

			if (secondaryMarketOrderData.getOpen())
	      openMarketOrderIds.add(marketOrderId);
		}

		// A missing onMarket flag counts as off the market.
		if (marketOrderData.hasOnMarket())
			onMarket.setValue(marketOrderData.getOnMarket());
		else
			onMarket.setValue(false);

		if (marketOrderData.hasOrderType())
			orderType
			    .setValue(Order.ClientOrderType
			        .fromTradeMaxClientClientOrderType(marketOrderData
			            .getOrderType()));
		else
			orderType.setValue(null);

		// Listeners on legs see the clear and then one addition per leg as each OrderLeg is filled
		// from its protocol leg.
		legs.clear();
		for (final TCOrderLeg leg : marketOrderData.getOrderLegList()) {
			final OrderLeg orderLeg = new OrderLeg();
			orderLeg.updateFromOrderData(leg);
			legs.add(orderLeg);
		}

		// Only CREDIT and DEBIT are mapped; an absent transaction type clears it, which also
		// invalidates the side and transaction type binding.
		if (marketOrderData.hasTransactionType())
		  switch (marketOrderData.getTransactionType()) {
      case CREDIT:
        transactionType.setValue(Order.TransactionType.CREDIT);
        break;
      case DEBIT:
        transactionType.setValue(Order.TransactionType.DEBIT);
        break;
      default:
        break;
      }
		else
	    transactionType.setValue(null);

		// Maps the six known destinations one to one; an absent destination clears it to null.
		if (marketOrderData.hasOrderDestination())
		  switch (marketOrderData.getOrderDestination()) {
		  case SOR:
		    orderDestination.setValue(OrderDestinationTypeProxy.SOR);
		    break;
		  case UBS:
        orderDestination.setValue(OrderDestinationTypeProxy.UBS);
        break;
      case INSTINET:
        orderDestination.setValue(OrderDestinationTypeProxy.INSTINET);
        break;
      case IRESS44:
        orderDestination.setValue(OrderDestinationTypeProxy.IRESS44);
        break;
      case FIX_SERVICE:
        orderDestination.setValue(OrderDestinationTypeProxy.FIX_SERVICE);
        break;
      case VELOCITY_TRADE:
        orderDestination.setValue(OrderDestinationTypeProxy.VELOCITY_TRADE);
        break;
      default:
        break;
		  }
		else
	    orderDestination.setValue(null);

		// The exchange market set here is also what getPriceText passes to the order type short
		// text lookup.
		exchangeMarket.setValue(marketOrderData.hasExchangeMarket() ? ExchangeMarket
		    .fromPush(marketOrderData.getExchangeMarket()) : null);
		currencyCode.setValue(marketOrderData.hasCurrencyCode() ? marketOrderData
        .getCurrencyCode() : null);

		if (marketOrderData.hasDisplayedUnits())
			displayedUnits.setValue(DataTypeUtils
			    .decodeBigDecimal(marketOrderData.getDisplayedUnits()));
		else
			displayedUnits.setValue(null);

		// Each of these flags is true only when the field is present and set; absence means false.
		undisclosed.setValue(marketOrderData.hasUndisclosed()
		    && marketOrderData.getUndisclosed());

		if (marketOrderData.hasMinimumExecutionQuantity())
			minimumExecutionQuantity.setValue(DataTypeUtils
			    .decodeBigDecimal(marketOrderData.getMinimumExecutionQuantity()));
		else
      minimumExecutionQuantity.setValue(null);

		preferenceOnly.setValue(marketOrderData.hasPreferenceOnly()
		    && marketOrderData.getPreferenceOnly());

		singleFillMinimumQuantity.setValue(marketOrderData.hasSingleFillMinimumQuantity()
        && marketOrderData.getSingleFillMinimumQuantity());

		attributeValues.clear();

		for (final TCAttributeValue tcAttributeValue : marketOrderData.getAttributeValueList()) {
		  final AttributeValue attributeValue = AttributeValue
		      .fromPush(tcAttributeValue);
		  attributeValues.add(attributeValue);
		}

		// No else branch, so an absent strategy type keeps the previous one.
		if (marketOrderData.hasStrategyType()) {
      strategyType.setValue(StrategyTypeProxy
          .fromPush(marketOrderData.getStrategyType()));
    }

    // Units was set earlier in this method, so when filledUnits changes here the unfilled units
    // binding recomputes from current values of both inputs.
    if (marketOrderData.hasFilledUnits())
      filledUnits.setValue(DataTypeUtils
          .decodeBigDecimal(marketOrderData.getFilledUnits()));
    else
      filledUnits.setValue(null);

    // Fills for today are recomputed from the message's full fill list each time, not added to the
    // previous total.
    filledToday.setValue(OrderUtil
        .computeFillsToday(marketOrderData.getOrderFillList()));

    if (marketOrderData.hasAveragePrice())
      averagePrice.setValue(DataTypeUtils
          .decodeBigDecimal(marketOrderData.getAveragePrice()));
    else
      averagePrice.setValue(null);

    // Pending values apply only when this is the single pending market order
    boolean isPendingThisMarketOrder = false;
    final List<Integer> pendingMarketOrderIdList = orderData
        .getPendingMarketOrderIdList();
    // An empty list, or one naming two or more market orders, leaves the flag false. For example,
    // [id] sets it true, while [id, 7] leaves it false even though id is listed.
    if (pendingMarketOrderIdList.size() == 1) {
      final int pendingMarketOrderId = pendingMarketOrderIdList.get(0);
      isPendingThisMarketOrder = pendingMarketOrderId == id;
    }

    // When this market order is not the single pending one, the pending fields are reset so values
    // from an earlier message do not linger.
    if (isPendingThisMarketOrder && orderData.hasPendingUnits())
      pendingUnits.setValue(DataTypeUtils.decodeBigDecimal(orderData
          .getPendingUnits()));
    else
      pendingUnits.setValue(null);

    if (isPendingThisMarketOrder && orderData.hasPendingUndisclosed())
      pendingUndisclosed.setValue(orderData.getPendingUndisclosed());
    else
      pendingUndisclosed.setValue(false);

    if (isPendingThisMarketOrder && orderData.hasPendingDisplayedUnits())
      pendingDisplayedUnits.setValue(DataTypeUtils
          .decodeBigDecimal(orderData.getPendingDisplayedUnits()));
    else
      pendingDisplayedUnits.setValue(null);

    // The origin sits inside the optional regulatory data, so it is null when either the
    // regulatory data or its origin field is absent.
    String orderOrigin = null;
    if (marketOrderData.hasRegulatoryData()) {
      final TCRegulatoryData regulatoryData = marketOrderData
          .getRegulatoryData();
      if (regulatoryData.hasOrderOrigin()) {
        orderOrigin = regulatoryData.getOrderOrigin();
      }
    }
    this.orderOrigin.setValue(orderOrigin);
	}

	/**
	 * Market order states, filled one to one from the protocol statuses in updateFromOrderData; an
	 * absent status is held as null.
	 */
	public static enum MarketOrderStatusType {
		/**
		 * New and not yet activated
		 */
		PENDING_NEW,

		/**
		 * New and presumably in workflow
		 */
		NEW,

		/**
		 * Partially filled; partial cancel implies possible subsequent
		 * PARTIALLY_FILLED; success of replace unknown
		 */
		PARTIALLY_FILLED,

		/**
		 * Filled for all units; terminal, success of cancel or replace unknown.
		 */
		FILLED,

		/**
		 * Finished for day only
		 */
		DONE_FOR_DAY,

		/**
		 * Cancel in process of being executed
		 */
		PENDING_CANCEL,

		/**
		 * Replace in process of being executed
		 */
		PENDING_REPLACE,

		/**
		 * Cancelled; terminal.
		 */
		CANCELLED,

		/**
		 * Rejected; terminal; success of cancel or replace unknown.
		 */
		REJECTED,

		/**
		 * Stopped
		 */
		STOPPED,

		/**
		 * Suspended pending action
		 */
		SUSPENDED,

		/**
		 * Order expired
		 */
		EXPIRED
	}

	/**
	 * Exposes timeValidityType and expiryDate as one TimeValidityAndExpiryDate object whose
	 * accessors read this market order's live properties. It registers both inputs, so it is
	 * invalidated whenever either changes. Both pending accessors return the shared null-instance
	 * observable from ReadOnlyObjectObservable.
	 */
	private class TimeValidityAndExpiryDateBinding extends
	    ObjectBinding<TimeValidityAndExpiryDate> {
	  /**
	   * Created once in the initializer and returned by every computeValue call, so the bound
	   * property always holds this same instance.
	   */
	  private final TimeValidityAndExpiryDate value;

	  {
	    bind(
	        MarketOrder.this.timeValidityType,
	        MarketOrder.this.expiryDate);
	    value = new TimeValidityAndExpiryDate() {
	      @Override
	      public ObservableObjectValue<Order.TimeValidityType> timeValidityTypeProperty() {
	        return MarketOrder.this.timeValidityTypeProperty();
	      }

	      @Override
	      public ObservableObjectValue<Date> expiryDateProperty() {
	        return MarketOrder.this.expiryDateProperty();
	      }

	      @Override
	      public ObservableObjectValue<Order.TimeValidityType> pendingTimeValidityTypeProperty() {
	        return ReadOnlyObjectObservable.nullInstance();
	      }

	      @Override
	      public ObservableObjectValue<Date> pendingExpiryDateProperty() {
	        return ReadOnlyObjectObservable.nullInstance();
	      }
	    };
	  }

	  /**
	   * The value's identity never changes; the binding's only effect is the invalidation it
	   * raises when either input changes, after which readers fetch current values through the
	   * returned object.
	   */
	  @Override
	  protected TimeValidityAndExpiryDate computeValue() {
	    return value;
	  }
	}

	/**
	 * Same pattern as TimeValidityAndExpiryDateBinding, for side and transaction type; the pending
	 * transaction type accessor returns the null-instance observable.
	 */
	private class SideAndTransactionTypeBinding extends
	    ObjectBinding<Order.SideAndTransactionType> {
	  private final Order.SideAndTransactionType value;

	  {
	    bind(side, transactionType);
	    value = new Order.SideAndTransactionType() {
	      @Override
	      public ObservableObjectValue<Order.SideType> orderSideProperty() {
	        return MarketOrder.this.sideProperty();
	      }

	      @Override
	      public ObservableObjectValue<Order.TransactionType> transactionTypeProperty() {
	        return MarketOrder.this.transactionTypeProperty();
	      }

	      @Override
	      public ObservableObjectValue<Order.TransactionType> pendingTransactionTypeProperty() {
	        return ReadOnlyObjectObservable.nullInstance();
	      }
	    };
	  }

	  @Override
	  protected Order.SideAndTransactionType computeValue() {
	    return value;
	  }
	}

	/**
	 * Checks the full set, so an id matches whether its secondary order is open or not.
	 */
	public boolean containsMarketOrderId(MarketOrderId marketOrderId) {
    return marketOrderIds.contains(marketOrderId);
  }

  /**
   * Returns the live set rather than a copy, so callers see later rebuilds and any change they
   * make alters this order's state.
   */
  Set<MarketOrderId> getMarketOrderIds() {
	  return marketOrderIds;
	}
}
