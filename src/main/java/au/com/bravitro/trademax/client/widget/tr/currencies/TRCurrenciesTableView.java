/*
 * Builds a table with a fixed first column showing each row's currency label, followed by one
 * column per entry of currencyColumns, each headed by that entry. Currency column i reads the
 * row's i-th exchange-rate binding and draws it with ExchangeRateCell, so the order of
 * currencyColumns must match the RIC order in every row. Sorting is off on every column and column
 * reordering is disabled, which keeps each header over the right row position.
 */
package au.com.bravitro.trademax.client.widget.tr.currencies;

import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.table.ConfigurableTableView;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;

import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * The table view to displays the exchange rates. The fields from the
 * {@link TRCurrenciesRow row} are extracted to {@link ObservableValue}s and are
 * formatted by {@link ExchangeRateCell}.
 */
public class TRCurrenciesTableView extends ConfigurableTableView<TRCurrenciesRow> {

    public TRCurrenciesTableView(List<String> currencyColumns) {
        setColumnResizePolicy((Callback) FixedConstrainedResizePolicy.getInstance());
        disableColumnReordering();

        final TableColumn<TRCurrenciesRow, String> currency = new TableColumn("");
        currency.setCellValueFactory(new ObservableValueFactory<TRCurrenciesRow, String>() {

            @Override
            protected ObservableValue<String> getObservableValue(TRCurrenciesRow value) {
                // Wraps the row's label in a new property on each call; the label never changes,
                // so nothing needs to observe it.
                return new SimpleObjectProperty<String>(value.getCurrency());
            }
        });
        currency.setCellFactory(new Callback<TableColumn<TRCurrenciesRow, String>, TableCell<TRCurrenciesRow, String>>() {

            @Override
            public TableCell<TRCurrenciesRow, String> call(TableColumn<TRCurrenciesRow, String> column) {
                return new HeaderColumnCell<>();
            }
        });
        currency.setSortable(false);
        currency.setMinWidth(60);
        currency.setResizable(false);
        getColumns().add(currency);

        for (int i = 0; i < currencyColumns.size(); i++) {
            String currencyColumn = currencyColumns.get(i);
            // Copy of the loop counter captured by the anonymous factory. Index 0 here is the
            // row's first RIC, because the label column is not counted.
            final int index = i;
            final TableColumn<TRCurrenciesRow, TRCurrenciesRow.ExchangeRateCellValue> col = new TableColumn(currencyColumn);
            col.setCellValueFactory(new ObservableValueFactory<TRCurrenciesRow, TRCurrenciesRow.ExchangeRateCellValue>() {

                @Override
                protected ObservableValue<TRCurrenciesRow.ExchangeRateCellValue> getObservableValue(TRCurrenciesRow value) {
                    // If a row has fewer RICs than currencyColumns has entries, this lookup throws
                    // IndexOutOfBoundsException from the row's list.
                    return value.getExchangeRateCellValue(index);
                }
            });
            col.setCellFactory(new Callback<TableColumn<TRCurrenciesRow, TRCurrenciesRow.ExchangeRateCellValue>, TableCell<TRCurrenciesRow, TRCurrenciesRow.ExchangeRateCellValue>>() {

                @Override
                public TableCell<TRCurrenciesRow, TRCurrenciesRow.ExchangeRateCellValue> call(
                        TableColumn<TRCurrenciesRow, TRCurrenciesRow.ExchangeRateCellValue> column) {
                    return new ExchangeRateCell();
                }
            });
            col.setSortable(false);
            col.setMinWidth(60);
            getColumns().add(col);
        }
    }
}
