package au.com.bravitro.trademax.client.support.table;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.text.TextAlignment;

/**
 * Column header helpers.
 */
public final class TableViewHeaderUtil {

    private TableViewHeaderUtil() {
    }

    /**
     * Replaces each leaf column's header text with a wrapping label of the same text, so long
     * headers break onto more lines instead of being cut off.
     */
    public static void makeAllColumnHeadersWrappable(TableView<?> tableView) {
        for (TableColumn<?, ?> column : tableView.getVisibleLeafColumns()) {
            makeWrappable(column);
        }
    }

    private static void makeWrappable(TableColumn<?, ?> column) {
        if (column.getGraphic() instanceof Label || column.getText() == null) {
            return;
        }
        Label label = new Label(column.getText());
        label.setWrapText(true);
        label.setTextAlignment(TextAlignment.CENTER);
        label.setAlignment(Pos.CENTER);
        label.setMaxWidth(Double.MAX_VALUE);
        label.prefWidthProperty().bind(column.widthProperty().subtract(6));
        label.getStyleClass().add("column-header-label");
        column.setGraphic(label);
        column.setText("");
    }
}
