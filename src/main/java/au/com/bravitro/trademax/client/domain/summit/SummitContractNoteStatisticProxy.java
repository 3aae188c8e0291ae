/*
 * One row of contract-note statistics: a month as a Date, a count of contracts and a BigDecimal
 * brokerage total, each observable.
 */
package au.com.bravitro.trademax.client.domain.summit;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.ObjectProperty;

public interface SummitContractNoteStatisticProxy extends BaseEntityProxy {
    ObjectProperty<Date> monthProperty();
    ObjectProperty<Integer> numberOfContractsProperty();
    ObjectProperty<BigDecimal> totalBrokerageProperty();
}
