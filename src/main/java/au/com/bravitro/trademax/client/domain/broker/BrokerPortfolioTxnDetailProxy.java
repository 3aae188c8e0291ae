/*
 * Models one transaction line of a broker portfolio as JavaFX properties: charges and value as
 * BigDecimal, the date as a Date, and reference, details and security as text.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface BrokerPortfolioTxnDetailProxy extends BaseEntityProxy {
    ObjectProperty<BigDecimal> chargesProperty();
    StringProperty detailsProperty();
    StringProperty securityProperty();
    ObjectProperty<Date> txnDateProperty();
    StringProperty txnRefProperty();
    /**
     * Units is a primitive IntegerProperty, so unlike the amounts it can't hold null.
     */
    IntegerProperty unitsProperty();
    ObjectProperty<BigDecimal> valueProperty();
}
