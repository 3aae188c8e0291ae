/*
 * Holds the filters for an order instruction history search as writable JavaFX properties. It
 * shares most fields with the order history criteria, but has no market or status sets and adds a
 * pending-instructions flag and a takenByUserId filter.
 */
package au.com.bravitro.trademax.client.domain.trading;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeIdProxy;
import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import java.util.Date;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface OrderInstructionHistoryCriteriaProxy extends BaseEntityProxy {
    StringProperty orderNumberProperty();
    ObjectProperty<AccountIdProxy> accountIdProperty();
    ObjectProperty<AdviserCodeIdProxy> adviserCodeIdProperty();
    StringProperty clientReferenceProperty();
    StringProperty orderOriginProperty();
    StringProperty intermediaryIdProperty();
    ObjectProperty<SideTypeProxy> sideProperty();
    ObjectProperty<Integer> instrumentIdProperty();
    /**
     * A BooleanProperty holds a primitive, so this flag cannot be null.
     */
    BooleanProperty includePendingInstructionsProperty();
    /**
     * Boxed Integer, so the user filter can be left null.
     */
    ObjectProperty<Integer> takenByUserIdProperty();
    ObjectProperty<Date> fromDateProperty();
    ObjectProperty<Date> toDateProperty();
}
