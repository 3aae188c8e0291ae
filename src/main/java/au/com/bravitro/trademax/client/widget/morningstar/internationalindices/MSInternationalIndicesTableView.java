/*
 * Builds a JavaFX table of international indices, one MSInternationalIndicesRow per line. Most
 * columns are bound to an observable property of the row's MSInternationalIndex, so cells follow
 * changes to those properties without rows being re-added. The instrument id column is the
 * exception: it wraps the row's fixed id. All the work happens in the constructor. It creates nine
 * columns, gives each a value factory, and adds a cell factory where formatting or colouring is
 * needed. It then adds the columns in a display order that differs from the order they were
 * created.
 */
package au.com.bravitro.trademax.client.widget.morningstar.internationalindices;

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

public class MSInternationalIndicesTableView extends ConfigurableTableView<MSInternationalIndicesRow> {

    /**
     * One static, value-less property returned by every number column when a row has no index. It
     * is shared by all instances, so nothing may ever set a value on it, or every such cell in
     * every table would show that value.
     */
    private static final SimpleObjectProperty<BigDecimal> EMPTY_BD = new SimpleObjectProperty<BigDecimal>();

    public MSInternationalIndicesTableView() {
        setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());

        TableColumn<MSInternationalIndicesRow, String> name = new TableColumn<MSInternationalIndicesRow, String>("Name");
        name.setCellValueFactory(new ObservableValueFactory<MSInternationalIndicesRow, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(MSInternationalIndicesRow value) {
                // Unlike the number columns, this reads the index without a null check, so a row
                // needs an index before it is displayed.
                return value.getInternationalIndex().nameProperty();
            }
        });
        name.setMinWidth(150);

        TableColumn<MSInternationalIndicesRow, String> instrumentId = new TableColumn<MSInternationalIndicesRow, String>("Instrument Id");
        instrumentId.setCellValueFactory(new ObservableValueFactory<MSInternationalIndicesRow, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(MSInternationalIndicesRow value) {
                // A fresh property on each call, since the id is a plain final String with nothing
                // to observe and never changes for a row.
                return new SimpleStringProperty(value.getInstrumentId());
            }
        });
        instrumentId.setMinWidth(80);

        TableColumn<MSInternationalIndicesRow, BigDecimal> last  = new TableColumn<MSInternationalIndicesRow, BigDecimal>("Last");
        last.setCellValueFactory(new ObservableValueFactory<MSInternationalIndicesRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(MSInternationalIndicesRow value) {
                // Falls back to EMPTY_BD when the row has no index, giving the cell a null value
                // instead of a NullPointerException. The High, Low, Chg, % Chg and Close columns
                // repeat this pattern.
                return value.getInternationalIndex() == null ? EMPTY_BD : value.getInternationalIndex().lastProperty();
            }
        });
        // Formats values with Formats.CURRENCY_FORMAT; High and Low use the same factory.
        last.setCellFactory(new BigDecimalCellFactory(Formats.CURRENCY_FORMAT));
        last.setMinWidth(50);

        TableColumn<MSInternationalIndicesRow, BigDecimal> high  = new TableColumn<MSInternationalIndicesRow, BigDecimal>("High");
        high.setCellValueFactory(new ObservableValueFactory<MSInternationalIndicesRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(MSInternationalIndicesRow value) {
                return value.getInternationalIndex() == null ? EMPTY_BD : value.getInternationalIndex().highProperty();
            }
        });
        high.setCellFactory(new BigDecimalCellFactory(Formats.CURRENCY_FORMAT));
        high.setMinWidth(50);

        TableColumn<MSInternationalIndicesRow, BigDecimal> low  = new TableColumn<MSInternationalIndicesRow, BigDecimal>("Low");
        low.setCellValueFactory(new ObservableValueFactory<MSInternationalIndicesRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(MSInternationalIndicesRow value) {
                return value.getInternationalIndex() == null ? EMPTY_BD : value.getInternationalIndex().lowProperty();
            }
        });
        low.setCellFactory(new BigDecimalCellFactory(Formats.CURRENCY_FORMAT));
        low.setMinWidth(50);

        TableColumn<MSInternationalIndicesRow, BigDecimal> pointsChange  = new TableColumn<MSInternationalIndicesRow, BigDecimal>("Chg");
        pointsChange.setCellValueFactory(new ObservableValueFactory<MSInternationalIndicesRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(MSInternationalIndicesRow value) {
                return value.getInternationalIndex() == null ? EMPTY_BD : value.getInternationalIndex().netChangeProperty();
            }
        });
        // Each call makes a new RGBCell for the point change, because JavaFX asks the factory for
        // a separate cell for each displayed slot.
        pointsChange.setCellFactory(new Callback<TableColumn<MSInternationalIndicesRow, BigDecimal>, TableCell<MSInternationalIndicesRow, BigDecimal>>() {
            @Override
            public TableCell<MSInternationalIndicesRow, BigDecimal> call(TableColumn<MSInternationalIndicesRow, BigDecimal> column) {
                return new RGBCell<>();
            }
        });
        pointsChange.setMinWidth(40);

        TableColumn<MSInternationalIndicesRow, BigDecimal> percentageChange  = new TableColumn<MSInternationalIndicesRow, BigDecimal>("% Chg");
        percentageChange.setCellValueFactory(new ObservableValueFactory<MSInternationalIndicesRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(MSInternationalIndicesRow value) {
                return value.getInternationalIndex() == null ? EMPTY_BD : value.getInternationalIndex().percentageChangeProperty();
            }
        });
        // A new PercentageCell per slot renders the percentage change, built the same way as the
        // Chg cells.
        percentageChange.setCellFactory(new Callback<TableColumn<MSInternationalIndicesRow, BigDecimal>, TableCell<MSInternationalIndicesRow, BigDecimal>>() {
            @Override
            public TableCell<MSInternationalIndicesRow,BigDecimal> call(TableColumn<MSInternationalIndicesRow, BigDecimal > column) {
                return new PercentageCell<>();
            }
        });
        percentageChange.setMinWidth(50);

        TableColumn<MSInternationalIndicesRow, BigDecimal> yesterdaysClose  = new TableColumn<MSInternationalIndicesRow, BigDecimal>("Close");
        yesterdaysClose.setCellValueFactory(new ObservableValueFactory<MSInternationalIndicesRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(MSInternationalIndicesRow value) {
                return value.getInternationalIndex() == null ? EMPTY_BD : value.getInternationalIndex().yesterdaysCloseProperty();
            }
        });
        // No cell factory is set, so this column uses the default TableColumn cell, which shows
        // the value's toString rather than the currency format.
        yesterdaysClose.setMinWidth(50);

        TableColumn<MSInternationalIndicesRow, Date> closeDate  = new TableColumn<MSInternationalIndicesRow, Date>("Close Date");
        closeDate.setCellValueFactory(new ObservableValueFactory<MSInternationalIndicesRow, Date>() {
            @Override
            protected ObservableValue<Date> getObservableValue(MSInternationalIndicesRow value) {
                // With no index this returns null rather than a property; DateCellFactory renders
                // the Date values otherwise.
                return value.getInternationalIndex() == null ? null : value.getInternationalIndex().closeDateProperty();
            }
        });
        closeDate.setCellFactory(new DateCellFactory());
        closeDate.setMinWidth(50);

        // Display order is name, id, Last, Chg, % Chg, High, Low, Close, Close Date, which puts
        // both change columns right after Last even though they were created after Low.
        getColumns().addAll(name, instrumentId, last, pointsChange, percentageChange, high, low, yesterdaysClose, closeDate);
        // Lets the table grow to fill whatever space its parent offers.
        setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
    }
}
