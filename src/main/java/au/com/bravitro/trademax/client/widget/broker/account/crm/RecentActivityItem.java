/*
 * Row model for a recent-activity list whose type, description and date follow a source object's
 * read-only properties. The constructor binds each property one way, so the item updates whenever
 * its source changes.
 */
package au.com.bravitro.trademax.client.widget.broker.account.crm;

import java.util.Date;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class RecentActivityItem {
    private final StringProperty type = new SimpleStringProperty();
    private final StringProperty description = new SimpleStringProperty();
    private final ObjectProperty<Date> date = new SimpleObjectProperty<>();

    public RecentActivityItem(ReadOnlyStringProperty type, ReadOnlyStringProperty description,
                              ReadOnlyObjectProperty<Date> date) {
        // Because these stay bound, calling set on a property returned by the accessors throws;
        // change the source instead.
        this.type.bind(type);
        this.description.bind(description);
        this.date.bind(date);
    }

    public StringProperty typeProperty() {
        return type;
    }

    public StringProperty descriptionProperty() {
        return description;
    }

    public ObjectProperty<Date> dateProperty() {
        return date;
    }
}
