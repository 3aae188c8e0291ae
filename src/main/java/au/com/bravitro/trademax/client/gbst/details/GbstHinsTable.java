/*
 * A single-column table listing HINs as plain strings. Unlike the other detail tables, it builds
 * its one column in code instead of binding FXML.
 */
package au.com.bravitro.trademax.client.gbst.details;

import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.MyTableView;

import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class GbstHinsTable extends MyTableView<String> {

    public GbstHinsTable() {
        setColumnResizePolicy((Callback) FixedConstrainedResizePolicy.getInstance());
        TableColumn<String, String> hinColumn = new TableColumn<String, String>("HIN");
        // Rows are bare strings, so each cell value is a new SimpleStringProperty wrapping the
        // row's string.
        hinColumn.setCellValueFactory(ObservableValueFactory.create(SimpleStringProperty::new));
        getColumns().add(hinColumn);
    }

}
