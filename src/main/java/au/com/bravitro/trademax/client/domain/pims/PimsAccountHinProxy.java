/*
 * Records one hin on an account with its allocated date and an active flag, all as observable
 * properties.
 */
package au.com.bravitro.trademax.client.domain.pims;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.util.Date;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface PimsAccountHinProxy extends BaseEntityProxy {
    ObjectProperty<Date> allocatedDateProperty();
    StringProperty hinProperty();
    BooleanProperty hinActiveProperty();
}
