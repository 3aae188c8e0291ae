/*
 * A type and a description, both as string properties.
 */
package au.com.bravitro.trademax.client.domain.trading;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.StringProperty;

public interface NormalizedAdviceBeanProxy extends BaseEntityProxy {
    StringProperty typeProperty();
    StringProperty descriptionProperty();
}
