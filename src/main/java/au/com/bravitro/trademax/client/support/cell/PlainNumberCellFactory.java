package au.com.bravitro.trademax.client.support.cell;

import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.util.Callback;

/**
 * Numbers as plain digits with no grouping, e.g. an order number 1234567; right-aligned unless an
 * alignment is given. It serves columns of any number type (Integer, Long, Number), so it is a raw
 * callback.
 */
@SuppressWarnings("rawtypes")
public class PlainNumberCellFactory<S> implements Callback {

    private final Pos alignment;

    public PlainNumberCellFactory() {
        this(Pos.CENTER_RIGHT);
    }

    public PlainNumberCellFactory(Pos alignment) {
        this.alignment = alignment;
    }

    @Override
    public TableCell<S, Number> call(Object column) {
        TableCell<S, Number> cell = new FormattedTableCell<>(String::valueOf, null);
        cell.setAlignment(alignment);
        return cell;
    }

    /**
     * Tree table variant, right-aligned.
     */
    public static class Tree<S> implements Callback<TreeTableColumn<S, Number>, TreeTableCell<S, Number>> {

        @Override
        public TreeTableCell<S, Number> call(TreeTableColumn<S, Number> column) {
            TreeTableCell<S, Number> cell = new FormattedTreeTableCell<>(String::valueOf, null);
            cell.setAlignment(Pos.CENTER_RIGHT);
            return cell;
        }
    }
}
