/*
 * An equity holding by security code, with its units, value and a suspended flag;
 * StressTestAccountPictureResultProxy keeps lists of these as non-lodged holdings.
 */
package au.com.bravitro.trademax.client.domain.risk;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface GrossEquityPositionProxy extends BaseEntityProxy {
    StringProperty securityCodeProperty();
    BooleanProperty suspendedProperty();
    ObjectProperty<Integer> unitsProperty();
    ObjectProperty<BigDecimal> valueProperty();
}
