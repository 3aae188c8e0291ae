/*
 * An allocation of a security at a trade price, listed by RiskAccountScreenDataProxy; quantity is
 * a boxed Integer, so it can be null.
 */
package au.com.bravitro.trademax.client.domain.risk;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface AllocationProxy extends BaseEntityProxy {
    StringProperty descriptionProperty();
    ObjectProperty<Integer> quantityProperty();
    StringProperty securityCodeProperty();
    ObjectProperty<BigDecimal> tradePriceProperty();
}
