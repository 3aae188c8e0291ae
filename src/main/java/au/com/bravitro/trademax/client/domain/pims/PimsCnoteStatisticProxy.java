/*
 * Summarises Cnotes for one month as observable properties: the month as a Date, a contract count
 * and a BigDecimal brokerage total.
 */
package au.com.bravitro.trademax.client.domain.pims;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.ObjectProperty;

public interface PimsCnoteStatisticProxy extends BaseEntityProxy {
    ObjectProperty<Date> monthProperty();
    ObjectProperty<Integer> numberOfContractsProperty();
    ObjectProperty<BigDecimal> totalBrokerageProperty();
}
