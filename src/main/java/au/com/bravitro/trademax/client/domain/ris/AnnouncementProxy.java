/*
 * Declares a market announcement whose properties are typed ReadOnlyProperty, so callers get no
 * setter from them. EntityProxy still backs each with a SimpleObjectProperty filled from
 * descriptors, so sensitive reads null, not false, until set.
 */
package au.com.bravitro.trademax.client.domain.ris;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.util.Date;
import javafx.beans.property.ReadOnlyProperty;

public interface AnnouncementProxy extends BaseEntityProxy {
    ReadOnlyProperty<String> descriptionProperty();
    ReadOnlyProperty<Integer> eventIdProperty();
    ReadOnlyProperty<Date> eventTimestampProperty();
    ReadOnlyProperty<Boolean> sensitiveProperty();
    ReadOnlyProperty<String> documentUrlProperty();
    ReadOnlyProperty<String> sourceProperty();
}
