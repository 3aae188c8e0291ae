/*
 * Gives short display labels for time validity types, falling back to the enum constant name.
 * Parsing is not supported.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared.helper;

import au.com.bravitro.trademax.client.orders.Order;

import javafx.util.StringConverter;

public class TimeValidityTypeStringConverter extends StringConverter<Order.TimeValidityType> {
	@Override
	public String toString(Order.TimeValidityType timeValidityType) {
		// Null maps to null rather than to text.
		if (timeValidityType == null) {
			return null;
		}

		switch (timeValidityType) {
		case IMMEDIATE_OR_CANCEL:
			return "IOC";
		case FILL_OR_KILL:
			return "FOK";
		case GOOD_FOR_DAY:
			return "Day";
		case DATE:
			return "Date";
		case GOOD_TIL_CANCEL:
			return "GTC";
		default:
			return timeValidityType.name();
		}
	}

	@Override
	public Order.TimeValidityType fromString(String s) {
		throw new UnsupportedOperationException("Not supported");
	}
}
