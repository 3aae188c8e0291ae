/*
 * One stress condition: a price change and a volatility change at a StressConditionLevel. The
 * industry group id and name and the security code are separate nullable fields beside the level.
 */
package au.com.bravitro.trademax.client.domain.risk;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface StressTestConditionBeanProxy extends BaseEntityProxy {
    ObjectProperty<Integer> industryGroupIdProperty();
    StringProperty industryGroupNameProperty();
    ObjectProperty<StressConditionLevel> levelProperty();
    ObjectProperty<BigDecimal> priceChangeProperty();
    StringProperty securityCodeProperty();
    ObjectProperty<BigDecimal> volatilityChangeProperty();
}
