/*
 * Declares a company's description and history text as string properties, null until set under
 * EntityProxy.
 */
package au.com.bravitro.trademax.client.domain.ris;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.StringProperty;

public interface CompanyDescriptionProxy extends BaseEntityProxy {
    StringProperty descriptionProperty();
    StringProperty historyProperty();
}
