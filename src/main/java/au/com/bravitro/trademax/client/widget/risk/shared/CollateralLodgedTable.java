/*
 * Shows lodged collateral in a bordered table, one row per lodged collateral proxy, covering
 * collateral type, security code, hin, whether it is the primary hin, units lodged under general
 * and specific cover, full and haircut values and the haircut rate. The constructor binds the root
 * UI and wires every @FXML column to its proxy property with a matching cell factory. It then
 * makes the headers wrappable and adds sum footers under the two value columns.
 */
package au.com.bravitro.trademax.client.widget.risk.shared;

import au.com.bravitro.trademax.client.domain.risk.CollateralType;
import au.com.bravitro.trademax.client.domain.risk.LodgedCollateralProxy;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.EnumCellFactory;
import au.com.bravitro.trademax.client.support.cell.IntegerCellFactory;
import au.com.bravitro.trademax.client.support.cell.YesNoCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.style.Styles;
import au.com.bravitro.trademax.client.support.table.TableViewFooterWidget;
import au.com.bravitro.trademax.client.support.table.TableViewHeaderUtil;

import java.math.BigDecimal;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;

/**
 * Collateral lodged table component
 */
public class CollateralLodgedTable extends TableViewFooterWidget<LodgedCollateralProxy> {

    @FXML
    private TableColumn<LodgedCollateralProxy, CollateralType> collateralTypeColumn;
    @FXML
    private TableColumn<LodgedCollateralProxy, String> securityCodeColumn;
    @FXML
    private TableColumn<LodgedCollateralProxy, String> hinColumn;
    @FXML
    private TableColumn<LodgedCollateralProxy, Boolean> isPrimaryHinColumn;
    @FXML
    private TableColumn<LodgedCollateralProxy, Integer> unitsLodgedGeneralCoverColumn;
    @FXML
    private TableColumn<LodgedCollateralProxy, Integer> unitsLodgedSpecificCoverColumn;
    @FXML
    private TableColumn<LodgedCollateralProxy, BigDecimal> fullValueColumn;
    @FXML
    private TableColumn<LodgedCollateralProxy, BigDecimal> haircutValueColumn;
    @FXML
    private TableColumn<LodgedCollateralProxy, BigDecimal> haircutRateColumn;

    public CollateralLodgedTable() {
        FXBinder.bindRootUi(this);

        getTableView().getStyleClass().add("table-view-with-border");

        // Runs after bindRootUi because it uses the @FXML column fields.
        initTableColumns();
        TableViewHeaderUtil.makeAllColumnHeadersWrappable(getTableView());

        // Only the full and haircut value columns get totals, in the same currency format as their
        // cells; the rate and unit columns have none.
        addStandardSumFooter(fullValueColumn, Formats.RISK_CURRENCY_FORMAT);
        addStandardSumFooter(haircutValueColumn, Formats.RISK_CURRENCY_FORMAT);

    }

    private void initTableColumns() {
        // Shared by the full and haircut value columns so both show currency the same way.
        final BigDecimalCellFactory<LodgedCollateralProxy> plainCurrencyCellFactory = new BigDecimalCellFactory<>(Formats.RISK_CURRENCY_FORMAT);

        // Each value factory gives the cell the proxy's property object itself, not its current
        // value.
        collateralTypeColumn.setCellValueFactory(new ObservableValueFactory<LodgedCollateralProxy, CollateralType>() {
            @Override
            protected ObservableValue<CollateralType> getObservableValue(final LodgedCollateralProxy value) {
                return value.collateralTypeProperty();
            }
        });
        // The enum column renders each CollateralType through EnumCellFactory.
        collateralTypeColumn.setCellFactory(new EnumCellFactory<LodgedCollateralProxy, CollateralType>());
        // Text headers are aligned left and the value headers right; the primary-hin and unit
        // columns keep the default header alignment.
        Styles.alignHeaderLeft(collateralTypeColumn);

        securityCodeColumn.setCellValueFactory(new ObservableValueFactory<LodgedCollateralProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(final LodgedCollateralProxy value) {
                return value.securityCodeProperty();
            }
        });
        Styles.alignHeaderLeft(securityCodeColumn);

        hinColumn.setCellValueFactory(new ObservableValueFactory<LodgedCollateralProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(final LodgedCollateralProxy value) {
                return value.hinProperty();
            }
        });
        Styles.alignHeaderLeft(hinColumn);

        isPrimaryHinColumn.setCellValueFactory(new ObservableValueFactory<LodgedCollateralProxy, Boolean>() {
            @Override
            protected ObservableValue<Boolean> getObservableValue(final LodgedCollateralProxy value) {
                return value.primaryHinProperty();
            }
        });
        // Uses YesNoCellFactory rather than the default cell, which would show the Boolean as true
        // or false.
        isPrimaryHinColumn.setCellFactory(new YesNoCellFactory<LodgedCollateralProxy>());

        unitsLodgedGeneralCoverColumn.setCellValueFactory(new ObservableValueFactory<LodgedCollateralProxy, Integer>() {
            @Override
            protected ObservableValue<Integer> getObservableValue(final LodgedCollateralProxy value) {
                return value.unitsLodgedGeneralCoverProperty();
            }
        });
        // Each unit column gets its own IntegerCellFactory instance, while the two currency
        // columns share one factory.
        unitsLodgedGeneralCoverColumn.setCellFactory(new IntegerCellFactory<LodgedCollateralProxy>());

        unitsLodgedSpecificCoverColumn.setCellValueFactory(new ObservableValueFactory<LodgedCollateralProxy, Integer>() {
            @Override
            protected ObservableValue<Integer> getObservableValue(final LodgedCollateralProxy value) {
                return value.unitsLodgedSpecificCoverProperty();
            }
        });
        unitsLodgedSpecificCoverColumn.setCellFactory(new IntegerCellFactory<LodgedCollateralProxy>());

        fullValueColumn.setCellValueFactory(new ObservableValueFactory<LodgedCollateralProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(final LodgedCollateralProxy value) {
                return value.fullValueProperty();
            }
        });
        fullValueColumn.setCellFactory(plainCurrencyCellFactory);
        Styles.alignHeaderRight(fullValueColumn);

        haircutValueColumn.setCellValueFactory(new ObservableValueFactory<LodgedCollateralProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(final LodgedCollateralProxy value) {
                return value.haircutValueProperty();
            }
        });
        haircutValueColumn.setCellFactory(plainCurrencyCellFactory);
        Styles.alignHeaderRight(haircutValueColumn);

        haircutRateColumn.setCellValueFactory(new ObservableValueFactory<LodgedCollateralProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(final LodgedCollateralProxy value) {
                return value.haircutRateProperty();
            }
        });
        // The rate uses an inline pattern rather than the currency format; in DecimalFormat
        // notation the pattern groups thousands and keeps exactly two decimals, so 0.5 reads 0.50.
        haircutRateColumn.setCellFactory(new BigDecimalCellFactory<LodgedCollateralProxy>("#,##0.00"));
        Styles.alignHeaderRight(haircutRateColumn);
    }
}
