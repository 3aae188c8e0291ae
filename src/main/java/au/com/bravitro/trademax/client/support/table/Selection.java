package au.com.bravitro.trademax.client.support.table;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.HBox;

/**
 * Bar shown while rows are picked by check box, offering to clear the picked rows.
 */
public class Selection extends HBox {

    private final Hyperlink clearSelection = new Hyperlink("Clear Selection");

    public Selection() {
        setAlignment(Pos.CENTER_LEFT);
        getStyleClass().add("selection-bar");
        getChildren().add(clearSelection);
    }

    public void setClearSelectionAction(EventHandler<ActionEvent> action) {
        clearSelection.setOnAction(action);
    }
}
