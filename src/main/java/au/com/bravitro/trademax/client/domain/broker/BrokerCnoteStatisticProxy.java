/*
 * Monthly cnote figures: a month start date, the number of cnotes and the brokerage for that
 * month.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.ObjectProperty;

public interface BrokerCnoteStatisticProxy extends BaseEntityProxy {
    ObjectProperty<BigDecimal> brokerageProperty();
    ObjectProperty<Date> monthStartProperty();
    ObjectProperty<Integer> numberOfCnotesProperty();
}
