package au.com.bravitro.trademax.client.support.cell;

import javafx.scene.control.cell.CheckBoxTableCell;

/**
 * Editable check box cell, bound both ways to the row's boolean property that the column's value
 * factory gives; it edits only while the table and column are editable.
 */
public class CheckBoxCellFactory<S> extends CheckBoxTableCell<S, Boolean> {

    public CheckBoxCellFactory() {
        setAlignment(javafx.geometry.Pos.CENTER);
    }
}
