/*
 * Read-only observables for an order's current time validity and expiry date, plus the pending
 * values beside them.
 */
package au.com.bravitro.trademax.client.orders;

import java.util.Date;

import javafx.beans.value.ObservableValue;

public interface TimeValidityAndExpiryDate {

    ObservableValue<Order.TimeValidityType> timeValidityTypeProperty();

    ObservableValue<Date> expiryDateProperty();

    ObservableValue<Order.TimeValidityType> pendingTimeValidityTypeProperty();

    ObservableValue<Date> pendingExpiryDateProperty();

}
