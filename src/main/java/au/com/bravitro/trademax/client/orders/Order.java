/*
 * Keeps the client-side, observable state of one trading order and refreshes it in place from
 * protocol order data, so views bound to its properties update without the object being replaced.
 * updateFromOrderData copies every field, rebuilds the legs and attribute values, matches market
 * orders by Id, and tracks the current instruction and the pending amendment fields. It then
 * derives the in-market price and filled-today totals and bumps a change counter as its last step.
 * Unfilled units and the combined side, validity and price views are JavaFX bindings over those
 * fields; several are created only when first requested and are released by dispose. Live bid, ask
 * and last prices and the passive flags come from the instrument price data attached through
 * setInstrumentPriceData.
 */
package au.com.bravitro.trademax.client.orders;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.AccountTypeIdProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeIdProxy;
import au.com.bravitro.trademax.client.domain.BranchIdProxy;
import au.com.bravitro.trademax.client.domain.ImmutableAccount;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.trading.OrderInstructionProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderProxy;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.StrategyTypeProxy;
import au.com.bravitro.trademax.client.domain.types.TimeValidityTypeProxy;
import au.com.bravitro.trademax.client.jfx.observable.LiteBooleanObservable;
import au.com.bravitro.trademax.client.jfx.observable.LiteIntegerObservable;
import au.com.bravitro.trademax.client.jfx.observable.LiteObjectObservable;
import au.com.bravitro.trademax.client.jfx.observable.LiteStringObservable;
import au.com.bravitro.trademax.client.jfx.property.LiteBooleanProperty;
import au.com.bravitro.trademax.client.jfx.property.LiteObjectProperty;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;
import au.com.bravitro.trademax.client.marketdata.support.ChangingObjectProperty;
import au.com.bravitro.trademax.client.support.cell.OrderPriceCellFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;
import au.com.bravitro.trademax.client.widget.common.cell.ClientOrderTypeCellFactory.ExchangeMarketAndOrderType;
import au.com.bravitro.trademax.client.widget.orders.InstructionInfoBinding;
import au.com.bravitro.trademax.client.widget.orders.MultiPropertyBinding;
import au.com.bravitro.trademax.client.widget.orders.OrderPriceBinding;
import au.com.bravitro.trademax.client.widget.orders.OrderStatusBinding;
import au.com.bravitro.trademax.client.widget.orders.RestingExchangeMarketsBinding;
import au.com.bravitro.trademax.client.widget.orders.UnitsMultiLineData;
import au.com.bravitro.trademax.client.widget.orders.UnitsMultiLineDataBinding;

import com.dionglobal.trademax.client.protocol.TCAttributeValue;
import com.dionglobal.trademax.client.protocol.TCClientOrderType;
import com.dionglobal.trademax.client.protocol.TCMarketOrderData;
import com.dionglobal.trademax.client.protocol.TCOrderData;
import com.dionglobal.trademax.client.protocol.TCOrderDestinationType;
import com.dionglobal.trademax.client.protocol.TCOrderInstruction;
import com.dionglobal.trademax.client.protocol.TCOrderLeg;
import com.dionglobal.trademax.common.util.EnumUtil;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;
import com.dionglobal.trademax.shared.VersionedEntityId;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableStringValue;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.util.Callback;
import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Implements HasOrderLegs through getInstrumentId, getSecurityCode and getLegs. Most fields are
 * written only by updateFromOrderData and are exposed through read-only observable accessors.
 */
public class Order implements HasOrderLegs {
    /**
     * Shared Callback that returns an order's current-instruction observable, so code that takes
     * one Callback per order can observe each order's instruction.
     */
    public static final Callback<Order, ObservableValue<OrderInstruction>> _currentInstruction = 
        new Callback<Order, ObservableValue<OrderInstruction>>() {

            @Override
            public ObservableObjectValue<OrderInstruction> call(Order param) {
                return param.currentInstructionProperty();
            };
        };
        
    /**
     * Creates one MultiPropertyBinding over exchange market and destination on the first call and
     * caches it, so repeated calls share it. dispose releases it and nulls the field, so a call
     * after dispose builds a new one.
     */
    public ObservableValue<Order> exchangeMarketBinding() {
        if (exchangeMarketBinding == null) {
            exchangeMarketBinding = new MultiPropertyBinding<Order>(this, exchangeMarket, 
                    destination);
        }
        return exchangeMarketBinding;
    }
    
    /**
     * Cached on the first call. The binding receives the current units, displayed units and
     * undisclosed flag first, then their pending counterparts in the same order.
     */
    public ObservableValue<UnitsMultiLineData> unitsMultiLineDataBinding() {
        if (unitsMultiLineDataBinding == null) {
            unitsMultiLineDataBinding = new UnitsMultiLineDataBinding(units, displayedUnits, 
                    undisclosed, pendingUnits, pendingDisplayedUnits, pendingUndisclosed);
        }
        return unitsMultiLineDataBinding;
    }
    
    /**
     * Cached like the other lazy bindings. The inner class recomputes whenever exchange market,
     * order type, their pending versions, destination or strategy type changes.
     */
    public ObservableValue<ExchangeMarketAndOrderType> clientOrderTypeBinding() {
        if (clientOrderTypeBinding == null) {
            clientOrderTypeBinding = new ClientOrderTypeBinding();
        }
        return clientOrderTypeBinding;
    }

    /**
     * Operator variant of clientOrderTypeBinding. Its inner class also watches the passive and
     * pending passive flags and passes them where the plain variant passes null.
     */
    public ObservableValue<ExchangeMarketAndOrderType> operatorClientOrderTypeBinding() {
        if (operatorClientOrderTypeBinding == null) {
            operatorClientOrderTypeBinding = new OperatorClientOrderTypeBinding();
        }
        return operatorClientOrderTypeBinding;
    }
    
    /**
     * Passes this whole order to OrderPriceBinding, which is created once and disposed along with
     * the order.
     */
    public ObservableValue<OrderPriceCellFactory.Price> orderPriceBindingProperty() {
        if (orderPriceBinding == null) {
            orderPriceBinding = new OrderPriceBinding(this);
        }
        return orderPriceBinding;
    }
    
    /**
     * Inner binding over price, pending price, the pending-price flag and both passive flags.
     * Until setInstrumentPriceData binds passive, it stays at its initial true.
     */
    public ObservableValue<OrderPriceCellFactory.Price> operatorOrderPriceBindingProperty() {
        if (operatorOrderPriceBinding == null) {
            operatorOrderPriceBinding = new OperatorOrderPriceBinding();
        }
        return operatorOrderPriceBinding;
    }
    
    /**
     * This accessor and the two below it each pass the whole order to their binding and cache it
     * until dispose nulls the field.
     */
    public ObservableValue<Order> orderStatusBinding() {
        if (orderStatusBinding == null) {
            orderStatusBinding = new OrderStatusBinding(this);
        }
        return orderStatusBinding;
    }
    
    public ObservableValue<Set<ExchangeMarket>> restingExchangeMarketsBinding() {
        if (restingExchangeMarketsBinding == null) {
            restingExchangeMarketsBinding = new RestingExchangeMarketsBinding(this);
        }
        return restingExchangeMarketsBinding;
    }
    
    public ObservableValue<Order> instructionInfoBinding() {
        if (instructionInfoBinding == null) {
            instructionInfoBinding = new InstructionInfoBinding(this);
        }
        return instructionInfoBinding;
    }

    /**
     * Shared Callback that returns each order's style observable, in the same form as
     * _currentInstruction.
     */
    public static final Callback<Order, ObservableValue<OrderStyleType>> _orderStyleType = 
        new Callback<Order, ObservableValue<OrderStyleType>>() {

        @Override
        public ObservableObjectValue<OrderStyleType> call(Order param) {
            return param.orderStyleTypeProperty();
        };
    };

    /**
     * Set from the order data only when an allocation status is present; a message without one
     * leaves the previous value in place.
     */
    public enum AllocationStatusType {
        UNALLOCATED, ALLOCATED, DISCARDED
    }

    /**
     * Client-facing order types. The constructor flag says whether the type may carry a limit
     * price: true for LIMIT, IMBALANCE, LIMIT_SWEEP, the near, mid and far pegged types and
     * DARK_LIMIT; false for market, market-to-limit, best-limit pegged, market-on-close and the
     * market-to-limit sweep.
     */
    public enum ClientOrderType {
        LIMIT(true),
        MARKET_TO_LIMIT(false),
        PEGGED_BEST_LIMIT(false),
        IMBALANCE(true),
        LIMIT_SWEEP(true),
        MARKET_TO_LIMIT_SWEEP(false),
        PEGGED_NEAR(true),
        PEGGED_MID(true),
        PEGGED_FAR(true),
        MARKET_ON_CLOSE(false),
        MARKET(false),
        DARK_LIMIT(true);

        /**
         * Fixed per constant and read only through canHaveLimitPrice.
         */
        private final boolean canHaveLimitPrice;

        private ClientOrderType(boolean canHaveLimitPrice) {
            this.canHaveLimitPrice = canHaveLimitPrice;
        }

        public boolean canHaveLimitPrice() {
            return canHaveLimitPrice;
        }
        
        /**
         * Maps the protocol order type to the constant of the same name. A null input returns null
         * instead of throwing. A protocol constant with no case reaches the default and throws
         * IllegalArgumentException carrying its name, and that exception ends updateFromOrderData
         * before the later fields are written.
         */
        public static ClientOrderType fromTradeMaxClientClientOrderType(
                TCClientOrderType orderType) {
            
            if (orderType == null) return null;
            switch (orderType) {
                case LIMIT:
                    return LIMIT;
                case MARKET:
                    return MARKET;
                case MARKET_TO_LIMIT:
                    return MARKET_TO_LIMIT;
                case LIMIT_SWEEP:
                    return LIMIT_SWEEP;
                case IMBALANCE:
                    return IMBALANCE;
                case MARKET_TO_LIMIT_SWEEP:
                    return MARKET_TO_LIMIT_SWEEP;
                case PEGGED_BEST_LIMIT:
                    return PEGGED_BEST_LIMIT;
                case PEGGED_NEAR:
                    return PEGGED_NEAR;
                case PEGGED_MID:
                    return PEGGED_MID;
                case PEGGED_FAR:
                    return PEGGED_FAR;
                case MARKET_ON_CLOSE:
                    return MARKET_ON_CLOSE;
                case DARK_LIMIT:
                    return DARK_LIMIT;
                default:
                    throw new IllegalArgumentException(orderType.name());
            }
        }
    }

