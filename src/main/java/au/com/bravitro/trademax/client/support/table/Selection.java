/*
 * Shows a live count of picked rows beside a Clear Selection link. The owner keeps the count
 * property in step with its checked rows and supplies what the link does.
 */
package au.com.bravitro.trademax.client.support.table;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

/**
 * Bar shown while rows are picked by check box, offering to clear the picked rows.
 */
public class Selection extends HBox {

    private final Label count = new Label();
    private final IntegerProperty selectionCount = new SimpleIntegerProperty(this, "selectionCount");
    private final Hyperlink clearSelection = new Hyperlink("Clear Selection");

    public Selection() {
        super(6);
        setAlignment(Pos.CENTER_LEFT);
        getStyleClass().add("selection-bar");
        // The binding reformats whenever the count changes, so a count of 3 shows as "3 selected".
        count.textProperty().bind(selectionCount.asString("%d selected"));
        getChildren().addAll(count, clearSelection);
    }

    /** How many rows are picked. */
    public IntegerProperty selectionCountPropertyProperty() {
        return selectionCount;
    }

    public void setClearSelectionAction(EventHandler<ActionEvent> action) {
        // Replaces any earlier action. The bar clears nothing itself and leaves resetting the
        // count to the owner.
        clearSelection.setOnAction(action);
    }
}
