/*
 * Static helper that wraps a cell factory in a lambda, which sets a fixed alignment on each cell
 * after the wrapped factory creates it.
 */
package au.com.bravitro.trademax.client.support.cell;

import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Aligns the cells that another cell factory makes.
 */
public final class TableCellAlignmentDecorator {

    private TableCellAlignmentDecorator() {
    }

    public static <S, T> Callback<TableColumn<S, T>, TableCell<S, T>> alignCell(final Callback<TableColumn<S, T>, TableCell<S, T>> factory,
            final Pos alignment) {
        return column -> {
            TableCell<S, T> cell = factory.call(column);
            // Set after creation, so it overrides any alignment the wrapped factory gave the cell.
            cell.setAlignment(alignment);
            return cell;
        };
    }
}