    public enum OrderCompletionType {
        COMPLETION_CANCELLED, COMPLETION_FILLED, COMPLETION_EXPIRED,
        COMPLETION_REJECTED, COMPLETION_BACK_OFFICE
    }

    /**
     * Mapped one-to-one from the protocol order status; when the status is absent the field
     * becomes null.
     */
    public enum OrderStatusType {
        OPEN, PENDING_AUTHORISE, PENDING_OPERATOR, PENDING_MARKET, CLOSED
    }
    
    /**
     * Set from the order style in the data. OPERATOR_WORKING also controls
     * lastParentOrderChangeTimestamp in updateFromOrderData, and the two working-order test
     * methods compare against it.
     */
    public enum OrderStyleType {
        STANDARD, ADVISER_WORKING, BACK_OFFICE, OPERATOR_WORKING
    }

    public enum PositionType {
        OPEN, CLOSE
    }

    public enum SideType {
        BUY, SELL
    }

    /**
     * View over an order's side, transaction type and pending transaction type. The order's own
     * implementation returns its live observables, not copies of their values.
     */
    public static interface SideAndTransactionType {
        ObservableValue<SideType> orderSideProperty();

        ObservableValue<TransactionType> transactionTypeProperty();

        ObservableValue<TransactionType> pendingTransactionTypeProperty();
    }
    
    public enum TimeValidityType {
        IMMEDIATE_OR_CANCEL, FILL_OR_KILL, GOOD_FOR_DAY, DATE, GOOD_TIL_CANCEL;
        
        /**
         * The day, immediate-or-cancel and fill-or-kill validity types; DATE and GOOD_TIL_CANCEL
         * are outside this set.
         */
        public static final Set<TimeValidityType> VALID_TMC_TYPES = EnumSet.of(GOOD_FOR_DAY,
                IMMEDIATE_OR_CANCEL, FILL_OR_KILL);

        /**
         * Builds the short text shown for a validity type. A null type gives an empty string. DATE
         * formats the expiry date with Formats.DD_MM_YYYY, or gives an empty string when the date
         * is null. The default branch yields "?" for any constant without its own case.
         */
        public static String asValidityString(TimeValidityType timeValidityType, Date expiryDate) {
            if (timeValidityType == null) return "";
            switch (timeValidityType) {
                case IMMEDIATE_OR_CANCEL:
                    return "IOC";
                case FILL_OR_KILL:
                    return "FOK";
                case GOOD_FOR_DAY:
                    return "DAY";
                case DATE:
                    if (expiryDate == null) return "";
                    return Formats.DD_MM_YYYY.format(expiryDate);
                case GOOD_TIL_CANCEL:
                    return "GTC";
                default:
                    return "?";
            }
        }
    }

    public enum TransactionType {
        CREDIT, DEBIT
    }

    /**
     * Fixed at construction and used for equality-free lookups such as the versioned Id.
     */
    private final int id;
    /**
     * Replaced on each update and read by getVersionedEntityId. As an int field it reads 0 until
     * the first update.
     */
    private int version;

    // ===========================================================================================
    // Main Order data set. Most of these bits of data are read-only reference data.
    // ===========================================================================================
    private final LiteObjectObservable<Date> orderTimestamp = new LiteObjectObservable<Date>();

    /**
     * Combined with the four Id proxies when getAccountProxy builds an account.
     */
    private final LiteObjectObservable<String> accountName = new LiteObjectObservable<String>();
    /**
     * Source shared by all four Id proxies built in getAccountIdProxy and its siblings;
     * updateFromOrderData maps it by constant name.
     */
    private final LiteObjectObservable<AccountSourceProxy> accountSource = 
        new LiteObjectObservable<AccountSourceProxy>();

    /**
     * Each account identifier below is kept as an organisation code plus a code value, and is
     * paired with accountSource when the Id proxies are built.
     */
    private final LiteObjectObservable<String> accountOrganisationCode = 
        new LiteObjectObservable<String>();
    private final LiteObjectObservable<String> accountNumber = new LiteObjectObservable<String>();

    private final LiteObjectObservable<String> accountAdviserCodeOrganisationCode = 
            new LiteObjectObservable<String>();
    private final LiteObjectObservable<String> accountAdviserCode = 
            new LiteObjectObservable<String>();

    private final LiteObjectObservable<String> accountBranchOrganisationCode = 
            new LiteObjectObservable<String>();
    private final LiteObjectObservable<String> accountBranch = new LiteObjectObservable<String>();

    private final LiteObjectObservable<String> accountAccountTypeOrganisationCode = 
            new LiteObjectObservable<String>();
    private final LiteObjectObservable<String> accountType = new LiteObjectObservable<String>();

    /**
     * Total units. Together with filledUnits it drives the unfilled-units binding and
     * getUnitsRemainingForSubmit.
     */
    private final LiteObjectObservable<BigDecimal> units = new LiteObjectObservable<BigDecimal>();
    /**
     * The total short-sell quantity is the only one of the three short-sell figures that can be
     * null after an update; the filled and in-market parts are decoded without a presence check.
     */
    private final LiteObjectObservable<BigDecimal> shortSellQuantity = 
            new LiteObjectObservable<BigDecimal>();

    /**
     * Limit price
     */
    private final LiteObjectObservable<BigDecimal> price = new LiteObjectObservable<BigDecimal>();

    private final LiteObjectObservable<BigDecimal> filledUnits = 
            new LiteObjectObservable<BigDecimal>();
    /**
     * Not read from the order data. computeFilledToday sums it across the market orders after they
     * have been matched.
     */
    private final LiteObjectObservable<BigDecimal> filledToday = 
            new LiteObjectObservable<BigDecimal>();
    private final LiteObjectObservable<BigDecimal> filledShortSellQuantity = 
            new LiteObjectObservable<BigDecimal>();
    /**
     * A property rather than a plain observable, so the constructor can bind it to
     * UnfilledUnitsBinding.
     */
    private final LiteObjectProperty<BigDecimal> unfilledUnits = 
            new LiteObjectProperty<BigDecimal>();
    /**
     * Subtracted together with filled units in getUnitsRemainingForSubmit.
     */
    private final LiteObjectObservable<BigDecimal> unitsInMarket = 
            new LiteObjectObservable<BigDecimal>();
    private final LiteObjectObservable<BigDecimal> shortSellQuantityInMarket = 
            new LiteObjectObservable<BigDecimal>();

    // Average price in market
    private final LiteObjectObservable<BigDecimal> averagePriceInMarket = 
            new LiteObjectObservable<BigDecimal>();
    // Average price, in market and filled
    private final LiteObjectObservable<BigDecimal> averagePrice = 
            new LiteObjectObservable<BigDecimal>();

    /**
     * Buy/sell
     */
    private final LiteObjectObservable<SideType> orderSide = 
            new LiteObjectObservable<SideType>();

    /**
     * Credit/debit
     */
    private final LiteObjectObservable<TransactionType> transactionType = 
            new LiteObjectObservable<TransactionType>();

    /**
     * Combination of buy/sell and transaction type.
     */
    private final LiteObjectProperty<SideAndTransactionType> sideAndTransactionType = 
            new LiteObjectProperty<SideAndTransactionType>();

    private final LiteObjectObservable<String> clientReference = 
            new LiteObjectObservable<String>();
    private final LiteObjectObservable<String> customerInfo = new LiteObjectObservable<String>();

    /**
     * Good-til date or validity expiry date
     */
    private final LiteObjectObservable<Date> expiryDate = new LiteObjectObservable<Date>();
    
    /**
     * Bound in the constructor to a binding whose value is one fixed view over the validity and
     * expiry observables.
     */
    private final LiteObjectProperty<TimeValidityAndExpiryDate> timeValidityAndExpiryDate = 
            new LiteObjectProperty<TimeValidityAndExpiryDate>();
    
    private final LiteObjectObservable<OrderStatusType> orderStatusType = 
            new LiteObjectObservable<OrderStatusType>();

    private final LiteObjectObservable<OrderCompletionType> orderCompletionType = 
            new LiteObjectObservable<OrderCompletionType>();
    
    private final LiteObjectObservable<ClientOrderType> orderType = 
            new LiteObjectObservable<ClientOrderType>();
    
    private final LiteObjectObservable<OrderStyleType> orderStyleType = 
            new LiteObjectObservable<OrderStyleType>();

    /**
     * Watched, together with expiryDate and their pending versions, by
     * TimeValidityAndExpiryDateBinding.
     */
    private final LiteObjectObservable<TimeValidityType> timeValidityType = 
            new LiteObjectObservable<TimeValidityType>();

    private final LiteStringObservable orderOrigin = new LiteStringObservable();

    /**
     * Rebuilt with new OrderLeg objects on every update, unlike marketOrders, which keeps its
     * existing entries and updates them.
     */
    private final ObservableList<OrderLeg> legs = 
            FXCollections.observableArrayList(new ArrayList<OrderLeg>(1));

    // ===========================================================================================
    // Current instruction
    // ===========================================================================================
    private final LiteObjectObservable<OrderInstruction> currentInstruction = 
            new LiteObjectObservable<OrderInstruction>();
    /**
     * Description, Id and version of the current instruction are held as separate observables and
     * are all cleared together when the data carries no instruction.
     */
    private final LiteStringObservable currentInstructionDescription = new LiteStringObservable();
    private final LiteObjectObservable<Integer> currentInstructionId = new LiteObjectObservable<Integer>();
    private final LiteObjectObservable<Integer> currentInstructionVersion = new LiteObjectObservable<Integer>();
    /**
     * A plain field, not observable. It is set from the instruction's last-action user Id and is
     * null when the data has no instruction or the instruction records no such user.
     */
    private Integer currentInstructionLastActionedBy;

