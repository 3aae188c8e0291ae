/*
 * Wraps another table cell factory, lets it create each cell, then adds one extra style class, so
 * styling can be layered on any factory.
 */
package au.com.bravitro.trademax.client.support.cell;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Adds a style class to every cell that another cell factory makes.
 */
public class CustomStyleCellFactory<S, T> implements Callback<TableColumn<S, T>, TableCell<S, T>> {

    private final Callback<TableColumn<S, T>, TableCell<S, T>> factory;
    private final String styleClass;

    public CustomStyleCellFactory(Callback<TableColumn<S, T>, TableCell<S, T>> factory, String styleClass) {
        this.factory = factory;
        this.styleClass = styleClass;
    }

    @Override
    public TableCell<S, T> call(TableColumn<S, T> column) {
        TableCell<S, T> cell = factory.call(column);
        // The class is appended after those the wrapped factory already set, once per created
        // cell.
        cell.getStyleClass().add(styleClass);
        return cell;
    }
}
