/*
 * A table of account notes with a timestamp column and a text column. The columns are bound from
 * FXML and wired to GbstNoteProxy properties.
 */
package au.com.bravitro.trademax.client.gbst.details;

import au.com.bravitro.trademax.client.domain.gbst.GbstNoteProxy;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.MyTableView;

import java.util.Date;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class GbstNotesTable extends MyTableView<GbstNoteProxy> {

    @FXML
    private TableColumn<GbstNoteProxy, Date> timestampColumn;

    @FXML
    private TableColumn<GbstNoteProxy, String> textColumn;

    public GbstNotesTable() {
        // Must run before configureColumns, which uses the two @FXML column fields.
        FXBinder.bindRootUi(this);
        setColumnResizePolicy((Callback) FixedConstrainedResizePolicy.getInstance());
        configureColumns();
    }

    private void configureColumns() {
        timestampColumn.setCellValueFactory(ObservableValueFactory.create(GbstNoteProxy::timestampProperty));
        // Timestamps are shown as day/month/four-digit year with 24-hour time to the second. The
        // raw Callback cast lets the date cell factory fit the Date-typed column.
        timestampColumn.setCellFactory((Callback) new DateCellFactory("dd/MM/yyyy HH:mm:ss"));
        textColumn.setCellValueFactory(ObservableValueFactory.create(GbstNoteProxy::textProperty));
    }

}
