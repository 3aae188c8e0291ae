/*
 * Builds the rates table. The first column is fixed and shows each row's country. After it comes
 * one column per entry in currencyColumns; each of these reads the matching index of every row's
 * yield cell values and renders it with YieldCell. Column i reads getYieldCellValue(i), so every
 * row must carry at least as many RICs as there are column names. No column is sortable and column
 * reordering is disabled, which keeps each header aligned with its RIC position.
 */
package au.com.bravitro.trademax.client.widget.tr.interestrates;

import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.table.ConfigurableTableView;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.widget.tr.currencies.HeaderColumnCell;

import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class TRInterestRatesTableView extends ConfigurableTableView<TRInterestRatesRow> {

    public TRInterestRatesTableView(List<String> currencyColumns) {
        setColumnResizePolicy((Callback) FixedConstrainedResizePolicy.getInstance());
        disableColumnReordering();

        TableColumn<TRInterestRatesRow, String> currency =
                new TableColumn<TRInterestRatesRow, String>("");

        currency.setCellValueFactory(new ObservableValueFactory<TRInterestRatesRow, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(TRInterestRatesRow value) {
                // The country never changes after construction, so a new constant property on each
                // request is enough.
                return new SimpleObjectProperty<String>(value.getCountry());
            }
        });

        currency.setCellFactory(new Callback<TableColumn<TRInterestRatesRow, String>, TableCell<TRInterestRatesRow, String>>() {
            @Override
            public TableCell<TRInterestRatesRow, String> call(TableColumn<TRInterestRatesRow, String> currencyStringTableColumn) {
                // Header-style cell for the label column.
                return new HeaderColumnCell<>();
            }
        });
        currency.setSortable(false);
        // The label column keeps a minimum width of 60 and cannot be resized.
        currency.setMinWidth(60);
        currency.setResizable(false);
        getColumns().add(currency);
        for (int i = 0; i < currencyColumns.size(); i++) {
            String columnName = currencyColumns.get(i);

            // Copied into a final local so each anonymous factory captures its own column index
            // rather than the loop variable.
            final int index = i;
            TableColumn<TRInterestRatesRow, TRInterestRatesRow.YieldCellValue> col =
                    new TableColumn<>(columnName);

            col.setCellValueFactory(new ObservableValueFactory<TRInterestRatesRow, TRInterestRatesRow.YieldCellValue>() {
                @Override
                protected ObservableValue<TRInterestRatesRow.YieldCellValue> getObservableValue(TRInterestRatesRow value) {
                    // Hands the table the row's live binding for this column instead of a
                    // snapshot.
                    return value.getYieldCellValue(index);
                }
            });

            col.setCellFactory(new Callback<TableColumn<TRInterestRatesRow, TRInterestRatesRow.YieldCellValue>, TableCell<TRInterestRatesRow, TRInterestRatesRow.YieldCellValue>>() {
                @Override
                public TableCell<TRInterestRatesRow, TRInterestRatesRow.YieldCellValue> call(TableColumn<TRInterestRatesRow, TRInterestRatesRow.YieldCellValue> column) {
                    return new YieldCell();
                }
            });

            col.setSortable(false);
            // Data columns share the label column's minimum width of 60 but remain resizable.
            col.setMinWidth(60);
            getColumns().add(col);
        }

    }

}
