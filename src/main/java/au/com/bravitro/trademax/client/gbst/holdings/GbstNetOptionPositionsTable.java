/*
 * Shows net option positions in a JavaFX table whose columns are FXML-injected fields, each
 * reading one GbstNetOptionPositionRow property through ObservableValueFactory. Choosing rows
 * relies on each row's selected flag instead of the table's selection: the checkbox column writes
 * the flag, TableRowWithSelectionBound styles the row from it, and getSelectedItems collects the
 * checked rows. Constructor order matters, because configureColumns dereferences the injected
 * columns.
 */
package au.com.bravitro.trademax.client.gbst.holdings;

import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.ColoredBigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.MyTableView;
import au.com.bravitro.trademax.client.support.table.NullTableViewSelectionModel;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.util.Callback;

public class GbstNetOptionPositionsTable extends MyTableView<GbstNetOptionPositionRow>
{
    @FXML
    TableColumn<GbstNetOptionPositionRow, Boolean> selectedColumn;

    @FXML
    TableColumn<GbstNetOptionPositionRow, String> exchangeCodeColumn;

    @FXML
    TableColumn<GbstNetOptionPositionRow, String> underlyingSecurityCodeColumn;

    @FXML
    TableColumn<GbstNetOptionPositionRow, String> securityCodeColumn;

    @FXML
    TableColumn<GbstNetOptionPositionRow, BigDecimal> multiplierColumn;

    @FXML
    TableColumn<GbstNetOptionPositionRow, BigDecimal> strikePriceColumn;

    @FXML
    TableColumn<GbstNetOptionPositionRow, Date> expiryDateColumn;

    @FXML
    TableColumn<GbstNetOptionPositionRow, String> optionTypeColumn;

    @FXML
    TableColumn<GbstNetOptionPositionRow, String> exerciseStyleColumn;

    @FXML
    TableColumn<GbstNetOptionPositionRow, BigDecimal> unitsColumn;

    @FXML
    TableColumn<GbstNetOptionPositionRow, BigDecimal> unfilledOpenOrderUnitsColumn;

    @FXML
    TableColumn<GbstNetOptionPositionRow, BigDecimal> averagePriceColumn;

    @FXML
    TableColumn<GbstNetOptionPositionRow, BigDecimal> totalValueColumn;

    @FXML
    TableColumn<GbstNetOptionPositionRow, BigDecimal> unitsPerLotColumn;

    @FXML
    TableColumn<GbstNetOptionPositionRow, BigDecimal> marketPriceColumn;

    public GbstNetOptionPositionsTable()
    {
        // Must come before configureColumns, which dereferences every @FXML column field and would
        // throw NullPointerException on any field left null.
        FXBinder.bindRootUi(this);
        configureColumns();
        // CheckBoxTableCell disables its checkbox unless the table, column and cell are all
        // editable, so without this the selected column could not be toggled.
        setEditable(true);
        // Replaces the table's own selection model, so the per-row selected flag takes over the
        // selection role; the raw cast bridges the generic types.
        setSelectionModel((TableView.TableViewSelectionModel) new NullTableViewSelectionModel(this));
        // Each row binds to its item's selectedProperty and adds or removes the selected style
        // class as the checkbox changes.
        setRowFactory(table -> new TableRowWithSelectionBound<>(GbstNetOptionPositionRow::selectedProperty));
    }

    /**
     * Scans every item in getItems(), not just the visible rows, and returns a new list in item
     * order. It is empty when nothing is checked; for example, rows A, B and C with only C ticked
     * gives [C].
     */
    public List<GbstNetOptionPositionRow> getSelectedItems()
    {
        return getItems().stream()
                         .filter(row -> row.selectedProperty().get())
                         .collect(Collectors.toList());
    }

