/*
 * Shows additional available stock in a bordered table, one row per stock proxy, with security
 * code, units available, full value and haircut value. The constructor binds the root UI first. It
 * then wires each @FXML column to its proxy property, makes the headers wrappable and adds sum
 * footers under the two value columns.
 */
package au.com.bravitro.trademax.client.widget.risk.shared;

import au.com.bravitro.trademax.client.domain.risk.AdditionalAvailableStockProxy;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.IntegerCellFactory;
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
 * Additional Available Stock Table component
 */
public class AdditionalStockTable extends TableViewFooterWidget<AdditionalAvailableStockProxy> {

    @FXML
    private TableColumn<AdditionalAvailableStockProxy, String> securityCodeColumn;
    @FXML
    private TableColumn<AdditionalAvailableStockProxy, Integer> unitsAvailableColumn;
    @FXML
    private TableColumn<AdditionalAvailableStockProxy, BigDecimal> fullValueColumn;
    @FXML
    private TableColumn<AdditionalAvailableStockProxy, BigDecimal> haircutValueColumn;

    public AdditionalStockTable() {
        FXBinder.bindRootUi(this);

        getTableView().getStyleClass().add("table-view-with-border");

        // Runs after bindRootUi because it uses the @FXML column fields.
        initTableColumns();
        TableViewHeaderUtil.makeAllColumnHeadersWrappable(getTableView());

        // Only the two currency columns get totals, in the same format as their cells; the units
        // column has no footer.
        addStandardSumFooter(fullValueColumn, Formats.RISK_CURRENCY_FORMAT);
        addStandardSumFooter(haircutValueColumn, Formats.RISK_CURRENCY_FORMAT);

    }

    private void initTableColumns() {

        // One factory is shared by both value columns, so they format values the same way.
        final BigDecimalCellFactory<AdditionalAvailableStockProxy> plainCurrencyCellFactory = new BigDecimalCellFactory<>(Formats.RISK_CURRENCY_FORMAT);

        // The cell receives the proxy's property object itself, not a snapshot of its current
        // value.
        securityCodeColumn.setCellValueFactory(new ObservableValueFactory<AdditionalAvailableStockProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(final AdditionalAvailableStockProxy value) {
                return value.securityCodeProperty();
            }
        });
        // The text header is aligned left and the numeric headers below are aligned right.
        Styles.alignHeaderLeft(securityCodeColumn);

        unitsAvailableColumn.setCellValueFactory(new ObservableValueFactory<AdditionalAvailableStockProxy, Integer>() {
            @Override
            protected ObservableValue<Integer> getObservableValue(final AdditionalAvailableStockProxy value) {
                return value.unitsAvailableProperty();
            }
        });
        // Units use the integer cell factory, not the currency format.
        unitsAvailableColumn.setCellFactory(new IntegerCellFactory<AdditionalAvailableStockProxy>());
        Styles.alignHeaderRight(unitsAvailableColumn);

        fullValueColumn.setCellValueFactory(new ObservableValueFactory<AdditionalAvailableStockProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(final AdditionalAvailableStockProxy value) {
                return value.fullValueProperty();
            }
        });
        fullValueColumn.setCellFactory(plainCurrencyCellFactory);
        Styles.alignHeaderRight(fullValueColumn);

        haircutValueColumn.setCellValueFactory(new ObservableValueFactory<AdditionalAvailableStockProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(final AdditionalAvailableStockProxy value) {
                return value.haircutValueProperty();
            }
        });
        haircutValueColumn.setCellFactory(plainCurrencyCellFactory);
        Styles.alignHeaderRight(haircutValueColumn);
    }
}
