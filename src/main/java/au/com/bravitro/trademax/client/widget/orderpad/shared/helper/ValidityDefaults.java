package au.com.bravitro.trademax.client.widget.orderpad.shared.helper;

import static au.com.bravitro.trademax.client.util.ClientObjectMapperUtil.mapClientOrderType;
import static au.com.bravitro.trademax.client.util.ClientObjectMapperUtil.mapTimeValidityType;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.ClientOrderTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderPadOrderValuesProxy;
import au.com.bravitro.trademax.client.domain.types.TimeValidityTypeProxy;
import au.com.bravitro.trademax.client.orders.Order.ClientOrderType;
import au.com.bravitro.trademax.client.orders.Order.TimeValidityType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds a default time validity and the list of permitted ones for one order pad selection. The
 * factory picks these from server-supplied order pad values, and the constructor stores the list
 * reference as given.
 */
public class ValidityDefaults {
	private final TimeValidityType defaultValidity;
	private final List<TimeValidityType> permittedValidities;

	public ValidityDefaults(TimeValidityType defaultValidity, List<TimeValidityType> permittedValidities) {
		this.defaultValidity = defaultValidity;
		this.permittedValidities = permittedValidities;
	}

	public TimeValidityType getDefaultValidity() {
		return defaultValidity;
	}

	public List<TimeValidityType> getPermittedValidities() {
		return permittedValidities;
	}
	
	public static ValidityDefaults fromOrderPadValuesForSelection(List<OrderPadOrderValuesProxy> orderPadOrderValuesList,
			OrderDestinationTypeProxy destination, ExchangeMarket market, ClientOrderType ordType) {
		// The search stops at the first entry whose destination, market and mapped order type all
		// match by identity. The matching entry supplies both the permitted list and the default.
		List<TimeValidityType> permittedTimeValidities = new ArrayList<>();
		TimeValidityTypeProxy defaultValidityProxy = null;

		for (OrderPadOrderValuesProxy orderPadOrderValues : orderPadOrderValuesList) {
			ClientOrderTypeProxy orderTypeProxy = orderPadOrderValues.getClientOrderType();
			// The order type is mapped before the comparison, so the mapping runs for every entry
			// visited.
			ClientOrderType clientOrderType = mapClientOrderType(orderTypeProxy);

			if (destination == orderPadOrderValues.getOrderDestinationType() && market == orderPadOrderValues.getExchangeMarket()
					&& ordType == clientOrderType) {
				for (TimeValidityTypeProxy timeValidityTypeProxy : orderPadOrderValues.getTimeValidities()) {
					permittedTimeValidities.add(mapTimeValidityType(timeValidityTypeProxy));
				}

				defaultValidityProxy = orderPadOrderValues.getDefaultTimeValidity();
				break;
			}
		}

		// Sorting is by the enum's declaration order, not by the server's order.
		Collections.sort(permittedTimeValidities);
		// If no entry matched, the list stays empty and the default is whatever mapping null
		// yields.
		TimeValidityType defaultTimeValidity = mapTimeValidityType(defaultValidityProxy);

		return new ValidityDefaults(defaultTimeValidity, permittedTimeValidities);
	}

}
