/*
 * Declares one point of a charting series, a date and a BigDecimal value, each a lazily created
 * object property under EntityProxy.
 */
package au.com.bravitro.trademax.client.domain.ris;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.ObjectProperty;

public interface ChartingDataItemProxy extends BaseEntityProxy {
    ObjectProperty<Date> dateProperty();
    ObjectProperty<BigDecimal> valueProperty();
}
