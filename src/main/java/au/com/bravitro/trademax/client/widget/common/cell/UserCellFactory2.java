/*
 * Shows a string array in a cell. Arrays of length zero or one become a single left-centred label,
 * and longer arrays fill a two-line widget from the first two elements.
 */
package au.com.bravitro.trademax.client.widget.common.cell;

import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;
import au.com.bravitro.trademax.client.support.cell.MultiLineCellWidget;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import javax.annotation.Nonnull;

public class UserCellFactory2<T> implements Callback<TableColumn<T,String[]>, TableCell<T, String[]>> {

    @Override
    public TableCell<T, String[]> call(TableColumn<T, String[]> param) {
        return new AbstractTableCell<T, String[]>() {
            @Override
            protected void updateItemNotEmpty(@Nonnull String[] value) {
                // An empty array gives one blank label, not an empty cell.
                if(value.length <= 1){
                    // A new graphic is built on every update, so nothing is carried over between
                    // rows.
                    VBox singleLineCell = new VBox();
                    singleLineCell.setAlignment(Pos.CENTER_LEFT);
                    Label lineLabel = new Label(value.length == 1 ? value[0] : "");
                    singleLineCell.getChildren().add(lineLabel);
                    setGraphic(singleLineCell);
                }
                else if (value.length >= 2){
                    MultiLineCellWidget widget = new MultiLineCellWidget(Pos.CENTER_LEFT);
                    widget.setFirstLineText(value[0]);
                    widget.setSecondLineText(value[1]);
                    setGraphic(widget);
                }
            }
        };
    }
}
