package au.com.bravitro.trademax.client.orders;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;

import java.math.BigDecimal;

import javafx.beans.binding.BooleanBinding;

/**
 * Binding to determine whether order is passive.
 */
public class PassiveOrderBinding extends BooleanBinding {

	private Order order;
	private InstrumentPriceData instrumentPriceData;

	/**
	 * Instantiates a new {@code PassiveOrderBinding}.
	 * 
	 * @param order
	 *            order for which to compute passiveness
	 * @param instrumentPriceData
	 *            instrument for which to compute passiveness
	 */
	public PassiveOrderBinding(Order order, InstrumentPriceData instrumentPriceData) {
		this.order = order;
		this.instrumentPriceData = instrumentPriceData;
		// The binding is invalidated whenever any of these seven properties changes, and
		// computeValue then reruns on the next read.
		bind(order.destinationProperty(), order.orderTypeProperty(), order.orderSideProperty(),
				order.priceProperty(), instrumentPriceData.equilibriumPriceProperty(),
				instrumentPriceData.bestBidProperty(), instrumentPriceData.bestAskProperty());
	}

	@Override
	public void dispose() {
		super.dispose();
		// The unbind list must match the bind list exactly, or listeners stay registered on the
		// order and price data.
		unbind(order.destinationProperty(), order.orderTypeProperty(), order.orderSideProperty(),
				order.priceProperty(), instrumentPriceData.equilibriumPriceProperty(),
				instrumentPriceData.bestBidProperty(), instrumentPriceData.bestAskProperty());
		// Dropping the references stops a disposed binding from keeping the order and price data
		// reachable. computeValue must not run after this point.
		order = null;
		instrumentPriceData = null;
	}

	@Override
	protected boolean computeValue() {
		// The variables below are just to help explain the logic
		ExchangeMarket exchMarket = order.exchangeMarketProperty().getValue();
		Order.SideType side = order.orderSideProperty().getValue();
		Order.ClientOrderType orderType = order.orderTypeProperty().getValue();
		BigDecimal orderPrice = order.priceProperty().getValue();

		return PassiveOrderUtil.isPassive(exchMarket, side, orderType, orderPrice, instrumentPriceData);
	}

}
