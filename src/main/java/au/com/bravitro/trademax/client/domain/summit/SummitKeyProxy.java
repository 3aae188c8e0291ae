/*
 * A key entry with a type id, a value and a long description as string properties; the type id can
 * also be read as a plain String.
 */
package au.com.bravitro.trademax.client.domain.summit;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.StringProperty;

public interface SummitKeyProxy extends BaseEntityProxy {
    StringProperty keyLongDescriptionProperty();
    String getKeyTypeID();
    StringProperty keyTypeIDProperty();
    StringProperty keyValueProperty();
}
