/*
 * Builds a contract-note table whose rows are PimsCnoteBeanProxy objects and whose sixteen columns
 * each read one property of the row. The constructor binds the FXML-declared UI to this instance
 * and then wires every column in configureColumns, so the injected column fields must exist before
 * wiring starts. Each column gets a cell value factory that returns the row's observable property
 * rather than a copied value, so cells follow later changes to it. Date, buy/sell and money
 * columns also get a cell factory that controls how the value is drawn, while the rest show the
 * value's default text.
 */
package au.com.bravitro.trademax.client.widget.pims.performance;

import au.com.bravitro.trademax.client.domain.pims.PimsCnoteBeanProxy;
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

/**
 * The column fields are filled by FXML injection, matched by field name to ids in the markup; none
 * is assigned in Java, so each stays null until binding has run.
 */
public class PimsPerformanceTable extends MyTableView<PimsCnoteBeanProxy> {


    // FIELDS **********************************************************************************************************

    // columns
    @FXML
    private TableColumn<PimsCnoteBeanProxy, Date> contractDateColumn;
    @FXML
    private TableColumn<PimsCnoteBeanProxy, String> adviserCodeColumn;
    @FXML
    private TableColumn<PimsCnoteBeanProxy, String> accountColumn;
    @FXML
    private TableColumn<PimsCnoteBeanProxy, Long> contractNumberColumn;
    @FXML
    private TableColumn<PimsCnoteBeanProxy, String> contractTypeColumn;
    @FXML
    private TableColumn<PimsCnoteBeanProxy, String> securityColumn;
    @FXML
    private TableColumn<PimsCnoteBeanProxy, Integer> unitsColumn;
    @FXML
    private TableColumn<PimsCnoteBeanProxy, BigDecimal> averagePriceColumn;
    @FXML
    private TableColumn<PimsCnoteBeanProxy, BigDecimal> considerationColumn;
    @FXML
    private TableColumn<PimsCnoteBeanProxy, BigDecimal> appMoneyColumn;
    @FXML
    private TableColumn<PimsCnoteBeanProxy, BigDecimal> brokerageColumn;
    @FXML
    private TableColumn<PimsCnoteBeanProxy, BigDecimal> orderFeeColumn;
    @FXML
    private TableColumn<PimsCnoteBeanProxy, BigDecimal> miscFeesColumn;
    @FXML
    private TableColumn<PimsCnoteBeanProxy, BigDecimal> taxesColumn;
    @FXML
    private TableColumn<PimsCnoteBeanProxy, BigDecimal> nettValueColumn;
    @FXML
    private TableColumn<PimsCnoteBeanProxy, String> brokSchedColumn;
    // <editor-fold defaultstate="collapsed" desc="CONSTRUCTOR">
    public PimsPerformanceTable() {
        // configureColumns dereferences every @FXML column field, and this call is the only step
        // before it that can populate them; reversing the two lines leaves the fields null and the
        // first setCellValueFactory call throws a NullPointerException.
        FXBinder.bindRootUi(this);
        configureColumns();
    }
    // </editor-fold>

