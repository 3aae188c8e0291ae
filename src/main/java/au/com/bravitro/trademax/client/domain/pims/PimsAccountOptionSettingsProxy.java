/*
 * Describes an account's option settings as observable properties: four boolean flags and three
 * strings.
 */
package au.com.bravitro.trademax.client.domain.pims;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.StringProperty;

public interface PimsAccountOptionSettingsProxy extends BaseEntityProxy {
    BooleanProperty autoExerciseProperty();
    BooleanProperty autoMatchOutProperty();
    StringProperty brokScheduleDescProperty();
    StringProperty contractEmailProperty();
    /**
     * marginMultiplier is a string rather than a number, so it has to be parsed before any
     * arithmetic.
     */
    StringProperty marginMultiplierProperty();
    BooleanProperty optionAgreementProperty();
    BooleanProperty specificCoverProperty();
}
