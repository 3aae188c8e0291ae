package au.com.bravitro.trademax.client.support.table;

import java.math.BigDecimal;
import java.text.Format;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import au.com.bravitro.trademax.client.support.format.Formats;

/**
 * A configurable table with a footer row below it whose labels sit under their columns. The table is the one
 * the view's FXML names "tableView" (fx:id), or else one made here.
 */
public class TableViewFooterWidget<T> extends VBox {

    @FXML
    protected ConfigurableTableView<T> tableView;

    private final Pane footer = new Pane();

    public TableViewFooterWidget() {
        getStyleClass().add("table-view-footer-widget");
        footer.getStyleClass().add("table-view-footer");
    }

    public ConfigurableTableView<T> getTableView() {
        if (tableView == null) {
            tableView = new ConfigurableTableView<>();
        }
        if (!getChildren().contains(tableView)) {
            getChildren().add(0, tableView);
            VBox.setVgrow(tableView, Priority.ALWAYS);
        }
        return tableView;
    }

    public ObservableList<T> getItems() {
        return getTableView().getItems();
    }

    public TableView.TableViewSelectionModel<T> getSelectionModel() {
        return getTableView().getSelectionModel();
    }

    /**
     * A footer under the column showing the sum of the column's values over the rows, kept up to
     * date as rows come and go or change.
     */
    public void addStandardSumFooter(final TableColumn<T, BigDecimal> column, Format format) {
        final TableView<T> table = getTableView();
        final ListProperty<T> rows = new SimpleListProperty<>();
        rows.bind(table.itemsProperty());
        ObservableValue<BigDecimal> sum = Bindings.createObjectBinding(() -> {
            BigDecimal total = BigDecimal.ZERO;
            for (T item : rows) {
                ObservableValue<BigDecimal> value = column.getCellObservableValue(item);
                if (value != null && value.getValue() != null) {
                    total = total.add(value.getValue());
                }
            }
            return total;
        }, rows);
        addDefaultFooter(column, sum, format);
    }

    /**
     * A footer under the column showing the value through the format.
     */
    public void addDefaultFooter(final TableColumn<T, ?> column, final ObservableValue<? extends Object> value, final Format format) {
        final Label label = new Label();
        label.getStyleClass().add("table-view-footer-label");
        label.textProperty().bind(Bindings.createStringBinding(() -> Formats.formatNumber(value.getValue(), format), value));
        label.setStyle("-fx-alignment: center-right;");
        setFooterNode(column, label);
    }

    /**
     * Puts the node in the footer under the column, as wide as the column, following the column's
     * place and width.
     */
    public void setFooterNode(final TableColumn<T, ?> column, final Region node) {
        final TableView<T> table = getTableView();
        if (!getChildren().contains(footer)) {
            getChildren().add(footer);
        }
        footer.getChildren().add(node);
        InvalidationListener place = observable -> {
            double x = 0;
            for (TableColumn<T, ?> leaf : table.getVisibleLeafColumns()) {
                if (leaf == column) {
                    break;
                }
                x += leaf.getWidth();
            }
            node.setLayoutX(x);
            node.setPrefWidth(column.getWidth());
            node.setVisible(column.isVisible());
        };
        column.widthProperty().addListener(place);
        column.visibleProperty().addListener(place);
        table.getVisibleLeafColumns().addListener(place);
        for (TableColumn<T, ?> leaf : table.getColumns()) {
            leaf.widthProperty().addListener(place);
        }
        place.invalidated(null);
    }

    /** The pane below the table that holds the footer nodes. */
    public Pane getFooterPane() {
        return footer;
    }

    public ObservableList<TableColumn<T, ?>> getColumns() {
        return getTableView().getColumns();
    }
}
