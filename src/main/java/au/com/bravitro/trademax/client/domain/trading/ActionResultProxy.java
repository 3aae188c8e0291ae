package au.com.bravitro.trademax.client.domain.trading;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.ReadOnlyListProperty;
import javafx.beans.property.ReadOnlyListWrapper;
import javafx.collections.FXCollections;

public interface ActionResultProxy extends BaseEntityProxy {
    ReadOnlyListProperty<InstructionResultProxy> instructionResultsProperty();

    /** The errors of the action as a whole; a proxy holds its own list, other implementations have none. */
    default ReadOnlyListProperty<String> errorMessagesProperty() {
        return new ReadOnlyListWrapper<String>(FXCollections.observableArrayList()).getReadOnlyProperty();
    }
}
