/*
 * A tax file number entry held entirely in StringProperty fields; even the validity flag is a
 * string, not a boolean.
 */
package au.com.bravitro.trademax.client.domain.summit;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.StringProperty;

public interface SummitTaxFileNumberProxy extends BaseEntityProxy {
    StringProperty ownerSequenceProperty();
    StringProperty taxFileCodeProperty();
    StringProperty taxFileNumberProperty();
    StringProperty validTaxNoProperty();
}
