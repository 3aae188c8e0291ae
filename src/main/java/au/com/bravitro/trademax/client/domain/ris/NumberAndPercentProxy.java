/*
 * The value type of a PeriodValuesProxy map; only the absolute value is exposed, as an observable
 * BigDecimal.
 */
package au.com.bravitro.trademax.client.domain.ris;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import javafx.beans.property.ObjectProperty;

public interface NumberAndPercentProxy extends BaseEntityProxy {
    ObjectProperty<BigDecimal> absoluteValueProperty();
}
