/*
 * Account note with a number, entry date and time, subject and view flag, whose body is a list of
 * text items.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.util.Date;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface BrokerNoteProxy extends BaseEntityProxy {
    StringProperty accountNumberProperty();
    ObjectProperty<Date> entryDateTimeProperty();
    ObjectProperty<Integer> noteNumberProperty();
    /**
     * The body is split across BrokerNoteTextProxy items, so reading the whole note means walking
     * the list in order.
     */
    ListProperty<BrokerNoteTextProxy> noteTextProperty();
    StringProperty subjectProperty();
    StringProperty viewFlagProperty();
}
