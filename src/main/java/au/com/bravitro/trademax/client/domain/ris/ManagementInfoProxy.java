/*
 * A member of a company's management, held as a name and a designation, both observable strings.
 */
package au.com.bravitro.trademax.client.domain.ris;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.StringProperty;

public interface ManagementInfoProxy extends BaseEntityProxy {
    StringProperty designationProperty();
    StringProperty nameProperty();
}
