/*
 * Order summary row: account, adviser, organisation, security, exchange, order number and date,
 * units, consideration, brokerage and email addresses.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface BrokerOrderDetailProxy extends BaseEntityProxy {
    StringProperty accountNameProperty();
    /**
     * Account number, order number and units are IntegerProperty values, so they can never be
     * null, unlike the ObjectProperty<Integer> fields in BrokerCnoteProxy.
     */
    IntegerProperty accountNoProperty();
    StringProperty adviserCodeProperty();
    ObjectProperty<BigDecimal> brokerageProperty();
    StringProperty buySellDescrProperty();
    ObjectProperty<BigDecimal> considerationProperty();
    StringProperty emailAddressesProperty();
    StringProperty exchCodeProperty();
    ObjectProperty<Date> orderDateProperty();
    IntegerProperty orderNoProperty();
    StringProperty organisationCodeProperty();
    StringProperty secCodeProperty();
    IntegerProperty unitsProperty();
}
