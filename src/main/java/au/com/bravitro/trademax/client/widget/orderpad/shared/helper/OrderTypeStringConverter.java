/*
 * Converts order types to display text for the current exchange market, which is read from an
 * observable value on every conversion. Text therefore follows later market changes without a new
 * converter. The fixed-market constructor wraps its market in a property that nothing else holds.
 * Conversion only goes one way: parsing throws.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared.helper;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.orders.ClientOrderTypeUtils;
import au.com.bravitro.trademax.client.orders.Order.ClientOrderType;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.util.StringConverter;

public class OrderTypeStringConverter extends StringConverter<ClientOrderType> {
	private final ObservableValue<ExchangeMarket> exchangeMarketProperty;

	public OrderTypeStringConverter(ObservableValue<ExchangeMarket> exchangeMarketProperty) {
		this.exchangeMarketProperty = exchangeMarketProperty;
	}

	public OrderTypeStringConverter(ExchangeMarket exchangeMarket) {
		this(new SimpleObjectProperty<>(exchangeMarket));
	}

	@Override
	public String toString(ClientOrderType clientOrderType) {
		return ClientOrderTypeUtils.getOrderTypeText(exchangeMarketProperty.getValue(), clientOrderType);
	}

	@Override
	public ClientOrderType fromString(String s) {
		// Display-only converter: parsing text back to an order type is not supported.
		throw new UnsupportedOperationException();
	}
}
