/*
 * Describes one alert condition: which market value it watches, how it compares, and the
 * BigDecimal value it compares against. The operator can be NO_OP, and the trigger value is held
 * in an ObjectProperty, so it can be null.
 */
package au.com.bravitro.trademax.client.domain.alerts;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import javafx.beans.property.ObjectProperty;

public interface AlertConditionProxy extends BaseEntityProxy {
    ObjectProperty<AlertConditionTypeProxy> conditionTypeProperty();
    ObjectProperty<AlertConditionOperatorTypeProxy> conditionOperatorProperty();
    ObjectProperty<BigDecimal> triggerValueProperty();
}