    private void configureColumns() {
        // Each anonymous ObservableValueFactory maps a row to one of its properties, and the same
        // pattern repeats for every column below; a property getter that returned null would leave
        // the cell with nothing to observe.
        contractDateColumn.setCellValueFactory(new ObservableValueFactory<PimsCnoteBeanProxy, Date>() {
            @Override
            protected ObservableValue<Date> getObservableValue(PimsCnoteBeanProxy value) {
                return value.contractDateProperty();
            }
        });
        // DateCellFactory is cast to the raw Callback type so that this column's typed
        // setCellFactory accepts it; the check is unchecked, so the factory must produce cells
        // that can hold Date items.
        contractDateColumn.setCellFactory((Callback) new DateCellFactory());
        adviserCodeColumn.setCellValueFactory(new ObservableValueFactory<PimsCnoteBeanProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(PimsCnoteBeanProxy value) {
                return value.advisorCodeProperty();
            }
        });
        accountColumn.setCellValueFactory(new ObservableValueFactory<PimsCnoteBeanProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(PimsCnoteBeanProxy value) {
                // A row whose account code is null shows its option account code instead, for
                // example a null account code with an option account code of X1 shows X1. The
                // choice is made when the value is fetched, so the cell then observes only the
                // property returned here.
                return value.accountCodeProperty().get() != null ? value.accountCodeProperty() : value.optionAccountCodeProperty();
            }
        });
        contractNumberColumn.setCellValueFactory(new ObservableValueFactory<PimsCnoteBeanProxy, Long>() {
            @Override
            protected ObservableValue<Long> getObservableValue(PimsCnoteBeanProxy value) {
                return value.contractNumberProperty();
            }
        });
        contractTypeColumn.setCellValueFactory(new ObservableValueFactory<PimsCnoteBeanProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(PimsCnoteBeanProxy value) {
                return value.contractTypeProperty();
            }
        });
        // The same raw cast as the date column applies here, so BuySellCellFactory must produce
        // cells that accept the contract type String.
        contractTypeColumn.setCellFactory((Callback) new BuySellCellFactory());
        securityColumn.setCellValueFactory(new ObservableValueFactory<PimsCnoteBeanProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(PimsCnoteBeanProxy value) {
                return value.securityCodeProperty();
            }
        });
        // The units, contract number, security, adviser, account and brokerage schedule columns
        // set no cell factory, so they use the default TableColumn cell, which shows the item's
        // toString text and leaves null values blank.
        unitsColumn.setCellValueFactory(new ObservableValueFactory<PimsCnoteBeanProxy, Integer>() {
            @Override
            protected ObservableValue<Integer> getObservableValue(PimsCnoteBeanProxy value) {
                return value.contractUnitsProperty();
            }
        });
        averagePriceColumn.setCellValueFactory(new ObservableValueFactory<PimsCnoteBeanProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(PimsCnoteBeanProxy value) {
                return value.averagePriceProperty();
            }
        });
        // Each of the eight money columns gets its own BigDecimalCellFactory built with the same
        // DOLLAR_CURRENCY_FORMAT, so they all render alike; changing the argument on one line
        // changes only that column.
        averagePriceColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));
        considerationColumn.setCellValueFactory(new ObservableValueFactory<PimsCnoteBeanProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(PimsCnoteBeanProxy value) {
                return value.considerationProperty();
            }
        });
        considerationColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));
        appMoneyColumn.setCellValueFactory(new ObservableValueFactory<PimsCnoteBeanProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(PimsCnoteBeanProxy value) {
                return value.applicationMoneyProperty();
            }
        });
        appMoneyColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));
        brokerageColumn.setCellValueFactory(new ObservableValueFactory<PimsCnoteBeanProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(PimsCnoteBeanProxy value) {
                return value.brokerageProperty();
            }
        });
        brokerageColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));
        orderFeeColumn.setCellValueFactory(new ObservableValueFactory<PimsCnoteBeanProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(PimsCnoteBeanProxy value) {
                return value.orderFeeProperty();
            }
        });
        orderFeeColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));
        miscFeesColumn.setCellValueFactory(new ObservableValueFactory<PimsCnoteBeanProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(PimsCnoteBeanProxy value) {
                return value.miscChargesProperty();
            }
        });
        miscFeesColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));
        taxesColumn.setCellValueFactory(new ObservableValueFactory<PimsCnoteBeanProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(PimsCnoteBeanProxy value) {
                return value.totalTaxProperty();
            }
        });
        taxesColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));
        nettValueColumn.setCellValueFactory(new ObservableValueFactory<PimsCnoteBeanProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(PimsCnoteBeanProxy value) {
                return value.nettProperty();
            }
        });
        nettValueColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));
        // This is the last column wired. configureColumns adds no columns and sets no order or
        // width; it only supplies values and cells to the columns declared in the markup.
        brokSchedColumn.setCellValueFactory(new ObservableValueFactory<PimsCnoteBeanProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(PimsCnoteBeanProxy value) {
                return value.brokerageScheduleProperty();
            }
        });
    }

}
