/*
 * Holds one market trade as JavaFX-style observable values, built by createFromPush and refreshed
 * by later calls to updateFromPush with MDP deal messages. Price and the two broker IDs are lazy:
 * a plain field holds the value until its property accessor is first called, and after that the
 * observable receives every update. The buy and sell cross references are derived from a depth
 * source and an order source. Listeners registered in the constructor recompute them, and dispose
 * detaches those listeners. Trade value is price × quantity × price quotation factor × premium
 * multiplier. Ordering, equality and hashing depend only on the original sequence number.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.jfx.observable.LiteListObservable;
import au.com.bravitro.trademax.client.jfx.observable.LiteObjectObservable;
import au.com.bravitro.trademax.client.jfx.observable.LiteStringObservable;
import au.com.bravitro.trademax.client.orders.MarketOrderId;
import au.com.bravitro.trademax.client.support.Disposable;

import com.dionglobal.trademax.mdp.protocol.MDPDealData;
import com.dionglobal.trademax.mdp.protocol.MDPTradeType;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;

import java.math.BigDecimal;
import java.util.Date;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableListValue;
import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableStringValue;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;

import javax.annotation.Nullable;

/**
 * Exposes its values to readers as read-only observables through Deal, while updateFromPush and
 * the cross-reference accessors are the ways they are changed.
 */
public class DealData implements Comparable<DealData>, Deal, Disposable {
    private final LiteObjectObservable<Long> quantity = new LiteObjectObservable<>();
    private final LiteObjectObservable<BigDecimal> value = new LiteObjectObservable<>();
    private final LiteObjectObservable<Date> date = new LiteObjectObservable<>();
    /**
     * Backed by an FX observable array list whose contents each push replaces in full.
     */
    private final LiteListObservable<String> corporateActionCodes = new LiteListObservable<>(
            FXCollections.<String>observableArrayList());
    private final LiteStringObservable conditionCode = new LiteStringObservable();
    private final LiteObjectObservable<Integer> tradeSlipNumber = new LiteObjectObservable<>();
    private final LiteObjectObservable<Date> cancelAsOfDate = new LiteObjectObservable<>();
    private final LiteObjectObservable<MDPTradeType> cancelTradeType = new LiteObjectObservable<>();
    /**
     * Derived value, never written from a push; only calculateBuyCrossReference sets it, from the
     * depth and order sources below.
     */
    private final LiteStringObservable buyCrossReference = new LiteStringObservable();
    /**
     * Set from the push message's buy cross reference, while the order source beside it is written
     * by callers through orderBuyCrossReference().
     */
    private final LiteStringObservable depthBuyCrossReference = new LiteStringObservable();
    private final LiteStringObservable orderBuyCrossReference = new LiteStringObservable();
    private final LiteStringObservable sellCrossReference = new LiteStringObservable();
    private final LiteStringObservable depthSellCrossReference = new LiteStringObservable();
    private final LiteStringObservable orderSellCrossReference = new LiteStringObservable();
    private final LiteObjectObservable<Short> tradeReportCode = new LiteObjectObservable<>();
    private final LiteObjectObservable<ExchangeMarket> exchangeMarket = new LiteObjectObservable<>();
    private final LiteObjectObservable<MDPDealData.InitiatingSide> initiatingSide = new LiteObjectObservable<>();
    /**
     * Holds the price until priceProperty() is first called; after that the observable in price is
     * authoritative and this field is no longer updated.
     */
    private BigDecimal _price;
    private LiteObjectObservable<BigDecimal> price;
    /**
     * Stays 0 until a push carries a sequence number, and keeps its previous value when a later
     * push omits it.
     */
    private long originalSequenceNumber;
    /**
     * Same lazy pattern as the price: used only while buyBrokerId is still null.
     */
    private String _buyBrokerId;
    private LiteStringObservable buyBrokerId;
    private String _sellBrokerId;
    private LiteStringObservable sellBrokerId;
    /**
     * Unlike the observable fields, these plain flags and numbers keep their previous values when
     * a push omits them.
     */
    private boolean buyTradeIsOwn;
    private boolean sellTradeIsOwn;
    private String buyOrderNumber;
    private String sellOrderNumber;
    private short instance;
    private boolean updatedLastPrice;
    /**
     * One listener is shared by both buy sources, so a change in either one recomputes the derived
     * buy reference.
     */
    private final ChangeListener<String> buyCrossRef = new ChangeListener<String>() {
        @Override
        public void changed(
                ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
            calculateBuyCrossReference();
        }
    };
    private final ChangeListener<String> sellCrossRef = new ChangeListener<String>() {
        @Override
        public void changed(
                ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
            calculateSellCrossReference();
        }
    };

