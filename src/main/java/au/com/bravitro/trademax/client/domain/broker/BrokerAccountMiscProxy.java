/*
 * Observable record of miscellaneous settings for one account number, carrying a nested call
 * status, a mode and a list of name and value field entries.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface BrokerAccountMiscProxy extends BaseEntityProxy {
    StringProperty accountNumberProperty();
    ObjectProperty<BrokerCallStatusProxy> callStatusProperty();
    StringProperty creationSourceProperty();
    ListProperty<BrokerAccountMiscFieldsProxy> fieldsProperty();
    StringProperty glCategoryCodeProperty();
    /**
     * Held as ObjectProperty<Integer> rather than IntegerProperty, so the mode can be null.
     */
    ObjectProperty<Integer> modeProperty();
    StringProperty publicationsProperty();
    StringProperty residencyProperty();
}
