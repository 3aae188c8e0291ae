/*
 * An execution venue with a code, a description and a flag marking the default venue.
 */
package au.com.bravitro.trademax.client.domain.trading;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.StringProperty;

public interface ExecutionVenueProxy extends BaseEntityProxy {
    StringProperty codeProperty();
    StringProperty descriptionProperty();
    BooleanProperty defaultFlagProperty();
}
