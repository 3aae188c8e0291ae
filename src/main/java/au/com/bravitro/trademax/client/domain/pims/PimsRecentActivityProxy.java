/*
 * Declares one recent-activity entry as a date, a description and a type; under EntityProxy all
 * three read null until set.
 */
package au.com.bravitro.trademax.client.domain.pims;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.util.Date;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface PimsRecentActivityProxy extends BaseEntityProxy {
    ObjectProperty<Date> dateProperty();
    StringProperty descriptionProperty();
    StringProperty typeProperty();
}
