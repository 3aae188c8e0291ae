/*
 * A financial statement held as a list of items plus a list of period labels; the labels are
 * strings, the same type as the keys of each item's PeriodValuesProxy map.
 */
package au.com.bravitro.trademax.client.domain.ris;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.ListProperty;

public interface FinancialStatementProxy extends BaseEntityProxy {
    ListProperty<FinancialItemProxy> itemsProperty();
    ListProperty<String> periodsProperty();
}
