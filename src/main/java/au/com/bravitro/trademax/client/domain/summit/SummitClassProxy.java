/*
 * A class and its class type, each with an id and a description as observable strings; the two ids
 * also have plain getters.
 */
package au.com.bravitro.trademax.client.domain.summit;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.StringProperty;

public interface SummitClassProxy extends BaseEntityProxy {
    StringProperty classDescriptionProperty();
    StringProperty classIDProperty();
    String getClassID();
    StringProperty classTypeDescriptionProperty();
    StringProperty classTypeIDProperty();
    String getClassTypeID();
}