    private void configureColumns()
    {
        selectedColumn.setCellValueFactory(ObservableValueFactory.create(GbstNetOptionPositionRow::selectedProperty));
        selectedColumn.setCellFactory(column -> {
            CheckBoxTableCell<GbstNetOptionPositionRow, Boolean> cell = new CheckBoxTableCell<>();
            cell.setAlignment(Pos.CENTER);
            // The index is the cell's row index into getItems(). The returned property is the
            // row's own flag, which the checkbox binds to in both directions, so a click writes
            // straight into the row.
            cell.setSelectedStateCallback(index -> getItems().get(index).selectedProperty());
            return cell;
        });

        // String columns set no cell factory and use the default cell's text display.
        exchangeCodeColumn.setCellValueFactory(ObservableValueFactory.create(GbstNetOptionPositionRow::exchangeCodeProperty));
        underlyingSecurityCodeColumn.setCellValueFactory(ObservableValueFactory.create(GbstNetOptionPositionRow::underlyingSecurityCodeProperty));
        securityCodeColumn.setCellValueFactory(ObservableValueFactory.create(GbstNetOptionPositionRow::securityCodeProperty));
        multiplierColumn.setCellValueFactory(ObservableValueFactory.create(GbstNetOptionPositionRow::multiplierProperty));
        // Multiplier and units per lot use the factory's default format, with no format argument.
        multiplierColumn.setCellFactory(new BigDecimalCellFactory<>());
        strikePriceColumn.setCellValueFactory(ObservableValueFactory.create(GbstNetOptionPositionRow::strikePriceProperty));
        strikePriceColumn.setCellFactory(new BigDecimalCellFactory<>( Formats.CURRENCY_FORMAT ));
        expiryDateColumn.setCellValueFactory(ObservableValueFactory.create(GbstNetOptionPositionRow::expiryDateProperty));
        // Raw Callback cast fits DateCellFactory to the column's generic type.
        expiryDateColumn.setCellFactory((Callback) new DateCellFactory());
        optionTypeColumn.setCellValueFactory(ObservableValueFactory.create(GbstNetOptionPositionRow::optionTypeProperty));
        exerciseStyleColumn.setCellValueFactory(ObservableValueFactory.create(GbstNetOptionPositionRow::exerciseStyleProperty));
        unitsColumn.setCellValueFactory(ObservableValueFactory.create(GbstNetOptionPositionRow::unitsProperty));
        // Units and unfilled open order units share UNITS_FORMAT and the long-short argument, but
        // the unfilled column uses the Colored factory variant.
        unitsColumn.setCellFactory(new BigDecimalCellFactory<>( Formats.UNITS_FORMAT, "long-short" ));
        unfilledOpenOrderUnitsColumn.setCellValueFactory(ObservableValueFactory.create(GbstNetOptionPositionRow::unfilledOpenOrderUnitsProperty));
        unfilledOpenOrderUnitsColumn.setCellFactory(new ColoredBigDecimalCellFactory<>( Formats.UNITS_FORMAT, "long-short" ));
        averagePriceColumn.setCellValueFactory(ObservableValueFactory.create(GbstNetOptionPositionRow::averagePriceProperty));
        // Average price, total value and market price all use DOLLAR_CURRENCY_FORMAT, while strike
        // price uses CURRENCY_FORMAT.
        averagePriceColumn.setCellFactory(new BigDecimalCellFactory<>( Formats.DOLLAR_CURRENCY_FORMAT ));
        totalValueColumn.setCellValueFactory(ObservableValueFactory.create(GbstNetOptionPositionRow::totalValueProperty));
        totalValueColumn.setCellFactory(new BigDecimalCellFactory<>( Formats.DOLLAR_CURRENCY_FORMAT ));
        unitsPerLotColumn.setCellValueFactory(ObservableValueFactory.create(GbstNetOptionPositionRow::unitsPerLotProperty));
        unitsPerLotColumn.setCellFactory(new BigDecimalCellFactory<>());
        // The row's market price is null until price data has arrived.
        marketPriceColumn.setCellValueFactory(ObservableValueFactory.create(GbstNetOptionPositionRow::marketPriceProperty));
        // Cells follow the row's market price property, which stays the same object across
        // rebinds, so a new price reaches the cell without a fresh cell value.
        marketPriceColumn.setCellFactory(new BigDecimalCellFactory<>( Formats.DOLLAR_CURRENCY_FORMAT ));
    }
}
