/*
 * Booking against an order: booking date, BOQ, contract and fORCond strings, price, unit count and
 * user.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface BrokerOrderBookingProxy extends BaseEntityProxy {
    ObjectProperty<Date> bookingDateProperty();
    StringProperty BOQProperty();
    StringProperty contractProperty();
    StringProperty fORCondProperty();
    ObjectProperty<BigDecimal> priceProperty();
    /**
     * Units use IntegerProperty, which holds a primitive int and can never be null, unlike the
     * BigDecimal price.
     */
    IntegerProperty unitsProperty();
    StringProperty userIDProperty();
}
