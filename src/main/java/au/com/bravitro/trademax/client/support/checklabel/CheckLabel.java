/*
 * Label whose text is bound to a boolean property, showing a tick when selected and a cross
 * otherwise.
 */
package au.com.bravitro.trademax.client.support.checklabel;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.Label;

/**
 * A read-only yes/no value shown as a tick or a cross.
 */
public class CheckLabel extends Label {

    private final BooleanProperty selected = new SimpleBooleanProperty(this, "selected");

    public CheckLabel() {
        getStyleClass().add("check-label");
        // Because the text is bound, calling setText on this label fails; change the display only
        // through setSelected.
        textProperty().bind(javafx.beans.binding.Bindings.when(selected).then("\u2714").otherwise("\u2718"));
    }

    public void setSelected(boolean value) {
        selected.set(value);
    }
}
