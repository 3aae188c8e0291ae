/*
 * Document record for an account: code, description, reference, notes, status code and
 * description, prevent flag, user, and sent and received dates, with a mode.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface BrokerDocumentProxy extends BaseEntityProxy {
    StringProperty accountNumberProperty();
    StringProperty currentFlagProperty();
    StringProperty descriptionProperty();
    StringProperty documentCodeProperty();
    ObjectProperty<Integer> modeProperty();
    StringProperty notesProperty();
    StringProperty preventProperty();
    /**
     * Dates are exposed only in string form, as the AsString names show, so sorting them is
     * textual unless they are parsed.
     */
    StringProperty receivedDateAsStringProperty();
    StringProperty referenceProperty();
    StringProperty sentDateAsStringProperty();
    /**
     * This status pair mirrors BrokerDocumentStatusProxy.
     */
    StringProperty statusCodeProperty();
    StringProperty statusDescriptionProperty();
    StringProperty userIDProperty();
}
