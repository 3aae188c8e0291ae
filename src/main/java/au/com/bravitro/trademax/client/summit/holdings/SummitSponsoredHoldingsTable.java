/*
 * Lays out sponsored holdings as a JavaFX table of SummitHoldingRow objects, sorted by security
 * code. After the FXML columns are bound, most columns take a row property directly through
 * ObservableValueFactory.create method references. The marketPrice, estimatedIncome and
 * portfolioPercentage columns instead build a binding over row properties each time a cell value
 * is requested. Estimated income and portfolio share give no value for short (negative) holdings.
 */
package au.com.bravitro.trademax.client.summit.holdings;

import au.com.bravitro.trademax.client.support.bind.BigDecimalBindings;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.ColoredBigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.style.Styles;
import au.com.bravitro.trademax.client.support.table.MyTableView;
import au.com.bravitro.trademax.client.widget.watchlist.WatchListCell;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;

public class SummitSponsoredHoldingsTable extends MyTableView<SummitHoldingRow> {

    /**
     * These package-private columns are injected from FXML by name, so each name must match an
     * fx:id there.
     */
    @FXML
    TableColumn<SummitHoldingRow, String> securityCode, securityDescription, exchangeCode, hin;
    @FXML
    TableColumn<SummitHoldingRow, BigDecimal> registeredUnits, availableUnits, reservedUnits, pendingBuyUnits, pendingSellUnits;
    @FXML
    TableColumn<SummitHoldingRow, BigDecimal> marketPrice, marketValue, portfolioPercentage, estimatedIncome, dividendYield;

    /**
     * The columns are usable only after bindRootUi has injected them, so both configure calls must
     * follow it.
     */
    public SummitSponsoredHoldingsTable() {
        FXBinder.bindRootUi(this);
        configureColumns();
        configureSort();
    }

    private void configureSort() {
        getSortOrder().setAll(securityCode);
    }

    private void configureColumns() {
        securityCode.setCellValueFactory(ObservableValueFactory.create(SummitHoldingRow::securityCodeProperty));
        securityDescription.setCellValueFactory(ObservableValueFactory.create(SummitHoldingRow::securityDescriptionProperty));
        exchangeCode.setCellValueFactory(ObservableValueFactory.create(SummitHoldingRow::exchangeCodeProperty));
        hin.setCellValueFactory(ObservableValueFactory.create(SummitHoldingRow::hinProperty));
        registeredUnits.setCellValueFactory(ObservableValueFactory.create(SummitHoldingRow::registeredUnitsProperty));
        registeredUnits.setCellFactory(new ColoredBigDecimalCellFactory(Formats.UNITS_FORMAT, null));
        Styles.alignHeaderRight(registeredUnits);
        
        reservedUnits.setCellValueFactory(ObservableValueFactory.create(SummitHoldingRow::reservedUnitsProperty));
		// Reserved and pending-sell units get their own factory with reverseStyle() called before
		// it is installed, unlike the registered, available and pending-buy columns.
		ColoredBigDecimalCellFactory<SummitHoldingRow> reservedUnitsCellFactory = new ColoredBigDecimalCellFactory<>(Formats.UNITS_FORMAT, null);
		reservedUnitsCellFactory.reverseStyle();
		reservedUnits.setCellFactory(reservedUnitsCellFactory);
		Styles.alignHeaderRight(reservedUnits);
		
        availableUnits.setCellValueFactory(ObservableValueFactory.create(SummitHoldingRow::availableUnitsProperty));
        availableUnits.setCellFactory(new ColoredBigDecimalCellFactory(Formats.UNITS_FORMAT, null));
        Styles.alignHeaderRight(availableUnits);
        
        pendingBuyUnits.setCellValueFactory(ObservableValueFactory.create(SummitHoldingRow::pendingBuyUnitsProperty));
        pendingBuyUnits.setCellFactory(new ColoredBigDecimalCellFactory(Formats.UNITS_FORMAT, null));
        Styles.alignHeaderRight(pendingBuyUnits);
        
        pendingSellUnits.setCellValueFactory(ObservableValueFactory.create(SummitHoldingRow::pendingSellUnitsProperty));
		ColoredBigDecimalCellFactory<SummitHoldingRow> pendingSellUnitsCellFactory = new ColoredBigDecimalCellFactory<>(Formats.UNITS_FORMAT, null);
		pendingSellUnitsCellFactory.reverseStyle();
		pendingSellUnits.setCellFactory(pendingSellUnitsCellFactory);
        Styles.alignHeaderRight(pendingSellUnits);
        
        dividendYield.setCellValueFactory(ObservableValueFactory.create(SummitHoldingRow::dividendYieldValueProperty));
        // Under DecimalFormat rules an unquoted % scales by 100, so a yield of 0.045 would show as
        // 4.50%; this differs from the quoted '%' used for portfolioPercentage.
        dividendYield.setCellFactory(new BigDecimalCellFactory("#,##0.00%"));

        // A new DollarValueBinding over the row's marketPriceProperty is created for each cell
        // value request, while the WatchListCell gets its own accessor to the raw property.
        marketPrice.setCellValueFactory(cellData -> new BigDecimalBindings.DollarValueBinding(cellData.getValue().marketPriceProperty()));
        marketPrice.setCellFactory(column -> new WatchListCell<>(item -> item.marketPriceProperty(), true));

        // no estimate for short (negative) holdings
        estimatedIncome.setCellValueFactory(cellData -> {
            SummitHoldingRow value = cellData.getValue();
            // Returning null instead of a binding leaves the cell with a null item; otherwise the
            // binding combines the same dividendYieldValueProperty shown in the dividendYield
            // column with the row's market value.
            if (value == null || value.isNegativeHolding()) {
                return null;
            }
            return new BigDecimalBindings.BigDecimalMultiplyBinding(value.dividendYieldValueProperty(), value.marketValueProperty(), false);
        });
        estimatedIncome.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));
        Styles.alignHeaderRight(estimatedIncome);

        marketValue.setCellValueFactory(ObservableValueFactory.create(SummitHoldingRow::marketValueProperty));
        marketValue.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));

        portfolioPercentage.setCellValueFactory(cellData -> {
            SummitHoldingRow value = cellData.getValue();
            // This applies the same guard as estimatedIncome, so null rows and short holdings get
            // no percentage. Otherwise the row's market value is set against the total market
            // value, with 2 passed as the scale argument.
            if (value == null || value.isNegativeHolding()) {
                return null;
            }
            return new BigDecimalBindings.BigDecimalPercentageBinding(value.marketValueProperty(), value.totalMarketValueProperty(), 2, false);
        });
        // The quoted '%' is a literal character, so no scaling happens; the binding's value is
        // shown as is, and 12.5 appears as 12.50%.
        portfolioPercentage.setCellFactory(new BigDecimalCellFactory(new DecimalFormat("#0.00'%'")));
    }
}
