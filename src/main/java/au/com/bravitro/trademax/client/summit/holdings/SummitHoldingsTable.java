/*
 * A table of holding rows that gives each FXML-declared column a cell value factory and a cell
 * factory for formatting. configureColumns dereferences the @FXML column fields, so it runs only
 * after FXBinder.bindRootUi(this). The derived columns (market price, market value, profit/loss,
 * average cost, portfolio percentage and dividend yield) read values that SummitHoldingRow
 * computes and rebinds. The unit, cost and text columns read properties that the row forwards from
 * its holding. The table starts sorted by security code.
 */
package au.com.bravitro.trademax.client.summit.holdings;

import au.com.bravitro.trademax.client.support.bind.BigDecimalBindings;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.ColoredBigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.MyTableView;
import au.com.bravitro.trademax.client.widget.watchlist.WatchListCell;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class SummitHoldingsTable extends MyTableView<SummitHoldingRow> {

    @FXML
    private TableColumn<SummitHoldingRow, BigDecimal> marketPrice;

    @FXML
    private TableColumn<SummitHoldingRow, BigDecimal> marketValue;

    @FXML
    private TableColumn<SummitHoldingRow, BigDecimal> profitLoss;

    @FXML
    private TableColumn<SummitHoldingRow, BigDecimal> averageCostValue;

    @FXML
    private TableColumn<SummitHoldingRow, BigDecimal> totalCostValue;

    @FXML
    private TableColumn<SummitHoldingRow, BigDecimal> portfolioPercentage;

    @FXML
    private TableColumn<SummitHoldingRow, BigDecimal> dividendYield;

    @FXML
    private TableColumn<SummitHoldingRow, BigDecimal> units;

    @FXML
    private TableColumn<SummitHoldingRow, BigDecimal> registeredUnits;

    @FXML
    private TableColumn<SummitHoldingRow, BigDecimal> availableUnits;

    @FXML
    private TableColumn<SummitHoldingRow, BigDecimal> reservedUnits;

    @FXML
    private TableColumn<SummitHoldingRow, BigDecimal> pendingBuyUnits;

    @FXML
    private TableColumn<SummitHoldingRow, BigDecimal> pendingSellUnits;

    @FXML
    private TableColumn<SummitHoldingRow, String> securityCode;

    @FXML
    private TableColumn<SummitHoldingRow, String> securityDescription;

    @FXML
    private TableColumn<SummitHoldingRow, String> exchangeCode;

    public SummitHoldingsTable() {
        // Must run before configureColumns and configureSort, which both use the column fields.
        FXBinder.bindRootUi(this);

        configureColumns();
        configureSort();
    }

    private void configureSort() {
        // setAll replaces any sort columns already present, leaving security code as the only sort
        // key.
        getSortOrder().setAll(securityCode);
    }

    private void configureColumns() {
        // Each call wraps the row's market price in a new DollarValueBinding, while the cell
        // factory reads the row's marketPriceProperty directly through its own accessor.
        marketPrice.setCellValueFactory(cellDataFeatures -> new BigDecimalBindings.DollarValueBinding(cellDataFeatures.getValue().marketPriceProperty()));
        marketPrice.setCellFactory(tableColumn -> new WatchListCell<>(row -> row.marketPriceProperty(), true));

        // Returns the row's own property rather than a copy, so the cell follows each rebinding
        // the row performs when new price data arrives.
        marketValue.setCellValueFactory(new ObservableValueFactory<SummitHoldingRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(SummitHoldingRow value) {
                return value.marketValueProperty();
            }
        });
        marketValue.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));

        profitLoss.setCellValueFactory(new ObservableValueFactory<SummitHoldingRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(SummitHoldingRow value) {
                return value.profitLossProperty();
            }
        });
        // Profit/loss uses the coloured factory, so gains and losses can be styled differently,
        // whereas market value uses the plain dollar format.
        profitLoss.setCellFactory(new ColoredBigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT, null));

        averageCostValue.setCellValueFactory(new ObservableValueFactory<SummitHoldingRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(SummitHoldingRow value) {
                // Average cost is fixed when the row is built; it is null when units or total cost
                // were missing, and zero for zero units.
                return value.averageCostProperty();
            }
        });
        averageCostValue.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));

        totalCostValue.setCellValueFactory(new ObservableValueFactory<SummitHoldingRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(SummitHoldingRow value) {
                // Total cost comes straight from the holding rather than being derived, so it
                // shows even for negative holdings.
                return value.totalCostValueProperty();
            }
        });
        totalCostValue.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));

        portfolioPercentage.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<SummitHoldingRow, BigDecimal>, ObservableValue<BigDecimal>>() {
            @Override
            public ObservableValue<BigDecimal> call(TableColumn.CellDataFeatures<SummitHoldingRow, BigDecimal> cellDataFeatures) {
                SummitHoldingRow value = cellDataFeatures.getValue();
                // Returns null for a missing row or a negative holding, leaving the cell empty.
                // Otherwise it builds a new binding of the row's market value against the
                // portfolio total, at scale 2.
                return value != null && !value.isNegativeHolding() ? new BigDecimalBindings.BigDecimalPercentageBinding(value.marketValueProperty(), value.totalMarketValueProperty(), 2, false) : null;
            }
        });
        // The quoted '%' is printed as a literal sign with no scaling, so the value must already
        // be in percent: 25.00 shows as "25.00%".
        portfolioPercentage.setCellFactory(new BigDecimalCellFactory(new DecimalFormat("#0.00'%'")));

        // Negative holdings get a null observable and an empty cell, matching the portfolio
        // percentage column.
        dividendYield.setCellValueFactory(ObservableValueFactory.create(row -> row.isNegativeHolding() ? null : row.dividendYieldValueProperty()));
        // Unlike the quoted sign above, an unquoted % in a DecimalFormat pattern multiplies by
        // 100, so a yield of 0.0345 would show as "3.45%".
        dividendYield.setCellFactory(new BigDecimalCellFactory("#,##0.00%"));

        units.setCellValueFactory(new ObservableValueFactory<SummitHoldingRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(SummitHoldingRow value) {
                return value.unitsProperty();
            }
        });
        // The unit columns share Formats.UNITS_FORMAT with coloured cells, so negative unit counts
        // can be told apart at a glance.
        units.setCellFactory(new ColoredBigDecimalCellFactory(Formats.UNITS_FORMAT, null));

        registeredUnits.setCellValueFactory(new ObservableValueFactory<SummitHoldingRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(SummitHoldingRow value) {
                return value.registeredUnitsProperty();
            }
        });
        registeredUnits.setCellFactory(new ColoredBigDecimalCellFactory(Formats.UNITS_FORMAT, null));

        availableUnits.setCellValueFactory(new ObservableValueFactory<SummitHoldingRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(SummitHoldingRow value) {
                return value.availableUnitsProperty();
            }
        });
        availableUnits.setCellFactory(new ColoredBigDecimalCellFactory(Formats.UNITS_FORMAT, null));

        reservedUnits.setCellValueFactory(new ObservableValueFactory<SummitHoldingRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(SummitHoldingRow value) {
                return value.reservedUnitsProperty();
            }
        });
        ColoredBigDecimalCellFactory<SummitHoldingRow> reservedUnitsCellFactory = new ColoredBigDecimalCellFactory<>(Formats.UNITS_FORMAT, null);
        // Reserved units use the reversed style of the same coloured factory, unlike the plain
        // unit columns above.
        reservedUnitsCellFactory.reverseStyle();
        reservedUnits.setCellFactory(reservedUnitsCellFactory);

        pendingBuyUnits.setCellValueFactory(new ObservableValueFactory<SummitHoldingRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(SummitHoldingRow value) {
                return value.pendingBuyUnitsProperty();
            }
        });
        pendingBuyUnits.setCellFactory(new ColoredBigDecimalCellFactory(Formats.UNITS_FORMAT, null));

        pendingSellUnits.setCellValueFactory(new ObservableValueFactory<SummitHoldingRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(SummitHoldingRow value) {
                return value.pendingSellUnitsProperty();
            }
        });
        ColoredBigDecimalCellFactory<SummitHoldingRow> pendingSellUnitsCellFactory = new ColoredBigDecimalCellFactory<>(Formats.UNITS_FORMAT, null);
        // Pending sells use the reversed style, as reserved units do, whereas pending buys keep
        // the normal style.
        pendingSellUnitsCellFactory.reverseStyle();
        pendingSellUnits.setCellFactory(pendingSellUnitsCellFactory);

        // The three text columns set no cell factory, so the column's default cell shows the plain
        // string.
        securityCode.setCellValueFactory(new ObservableValueFactory<SummitHoldingRow, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(SummitHoldingRow value) {
                return value.securityCodeProperty();
            }
        });

        securityDescription.setCellValueFactory(new ObservableValueFactory<SummitHoldingRow, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(SummitHoldingRow value) {
                return value.securityDescriptionProperty();
            }
        });

        exchangeCode.setCellValueFactory(new ObservableValueFactory<SummitHoldingRow, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(SummitHoldingRow value) {
                return value.exchangeCodeProperty();
            }
        });

    }
}
