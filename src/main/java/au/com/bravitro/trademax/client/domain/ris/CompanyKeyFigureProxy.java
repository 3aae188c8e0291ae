/*
 * Declares one row of key figures: a name, a current value and two period values, all held as
 * string properties.
 */
package au.com.bravitro.trademax.client.domain.ris;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.StringProperty;

public interface CompanyKeyFigureProxy extends BaseEntityProxy {
    StringProperty currentValueProperty();
    StringProperty nameValueProperty();
    StringProperty period1ValueProperty();
    StringProperty period2ValueProperty();
}
