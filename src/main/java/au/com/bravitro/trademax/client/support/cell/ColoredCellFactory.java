package au.com.bravitro.trademax.client.support.cell;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Values as text in the given colour (a CSS colour name or value).
 */
public class ColoredCellFactory<S> implements Callback<TableColumn<S, String>, TableCell<S, String>> {

    private final String color;

    public ColoredCellFactory(String color) {
        this.color = color;
    }

    @Override
    public TableCell<S, String> call(TableColumn<S, String> column) {
        TableCell<S, String> cell = new FormattedTableCell<>(String::valueOf, null);
        cell.setStyle("-fx-text-fill: " + color + ";");
        return cell;
    }
}
