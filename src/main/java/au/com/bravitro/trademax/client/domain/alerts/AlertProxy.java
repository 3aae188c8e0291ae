/*
 * Exposes a price, volume or news alert for one instrument as JavaFX properties. It combines a
 * list of conditions through one AND or OR operand, has a start, end and last trigger time, and
 * has email and SMS notification flags.
 */
package au.com.bravitro.trademax.client.domain.alerts;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import au.com.bravitro.trademax.client.domain.trading.Exchange;
import java.util.Date;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface AlertProxy extends BaseEntityProxy {
    ObjectProperty<Integer> idProperty();
    ObjectProperty<AlertTypeProxy> alertTypeProperty();
    StringProperty descriptionProperty();
    BooleanProperty activeProperty();
    ObjectProperty<Integer> instrumentIdProperty();
    StringProperty securityCodeProperty();
    ObjectProperty<Exchange> exchangeProperty();
    /**
     * A single operand joins every condition in the list, so mixing AND and OR within one alert
     * cannot be expressed.
     */
    ObjectProperty<AlertConditionOperandTypeProxy> conditionOperandProperty();
    ListProperty<AlertConditionProxy> conditionsProperty();
    /**
     * Start, end and last trigger times are separate Date properties; nothing here orders them or
     * ties the last trigger to the window.
     */
    ObjectProperty<Date> startTimeProperty();
    ObjectProperty<Date> endTimeProperty();
    ObjectProperty<Date> lastTriggerDateProperty();
    BooleanProperty notifyByEmailProperty();
    BooleanProperty notifyBySMSProperty();
}
