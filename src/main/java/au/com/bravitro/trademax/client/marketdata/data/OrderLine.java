/*
 * Represents one order-book depth line for a fixed exchange market, with each displayed field held
 * in an observable so that views update in place. createFromPush builds a line, and updateFromPush
 * refreshes it from MDPOrderLine messages. The displayed cross reference is derived: the depth
 * cross reference from the push takes precedence, and the order cross reference set through
 * setOrderCrossReference is used only when the depth value is null. Both update paths call
 * calculateCrossReference to keep the derived value current.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.jfx.observable.LiteBooleanObservable;
import au.com.bravitro.trademax.client.jfx.observable.LiteLongObservable;
import au.com.bravitro.trademax.client.jfx.observable.LiteObjectObservable;
import au.com.bravitro.trademax.client.jfx.observable.LiteStringObservable;
import au.com.bravitro.trademax.client.orders.MarketOrderId;

import com.dionglobal.trademax.mdp.protocol.MDPOrderLine;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;

import java.math.BigDecimal;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableLongValue;
import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableStringValue;

public class OrderLine implements HasUndisclosedQuantity, HasPremiumProperty {

    private final LiteLongObservable shownQuantity = new LiteLongObservable();

    private final LiteObjectObservable<BigDecimal> premium = new LiteObjectObservable<>();

    private final LiteStringObservable crossReference = new LiteStringObservable();

    private final LiteStringObservable depthCrossReference = new LiteStringObservable();

    private final LiteStringObservable orderCrossReference = new LiteStringObservable();

    private final LiteBooleanObservable undisclosedQuantity = new LiteBooleanObservable();

    /**
     * Starts at NO_OVERLAP and changes only through setOverlap; push updates never touch it.
     */
    private final LiteObjectObservable<OverlapState> overlap = new LiteObjectObservable<>(OverlapState.NO_OVERLAP);

    /**
     * Updated only when a push carries a party; otherwise it keeps its last value.
     */
    private final LiteStringObservable brokerId = new LiteStringObservable();

    private String orderNumber;

    /**
     * This fixed market feeds getExchangeMarket and toString.
     */
    private final ExchangeMarket _exchangeMarket;

    /**
     * Created lazily by exchangeMarketProperty with the fixed market as its first value. Because
     * the property is writable, setting it changes getMarketOrderId, which reads the property, but
     * not getExchangeMarket.
     */
    private SimpleObjectProperty<ExchangeMarket> exchangeMarket;

    /**
     * Set only when the last update asked to save the message; every other update clears it to
     * null.
     */
    private MDPOrderLine pushOrderLine;

    private void calculateCrossReference() {
        // For example, depth "X1" with order "O7" shows "X1", and once a push arrives without a
        // cross reference the depth value becomes null and "O7" shows.
        if (depthCrossReference.getValue() != null) {
            crossReference.setValue(depthCrossReference.getValue());
        }
        else {
            crossReference.set(orderCrossReference.getValue());
        }
    }

    public static OrderLine createFromPush(ExchangeMarket exchangeMarket, MDPOrderLine pushOrderLine) {
        return createFromPush(exchangeMarket, pushOrderLine,false);
    }

    public static OrderLine createFromPush(ExchangeMarket exchangeMarket, MDPOrderLine pushOrderLine, boolean savePushOrderLine) {
        OrderLine orderLine = new OrderLine(exchangeMarket);
        orderLine.updateFromPush(pushOrderLine, savePushOrderLine);
        return orderLine;
    }

    public OrderLine(ExchangeMarket exchangeMarket) {
        this._exchangeMarket = exchangeMarket;
    }

    public void updateFromPush(MDPOrderLine pushOrderLine) {
        updateFromPush(pushOrderLine, false);
    }

    public void updateFromPush(MDPOrderLine pushOrderLine, boolean savePushOrderLine) {
        orderNumber = pushOrderLine.getOrderNumber();
        shownQuantity.set(pushOrderLine.getShownQuantity());
        // The premium is converted from the protocol's form into a BigDecimal, which the combined
        // order list compares to rank lines.
        premium.set(DataTypeUtils.decodeBigDecimal(pushOrderLine.getPremium()));
        // An absent value is stored as null, so a cross reference from an earlier push does not
        // linger and the order cross reference can show through.
        if (pushOrderLine.hasCrossReference()) {
            depthCrossReference.setValue(pushOrderLine.getCrossReference());
        }
        else {
            depthCrossReference.setValue(null);
        }
        calculateCrossReference();
        // An absent flag counts as false, replacing any earlier true.
        if (pushOrderLine.hasUndisclosedQuantity()) {
            undisclosedQuantity.set(pushOrderLine.getUndisclosedQuantity());
        }
        else {
            undisclosedQuantity.set(false);
        }
        if(savePushOrderLine) {
            this.pushOrderLine = pushOrderLine;
        }
        else {
            this.pushOrderLine = null;
        }

        // Has no else branch, so a push without a party leaves the previous broker id in place.
        if(pushOrderLine.hasParty()) {
            brokerId.setValue(pushOrderLine.getParty().getExchangeCustomer());
        }
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public ObservableLongValue shownQuantityProperty() {
        return shownQuantity;
    }

    @Override
    public ObservableObjectValue<BigDecimal> premiumProperty() {
        return premium;
    }

    public ObservableStringValue crossReferenceProperty() {
        return crossReference;
    }

    public ObservableStringValue depthCrossReferenceProperty() {
        return depthCrossReference;
    }

    public ObservableStringValue orderCrossReferenceProperty() {
        return orderCrossReference;
    }

    @Override
    public ObservableBooleanValue undisclosedQuantityProperty() {
        return undisclosedQuantity;
    }

    @Override
    public ObservableObjectValue<OverlapState> overlapProperty() {
        return overlap;
    }

    public void setOverlap(OverlapState overlap) {
        this.overlap.set(overlap);
    }

    public void setOrderCrossReference(String crossReference) {
        this.orderCrossReference.setValue(crossReference);
        // Recomputes the shown value, but it takes effect only while the depth cross reference is
        // null.
        calculateCrossReference();
    }

    public MDPOrderLine getPushOrderLine() {
        return pushOrderLine;
    }

    public BigDecimal getPremium() {
        return premiumProperty().get();
    }

    public ExchangeMarket getExchangeMarket() {
        return _exchangeMarket;
    }

    public SimpleObjectProperty<ExchangeMarket> exchangeMarketProperty() {
        if(exchangeMarket == null) {
            exchangeMarket = new SimpleObjectProperty<>(_exchangeMarket);
        }
        return exchangeMarket;
    }

    public ObservableStringValue brokerIdProperty() {
        return brokerId;
    }

    public MarketOrderId getMarketOrderId() {
        // Reads the market from the property, so the first call creates the property.
        return new MarketOrderId(exchangeMarketProperty().get(), getOrderNumber());
    }


    @Override
    public String toString() {
        return "OrderLine{" +
                "exchangeMarket=" + _exchangeMarket.name() +
                ",orderNumber=" + orderNumber +
                ", shownQuantity=" + shownQuantity.get() +
                ", premium=" + premium.get() +
                ", crossReference=" + crossReference.get() +
                ", undisclosedQuantity=" + undisclosedQuantity.get() +
                ", brokerId=" + brokerId.get() +
                '}';
    }
}
