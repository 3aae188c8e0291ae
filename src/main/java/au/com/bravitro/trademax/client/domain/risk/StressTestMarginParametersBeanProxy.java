/*
 * Margin parameters for one commodity code within a stress test, psr and vsr, both BigDecimal,
 * with a boxed Integer id that can be null.
 */
package au.com.bravitro.trademax.client.domain.risk;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface StressTestMarginParametersBeanProxy extends BaseEntityProxy {
    StringProperty commodityCodeProperty();
    ObjectProperty<Integer> idProperty();
    ObjectProperty<BigDecimal> psrProperty();
    ObjectProperty<BigDecimal> vsrProperty();
}
