/*
 * Holds one address as observable strings: five numbered free-text lines plus address type,
 * country and post code.
 */
package au.com.bravitro.trademax.client.domain.pims;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.StringProperty;

public interface PimsAddressProxy extends BaseEntityProxy {
    StringProperty addressLine1Property();
    StringProperty addressLine2Property();
    StringProperty addressLine3Property();
    StringProperty addressLine4Property();
    StringProperty addressLine5Property();
    StringProperty addressTypeProperty();
    StringProperty countryProperty();
    StringProperty postCodeProperty();
}
