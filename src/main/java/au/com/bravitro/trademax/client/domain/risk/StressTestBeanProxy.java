/*
 * A stress test definition: its name, StressTestType, StressTestFrequencyType, a list of
 * conditions, a list of per-commodity margin parameters and the time it last ran.
 */
package au.com.bravitro.trademax.client.domain.risk;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.util.Date;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface StressTestBeanProxy extends BaseEntityProxy {
    ListProperty<StressTestConditionBeanProxy> conditionsProperty();
    /**
     * Separate ids are held for the current and the overnight stress pictures.
     */
    ObjectProperty<Integer> currentStressPictureIdProperty();
    ObjectProperty<StressTestFrequencyType> frequencyProperty();
    ObjectProperty<Integer> idProperty();
    ObjectProperty<Date> lastRunProperty();
    ListProperty<StressTestMarginParametersBeanProxy> marginParametersProperty();
    StringProperty nameProperty();
    ObjectProperty<Integer> overnightStressPictureIdProperty();
    ObjectProperty<StressTestType> typeProperty();
}
