/*
 * Holds one demographic entry as a class string and a description string plus an Integer value
 * that may be null.
 */
package au.com.bravitro.trademax.client.domain.pims;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface PimsDemographicProxy extends BaseEntityProxy {
    StringProperty demographicClassProperty();
    StringProperty descriptionProperty();
    ObjectProperty<Integer> valueProperty();
}
