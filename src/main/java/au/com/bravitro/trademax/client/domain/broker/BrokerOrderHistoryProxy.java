/*
 * One audit revision of an order: revision number, audit date and time, order date and time, price
 * type, limit price, units, expiry, settlement, brokerage class, GST type, advice fields, order
 * giver and taker, HIN, portfolio id, notes and user.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface BrokerOrderHistoryProxy extends BaseEntityProxy {
    StringProperty adviceGivenProperty();
    StringProperty adviceTypeProperty();
    /**
     * Audit and order dates are Date values while their times are separate strings, so a full
     * timestamp needs both parts combined.
     */
    ObjectProperty<Date> auditDateTimeProperty();
    StringProperty auditTimeProperty();
    StringProperty basisOfAdviceProperty();
    StringProperty bkgeClassProperty();
    StringProperty buySellDescrProperty();
    ObjectProperty<Date> expiryDateProperty();
    StringProperty finSettTypeProperty();
    StringProperty gstTypeProperty();
    StringProperty hinProperty();
    ObjectProperty<BigDecimal> limitPriceProperty();
    StringProperty notesProperty();
    ObjectProperty<Date> orderDateProperty();
    StringProperty orderGiverProperty();
    /**
     * orderRevNo is an IntegerProperty and so cannot be null.
     */
    IntegerProperty orderRevNoProperty();
    StringProperty orderTakerProperty();
    StringProperty orderTimeProperty();
    StringProperty portfIdProperty();
    StringProperty priceTypeProperty();
    StringProperty settlementTypeProperty();
    IntegerProperty unitsProperty();
    StringProperty userIDProperty();
}
