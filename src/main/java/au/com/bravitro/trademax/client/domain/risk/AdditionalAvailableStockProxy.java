/*
 * One entry in a CompleteAccountExposureProxy's additional available stock list: a security code,
 * the units available, and the value both in full and after haircut.
 */
package au.com.bravitro.trademax.client.domain.risk;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface AdditionalAvailableStockProxy extends BaseEntityProxy {
    ObjectProperty<BigDecimal> fullValueProperty();
    ObjectProperty<BigDecimal> haircutValueProperty();
    StringProperty securityCodeProperty();
    ObjectProperty<Integer> unitsAvailableProperty();
}
