/*
 * Presents one broker account transaction as bindable JavaFX properties, with value and open
 * amount as BigDecimal, the date as Date, and reference, status and details as text.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface BrokerTransactionProxy extends BaseEntityProxy {
    StringProperty detailsProperty();
    ObjectProperty<BigDecimal> openAmountProperty();
    ObjectProperty<Date> txnDateProperty();
    StringProperty txnRefProperty();
    StringProperty txnStatusProperty();
    ObjectProperty<BigDecimal> valueProperty();
}