    /**
     * The market is fixed here, and updateFromPush never changes it. Registering the listeners
     * ties this object to its own sources until dispose runs.
     */
    public DealData(ExchangeMarket exchangeMarket) {
        this.exchangeMarket.set(exchangeMarket);

        depthBuyCrossReference.addListener(buyCrossRef);
        orderBuyCrossReference.addListener(buyCrossRef);
        depthSellCrossReference.addListener(sellCrossRef);
        orderSellCrossReference.addListener(sellCrossRef);
    }

    // Depth cross reference takes precedence; falls back to the order cross reference.
    private void calculateBuyCrossReference() {
        // Example: if the depth reference is "" and the order reference is "X", the result is "X".
        // If the depth reference is "D", the result is "D" whatever the order reference holds.
        if (depthBuyCrossReference.getValue() != null && !depthBuyCrossReference.getValue().isEmpty()) {
            buyCrossReference.setValue(depthBuyCrossReference.getValue());
        } else {
            buyCrossReference.setValue(orderBuyCrossReference.getValue());
        }
    }

    /**
     * Mirrors the buy-side rule for the sell references.
     */
    private void calculateSellCrossReference() {
        if (depthSellCrossReference.getValue() != null && !depthSellCrossReference.getValue().isEmpty()) {
            sellCrossReference.setValue(depthSellCrossReference.getValue());
        } else {
            sellCrossReference.setValue(orderSellCrossReference.getValue());
        }
    }

    @Override
    public ObservableObjectValue<BigDecimal> priceProperty() {
        // The first call creates the observable, seeded with the current _price. Later calls
        // return the same instance, and from then on updateFromPush writes the price into it.
        if (price == null) {
            price = new LiteObjectObservable<>(_price);
        }
        return price;
    }

    @Override
    public BigDecimal getPrice() {
        // Reads whichever holder is live, so it returns the current price before and after the
        // property has been created.
        return price == null ? _price : price.get();
    }

    @Override
    public ObservableObjectValue<Long> quantityProperty() {
        return quantity;
    }

    @Override
    public ObservableObjectValue<BigDecimal> valueProperty() {
        return value;
    }

    @Override
    public ObservableObjectValue<Date> dateProperty() {
        return date;
    }

    @Override
    public ObservableListValue<String> corporateActionCodesProperty() {
        return corporateActionCodes;
    }

    @Override
    public long getOriginalSequenceNumber() {
        return originalSequenceNumber;
    }

    @Override
    public String getBuyOrderNumber() {
        return buyOrderNumber;
    }

    @Override
    public String getSellOrderNumber() {
        return sellOrderNumber;
    }

    @Override
    public ObservableStringValue conditionCodeProperty() {
        return conditionCode;
    }

    @Override
    public short getInstance() {
        return instance;
    }

    @Override
    public ObservableObjectValue<Integer> tradeSlipNumberProperty() {
        return tradeSlipNumber;
    }

    @Override
    public boolean buyTradeIsOwn() {
        return buyTradeIsOwn;
    }

    @Override
    public boolean sellTradeIsOwn() {
        return sellTradeIsOwn;
    }

    @Override
    public ObservableObjectValue<Date> cancelAsOfDateProperty() {
        return cancelAsOfDate;
    }

    @Override
    public ObservableObjectValue<MDPTradeType> cancelTradeTypeProperty() {
        return cancelTradeType;
    }

    @Override
    public ObservableStringValue buyCrossReferenceProperty() {
        return buyCrossReference;
    }

    /**
     * Returns the writable source, not the derived value. Setting it triggers the listener and
     * recomputes buyCrossReference.
     */
    public LiteStringObservable depthBuyCrossReference() {
        return depthBuyCrossReference;
    }

    /**
     * Writable order-side source. A value written here shows through only while the depth buy
     * reference is null or empty.
     */
    public LiteStringObservable orderBuyCrossReference() {
        return orderBuyCrossReference;
    }

    public LiteStringObservable depthSellCrossReference() {
        return depthSellCrossReference;
    }

    public LiteStringObservable orderSellCrossReference() {
        return orderSellCrossReference;
    }

    @Override
    public ObservableStringValue sellCrossReferenceProperty() {
        return sellCrossReference;
    }

    @Override
    public ObservableObjectValue<Short> tradeReportCodeProperty() {
        return tradeReportCode;
    }

