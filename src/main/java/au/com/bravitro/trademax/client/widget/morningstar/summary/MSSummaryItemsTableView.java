/*
 * Builds a JavaFX table for one group of summary items. The caller supplies the headers of the
 * name and price columns, so one class can serve several groups. Six columns are created and added
 * in the same order. Every column except the instrument id reads an observable property of the
 * row's MSSummaryItem, and the number and date columns fall back when the row has no item.
 */
package au.com.bravitro.trademax.client.widget.morningstar.summary;

import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.table.ConfigurableTableView;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.widget.watchlist.PercentageCell;
import au.com.bravitro.trademax.client.widget.watchlist.RGBCell;

import java.math.BigDecimal;
import java.util.Date;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class MSSummaryItemsTableView extends ConfigurableTableView<MSSummaryItemsRow> {

    /**
     * One static, value-less property returned when a row has no item. A single instance serves
     * every table, so it must never be given a value.
     */
    private static final SimpleObjectProperty<BigDecimal> EMPTY_BD = new SimpleObjectProperty<BigDecimal>();

    public MSSummaryItemsTableView(String title, String priceColumnName) {
        setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());

        // The caller's title heads the name column, so each table is labelled by its group.
        TableColumn<MSSummaryItemsRow, String> name = new TableColumn<MSSummaryItemsRow, String>(title);
        name.setCellValueFactory(new ObservableValueFactory<MSSummaryItemsRow, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(MSSummaryItemsRow value) {
                // No null check here, unlike the number columns, so each row needs a summary item.
                return value.getSummaryItem().nameProperty();
            }
        });
        name.setMinWidth(150);

        TableColumn<MSSummaryItemsRow, String> instrumentId = new TableColumn<MSSummaryItemsRow, String>("Instrument Id");
        instrumentId.setCellValueFactory(new ObservableValueFactory<MSSummaryItemsRow, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(MSSummaryItemsRow value) {
                // A new property per call wrapping the row's final id, which never changes.
                return new SimpleStringProperty(value.getInstrumentId());
            }
        });
        instrumentId.setMinWidth(80);

        // Only the header comes from the caller, for example "Mid" instead of "Last"; the values
        // always come from lastProperty.
        TableColumn<MSSummaryItemsRow, BigDecimal> last  = new TableColumn<MSSummaryItemsRow, BigDecimal>(priceColumnName);
        last.setCellValueFactory(new ObservableValueFactory<MSSummaryItemsRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(MSSummaryItemsRow value) {
                return value.getSummaryItem() == null ? EMPTY_BD : value.getSummaryItem().lastProperty();
            }
        });
        // Currency-formatted through BigDecimalCellFactory.
        last.setCellFactory(new BigDecimalCellFactory(Formats.CURRENCY_FORMAT));
        last.setMinWidth(50);

        TableColumn<MSSummaryItemsRow, BigDecimal> pointsChange  = new TableColumn<MSSummaryItemsRow, BigDecimal>("Chg");
        pointsChange.setCellValueFactory(new ObservableValueFactory<MSSummaryItemsRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(MSSummaryItemsRow value) {
                return value.getSummaryItem() == null ? EMPTY_BD : value.getSummaryItem().netChangeProperty();
            }
        });
        // A new RGBCell per call, as JavaFX needs a separate cell for each displayed slot.
        pointsChange.setCellFactory(new Callback<TableColumn<MSSummaryItemsRow, BigDecimal>, TableCell<MSSummaryItemsRow, BigDecimal>>() {
            @Override
            public TableCell<MSSummaryItemsRow, BigDecimal> call(TableColumn<MSSummaryItemsRow, BigDecimal> column) {
                return new RGBCell<>();
            }
        });
        pointsChange.setMinWidth(40);

        TableColumn<MSSummaryItemsRow, BigDecimal> percentageChange  = new TableColumn<MSSummaryItemsRow, BigDecimal>("% Chg");
        percentageChange.setCellValueFactory(new ObservableValueFactory<MSSummaryItemsRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(MSSummaryItemsRow value) {
                return value.getSummaryItem() == null ? EMPTY_BD : value.getSummaryItem().percentageChangeProperty();
            }
        });
        // A new PercentageCell per slot, built the same way as the Chg cells.
        percentageChange.setCellFactory(new Callback<TableColumn<MSSummaryItemsRow, BigDecimal>, TableCell<MSSummaryItemsRow, BigDecimal>>() {
            @Override
            public TableCell<MSSummaryItemsRow,BigDecimal> call(TableColumn<MSSummaryItemsRow, BigDecimal > column) {
                return new PercentageCell<>();
            }
        });
        percentageChange.setMinWidth(50);

        TableColumn<MSSummaryItemsRow, Date> closeDate  = new TableColumn<MSSummaryItemsRow, Date>("Close Date");
        closeDate.setCellValueFactory(new ObservableValueFactory<MSSummaryItemsRow, Date>() {
            @Override
            protected ObservableValue<Date> getObservableValue(MSSummaryItemsRow value) {
                // Returns null rather than a property when there is no item.
                return value.getSummaryItem() == null ? null : value.getSummaryItem().closeDateProperty();
            }
        });
        closeDate.setCellFactory(new DateCellFactory());
        closeDate.setMinWidth(50);

        // Creation order is also display order; unlike the international indices table, there are
        // no High, Low or Close columns.
        getColumns().addAll(name, instrumentId, last, pointsChange, percentageChange, closeDate);
        setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
    }
}