    // ===========================================================================================
    private final LiteStringObservable currentRejectReason = new LiteStringObservable();
    /**
     * False unless the order data both carries the flag and sets it to true.
     */
    private final LiteBooleanObservable requiresOperatorAttention = 
            new LiteBooleanObservable();
    /**
     * Copied from the order data on every update without a presence check.
     */
    private final LiteBooleanObservable readyForInstruction = new LiteBooleanObservable();
    /**
     * Set on every update and compared with the logged-in user in isMyOrder.
     */
    private final LiteObjectObservable<Integer> userId = new LiteObjectObservable<Integer>();

    /**
     * The lock and claim holders, both Id and name, each become null when the order data omits
     * them.
     */
    private final LiteObjectObservable<Integer> lockedByUserId = 
            new LiteObjectObservable<Integer>();
    private final LiteStringObservable lockedByUser = new LiteStringObservable();

    private final LiteObjectObservable<Integer> claimedByUserId = 
            new LiteObjectObservable<Integer>();
    private final LiteStringObservable claimedByUser = new LiteStringObservable();

    /**
     * A plain field that is null when the latest update did not carry it.
     */
    private String lastTakenByDisplayName;
    
    // ===========================================================================================
    // Other reference data
    // ===========================================================================================
    
    private final LiteObjectObservable<BigDecimal> displayedUnits = 
            new LiteObjectObservable<BigDecimal>();
    private final LiteBooleanObservable undisclosed = new LiteBooleanObservable();
    private final LiteObjectObservable<BigDecimal> minimumExecutionQuantity = 
            new LiteObjectObservable<BigDecimal>();

    private final LiteBooleanObservable preferenceOnly = new LiteBooleanObservable();
    private final LiteBooleanObservable singleFillMinimumQuantity = new LiteBooleanObservable();

    /**
     * Registration address lines and post code, each null when absent from the latest order data.
     */
    private final LiteStringObservable registrationAddress1 = new LiteStringObservable();
    private final LiteStringObservable registrationAddress2 = new LiteStringObservable();
    private final LiteStringObservable registrationAddress3 = new LiteStringObservable();
    private final LiteStringObservable registrationAddress4 = new LiteStringObservable();
    private final LiteStringObservable registrationAddress5 = new LiteStringObservable();
    private final LiteStringObservable registrationAddress6 = new LiteStringObservable();
    private final LiteStringObservable registrationPostCode = new LiteStringObservable();

    /**
     * Unlike most fields, bulkOrder and allocationStatus change only when the order data carries a
     * value; otherwise they keep the previous one.
     */
    private final LiteBooleanObservable bulkOrder = new LiteBooleanObservable();
    private final LiteObjectObservable<AllocationStatusType> allocationStatus = 
            new LiteObjectObservable<AllocationStatusType>();

    /**
     * Destination and exchange market feed exchangeMarketBinding and both client-order-type
     * bindings.
     */
    private final LiteObjectObservable<OrderDestinationTypeProxy> destination = 
        new LiteObjectObservable<OrderDestinationTypeProxy>();
    private final LiteObjectObservable<ExchangeMarket> exchangeMarket = 
            new LiteObjectObservable<ExchangeMarket>();
    /**
     * Null when absent, as is settlementCurrencyCode.
     */
    private final LiteStringObservable currencyCode = new LiteStringObservable();
    private final LiteStringObservable settlementCurrencyCode = new LiteStringObservable();
    // ===========================================================================================

    private final ObservableList<MarketOrder> marketOrders = 
            FXCollections.observableArrayList(new ArrayList<MarketOrder>(1));
    
    // Incremented on each update from the order data
    private final LiteIntegerObservable localChangeNumber = new LiteIntegerObservable(0);

    /**
     * Net of the prices of market orders currently on market. computeInMarketTMCPrice recomputes
     * it during each update; it is not a live binding.
     */
    private final LiteObjectObservable<BigDecimal> inMarketTMCPrice = 
        new LiteObjectObservable<BigDecimal>();

    // ===========================================================================================
    // Amendments
    // ===========================================================================================
    private final LiteObjectObservable<BigDecimal> pendingUnits = new LiteObjectObservable<BigDecimal>();
    private final LiteObjectObservable<BigDecimal> pendingShortSellQuantity = 
        new LiteObjectObservable<BigDecimal>();

    private final LiteObjectObservable<BigDecimal> pendingPrice = 
            new LiteObjectObservable<BigDecimal>();
    /**
     * True while the order data carries a pending price.
     */
    private final LiteBooleanObservable pendingPriceUpdate = new LiteBooleanObservable();

    private final LiteObjectObservable<TransactionType> pendingTransactionType = 
            new LiteObjectObservable<TransactionType>();
    private final LiteObjectObservable<Date> pendingExpiryDate = new LiteObjectObservable<Date>();
    private final LiteObjectObservable<ExchangeMarket> pendingExchangeMarket = 
            new LiteObjectObservable<ExchangeMarket>();
    private final LiteStringObservable pendingCurrencyCode = new LiteStringObservable();
    /**
     * Mapped through ClientOrderType's protocol mapping, so an unknown pending type throws in the
     * same way as an unknown current type.
     */
    private final LiteObjectObservable<ClientOrderType> pendingOrderType = 
            new LiteObjectObservable<ClientOrderType>();

    private final LiteObjectObservable<TimeValidityType> pendingTimeValidityType = 
            new LiteObjectObservable<TimeValidityType>();

    private final LiteObjectObservable<BigDecimal> pendingDisplayedUnits = 
            new LiteObjectObservable<BigDecimal>();
    /**
     * Pending boolean flags fall back to false when absent, while the pending object fields fall
     * back to null.
     */
    private final LiteBooleanObservable pendingUndisclosed = new LiteBooleanObservable();
    private final LiteObjectObservable<BigDecimal> pendingMinimumExecutionQuantity = 
            new LiteObjectObservable<BigDecimal>();

    private final LiteBooleanObservable pendingPreferenceOnly = new LiteBooleanObservable();
    private final LiteBooleanObservable pendingSingleFillMinimumQuantity = 
            new LiteBooleanObservable();

    /**
     * Replaced wholesale from the order data's pending market-order Id list on every update.
     */
    private final ObservableList<Integer> pendingMarketOrderIds = 
            FXCollections.observableArrayList();

    /**
     * Bid, ask and last are bound to the instrument's values in setInstrumentPriceData and unbound
     * in dispose.
     */
    private final ChangingObjectProperty<BigDecimal> bestBid = 
            new ChangingObjectProperty<BigDecimal>();
    private final ChangingObjectProperty<BigDecimal> bestAsk = 
            new ChangingObjectProperty<BigDecimal>();
    private final ChangingObjectProperty<BigDecimal> last = 
            new ChangingObjectProperty<BigDecimal>();

    /**
     * Starts at true and is bound to PassiveOrderBinding once price data is attached. Until then
     * the operator bindings see true.
     */
    private final LiteBooleanProperty passive = new LiteBooleanProperty(true);
    /**
     * Bound to PendingPassiveOrderBinding in setInstrumentPriceData.
     */
    private final LiteObjectProperty<Boolean> pendingPassive = new LiteObjectProperty<Boolean>();
    /**
     * Written only for operator-working orders. It is first set to the order timestamp, and later
     * to a server-adjusted current time when the current instruction's type affects the parent
     * order.
     */
    private final LiteObjectObservable<Date> lastParentOrderChangeTimestamp = 
            new LiteObjectObservable<Date>();

    /**
     * Cleared and refilled from the order data on each update.
     */
    private final ObservableList<AttributeValue> attributeValues = FXCollections
            .observableArrayList();
    /**
     * Keeps the value from the last update that carried a strategy type; an update without one
     * does not clear it.
     */
    private final LiteObjectObservable<StrategyTypeProxy> strategyType = 
            new LiteObjectObservable<StrategyTypeProxy>();
    /**
     * The option and warrant flags come from the instrument in setInstrumentPriceData, not from
     * the order data.
     */
    private final LiteBooleanObservable option = new LiteBooleanObservable();
    private final LiteBooleanObservable warrant = new LiteBooleanObservable();

    /**
     * Instrument Id and security code are replaced on each update and are null when the order data
     * omits them.
     */
    private InstrumentId instrumentId;
    private String securityCode;

    /**
     * dispose checks this handle before it unsubscribes and unbinds the price-driven properties.
     */
    private SubscriptionHandle priceDataSubscriptionHandle;
    /**
     * Held so getInstrument can answer, and cleared by dispose.
     */
    private InstrumentPriceData instrumentPriceData;
    /**
     * These binding fields start null. Their accessors or setInstrumentPriceData fill them, and
     * dispose releases each non-null one and nulls it.
     */
    private PassiveOrderBinding passiveOrderBinding;
    private PendingPassiveOrderBinding pendingPassiveOrderBinding;
    private OrderPriceBinding orderPriceBinding;
    private OperatorOrderPriceBinding operatorOrderPriceBinding;
    private MultiPropertyBinding<Order> exchangeMarketBinding;
    private UnitsMultiLineDataBinding unitsMultiLineDataBinding;
    private ClientOrderTypeBinding clientOrderTypeBinding;
    private OperatorClientOrderTypeBinding operatorClientOrderTypeBinding;
    private OrderStatusBinding orderStatusBinding;
    private RestingExchangeMarketsBinding restingExchangeMarketsBinding;
    private InstructionInfoBinding instructionInfoBinding;
    
    /**
     * Both user names are set only when the order data carries them, so an update without them
     * keeps the previous names.
     */
    private final LiteStringObservable userName = new LiteStringObservable();
    private final LiteStringObservable iamUserName = new LiteStringObservable();
    
    /**
     * Binds the three derived properties at construction, so they follow their inputs from the
     * first update onward. The other fields keep their initial values until updateFromOrderData
     * runs.
     */
    public Order(int id) {
        this.id = id;
        this.unfilledUnits.bind(new UnfilledUnitsBinding());
        this.sideAndTransactionType.bind(new SideAndTransactionTypeBinding());
        this.timeValidityAndExpiryDate.bind(new TimeValidityAndExpiryDateBinding());
    }

    public int getId() {
        return id;
    }

    public ObservableObjectValue<Integer> userIdProperty() {
        return userId;
    }

    public ObservableBooleanValue requiresOperatorAttentionProperty() {
        return requiresOperatorAttention;
    }

    public ObservableObjectValue<Integer> lockedByUserIdProperty() {
        return lockedByUserId;
    }

    public ObservableStringValue lockedByUserProperty() {
        return lockedByUser;
    }

