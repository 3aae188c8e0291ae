// Stand-in for JavaFX 8's javafx.scene.control.TableColumnBuilder, which openjfx 21 no longer has;
// only the members this project calls. Each call records a setting that build() applies to a new TableColumn.
package javafx.scene.control;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import javafx.beans.value.ObservableValue;
import javafx.util.Callback;

/**
 * JavaFX 8's TableColumnBuilder takes a third type parameter for its own type, its create()
 * returns a builder with that parameter as a wildcard, and it implements javafx.util.Builder; this
 * stub has only the two parameters S and T and implements no interface.
 */
public final class TableColumnBuilder<S, T> {
    private final List<Consumer<TableColumn<S, T>>> settings = new ArrayList<>();

    private TableColumnBuilder() {
    }

    public static <S, T> TableColumnBuilder<S, T> create() {
        return new TableColumnBuilder<>();
    }

    public TableColumnBuilder<S, T> text(String text) {
        settings.add(column -> column.setText(text));
        return this;
    }

    public TableColumnBuilder<S, T> id(String id) {
        settings.add(column -> column.setId(id));
        return this;
    }

    public TableColumnBuilder<S, T> cellValueFactory(Callback<TableColumn.CellDataFeatures<S, T>, ObservableValue<T>> cellValueFactory) {
        settings.add(column -> column.setCellValueFactory(cellValueFactory));
        return this;
    }

    public TableColumnBuilder<S, T> cellFactory(Callback<TableColumn<S, T>, TableCell<S, T>> cellFactory) {
        settings.add(column -> column.setCellFactory(cellFactory));
        return this;
    }

    public TableColumnBuilder<S, T> columns(Collection<? extends TableColumn<S, ?>> columns) {
        settings.add(column -> column.getColumns().addAll(columns));
        return this;
    }

    public TableColumnBuilder<S, T> comparator(Comparator<T> comparator) {
        settings.add(column -> column.setComparator(comparator));
        return this;
    }

    public TableColumnBuilder<S, T> minWidth(double minWidth) {
        settings.add(column -> column.setMinWidth(minWidth));
        return this;
    }

    public TableColumnBuilder<S, T> prefWidth(double prefWidth) {
        settings.add(column -> column.setPrefWidth(prefWidth));
        return this;
    }

    public TableColumnBuilder<S, T> maxWidth(double maxWidth) {
        settings.add(column -> column.setMaxWidth(maxWidth));
        return this;
    }

    public TableColumnBuilder<S, T> sortable(boolean sortable) {
        settings.add(column -> column.setSortable(sortable));
        return this;
    }

    /** Adds to the column's own "table-column" style class. */
    public TableColumnBuilder<S, T> styleClass(String... styleClass) {
        settings.add(column -> column.getStyleClass().addAll(styleClass));
        return this;
    }

    public TableColumn<S, T> build() {
        TableColumn<S, T> column = new TableColumn<>();
        settings.forEach(setting -> setting.accept(column));
        return column;
    }
}
