/*
 * Exposes a watch list whose id property is read-only, with a writable name and a list property of
 * instrument codes.
 */
package au.com.bravitro.trademax.client.domain;

import javafx.beans.property.ListProperty;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.property.StringProperty;

public interface WatchListProxy extends BaseEntityProxy {
    ReadOnlyProperty<Integer> idProperty();
    StringProperty nameProperty();
    ListProperty<InstrumentCodeProxy> instrumentCodesProperty();
}
