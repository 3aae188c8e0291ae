/*
 * Maps each period key string to its NumberAndPercentProxy; a FinancialItemProxy holds one of
 * these for its figures.
 */
package au.com.bravitro.trademax.client.domain.ris;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.MapProperty;

public interface PeriodValuesProxy extends BaseEntityProxy {
    MapProperty<String, NumberAndPercentProxy> valueAndChangePerPeriodProperty();
}
