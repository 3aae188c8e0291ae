package au.com.bravitro.trademax.client.widget.tr.currencies;

import javafx.scene.control.TableCell;

/**
 * A cell that is used for describing the currency in the first column. Marks
 * cells as BOLD and CENTRE aligned.
 */
public class HeaderColumnCell<T> extends TableCell<T, String> {

    public HeaderColumnCell() {
        getStyleClass().addAll("center-align-cell", "bold-cell");
    }

    @Override
    protected void updateItem(String value, boolean empty) {
        super.updateItem(value, empty);

        if (!empty && value != null) {
            setText(value);

            // Style classes are a list that accepts duplicates, so the class is only added when
            // absent.
            if (!getStyleClass().contains("table-view-column-grey")) {
                getStyleClass().add("table-view-column-grey");
            }

        } else {
            setText(null);
            // Reused cells that become empty lose the grey shading.
            if (getStyleClass().contains("table-view-column-grey")) {
                getStyleClass().remove("table-view-column-grey");
            }
        }
    }
}
