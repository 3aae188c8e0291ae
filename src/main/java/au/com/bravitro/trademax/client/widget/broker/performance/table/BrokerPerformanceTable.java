/*
 * Table of contract notes shown as the performance search results. The constructor binds the FXML
 * root, which fills the @FXML column fields, and only then runs configureColumns, because every
 * column reference is null before binding. Each column gets a value factory that returns one
 * property of the BrokerCnoteProxy row. The date column, the buy/sell column and all six
 * BigDecimal columns also get a cell factory that controls how the value is rendered. The string
 * columns other than buy/sell and the three Integer columns keep the table's default cells. Rows
 * are supplied from outside by filling getItems().
 */
package au.com.bravitro.trademax.client.widget.broker.performance.table;

import au.com.bravitro.trademax.client.domain.broker.BrokerCnoteProxy;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.BuySellCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.MyTableView;

import java.math.BigDecimal;
import java.util.Date;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class BrokerPerformanceTable extends MyTableView<BrokerCnoteProxy> {

    @FXML
    private TableColumn<BrokerCnoteProxy, Date> contractDateColumn;
    @FXML
    private TableColumn<BrokerCnoteProxy, String> adviserCodeColumn;
    @FXML
    private TableColumn<BrokerCnoteProxy, Integer> accountColumn;
    @FXML
    private TableColumn<BrokerCnoteProxy, Integer> contractNumberColumn;
    @FXML
    private TableColumn<BrokerCnoteProxy, String> buySellColumn;
    @FXML
    private TableColumn<BrokerCnoteProxy, String> securityColumn;
    @FXML
    private TableColumn<BrokerCnoteProxy, Integer> unitsColumn;
    @FXML
    private TableColumn<BrokerCnoteProxy, BigDecimal> priceColumn;
    @FXML
    private TableColumn<BrokerCnoteProxy, BigDecimal> considerationColumn;
    @FXML
    private TableColumn<BrokerCnoteProxy, BigDecimal> brokerageColumn;
    @FXML
    private TableColumn<BrokerCnoteProxy, BigDecimal> adminFeeColumn;
    @FXML
    private TableColumn<BrokerCnoteProxy, BigDecimal> gstColumn;
    @FXML
    private TableColumn<BrokerCnoteProxy, BigDecimal> nettValueColumn;

    public BrokerPerformanceTable() {
        // Must run before configureColumns, or the column fields are still null and the
        // configuration steps throw.
        FXBinder.bindRootUi(this);
        configureColumns();
    }

    private void configureColumns() {
        // Each factory returns the proxy's own property object rather than a copied value, so a
        // cell follows later changes to that property.
        contractDateColumn.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, Date>() {

            @Override
            protected ObservableValue<Date> getObservableValue(BrokerCnoteProxy value) {
                return value.cnoteDateProperty();
            }

        });
        // The raw Callback cast lets DateCellFactory be assigned without matching the column's
        // generic types, so the compiler does not check its cell type against Date.
        contractDateColumn.setCellFactory((Callback) new DateCellFactory());
        // Adviser code, account number, contract number, security code and units have no cell
        // factory and use the default text cells.
        adviserCodeColumn.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, String>() {

            @Override
            protected ObservableValue<String> getObservableValue(BrokerCnoteProxy value) {
                return value.adviserCodeProperty();
            }

        });
        accountColumn.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, Integer>() {

            @Override
            protected ObservableValue<Integer> getObservableValue(BrokerCnoteProxy value) {
                return value.accountNoProperty();
            }

        });
        contractNumberColumn.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, Integer>() {

            @Override
            protected ObservableValue<Integer> getObservableValue(BrokerCnoteProxy value) {
                return value.cnoteNumberProperty();
            }

        });
        // Shows the buy/sell description string from the proxy, not a raw side code.
        buySellColumn.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, String>() {

            @Override
            protected ObservableValue<String> getObservableValue(BrokerCnoteProxy value) {
                return value.buySellDescrProperty();
            }

        });
        // As with the date column, the raw cast skips the generic type check for
        // BuySellCellFactory.
        buySellColumn.setCellFactory((Callback) new BuySellCellFactory());
        securityColumn.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, String>() {

            @Override
            protected ObservableValue<String> getObservableValue(BrokerCnoteProxy value) {
                return value.securityCodeProperty();
            }

        });
        unitsColumn.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, Integer>() {

            @Override
            protected ObservableValue<Integer> getObservableValue(BrokerCnoteProxy value) {
                return value.unitsProperty();
            }

        });
        // The price column reads unitPriceProperty.
        priceColumn.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, BigDecimal>() {

            @Override
            protected ObservableValue<BigDecimal> getObservableValue(BrokerCnoteProxy value) {
                return value.unitPriceProperty();
            }

        });
        // Each money column creates its own BigDecimalCellFactory, all with AWS_CURRENCY_FORMAT,
        // so prices, fees and values match the view's totals fields.
        priceColumn.setCellFactory(new BigDecimalCellFactory<BrokerCnoteProxy>(Formats.AWS_CURRENCY_FORMAT));
        // The consideration, brokerage, admin fee, GST and nett value columns all follow the same
        // pattern: a BigDecimal property combined with the currency cell factory.
        considerationColumn.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, BigDecimal>() {

            @Override
            protected ObservableValue<BigDecimal> getObservableValue(BrokerCnoteProxy value) {
                return value.considerationProperty();
            }

        });
        considerationColumn.setCellFactory(new BigDecimalCellFactory<BrokerCnoteProxy>(Formats.AWS_CURRENCY_FORMAT));
        brokerageColumn.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, BigDecimal>() {

            @Override
            protected ObservableValue<BigDecimal> getObservableValue(BrokerCnoteProxy value) {
                return value.brokerageProperty();
            }

        });
        brokerageColumn.setCellFactory(new BigDecimalCellFactory<BrokerCnoteProxy>(Formats.AWS_CURRENCY_FORMAT));
        adminFeeColumn.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, BigDecimal>() {

            @Override
            protected ObservableValue<BigDecimal> getObservableValue(BrokerCnoteProxy value) {
                return value.adminFeeProperty();
            }

        });
        adminFeeColumn.setCellFactory(new BigDecimalCellFactory<BrokerCnoteProxy>(Formats.AWS_CURRENCY_FORMAT));
        gstColumn.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, BigDecimal>() {

            @Override
            protected ObservableValue<BigDecimal> getObservableValue(BrokerCnoteProxy value) {
                return value.gstProperty();
            }

        });
        gstColumn.setCellFactory(new BigDecimalCellFactory<BrokerCnoteProxy>(Formats.AWS_CURRENCY_FORMAT));
        nettValueColumn.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, BigDecimal>() {

            @Override
            protected ObservableValue<BigDecimal> getObservableValue(BrokerCnoteProxy value) {
                // The column is named nettValueColumn but reads netValueProperty. Both names must
                // stay as they are to match the FXML id and the proxy accessor.
                return value.netValueProperty();
            }

        });
        nettValueColumn.setCellFactory(new BigDecimalCellFactory<BrokerCnoteProxy>(Formats.AWS_CURRENCY_FORMAT));
    }

}