    public ExchangeMarket getExchangeMarket() {
        return exchangeMarket.getValue();
    }

    @Override
    public ObservableObjectValue<ExchangeMarket> exchangeMarketProperty() {
        return exchangeMarket;
    }

    public MDPDealData.InitiatingSide getInitiatingSide() {
        return initiatingSide.get();
    }

    @Override
    public ObservableObjectValue<MDPDealData.InitiatingSide> initiatingSideProperty() {
        return initiatingSide;
    }

    public ObservableStringValue buyBrokerIdProperty() {
        // Same lazy creation as priceProperty: it is seeded from _buyBrokerId once, and pushes
        // write into it afterwards.
        if (buyBrokerId == null) {
            buyBrokerId = new LiteStringObservable(_buyBrokerId);
        }
        return buyBrokerId;
    }

    public ObservableStringValue sellBrokerIdProperty() {
        if (sellBrokerId == null) {
            sellBrokerId = new LiteStringObservable(_sellBrokerId);
        }
        return sellBrokerId;
    }

    public boolean isUpdatedLastPrice() {
        return updatedLastPrice;
    }

    /**
     * Constructs the deal, which registers the listeners, and then applies the first push, so the
     * returned object is fully populated.
     */
    public static DealData createFromPush(ExchangeMarket exchangeMarket, MDPDealData pushData) {
        final DealData dealData = new DealData(exchangeMarket);
        dealData.updateFromPush(pushData);
        return dealData;
    }

    /**
     * Observable fields are reset to null when the push omits them. The plain fields (sequence
     * number, order numbers, instance and the own-trade flags) keep their prior values instead.
     */
    public void updateFromPush(MDPDealData pushData) {
        if (pushData.hasOriginalSequenceNumber()) {
            originalSequenceNumber = pushData.getOriginalSequenceNumber();
        }
        // Writes to whichever price holder is live, so an existing priceProperty() observer sees
        // the change.
        if (pushData.hasPrice()) {
            if (price == null) {
                _price = DataTypeUtils.decodeBigDecimal(pushData.getPrice());
            } else {
                price.setValue(DataTypeUtils.decodeBigDecimal(pushData.getPrice()));
            }
        } else {
            if (price == null) {
                _price = null;
            } else {
                price.set(null);
            }
        }

        if (pushData.hasQuantity()) {
            quantity.setValue(pushData.getQuantity());
        } else {
            quantity.setValue(null);
        }

        // A factor that decodes to null is treated as 1, so it leaves the product unchanged.
        BigDecimal priceQuotationFactor = DataTypeUtils.decodeBigDecimal(pushData.getPriceQuotationFactor());
        if (priceQuotationFactor == null) {
            priceQuotationFactor = BigDecimal.ONE;
        }

        BigDecimal premiumMultiplier = DataTypeUtils.decodeBigDecimal(pushData.getPremiumMultiplier());
        if (premiumMultiplier == null) {
            premiumMultiplier = BigDecimal.ONE;
        }

        // This must run after the price and quantity are updated. getPrice() sees the new price in
        // either holder. Example: price 1.50 × quantity 1000 × 1 × 1 gives 1500.00, and a missing
        // price or quantity gives null.
        if (getPrice() == null
                || quantity.get() == null) {
            value.setValue(null);
        } else {
            value.setValue(getPrice()
                    .multiply(BigDecimal.valueOf(quantity.get()))
                    .multiply(priceQuotationFactor)
                    .multiply(premiumMultiplier)
            );
        }
        if (pushData.hasDate()) {
            date.setValue(DataTypeUtils.decodeDate(pushData.getDate()));
        } else {
            date.setValue(null);
        }
        if (pushData.hasBuyOrderNumber()) {
            buyOrderNumber = pushData.getBuyOrderNumber();
        }
        if (pushData.hasSellOrderNumber()) {
            sellOrderNumber = pushData.getSellOrderNumber();
        }
        if (pushData.hasInstance()) {
            // The narrowing cast keeps only the low 16 bits of the pushed value.
            instance = (short) pushData.getInstance();
        }
        if (pushData.hasTradeSlipNumber()) {
            tradeSlipNumber.setValue(pushData.getTradeSlipNumber());
        } else {
            tradeSlipNumber.setValue(null);
        }
        if (pushData.hasBuyTradeIsOwn()) {
            buyTradeIsOwn = pushData.getBuyTradeIsOwn();
        }
        if (pushData.hasSellTradeIsOwn()) {
            sellTradeIsOwn = pushData.getSellTradeIsOwn();
        }
        // An empty list in the push clears the codes.
        corporateActionCodes.setAll(pushData.getCorporateActionCodesList());
        if (pushData.hasConditionCode()) {
            conditionCode.setValue(pushData.getConditionCode());
        } else {
            conditionCode.setValue(null);
        }
        if (pushData.hasCancelAsOfDate()) {
            cancelAsOfDate.setValue(DataTypeUtils.decodeDate(pushData.getCancelAsOfDate()));
        } else {
            cancelAsOfDate.setValue(null);
        }
        if (pushData.hasCancelTradeType()) {
            cancelTradeType.setValue(pushData.getCancelTradeType());
        } else {
            cancelTradeType.setValue(null);
        }
        // Writing the depth source fires buyCrossRef, so the derived buyCrossReference follows in
        // the same call.
        if (pushData.hasBuyCrossReference()) {
            depthBuyCrossReference.setValue(pushData.getBuyCrossReference());
        } else {
            depthBuyCrossReference.setValue(null);
        }
        if (pushData.hasSellCrossReference()) {
            depthSellCrossReference.setValue(pushData.getSellCrossReference());
        } else {
            depthSellCrossReference.setValue(null);
        }
        if (pushData.hasTradeReportCode()) {
            tradeReportCode.setValue((short) pushData.getTradeReportCode());
        } else {
            tradeReportCode.setValue(null);
        }
        // The broker ID is the participant's exchange customer. A missing participant sets it to
        // null in whichever holder is live.
        if (pushData.hasBuyParticipant()) {
            if (buyBrokerId == null) {
                _buyBrokerId = pushData.getBuyParticipant().getExchangeCustomer();
            } else {
                buyBrokerId.setValue(pushData.getBuyParticipant().getExchangeCustomer());
            }
        } else {
            if (buyBrokerId == null) {
                _buyBrokerId = null;
            } else {
                buyBrokerId.setValue(null);
            }
        }
        if (pushData.hasSellParticipant()) {
            if (sellBrokerId == null) {
                _sellBrokerId = pushData.getSellParticipant().getExchangeCustomer();
            } else {
                sellBrokerId.setValue(pushData.getSellParticipant().getExchangeCustomer());
            }
        } else {
            if (sellBrokerId == null) {
                _sellBrokerId = null;
            } else {
                sellBrokerId.setValue(null);
            }
        }
        // True when the push omits the flag; false only when the push explicitly carries false.
        updatedLastPrice = !pushData.hasUpdatedLastPrice() ||
                           pushData.getUpdatedLastPrice();
        if (pushData.hasInitiatingSide()) {
            initiatingSide.setValue(pushData.getInitiatingSide());
        } else {
            initiatingSide.setValue(null);
        }
    }

