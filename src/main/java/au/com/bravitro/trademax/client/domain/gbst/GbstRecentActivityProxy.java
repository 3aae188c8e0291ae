/*
 * Represents one recent activity entry as three observable JavaFX properties: a date, a
 * description and a type string.
 */
package au.com.bravitro.trademax.client.domain.gbst;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.util.Date;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface GbstRecentActivityProxy extends BaseEntityProxy {
    ObjectProperty<Date> dateProperty();
    StringProperty descriptionProperty();
    StringProperty typeProperty();
}
