/*
 * Wraps a BrokerNoteProxy with two separate display strings, one for a tooltip and one for a table
 * cell; both start null and nothing here fills them, so the code that builds the item must set
 * them.
 */
package au.com.bravitro.trademax.client.widget.broker.account.crm;

import au.com.bravitro.trademax.client.domain.broker.BrokerNoteProxy;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class BrokerNoteItem {
    private final BrokerNoteProxy note;
    private final StringProperty tooltipDisplayNoteText = new SimpleStringProperty();
    private final StringProperty tableDisplayNoteText = new SimpleStringProperty();

    public BrokerNoteItem(BrokerNoteProxy note) {
        this.note = note;
    }

    public BrokerNoteProxy getNote() {
        return note;
    }

    public StringProperty tooltipDisplayNoteText() {
        return tooltipDisplayNoteText;
    }

    public StringProperty tableDisplayNoteText() {
        return tableDisplayNoteText;
    }
}
