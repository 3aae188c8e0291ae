/*
 * Holds an order's time-validity type together with its expiry date so both travel as one value;
 * the fields are final and set only by the constructor.
 */
package au.com.bravitro.trademax.client.widget.orderpad.quicksubmit.component;

import au.com.bravitro.trademax.client.orders.Order.TimeValidityType;

import java.util.Date;

public class TimeValidityAndExpiryDate {
    private final TimeValidityType timeValidity;
    private final Date expiryDate;

    public TimeValidityAndExpiryDate(TimeValidityType timeValidity, Date expiryDate) {
        this.timeValidity = timeValidity;
        this.expiryDate = expiryDate;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public TimeValidityType getTimeValidity() {
        return timeValidity;
    }
}