    public ObservableObjectValue<Integer> claimedByUserIdProperty() {
        return claimedByUserId;
    }

    public ObservableStringValue claimedByUserProperty() {
        return claimedByUser;
    }

    /**
     * Builds a new Id from the fixed id and the version of the last applied update, which is 0
     * before any update.
     */
    public VersionedEntityId<OrderProxy> getVersionedEntityId() {
        return new VersionedEntityId<OrderProxy>(EntityProxy.getProxyForId(OrderProxy.class), id,
                version);
    }

    /**
     * Each of the four Id proxies combines the shared account source with one organisation code
     * and one code value, all read fresh on each call.
     */
    public AccountIdProxy getAccountIdProxy() {
        return AccountIdProxy.Util.create(accountSource.getValue(), 
                accountOrganisationCode.getValue(), accountNumber.getValue());
    }

    public BranchIdProxy getBranchIdProxy() {
        return BranchIdProxy.Util.create(accountSource.getValue(), 
                accountBranchOrganisationCode.getValue(), accountBranch.getValue());
    }

    public AccountTypeIdProxy getAccountTypeIdProxy() {
        return AccountTypeIdProxy.Util.create(accountSource.getValue(), 
                accountAccountTypeOrganisationCode.getValue(), accountType.getValue());
    }

    public AdviserCodeIdProxy getAdviserCodeIdProxy() {
        return AdviserCodeIdProxy.Util.create(accountSource.getValue(), 
                accountAdviserCodeOrganisationCode.getValue(), accountAdviserCode.getValue());
    }

    /**
     * Builds a new ImmutableAccount from the current values on every call. It receives plain
     * values and freshly created Id proxies, so later updates to this order do not show up in it.
     */
    public AccountProxy getAccountProxy() {
        return new ImmutableAccount(getAccountIdProxy(), accountName.getValue(),
                getAccountTypeIdProxy(), getBranchIdProxy(), 
                getAdviserCodeIdProxy());
    }

    public ObservableObjectValue<Date> orderTimestampProperty() {
        return orderTimestamp;
    }

    public ObservableObjectValue<String> accountNameProperty() {
        return accountName;
    }

    public ObservableObjectValue<String> accountNumberProperty() {
        return accountNumber;
    }

    public ObservableObjectValue<String> accountAdviserCodeProperty() {
        return accountAdviserCode;
    }

    public ObservableObjectValue<String> accountBranchProperty() {
        return accountBranch;
    }

    public ObservableObjectValue<String> accountTypeProperty() {
        return accountType;
    }

    public ObservableObjectValue<String> currentInstructionDescriptionProperty() {
        return currentInstructionDescription;
    }

    public ObservableObjectValue<Integer> currentInstructionIdProperty() {
        return currentInstructionId;
    }

    public ObservableObjectValue<Integer> currentInstructionVersionProperty() {
        return currentInstructionVersion;
    }

    public ObservableObjectValue<SideType> orderSideProperty() {
        return orderSide;
    }

    public ObservableObjectValue<TransactionType> transactionTypeProperty() {
        return transactionType;
    }
    
    public ObservableObjectValue<SideAndTransactionType> sideAndTransactionTypeProperty() {
        return sideAndTransactionType;
    }

    public ObservableObjectValue<String> clientReferenceProperty() {
        return clientReference;
    }

    public ObservableObjectValue<String> customerInfoProperty() {
        return customerInfo;
    }

    public ObservableObjectValue<Date> expiryDateProperty() {
        return expiryDate;
    }
    
    public ObservableObjectValue<TimeValidityAndExpiryDate> timeValidityAndExpiryDateProperty() {
        return timeValidityAndExpiryDate;
    }

    public ObservableObjectValue<OrderStatusType> orderStatusTypeProperty() {
        return orderStatusType;
    }

    public ObservableObjectValue<OrderCompletionType> orderCompletionTypeProperty() {
        return orderCompletionType;
    }

    public ObservableObjectValue<ClientOrderType> orderTypeProperty() {
        return orderType;
    }

    public ObservableObjectValue<TimeValidityType> timeValidityTypeProperty() {
        return timeValidityType;
    }

    public ObservableStringValue orderOriginProperty() {
        return orderOrigin;
    }

    public ObservableObjectValue<OrderStyleType> orderStyleTypeProperty() {
        return orderStyleType;
    }

    public ObservableObjectValue<BigDecimal> unitsProperty() {
        return units;
    }

    public ObservableObjectValue<BigDecimal> shortSellQuantityProperty() {
        return shortSellQuantity;
    }

    public ObservableObjectValue<BigDecimal> priceProperty() {
        return price;
    }

    public ObservableObjectValue<BigDecimal> averagePriceProperty() {
        return averagePrice;
    }

    public ObservableObjectValue<BigDecimal> averagePriceInMarketProperty() {
        return averagePriceInMarket;
    }

    public ObservableObjectValue<BigDecimal> filledUnitsProperty() {
        return filledUnits;
    }
    
    public ObservableObjectValue<BigDecimal> filledTodayProperty() {
        return filledToday;
    }

    public ObservableObjectValue<BigDecimal> unfilledUnitsProperty() {
        return unfilledUnits;
    }

    public ObservableObjectValue<BigDecimal> filledShortSellQuantityProperty() {
        return filledShortSellQuantity;
    }

    public ObservableObjectValue<BigDecimal> unitsInMarketProperty() {
        return unitsInMarket;
    }

    public ObservableObjectValue<BigDecimal> shortSellQuantityInMarketProperty() {
        return shortSellQuantityInMarket;
    }

    public ObservableList<OrderLeg> legsProperty() {
        return legs;
    }

    public ObservableList<MarketOrder> marketOrdersProperty() {
        return marketOrders;
    }

    public ObservableObjectValue<OrderInstruction> currentInstructionProperty() {
        return currentInstruction;
    }

    public ObservableBooleanValue readyForInstructionProperty() {
        return readyForInstruction;
    }
    
    public ObservableStringValue registrationAddress1Property() {
        return registrationAddress1;
    }

    public ObservableStringValue registrationAddress2Property() {
        return registrationAddress2;
    }

    public ObservableStringValue registrationAddress3Property() {
        return registrationAddress3;
    }

    public ObservableStringValue registrationAddress4Property() {
        return registrationAddress4;
    }

    public ObservableStringValue registrationAddress5Property() {
        return registrationAddress5;
    }

    public ObservableStringValue registrationAddress6Property() {
        return registrationAddress6;
    }

    public ObservableStringValue registrationPostCodeProperty() {
        return registrationPostCode;
    }

    public ObservableBooleanValue bulkOrderProperty() {
        return bulkOrder;
    }

    public ObservableObjectValue<AllocationStatusType> allocationStatusProperty() {
        return allocationStatus;
    }
    
    public ObservableObjectValue<OrderDestinationTypeProxy> destinationProperty() {
        return destination;
    }

    public ObservableObjectValue<ExchangeMarket> exchangeMarketProperty() {
        return exchangeMarket;
    }

    public ObservableStringValue currencyCodeProperty() {
        return currencyCode;
    }

