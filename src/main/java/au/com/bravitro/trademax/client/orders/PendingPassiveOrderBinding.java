/*
 * Keeps a Boolean up to date telling whether an order's pending changes, applied over its current
 * values, would be passive, recomputing whenever any watched order or price property changes. Each
 * pending value replaces the current one independently: a pending type, a pending price, or both.
 * The work of classifying is left to PassiveOrderUtil.isPassive. dispose removes the listeners and
 * drops both references.
 */
package au.com.bravitro.trademax.client.orders;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;

import java.math.BigDecimal;

import javafx.beans.Observable;
import javafx.beans.binding.ObjectBinding;

/**
 * Determines whether the pending state of an order is passive; null when nothing is pending.
 */
public class PendingPassiveOrderBinding extends ObjectBinding<Boolean> {

    private Order order;
    private InstrumentPriceData instrumentPriceData;

    public PendingPassiveOrderBinding(final Order order, final InstrumentPriceData instrumentPriceData) {
        this.order = order;
        this.instrumentPriceData = instrumentPriceData;
        // This dependency list must match the one passed to unbind in dispose, so that every
        // listener added here is removed later.
        bind(order.destinationProperty(), order.orderSideProperty(), order.orderTypeProperty(), order.pendingOrderTypeProperty(), order.priceProperty(), order.pendingPriceProperty(), order.pendingPriceUpdateProperty(), instrumentPriceData.equilibriumPriceProperty(), instrumentPriceData.bestBidProperty(), instrumentPriceData.bestAskProperty());
    }

    @Override
    public void dispose() {
        super.dispose();
        unbind(order.destinationProperty(), order.orderSideProperty(), order.orderTypeProperty(), order.pendingOrderTypeProperty(), order.priceProperty(), order.pendingPriceProperty(), order.pendingPriceUpdateProperty(), instrumentPriceData.equilibriumPriceProperty(), instrumentPriceData.bestBidProperty(), instrumentPriceData.bestAskProperty());
        // The fields are cleared only after unbind has used them, so this order of steps matters.
        order = null;
        instrumentPriceData = null;
    }

    @Override
    protected Boolean computeValue() {
        // A pending price update alone, with no pending type, still triggers evaluation and uses
        // the current order type.
        if (order.pendingOrderTypeProperty().getValue() != null || order.pendingPriceUpdateProperty().getValue()) {
            final Order.ClientOrderType pendingOrderType = (order.pendingOrderTypeProperty().getValue() != null ? order.pendingOrderTypeProperty().get() : order.orderTypeProperty().getValue());
            // With a pending update flagged and a pending price of 9.50, 9.50 is used even if the
            // current price is 10.00.
            final BigDecimal limitPrice = (order.pendingPriceUpdateProperty().get() ? order.pendingPriceProperty().getValue() : order.priceProperty().getValue());
            return PassiveOrderUtil.isPassive(order.exchangeMarketProperty().getValue(), order.orderSideProperty().getValue(), pendingOrderType, limitPrice, instrumentPriceData);
        }

        // Null, rather than false, signals that nothing is pending.
        return null;
    }
}
