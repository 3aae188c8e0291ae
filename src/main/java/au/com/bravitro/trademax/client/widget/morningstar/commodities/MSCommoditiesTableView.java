/*
 * Builds a table of commodity rows with nine columns: name, instrument id, last, change,
 * percentage change, high, low, close and close date. Most columns return the live observable
 * properties of each row's commodity, so a cell follows later changes to that property without the
 * row being replaced. The instrument id column instead wraps the row's fixed string in a new
 * property. When a row has no commodity, the numeric columns fall back to a shared property that
 * holds no value.
 */
package au.com.bravitro.trademax.client.widget.morningstar.commodities;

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

public class MSCommoditiesTableView extends ConfigurableTableView<MSCommoditiesRow> {

    /**
     * A value-less property shared by every numeric cell whose row has no commodity. It is static,
     * so it is shared by all instances of this table, and it is never set here, so those cells
     * receive null.
     */
    private final static SimpleObjectProperty<BigDecimal> EMPTY_BD = new SimpleObjectProperty<>();


    public MSCommoditiesTableView() {
        super();

        // Stretch the columns to fill the table width
        setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
        TableColumn<MSCommoditiesRow, String> name = new TableColumn<>("Name");
        name.setCellValueFactory(new ObservableValueFactory<MSCommoditiesRow, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(MSCommoditiesRow value) {
                // Returns the commodity's own property rather than its current value, so later
                // name changes reach the cell.
                return value.getCommodity().nameProperty();
            }
        });

        // Minimum widths are lower bounds that column resizing keeps; name gets the widest at 150
        // while the numeric columns get 40 to 50.
        name.setMinWidth(150);

        TableColumn<MSCommoditiesRow, String> instrumentId = new TableColumn<>("Instrument Id");
        instrumentId.setCellValueFactory(new ObservableValueFactory<MSCommoditiesRow, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(MSCommoditiesRow value) {
                // The id never changes for a row, so a fresh, unshared property is built each time
                // the column asks for the value.
                return new SimpleStringProperty(value.getInstrumentId());
            }
        });

        instrumentId.setMinWidth(80);

        TableColumn<MSCommoditiesRow, BigDecimal> last = new TableColumn<>("Last");
        last.setCellValueFactory(new ObservableValueFactory<MSCommoditiesRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(MSCommoditiesRow value) {
                // With no commodity the cell gets EMPTY_BD, whose value is null, instead of
                // dereferencing a null commodity; High, Low, Chg, % Chg and Close repeat this
                // check.
                return value.getCommodity() == null ? EMPTY_BD :value.getCommodity().lastProperty();
            }
        });

        last.setCellFactory(new BigDecimalCellFactory(Formats.CURRENCY_FORMAT));
        last.setMinWidth(50);

        TableColumn<MSCommoditiesRow, BigDecimal> high = new TableColumn<>("High");
        high.setCellValueFactory(new ObservableValueFactory<MSCommoditiesRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(MSCommoditiesRow value) {
                return value.getCommodity() == null ? EMPTY_BD : value.getCommodity().highProperty();
            }
        });

        high.setCellFactory(new BigDecimalCellFactory(Formats.CURRENCY_FORMAT));
        high.setMinWidth(50);

        TableColumn<MSCommoditiesRow, BigDecimal> low = new TableColumn<>("Low");
        low.setCellValueFactory(new ObservableValueFactory<MSCommoditiesRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(MSCommoditiesRow value) {
                return value.getCommodity() == null ? EMPTY_BD : value.getCommodity().lowProperty();
            }
        });

        low.setCellFactory(new BigDecimalCellFactory(Formats.CURRENCY_FORMAT));
        low.setMinWidth(50);

        TableColumn<MSCommoditiesRow, BigDecimal> pointsChange = new TableColumn<>("Chg");
        pointsChange.setCellValueFactory(new ObservableValueFactory<MSCommoditiesRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(MSCommoditiesRow value) {
                return value.getCommodity() == null ? EMPTY_BD : value.getCommodity().netChangeProperty();
            }
        });

        // Change uses RGBCell instead of the currency cell factory; the callback returns a new
        // cell for each request because TableView asks for cells as it needs them and reuses them
        // across rows.
        pointsChange.setCellFactory(new Callback<TableColumn<MSCommoditiesRow, BigDecimal>, TableCell<MSCommoditiesRow, BigDecimal>>() {
            @Override
            public TableCell<MSCommoditiesRow, BigDecimal> call(TableColumn<MSCommoditiesRow, BigDecimal> column) {
                return new RGBCell<>();
            }
        });

        pointsChange.setMinWidth(40);

        TableColumn<MSCommoditiesRow, BigDecimal> percentageChange = new TableColumn<>("% Chg");
        percentageChange.setCellValueFactory(new ObservableValueFactory<MSCommoditiesRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(MSCommoditiesRow value) {
                return value.getCommodity() == null ? EMPTY_BD : value.getCommodity().percentageChangeProperty();
            }
        });

        // Percentage change likewise gets a new PercentageCell for each cell the table requests.
        percentageChange.setCellFactory(new Callback<TableColumn<MSCommoditiesRow, BigDecimal>, TableCell<MSCommoditiesRow, BigDecimal>>() {
            @Override
            public TableCell<MSCommoditiesRow, BigDecimal> call(TableColumn<MSCommoditiesRow, BigDecimal> column) {
                return new PercentageCell<>();
            }
        });

        percentageChange.setMinWidth(50);

        TableColumn<MSCommoditiesRow, BigDecimal> close = new TableColumn<>("Close");
        close.setCellValueFactory(new ObservableValueFactory<MSCommoditiesRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(MSCommoditiesRow value) {
                return value.getCommodity() == null ? EMPTY_BD : value.getCommodity().closeProperty();
            }
        });
        // No cell factory is set for Close, so the default cell shows the BigDecimal's toString
        // text rather than the currency format used by Last, High and Low.
        close.setMinWidth(50);

        TableColumn<MSCommoditiesRow, Date> closeDate = new TableColumn<>("Close Date");
        closeDate.setCellValueFactory(new ObservableValueFactory<MSCommoditiesRow, Date>() {
            @Override
            protected ObservableValue<Date> getObservableValue(MSCommoditiesRow value) {
                // Unlike the numeric columns, this returns null rather than a shared empty
                // property when the row has no commodity.
                return value.getCommodity() == null ? null : value.getCommodity().closeDateProperty();
            }
        });

        closeDate.setCellFactory(new DateCellFactory());
        closeDate.setMinWidth(50);

        // Display order differs from creation order: Chg and % Chg sit right after Last, ahead of
        // High and Low.
        getColumns().addAll(name, instrumentId, last, pointsChange, percentageChange, high, low, close, closeDate);
        // Removes the size cap so a parent layout can grow the table into all the space it offers.
        setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
    }

}