    public ObservableStringValue settlementCurrencyCodeProperty() {
        return settlementCurrencyCode;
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

    public ObservableBooleanValue preferenceOnlyProperty() {
        return preferenceOnly;
    }

    public ObservableBooleanValue singleFillMinimumQuantityProperty() {
        return singleFillMinimumQuantity;
    }

    public ObservableStringValue currentRejectReasonProperty() {
        return currentRejectReason;
    }

    public int getCurrentInstructionLastActionedBy() {
        return currentInstructionLastActionedBy;
    }
    
    public String getLastTakenByDisplayName() {
        return lastTakenByDisplayName;
    }
    
    public int getLocalChangeNumber() {
        return localChangeNumber.get();
    }
    
    public LiteIntegerObservable localChangeNumberProperty() {
        return localChangeNumber;
    }
    
    /**
     * Returns the figure computed by the last updateFromOrderData.
     */
    public ObservableObjectValue<BigDecimal> inMarketTMCPrice() {
        return inMarketTMCPrice;
    }

    public ObservableList<Integer> pendingMarketOrderIdsProperty() {
        return pendingMarketOrderIds;
    }

    public ObservableObjectValue<BigDecimal> pendingUnitsProperty() {
        return pendingUnits;
    }

    public ObservableObjectValue<BigDecimal> pendingShortSellQuantityProperty() {
        return pendingShortSellQuantity;
    }

    public ObservableObjectValue<BigDecimal> pendingPriceProperty() {
        return pendingPrice;
    }
    
    public ObservableBooleanValue pendingPriceUpdateProperty() {
        return pendingPriceUpdate;
    }

    public ObservableObjectValue<TransactionType> pendingTransactionTypeProperty() {
        return pendingTransactionType;
    }

    public ObservableObjectValue<Date> pendingExpiryDateProperty() {
        return pendingExpiryDate;
    }

    public ObservableObjectValue<ClientOrderType> pendingOrderTypeProperty() {
        return pendingOrderType;
    }

    public ObservableObjectValue<ExchangeMarket> pendingExchangeMarketProperty() {
        return pendingExchangeMarket;
    }

    public ObservableStringValue pendingCurrencyCodeProperty() {
        return pendingCurrencyCode;
    }

    public ObservableObjectValue<TimeValidityType> pendingTimeValidityTypeProperty() {
        return pendingTimeValidityType;
    }

    public ObservableObjectValue<BigDecimal> pendingDisplayedUnitsProperty() {
        return pendingDisplayedUnits;
    }

    public ObservableBooleanValue pendingUndisclosedProperty() {
        return pendingUndisclosed;
    }

    public ObservableObjectValue<BigDecimal> pendingMinimumExecutionQuantityProperty() {
        return pendingMinimumExecutionQuantity;
    }

    public ObservableBooleanValue pendingPreferenceOnlyProperty() {
        return pendingPreferenceOnly;
    }

    public ObservableBooleanValue pendingSingleFillMinimumQuantityProperty() {
        return pendingSingleFillMinimumQuantity;
    }

    public ChangingObjectProperty<BigDecimal> bestBidProperty() {
        return bestBid;
    }

    public ChangingObjectProperty<BigDecimal> bestAskProperty() {
        return bestAsk;
    }

    public ChangingObjectProperty<BigDecimal> lastProperty() {
        return last;
    }

    public BooleanProperty passiveProperty() {
        return passive;
    }

    public ObservableObjectValue<Boolean> pendingPassiveProperty() {
        return pendingPassive;
    }

    public ObservableObjectValue<Date> lastParentOrderChangeTimestampProperty() {
        return lastParentOrderChangeTimestamp;
    }

    public ObservableList<AttributeValue> attributeValuesProperty() {
        return attributeValues;
    }

    public ObservableObjectValue<StrategyTypeProxy> strategyTypeProperty() {
        return strategyType;
    }

    /**
     * May be null when the order data carries no instrument Id.
     */
    @Override
    public InstrumentId getInstrumentId() {
        return instrumentId;
    }

    @Override
    public String getSecurityCode() {
        return securityCode;
    }

    @Override
    public List<OrderLeg> getLegs() {
        return legs;
    }

    /**
     * Returns the plain value, unlike the other account accessors, which return observables.
     */
    public String getAccountOrganisationCode() {
        return accountOrganisationCode.get();
    }

    public ObservableStringValue userNameProperty() {
        return userName;
    }

    public ObservableStringValue iamUserNameProperty() {
        return iamUserName;
    }

    /**
     * Applies one full order message to this object. Package-private, so only code in the orders
     * package feeds data in. The order of steps at the end matters: market orders are matched
     * before the in-market price and filled-today totals are computed from them, and the change
     * number is bumped after everything else.
     */
    void updateFromOrderData(TCOrderData orderData) {
        this.version = orderData.getVersion();

        this.orderTimestamp.setValue(DataTypeUtils.decodeDate(orderData.getOrderTimestamp()));

        // Maps the account source into the proxy enum by constant name.
        this.accountSource.setValue(EnumUtil.mapByName(orderData.getAccountSource(), 
                    AccountSourceProxy.class));
        this.accountNumber.setValue(orderData.getAccountNumber());
        this.accountOrganisationCode.setValue(orderData.getAccountOrganisationCode());
        this.accountName.setValue(orderData.getAccountName());
        this.accountBranchOrganisationCode.setValue(orderData.getAccountBranchOrganisationCode());
        this.accountBranch.setValue(orderData.getAccountBranch());
        this.accountAccountTypeOrganisationCode.setValue(orderData
            .getAccountAccountTypeOrganisationCode());
        this.accountType.setValue(orderData.getAccountType());

        this.accountAdviserCodeOrganisationCode.setValue(orderData
                .getAccountAdviserCodeOrganisationCode());
        this.accountAdviserCode.setValue(orderData.getAccountAdviserCode());

        // Enum fields are mapped case by case. A value that matches no case leaves the field as it
        // was, while absent data sets it to null.
        if (orderData.hasSide()) {
            switch (orderData.getSide()) {
                case BUY:
                    this.orderSide.setValue(SideType.BUY);
                    break;
                case SELL:
                    this.orderSide.setValue(SideType.SELL);
                    break;
            }
        } else {
            this.orderSide.setValue(null);
        }

        if (orderData.hasTransactionType()) {
            switch (orderData.getTransactionType()) {
                case CREDIT:
                    this.transactionType.setValue(TransactionType.CREDIT);
                    break;
                case DEBIT:
                    this.transactionType.setValue(TransactionType.DEBIT);
                    break;
            }
        } else {
            this.transactionType.setValue(null);
        }

        // Set without a presence check, as readyForInstruction is below.
        this.userId.set(orderData.getUserId());
        this.lockedByUserId
                .set(orderData.hasLockedByUserId() ? orderData.getLockedByUserId() : null);
        this.lockedByUser.set(orderData.hasLockedByUser() ? orderData.getLockedByUser() : null);
        this.claimedByUserId
                .set(orderData.hasClaimedByUserId() ? orderData.getClaimedByUserId() : null);
        this.claimedByUser.set(orderData.hasClaimedByUser() ? orderData.getClaimedByUser() : null);

        // Quantities and prices are decoded with DataTypeUtils; only some of them check for
        // presence first.
        this.units.setValue(DataTypeUtils.decodeBigDecimal(orderData.getUnits()));
        this.shortSellQuantity.setValue(orderData.hasShortSellQuantity() ? 
                DataTypeUtils.decodeBigDecimal(orderData.getShortSellQuantity()) : null);
        this.price.setValue(DataTypeUtils.decodeBigDecimal(orderData.getPrice()));
        this.averagePrice.setValue(DataTypeUtils.decodeBigDecimal(orderData.getAveragePrice()));
        // A missing average in-market price becomes zero, while the other optional numbers in this
        // method become null.
        this.averagePriceInMarket.setValue(orderData.hasAveragePriceInMarket() ? 
                DataTypeUtils.decodeBigDecimal(orderData.getAveragePriceInMarket()) : BigDecimal.ZERO);
        this.filledUnits.setValue(DataTypeUtils.decodeBigDecimal(orderData.getFilledUnits()));
        this.filledShortSellQuantity.setValue(DataTypeUtils
                .decodeBigDecimal(orderData.getFilledShortSellQuantity()));
        this.unitsInMarket.setValue(DataTypeUtils.decodeBigDecimal(orderData.getUnitsInMarket()));
        this.shortSellQuantityInMarket.setValue(DataTypeUtils.decodeBigDecimal(orderData
                .getShortSellQuantityInMarket()));

        this.clientReference.setValue(orderData.getClientReference());
        this.customerInfo.setValue(orderData.getCustomerInfo());
        this.expiryDate.setValue(DataTypeUtils.decodeDate(orderData.getExpiryDate()));

        this.readyForInstruction.set(orderData.getReadyForInstruction());

        if (orderData.hasOrderStatus()) {
            switch (orderData.getOrderStatus()) {
                case OPEN:
                    this.orderStatusType.setValue(OrderStatusType.OPEN);
                    break;
                case PENDING_AUTHORISE:
                    this.orderStatusType.setValue(OrderStatusType.PENDING_AUTHORISE);
                    break;
                case PENDING_OPERATOR:
                    this.orderStatusType.setValue(OrderStatusType.PENDING_OPERATOR);
                    break;
                case PENDING_MARKET:
                    this.orderStatusType.setValue(OrderStatusType.PENDING_MARKET);
                    break;
                case CLOSED:
                    this.orderStatusType.setValue(OrderStatusType.CLOSED);
                    break;
            }
        } else {
            this.orderStatusType.setValue(null);
        }

        // Destination goes through getOrderDestinationTypeProxy, which throws for an unmapped
        // value and so stops the rest of this update.
        if (orderData.hasDestination()) {
            this.destination.setValue(getOrderDestinationTypeProxy(orderData.getDestination()));
        } else {
            this.destination.setValue(null);
        }
        // ExchangeMarket.fromPush runs only when the data carries an exchange market; otherwise
        // the field is null.
        this.exchangeMarket
                .set(orderData.hasExchangeMarket() ? ExchangeMarket.fromPush(orderData.getExchangeMarket()) : null);
        this.currencyCode
                .set(orderData.hasCurrencyCode() ? orderData.getCurrencyCode() : null);
        this.settlementCurrencyCode.set(orderData.hasSettlementCurrencyCode() ? 
                orderData.getSettlementCurrencyCode() : null);

        // The mapping method throws for unlisted types, which ends this update before the later
        // fields are written.
        if (orderData.hasOrderType()) {
            this.orderType.setValue(ClientOrderType
                    .fromTradeMaxClientClientOrderType(orderData.getOrderType()));
        } else {
            this.orderType.setValue(null);
        }
        
        if (orderData.hasOrderStyle()) {
            switch (orderData.getOrderStyle()) {
                case STANDARD:
                    orderStyleType.setValue(OrderStyleType.STANDARD);
                    break;
                case ADVISER_WORKING:
                    orderStyleType.setValue(OrderStyleType.ADVISER_WORKING);
                    break;
                case BACK_OFFICE:
                    orderStyleType.setValue(OrderStyleType.BACK_OFFICE);
                    break;
                case OPERATOR_WORKING:
                    orderStyleType.setValue(OrderStyleType.OPERATOR_WORKING);
                    break;
            }
        } else {
            orderStyleType.setValue(null);
        }

        // An absent completion type becomes null, and isOpenOrFilled treats that as still open.
        if (orderData.hasOrderCompletionType()) {
            switch (orderData.getOrderCompletionType()) {
                case COMPLETION_CANCELLED:
                    this.orderCompletionType.setValue(OrderCompletionType.COMPLETION_CANCELLED);
                    break;
                case COMPLETION_FILLED:
                    this.orderCompletionType.setValue(OrderCompletionType.COMPLETION_FILLED);
                    break;
                case COMPLETION_EXPIRED:
                    this.orderCompletionType.setValue(OrderCompletionType.COMPLETION_EXPIRED);
                    break;
                case COMPLETION_REJECTED:
                    this.orderCompletionType.setValue(OrderCompletionType.COMPLETION_REJECTED);
                    break;
                case COMPLETION_BACK_OFFICE:
                    this.orderCompletionType.setValue(OrderCompletionType.COMPLETION_BACK_OFFICE);
                    break;
            }
        } else {
            this.orderCompletionType.set(null);
        }

        if (orderData.hasTimeValidityType()) {
            switch (orderData.getTimeValidityType()) {
                case IMMEDIATE_OR_CANCEL:
                    this.timeValidityType.setValue(TimeValidityType.IMMEDIATE_OR_CANCEL);
                    break;
                case FILL_OR_KILL:
                    this.timeValidityType.setValue(TimeValidityType.FILL_OR_KILL);
                    break;
                case GOOD_FOR_DAY:
                    this.timeValidityType.setValue(TimeValidityType.GOOD_FOR_DAY);
                    break;
                case DATE:
                    this.timeValidityType.setValue(TimeValidityType.DATE);
                    break;
                case GOOD_TIL_CANCEL:
                    this.timeValidityType.setValue(TimeValidityType.GOOD_TIL_CANCEL);
                    break;
            }

        } else {
            this.timeValidityType.setValue(null);
        }

        // The bulk flag and allocation status keep their earlier values when this message lacks
        // them.
        if (orderData.hasBulkOrder()) {
            this.bulkOrder.setValue(orderData.getBulkOrder());
        }

        if (orderData.hasAllocationStatus()) {
            switch (orderData.getAllocationStatus()) {
                case UNALLOCATED:
                    this.allocationStatus.setValue(AllocationStatusType.UNALLOCATED);
                    break;
                case ALLOCATED:
                    this.allocationStatus.setValue(AllocationStatusType.ALLOCATED);
                    break;
                case DISCARDED:
                    this.allocationStatus.setValue(AllocationStatusType.DISCARDED);
                    break;
            }
        }

        // Legs are replaced wholesale. Listeners on the list see one clear followed by one add per
        // leg.
        legs.clear();
        for (TCOrderLeg leg : orderData.getOrderLegList()) {
            OrderLeg orderLeg = new OrderLeg();
            orderLeg.updateFromOrderData(leg);
            legs.add(orderLeg);
        }

        // Attribute values are rebuilt the same way, through AttributeValue.fromPush.
        this.attributeValues.clear();
        for (TCAttributeValue tcAttributeValue : orderData.getAttributeValueList()) {
            this.attributeValues.add(AttributeValue.fromPush(tcAttributeValue));
        }

        // Set only when present; nothing else in this class writes strategyType, so it is never
        // cleared once set.
        if (orderData.hasStrategyType()) {
            this.strategyType.setValue(StrategyTypeProxy.fromPush(orderData.getStrategyType()));
        }

        // Market orders
        Map<Integer, MarketOrder> marketOrdersIndex = new HashMap<Integer, MarketOrder>();
        // Indexes the market orders already held by Id, so incoming entries update those objects
        // in place and anything bound to them stays attached.
        for (MarketOrder marketOrder : this.marketOrders) {
            marketOrdersIndex.put(marketOrder.getId(), marketOrder);
        }

        List<TCMarketOrderData> marketOrders = orderData.getMarketOrdersList();
        Set<Integer> seenMarketOrders = new HashSet<Integer>();
        // Each incoming entry either updates its existing object or creates a new one tied to this
        // order and appends it. The new object also goes into the index, so a repeated Id later in
        // the same list updates it instead of adding a second. Every Id seen is recorded for the
        // removal pass.
        for (TCMarketOrderData marketOrder : marketOrders) {
            MarketOrder existing = marketOrdersIndex.get(marketOrder.getId());
            if (existing != null)
                existing.updateFromOrderData(marketOrder, orderData);
            else {
                MarketOrder newOrder = new MarketOrder(marketOrder.getId(), this);
                newOrder.updateFromOrderData(marketOrder, orderData);
                this.marketOrders.add(newOrder);
                marketOrdersIndex.put(marketOrder.getId(), newOrder);
            }
            seenMarketOrders.add(marketOrder.getId());
        }

        // Remove any market orders that have gone away...
        Iterator<MarketOrder> ordersIterator = this.marketOrders.iterator();
        // Removes held market orders whose Id was missing from this message. It goes through the
        // iterator because removing during a for-each would throw ConcurrentModificationException.
        // Held 11, 12, 13 with incoming 12, 14 ends as 12, 14.
        while (ordersIterator.hasNext()) {
            if (!seenMarketOrders.contains(ordersIterator.next().getId()))
                ordersIterator.remove();
        }

        // Current instruction
        if (orderData.hasCurrentInstruction()) {
            // Creates the instruction object only when none is held; after that the same object is
            // updated from each message. Its Id, version and description observables are refreshed
            // alongside it.
            TCOrderInstruction currentInstruction = orderData.getCurrentInstruction();
            if (this.currentInstruction.get() == null) {
                this.currentInstruction.set(new OrderInstruction(
                        currentInstruction.getInstructionId()));
            }
            
            currentInstructionDescription.setValue(currentInstruction.getSummaryDescription());
            this.currentInstruction.get().updateFromOrderData(currentInstruction);
            currentInstructionVersion.setValue(currentInstruction.getVersion());
            currentInstructionId.setValue(currentInstruction.getInstructionId());
            
            if (currentInstruction.hasLastActionUserId()) {
                currentInstructionLastActionedBy = currentInstruction.getLastActionUserId();
            } else {
                currentInstructionLastActionedBy = null;
            }
            
            // Only operator-working orders track when the parent order last changed.
            if (orderStyleType.get() == OrderStyleType.OPERATOR_WORKING) {
                // The first update with an instruction seeds the timestamp from the order
                // timestamp. Later updates move it to server-adjusted current time only when the
                // instruction's type affects the parent order, and otherwise leave it alone.
                if (lastParentOrderChangeTimestamp.getValue() == null) {
                    lastParentOrderChangeTimestamp.setValue(orderTimestamp.get());
                } else if (this.currentInstruction.get().isInstructionTypeAffectParentOrder()) {
                    // Shifted to server time by TimeProviderAspect
                    lastParentOrderChangeTimestamp.setValue((Date) TimeProviderAspect.aspectOf().serverTimeOffsetDate(new Order$AjcClosure1(new Object[] { this, Factory.makeJP(null, this, null) }).linkClosureAndJoinPoint(4096)));
                }
            }
        } else {
            // With no current instruction, every instruction field is cleared together, so the
            // next instruction starts with a new object.
            currentInstruction.set(null);
            currentInstructionId.setValue(null);
            currentInstructionVersion.setValue(null);
            currentInstructionDescription.setValue(null);
            currentInstructionLastActionedBy = null;
        }

        requiresOperatorAttention.set(orderData.hasRequiresOperatorAttention() && 
                orderData.getRequiresOperatorAttention());
        registrationAddress1
                .setValue(orderData.hasRegistrationAddress1() ? orderData.getRegistrationAddress1()
                        : null);
        registrationAddress2
                .setValue(orderData.hasRegistrationAddress2() ? orderData.getRegistrationAddress2()
                        : null);
        registrationAddress3
                .setValue(orderData.hasRegistrationAddress3() ? orderData.getRegistrationAddress3()
                        : null);
        registrationAddress4
                .setValue(orderData.hasRegistrationAddress4() ? orderData.getRegistrationAddress4()
                        : null);
        registrationAddress5
                .setValue(orderData.hasRegistrationAddress5() ? orderData.getRegistrationAddress5()
                        : null);
        registrationAddress6
                .setValue(orderData.hasRegistrationAddress6() ? orderData.getRegistrationAddress6()
                        : null);
        registrationPostCode
                .setValue(orderData.hasRegistrationPostCode() ? orderData.getRegistrationPostCode()
                        : null);

        // Other reference data
        if (orderData.hasDisplayedUnits())
            this.displayedUnits.setValue(DataTypeUtils.decodeBigDecimal(orderData
                    .getDisplayedUnits()));
        else
            this.displayedUnits.setValue(null);
        // The undisclosed, preference-only and single-fill flags read false whenever the data
        // omits them.
        this.undisclosed.setValue(orderData.hasUndisclosed() && 
                orderData.getUndisclosed());

        if (orderData.hasMinimumExecutionQuantity())
            this.minimumExecutionQuantity.setValue(
                    DataTypeUtils.decodeBigDecimal(orderData.getMinimumExecutionQuantity()));
        else
            this.minimumExecutionQuantity.setValue(null);
        this.preferenceOnly.setValue(orderData.hasPreferenceOnly() && 
                orderData.getPreferenceOnly());
        this.singleFillMinimumQuantity.setValue(orderData.hasSingleFillMinimumQuantity() && 
                orderData.getSingleFillMinimumQuantity());

        this.currentRejectReason
                .setValue(orderData.hasCurrentRejectReason() ? orderData.getCurrentRejectReason()
                        : null);
        this.lastTakenByDisplayName = orderData.hasLastTakenByDisplayName() ? 
                orderData.getLastTakenByDisplayName() : null;
        // Computed here, after the market orders were matched above, so it reflects this message's
        // market orders.
        this.inMarketTMCPrice.setValue(computeInMarketTMCPrice());
        
        // Runs before the instrument Id is replaced, but it does not read it, so the order of
        // these two steps does not affect the result.
        mapPendingFields(orderData);

        this.instrumentId = orderData.hasInstrumentId() ? 
                InstrumentId.fromPush(orderData.getInstrumentId()) : null;
        this.securityCode = orderData.hasSecurityCode() ? orderData.getSecurityCode() : null;
        this.orderOrigin.setValue(orderData.hasOrderOrigin() ? orderData.getOrderOrigin() : null);
        
        if (orderData.hasUserUsername()) {
            this.userName.setValue(orderData.getUserUsername());
        }

        if (orderData.hasIamUserName()) {
            this.iamUserName.setValue(orderData.getIamUserName());
        }
        
        // Summed after matching, like the in-market price. The change-number bump that follows
        // comes after all fields, these totals included, so a listener on that number reads a
        // complete order.
        filledToday.setValue(computeFilledToday());
        
        // Inc this at the end of setting all the data
        localChangeNumber.set(localChangeNumber.get() + 1);
    }

    /**
     * Copies the amendment in progress. Each pending object field becomes null and each pending
     * boolean becomes false when absent, so a finished amendment clears itself on the next
     * message.
     */
    private void mapPendingFields(TCOrderData orderData) {
        if (orderData.hasPendingExpiryDate()) {
            pendingExpiryDate.setValue(DataTypeUtils.decodeDate(orderData.getPendingExpiryDate()));
        } else {
            pendingExpiryDate.setValue(null);
        }

        if (orderData.hasPendingUnits())
            pendingUnits.setValue(DataTypeUtils.decodeBigDecimal(orderData.getPendingUnits()));
        else
            pendingUnits.setValue(null);

        if (orderData.hasPendingShortSellQuantity())
            pendingShortSellQuantity.setValue(DataTypeUtils.decodeBigDecimal(orderData
                    .getPendingShortSellQuantity()));
        else
            pendingShortSellQuantity.setValue(null);

        if (orderData.hasPendingPrice()) {
            pendingPrice.setValue(DataTypeUtils.decodeBigDecimal(orderData.getPendingPrice()));
            pendingPriceUpdate.setValue(true);
        } else {
            pendingPrice.setValue(null);
            pendingPriceUpdate.setValue(false);
        }

        if (orderData.hasPendingOrderType())
            pendingOrderType.setValue(ClientOrderType
                    .fromTradeMaxClientClientOrderType(orderData.getPendingOrderType()));
        else
            pendingOrderType.setValue(null);

        if (orderData.hasPendingExchangeMarket()) {
            pendingExchangeMarket
                    .setValue(ExchangeMarket.fromPush(orderData.getPendingExchangeMarket()));
        } else
            pendingExchangeMarket.setValue(null);
        if (orderData.hasPendingCurrencyCode()) {
            pendingCurrencyCode.setValue(orderData.getPendingCurrencyCode());
        } else
            pendingCurrencyCode.setValue(null);
        // setAll replaces the list contents as a single change instead of a clear followed by
        // adds.
        pendingMarketOrderIds.setAll(orderData.getPendingMarketOrderIdList());
        // The enum mappings here follow the same rule as in updateFromOrderData: a value with no
        // matching case leaves the previous one in place.
        if (orderData.hasPendingTimeValidityType()) {
            switch (orderData.getPendingTimeValidityType()) {
                case IMMEDIATE_OR_CANCEL:
                    this.pendingTimeValidityType.setValue(TimeValidityType.IMMEDIATE_OR_CANCEL);
                    break;
                case FILL_OR_KILL:
                    this.pendingTimeValidityType.setValue(TimeValidityType.FILL_OR_KILL);
                    break;
                case GOOD_FOR_DAY:
                    this.pendingTimeValidityType.setValue(TimeValidityType.GOOD_FOR_DAY);
                    break;
                case DATE:
                    this.pendingTimeValidityType.setValue(TimeValidityType.DATE);
                    break;
                case GOOD_TIL_CANCEL:
                    this.pendingTimeValidityType.setValue(TimeValidityType.GOOD_TIL_CANCEL);
                    break;
            }
        } else {
            this.pendingTimeValidityType.setValue(null);
        }
        if (orderData.hasPendingTransactionType()) {
            switch (orderData.getPendingTransactionType()) {
                case CREDIT:
                    pendingTransactionType.setValue(TransactionType.CREDIT);
                    break;
                case DEBIT:
                    pendingTransactionType.setValue(TransactionType.DEBIT);
                    break;
            }
        } else {
            pendingTransactionType.setValue(null);
        }
        if (orderData.hasPendingUndisclosed())
            this.pendingUndisclosed.setValue(
                    orderData.getPendingUndisclosed());
        else
            this.pendingUndisclosed.setValue(false);
        if (orderData.hasPendingDisplayedUnits())
            this.pendingDisplayedUnits.setValue(DataTypeUtils.decodeBigDecimal(orderData
                    .getPendingDisplayedUnits()));
        else
            this.pendingDisplayedUnits.setValue(null);
        if (orderData.hasPendingMinimumExecutionQuantity())
            this.pendingMinimumExecutionQuantity.setValue(DataTypeUtils
                    .decodeBigDecimal(orderData.getPendingMinimumExecutionQuantity()));
        else
            this.pendingMinimumExecutionQuantity.setValue(null);
        if (orderData.hasPendingPreferenceOnly())
            this.pendingPreferenceOnly.setValue(orderData.getPendingPreferenceOnly());
        else
            this.pendingPreferenceOnly.setValue(false);
        if (orderData.hasPendingSingleFillMinimumQuantity())
            this.pendingSingleFillMinimumQuantity.setValue(
                    orderData.getPendingSingleFillMinimumQuantity());
        else
            this.pendingSingleFillMinimumQuantity.setValue(false);
    }

    /**
     * Adds the price of each on-market market order whose transaction type is CREDIT and subtracts
     * each DEBIT one, skipping orders with no price or type. Starting from zero, a credit at 1.50
     * and a debit at 0.40 give 1.10. With nothing on market the result is zero, not null.
     */
    private BigDecimal computeInMarketTMCPrice() {
        BigDecimal averageInMarketPrice = BigDecimal.ZERO;
        for (MarketOrder marketOrder : marketOrders) {
            if (marketOrder.isOnMarket()) {
                BigDecimal marketPrice = marketOrder.priceProperty().getValue();
                TransactionType marketTransactionType = marketOrder.transactionTypeProperty()
                        .getValue();
                if (marketPrice != null && marketTransactionType != null) {
                    switch (marketTransactionType) {
                        case CREDIT:
                            averageInMarketPrice = averageInMarketPrice.add(marketPrice);
                            break;
                        case DEBIT:
                            averageInMarketPrice = averageInMarketPrice.subtract(marketPrice);
                            break;
                    }
                }
            }
        }
        return averageInMarketPrice;
    }
    
    /**
     * Adds the filled-today figure of every market order, whether or not it is on market; with no
     * market orders the result is zero.
     */
    private BigDecimal computeFilledToday() {
        BigDecimal filledTodayTotal = BigDecimal.ZERO;
        for (MarketOrder marketOrder : marketOrders) {
            filledTodayTotal = filledTodayTotal.add(marketOrder.filledTodayProperty().get());
        }
        return filledTodayTotal;
    }

    /**
     * Wraps the exchange and market Id in a MarketOrderId and returns the first market order, in
     * list order, that contains it; returns null when none does.
     */
    public MarketOrder getMarketOrderByMarketId(ExchangeMarket exchangeMarket, String marketId) {
        MarketOrderId marketOrderId = new MarketOrderId(exchangeMarket, marketId);
        for (MarketOrder marketOrder : marketOrders) {
            if (marketOrder.containsMarketOrderId(marketOrderId))
                return marketOrder;
        }
        return null;
    }

    /**
     * Units less in-market units and filled units, each subtracted only when present. For example,
     * 1000 units with 300 in market and 200 filled leaves 500. Nothing clamps the result, so it
     * can go below zero, and units must be set.
     */
    public BigDecimal getUnitsRemainingForSubmit() {
        BigDecimal remainingForSubmit = units.getValue();
        BigDecimal inMarket = unitsInMarket.getValue();
        if (inMarket != null)
            remainingForSubmit = remainingForSubmit.subtract(inMarket);
        BigDecimal filled = filledUnits.getValue();
        if (filled != null)
            remainingForSubmit = remainingForSubmit.subtract(filled);
        return remainingForSubmit;
    }

    /**
     * Works like getUnitsRemainingForSubmit but for short-sell quantity, and a missing total
     * counts as zero. For example, 500 less 200 in market and 100 filled leaves 200, while no
     * total with 50 in market gives -50.
     */
    public BigDecimal getShortSellQuantityRemainingForSubmit() {
        BigDecimal remainingForSubmit = shortSellQuantity.getValue();
        if (remainingForSubmit == null)
            remainingForSubmit = BigDecimal.ZERO;
        BigDecimal inMarket = shortSellQuantityInMarket.getValue();
        if (inMarket != null)
            remainingForSubmit = remainingForSubmit.subtract(inMarket);
        BigDecimal filled = filledShortSellQuantity.getValue();
        if (filled != null)
            remainingForSubmit = remainingForSubmit.subtract(filled);
        return remainingForSubmit;
    }

    /**
     * True when the order has no completion type yet or completed by filling; cancelled, expired,
     * rejected and back-office completions give false.
     */
    public boolean isOpenOrFilled() {
        if (orderCompletionType.getValue() != null
                && orderCompletionType.getValue() != OrderCompletionType.COMPLETION_FILLED)
            return false;
        return true;
    }

    /**
     * Joins the currency-formatted limit price and the short order-type text with a space, leaving
     * out the type text only for LIMIT orders. A limit order at 1.25 gives only the formatted
     * price, and a market order with no price gives only the type text. A null order type also
     * gets type text, since null is not LIMIT.
     */
    public String getFormattedPrice() {
        final StringBuilder sb = new StringBuilder();
        final BigDecimal price = this.price.getValue();
        final ClientOrderType orderType = this.orderType.getValue();
        if (price != null)
            sb.append(Formats.CURRENCY_FORMAT.format(price));
        if (orderType != ClientOrderType.LIMIT) {
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(ClientOrderTypeUtils.getOrderTypeShortText(exchangeMarket.getValue(),
                orderType));
        }
        return sb.toString();
    }

    /**
     * dispose releases the price bindings made by setInstrumentPriceData only when this handle is
     * present.
     */
    public void setPriceDataSubscriptionHandle(SubscriptionHandle priceDataSubscriptionHandle) {
        this.priceDataSubscriptionHandle = priceDataSubscriptionHandle;
    }

    /**
     * Binds best bid, ask and last to the instrument's live values and creates the passive and
     * pending-passive bindings over this order and the price data. The option and warrant flags
     * are copied from the instrument once, not bound. The argument must be non-null.
     */
    public void setInstrumentPriceData(InstrumentPriceData instrumentPriceData) {
        this.instrumentPriceData = instrumentPriceData;
        this.bestAsk.bind(instrumentPriceData.bestAskProperty());
        this.bestBid.bind(instrumentPriceData.bestBidProperty());
        this.last.bind(instrumentPriceData.lastProperty());

        this.passiveOrderBinding = new PassiveOrderBinding(this, instrumentPriceData);
        this.passive.bind(passiveOrderBinding);

        this.pendingPassiveOrderBinding = new PendingPassiveOrderBinding(this, instrumentPriceData);
        this.pendingPassive.bind(pendingPassiveOrderBinding);
        
        this.option.setValue(instrumentPriceData.getInstrument().isOption());
        this.warrant.setValue(instrumentPriceData.getInstrument().isWarrant());
    }

    /**
     * Compares the style with ADVISER_WORKING; a null style gives false, as it does in
     * isOperatorWorkingOrder.
     */
    public boolean isAdviserWorkingOrder() {
        if (orderStyleType.getValue() == OrderStyleType.ADVISER_WORKING) {
            return true;
        }
        return false;
    }
    
    public boolean isOperatorWorkingOrder() {
        if (orderStyleType.getValue() == OrderStyleType.OPERATOR_WORKING) {
            return true;
        }
        return false;
    }
    
    /**
     * Compares this order's user Id with the logged-in user's Id using equals. The user Id is set
     * on every update, so this depends on at least one update having been applied.
     */
    public boolean isMyOrder(AppContext appContext) {
        return userId.getValue().equals(appContext.getUserId().getId());
    }
    
    /**
     * Null until price data is attached, and null again after dispose.
     */
    public Instrument getInstrument() {
        return instrumentPriceData != null ? instrumentPriceData.getInstrument() : null; 
    }
    
    public ObservableBooleanValue optionProperty() {
        return option;
    }
    
    public ObservableBooleanValue warrantProperty() {
        return warrant;
    }
    
    /**
     * Tears down in order. When a subscription handle is held, it unsubscribes, unbinds the three
     * prices, detaches each passive flag before disposing its binding, and clears the handle. It
     * then disposes and nulls each lazily created binding and drops the price data, so a second
     * call does nothing further.
     */
    public void dispose() {
        if (priceDataSubscriptionHandle != null) {
            priceDataSubscriptionHandle.unsubscribe();

            bestAsk.unbind();
            bestBid.unbind();
            last.unbind();

            passive.unbind();
            if (passiveOrderBinding != null) {
                passiveOrderBinding.dispose();
                passiveOrderBinding = null;
            }

            pendingPassive.unbind();
            if (pendingPassiveOrderBinding != null) {
                pendingPassiveOrderBinding.dispose();
                pendingPassiveOrderBinding = null;
            }
            
            priceDataSubscriptionHandle = null;
        }

        if (orderPriceBinding != null) {
            orderPriceBinding.dispose();
            orderPriceBinding = null;
        }
        if (operatorOrderPriceBinding != null) {
            operatorOrderPriceBinding.dispose();
            operatorOrderPriceBinding = null;
        }
        if (exchangeMarketBinding != null) {
            exchangeMarketBinding.dispose();
            exchangeMarketBinding = null;
        }
        if (unitsMultiLineDataBinding != null) {
            unitsMultiLineDataBinding.dispose();
            unitsMultiLineDataBinding = null;
        }
        if (clientOrderTypeBinding != null) {
            clientOrderTypeBinding.dispose();
            clientOrderTypeBinding = null;
        }
        if (operatorClientOrderTypeBinding != null) {
            operatorClientOrderTypeBinding.dispose();
            operatorClientOrderTypeBinding = null;
        }
        if (orderStatusBinding != null) {
            orderStatusBinding.dispose();
            orderStatusBinding = null;
        }
        if (restingExchangeMarketsBinding != null) {
            restingExchangeMarketsBinding.dispose();
            restingExchangeMarketsBinding = null;
        }
        if (instructionInfoBinding != null) {
            instructionInfoBinding.dispose();
            instructionInfoBinding = null;
        }
        
        this.instrumentPriceData = null;
    }

    /**
     * Maps the proxy validity type to the local enum. GOOD_FOR_DAY and any constant without its
     * own case both give GOOD_FOR_DAY.
     */
    public static TimeValidityType asOrderValidityType(TimeValidityTypeProxy typeProxy) {
        switch (typeProxy) {
            case IMMEDIATE_OR_CANCEL:
                return TimeValidityType.IMMEDIATE_OR_CANCEL;
            case FILL_OR_KILL:
                return TimeValidityType.FILL_OR_KILL;
            case DATE:
                return TimeValidityType.DATE;
            case GOOD_TIL_CANCEL:
                return TimeValidityType.GOOD_TIL_CANCEL;
            case GOOD_FOR_DAY:
            default:
                return TimeValidityType.GOOD_FOR_DAY;
        }
    }

    /**
     * Returns null when no current instruction is held; otherwise delegates to the instruction.
     */
    public VersionedEntityId<OrderInstructionProxy> getCurrentInstructionVersionedEntityId() {
        if (currentInstruction.getValue() != null) {
            return currentInstruction.getValue().getVersionedEntityId();
        }
        return null;
    }
    
    /**
     * Maps each of the six protocol destinations to the proxy constant of the same name. Any other
     * value throws IllegalStateException with the value's text, which ends updateFromOrderData.
     */
    private OrderDestinationTypeProxy getOrderDestinationTypeProxy(
            TCOrderDestinationType value) {
        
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
    

    /**
     * Appends the observables themselves for account number and filled and unfilled units, so
     * their text comes from those objects' toString, not from plain values.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Order{");
        sb.append("id=").append(id);
        sb.append(", version=").append(version);
        sb.append(", accountNumber=").append(accountNumber);
        sb.append(", filledUnits=").append(filledUnits);
        sb.append(", unfilledUnits=").append(unfilledUnits);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Builds a new ExchangeMarketAndOrderType whenever any of its six inputs changes, passing null
     * in the two slots that the operator variant fills with passive flags.
     */
    private class ClientOrderTypeBinding extends ObjectBinding<ExchangeMarketAndOrderType> {
        protected ClientOrderTypeBinding() {
            bind(exchangeMarket, orderType, pendingExchangeMarket, pendingOrderType, 
                    destination, strategyType);
        }

        @Override
        protected ExchangeMarketAndOrderType computeValue() {
            return new ExchangeMarketAndOrderType(exchangeMarket.getValue(), 
                    pendingExchangeMarket.getValue(), orderType.getValue(), pendingOrderType
                    .getValue(), null, null, destination.getValue(), 
                    strategyType.getValue());
        }

        /**
         * Unbinds exactly the six inputs bound in the constructor, so the order's observables stop
         * holding this binding.
         */
        @Override
        public void dispose() {
            unbind(exchangeMarket, orderType, pendingExchangeMarket, pendingOrderType, 
                    destination, strategyType);
        }
    }

    /**
     * The same as ClientOrderTypeBinding, with passive and pending passive added both as inputs
     * and as values.
     */
    private class OperatorClientOrderTypeBinding extends
            ObjectBinding<ExchangeMarketAndOrderType> {
        protected OperatorClientOrderTypeBinding() {
            bind(exchangeMarket, orderType, passive, pendingExchangeMarket, pendingOrderType,
                    pendingPassive, destination, strategyType);
        }

        @Override
        protected ExchangeMarketAndOrderType computeValue() {
            return new ExchangeMarketAndOrderType(exchangeMarket.getValue(), 
                    pendingExchangeMarket.getValue(), orderType.getValue(), 
                    pendingOrderType.getValue(), passive.getValue(), 
                    pendingPassive.getValue(), destination.getValue(),
                    strategyType.getValue());
        }
    }
    
    /**
     * Its value is one fixed object whose methods return this order's live observables, so
     * computeValue does no work. Because the same instance is returned each time, listeners that
     * compare old and new values see no change; the binding's invalidation is what signals a
     * change in side or in either transaction type.
     */
    private class SideAndTransactionTypeBinding extends ObjectBinding<SideAndTransactionType> {

        private final SideAndTransactionType value = new SideAndTransactionType() {

            @Override
            public ObservableObjectValue<SideType> orderSideProperty() {
                return Order.this.orderSideProperty();
            }

            @Override
            public ObservableObjectValue<TransactionType> transactionTypeProperty() {
                return Order.this.transactionTypeProperty();
            }

            @Override
            public ObservableObjectValue<TransactionType> pendingTransactionTypeProperty() {
                return Order.this.pendingTransactionTypeProperty();
            }
            
        };

        /**
         * Binding the three inputs makes this binding invalidate when any of them changes, even
         * though computeValue ignores them.
         */
        private SideAndTransactionTypeBinding() {
            bind(orderSide, transactionType, pendingTransactionType);
        }

        @Override
        protected SideAndTransactionType computeValue() {
            return this.value;
        }
    }
    
    /**
     * Built the same way as SideAndTransactionTypeBinding: a fixed view over validity type, expiry
     * date and their pending versions, invalidated when any of the four changes.
     */
    private class TimeValidityAndExpiryDateBinding extends ObjectBinding<TimeValidityAndExpiryDate> {
        
        private final TimeValidityAndExpiryDate value = new TimeValidityAndExpiryDate() {
            
            @Override
            public ObservableObjectValue<TimeValidityType> timeValidityTypeProperty() {
                return Order.this.timeValidityType;
            }
            
            @Override
            public ObservableObjectValue<Date> expiryDateProperty() {
                return Order.this.expiryDate;
            }

            @Override
            public ObservableObjectValue<TimeValidityType> pendingTimeValidityTypeProperty() {
                return Order.this.pendingTimeValidityType;
            }
            
            @Override
            public ObservableObjectValue<Date> pendingExpiryDateProperty() {
                return Order.this.pendingExpiryDate;
            }
        };
        
        private TimeValidityAndExpiryDateBinding() {
            bind(timeValidityType, expiryDate, pendingTimeValidityType, pendingExpiryDate);
        }
        
        @Override
        protected TimeValidityAndExpiryDate computeValue() {
            return value;
        }
    }

    /**
     * Units minus filled units, clamped at zero, and null when either is missing. For example,
     * 1000 units with 400 filled gives 600, while 1200 filled gives 0 instead of -200.
     */
    private class UnfilledUnitsBinding extends ObjectBinding<BigDecimal> {
        private UnfilledUnitsBinding() {
            bind(units, filledUnits);
        }

        @Override
        protected BigDecimal computeValue() {
            BigDecimal units = Order.this.units.getValue();
            BigDecimal filledUnits = Order.this.filledUnits.getValue();

            boolean haveBoth = units != null && filledUnits != null;
            if (!haveBoth)
                return null;

            BigDecimal unfilledUnits = units.subtract(filledUnits);
            return unfilledUnits.signum() >= 0 ? unfilledUnits : BigDecimal.ZERO;
        }
    }

    protected class OperatorOrderPriceBinding extends ObjectBinding<OrderPriceCellFactory.Price> {
        protected OperatorOrderPriceBinding() {
            // Bound to the pending-price flag as well as the pending price, so a change in either
            // one invalidates the value.
            bind(price, pendingPrice, pendingPriceUpdate, passive, pendingPassive);
        }

        @Override
        protected OrderPriceCellFactory.Price computeValue() {
            return new OrderPriceCellFactory.Price(price.getValue(),
                    pendingPriceProperty().getValue(),
                    pendingPriceUpdateProperty().getValue(), passiveProperty().getValue(),
                    pendingPassiveProperty().getValue());
        }
    }

    /**
     * The plain clock read that TimeProviderAspect proceeds to through Order$AjcClosure1.
     */
    static final Date init$_aroundBody0(Order order, JoinPoint joinPoint) {
        // Reads the local clock; the shift to server time applied in updateFromOrderData happens
        // in TimeProviderAspect, not here.
        return new Date();
    }
}
