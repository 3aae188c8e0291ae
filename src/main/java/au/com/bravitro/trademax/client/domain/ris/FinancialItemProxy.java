/*
 * One named line of a financial statement; its figures by period sit in a separate
 * PeriodValuesProxy, not in this proxy.
 */
package au.com.bravitro.trademax.client.domain.ris;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface FinancialItemProxy extends BaseEntityProxy {
    StringProperty nameProperty();
    ObjectProperty<PeriodValuesProxy> periodValuesProperty();
}