    @Nullable
    public MarketOrderId getBuyMarketOrderId() {
        // Returns null if the market is null or if no push has yet supplied a buy order number.
        String orderId = getBuyOrderNumber();
        final ExchangeMarket exchangeMarket = getExchangeMarket();
        if (exchangeMarket == null || orderId == null) {
            return null;
        }
        return new MarketOrderId(exchangeMarket, orderId);
    }

    @Nullable
    public MarketOrderId getSellMarketOrderId() {
        String orderId = getSellOrderNumber();
        final ExchangeMarket exchangeMarket = getExchangeMarket();
        if (exchangeMarket == null || orderId == null) {
            return null;
        }
        return new MarketOrderId(exchangeMarket, orderId);
    }

    // Higher sequence numbers (newer deals) sort first.
    @Override
    public int compareTo(DealData o) {
        final long thisSequenceNumber = getOriginalSequenceNumber();
        final long otherSequenceNumber = o.getOriginalSequenceNumber();
        return (thisSequenceNumber > otherSequenceNumber ? -1 : (thisSequenceNumber == otherSequenceNumber ? 0 : 1));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DealData dealData = (DealData) o;

        // Equal exactly when the sequence numbers match, whatever the other fields hold. This
        // agrees with compareTo returning 0.
        return !(getOriginalSequenceNumber() != dealData.getOriginalSequenceNumber());
    }

    @Override
    public int hashCode() {
        // Uses the low 32 bits of the sequence number, so deals that are equal also hash equally.
        return (int) getOriginalSequenceNumber();
    }

    @Override
    public void dispose() {
        depthBuyCrossReference.removeListener(buyCrossRef);
        orderBuyCrossReference.removeListener(buyCrossRef);
        depthSellCrossReference.removeListener(sellCrossRef);
        orderSellCrossReference.removeListener(sellCrossRef);
    }
}
