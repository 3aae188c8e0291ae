/*
 * Shows stress test rows in a four-column table of running state, name, frequency and last run
 * time. Each column's value factory pulls an observable from the StressTestTableRow or its proxy,
 * so cells update when those properties change. The running column draws a small spinner instead
 * of text. The frequency column can be dropped for views that don't need it.
 */
package au.com.bravitro.trademax.client.widget.risk.shared;

import au.com.bravitro.trademax.client.domain.risk.StressTestFrequencyType;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.EnumCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.MyTableView;

import java.util.Date;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class StressTestsTable extends MyTableView<StressTestTableRow> {

    /**
     * Cell that shows a spinner only while the bound value is true and shows nothing for false,
     * null or empty cells.
     */
    private static class ProgressIndicatorCell<T> extends TableCell<T, Boolean> {

        private final ProgressIndicator indicator = new ProgressIndicator();

        public ProgressIndicatorCell() {
            // Setting max, pref and min all to 16 fixes the spinner at 16x16 so it can't stretch
            // or enlarge the row.
            indicator.setMaxSize(16, 16);
            indicator.setPrefSize(16, 16);
            indicator.setMinSize(16, 16);
        }

        @Override
        protected void updateItem(Boolean value, boolean empty) {
            super.updateItem(value, empty);

            // Cells are reused as rows scroll, so the graphic must be cleared in every other case
            // or a stale spinner would stay on a row that isn't running.
            if (!empty && value != null && value) {
                setGraphic(indicator);
            } else {
                setGraphic(null);
            }
        }
    }

    @FXML
    private TableColumn<StressTestTableRow, Boolean> runningColumn;
    @FXML
    private TableColumn<StressTestTableRow, String> nameColumn;
    @FXML
    private TableColumn<StressTestTableRow, StressTestFrequencyType> frequencyColumn;
    @FXML
    private TableColumn<StressTestTableRow, Date> lastRunColumn;

    public StressTestsTable() {
        // The @FXML columns are dereferenced straight after this call, so they must already be
        // filled by the time it returns.
        FXBinder.bindRootUi(this);
        initTableColumns();
    }

    private void initTableColumns() {
        // Uses the row's running property, which follows the live status entry or falls back to
        // false, not a field of the proxy.
        runningColumn.setCellValueFactory(new ObservableValueFactory<StressTestTableRow, Boolean>() {
            @Override
            protected ObservableValue<Boolean> getObservableValue(StressTestTableRow value) {
                return value.runningProperty();
            }
        });
        runningColumn.setCellFactory(new Callback<TableColumn<StressTestTableRow, Boolean>, TableCell<StressTestTableRow, Boolean>>() {
            @Override
            public TableCell<StressTestTableRow, Boolean> call(TableColumn<StressTestTableRow, Boolean> stressTestTableRowBooleanTableColumn) {
                return new ProgressIndicatorCell<StressTestTableRow>();
            }
        });

        // Name and frequency come straight from the proxy, while running and last run come from
        // the row, which can switch their source at run time.
        nameColumn.setCellValueFactory(new ObservableValueFactory<StressTestTableRow, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(StressTestTableRow value) {
                return value.getProxy().nameProperty();
            }
        });

        frequencyColumn.setCellValueFactory(new ObservableValueFactory<StressTestTableRow, StressTestFrequencyType>() {
            @Override
            protected ObservableValue<StressTestFrequencyType> getObservableValue(StressTestTableRow value) {
                return value.getProxy().frequencyProperty();
            }
        });
        frequencyColumn.setCellFactory((Callback) new EnumCellFactory());

        lastRunColumn.setCellValueFactory(new ObservableValueFactory<StressTestTableRow, Date>() {
            @Override
            protected ObservableValue<Date> getObservableValue(StressTestTableRow value) {
                return value.lastRunProperty();
            }
        });
        lastRunColumn.setCellFactory((Callback) new DateCellFactory("dd/MM HH:mm"));

    }

    /**
     * Removes the column from the table only; calling it again finds nothing and has no effect.
     */
    public void removeFrequencyColumn() {
        getColumns().remove(frequencyColumn);
    }
}
