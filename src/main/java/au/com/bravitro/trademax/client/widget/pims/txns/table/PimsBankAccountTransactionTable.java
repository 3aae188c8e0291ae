/*
 * Displays bank account transaction rows in a table whose eight columns are @FXML fields wired up
 * by the constructor. The constructor first passes the table to FXBinder.bindRootUi and then calls
 * configureColumns, which gives every column a cell value factory that reads one property of the
 * row's proxy. The ledger date column gets a DateCellFactory, and the value and balance columns
 * each get a BigDecimalCellFactory. The currency, ledger line, post code, reference and
 * description columns keep the default TableColumn cell.
 */
package au.com.bravitro.trademax.client.widget.pims.txns.table;

import au.com.bravitro.trademax.client.domain.pims.PimsBankAccountTransactionProxy;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.MyTableView;

import java.math.BigDecimal;
import java.util.Date;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Each column's second type argument has to match the type of the proxy property its factory
 * returns, for example Integer for the ledger line.
 */
public class PimsBankAccountTransactionTable extends MyTableView<PimsBankAccountTransactionProxy> {

    @FXML
    private TableColumn<PimsBankAccountTransactionProxy, String> currencyCodeColumn;
    @FXML
    private TableColumn<PimsBankAccountTransactionProxy, Integer> ledgerLineColumn;
    @FXML
    private TableColumn<PimsBankAccountTransactionProxy, Date> ledgerDateColumn;
    @FXML
    private TableColumn<PimsBankAccountTransactionProxy, String> extPostCodeColumn;
    @FXML
    private TableColumn<PimsBankAccountTransactionProxy, String> referenceColumn;
    @FXML
    private TableColumn<PimsBankAccountTransactionProxy, String> descriptionColumn;
    @FXML
    private TableColumn<PimsBankAccountTransactionProxy, BigDecimal> valueColumn;
    @FXML
    private TableColumn<PimsBankAccountTransactionProxy, BigDecimal> balanceColumn;

    public PimsBankAccountTransactionTable() {
        // Has to run before configureColumns, because that method dereferences every column field
        // and would throw a NullPointerException on any that is still null.
        FXBinder.bindRootUi(this);
        configureColumns();
    }

    /**
     * Builds one anonymous ObservableValueFactory per column, and each override only maps a row to
     * one of its properties. Adding a column therefore means adding a field and one more block
     * like these.
     */
    private void configureColumns() {
        this.currencyCodeColumn.setCellValueFactory(
                new ObservableValueFactory<PimsBankAccountTransactionProxy, String>() {

                    @Override
                    protected ObservableValue<String> getObservableValue(
                            PimsBankAccountTransactionProxy value) {
                        // The property object is returned rather than its current value, so the
                        // column receives an observable value. A null row would throw here.
                        return value.currencyCodeProperty();
                    }
                });
        this.ledgerLineColumn.setCellValueFactory(
                new ObservableValueFactory<PimsBankAccountTransactionProxy, Integer>() {

                    @Override
                    protected ObservableValue<Integer> getObservableValue(
                            PimsBankAccountTransactionProxy value) {
                        // No cell factory is set for this column, so the Integer is shown by the
                        // default TableColumn cell.
                        return value.ledgerLineProperty();
                    }
                });

        this.ledgerDateColumn.setCellValueFactory(
                new ObservableValueFactory<PimsBankAccountTransactionProxy, Date>() {
                    @Override
                    protected ObservableValue<Date> getObservableValue(
                            PimsBankAccountTransactionProxy value) {
                        return value.ledgerDateProperty();
                    }
                });
        // The raw Callback cast lets DateCellFactory be accepted as the cell factory of a Date
        // column whatever generic type it declares. The pattern string goes to that factory.
        this.ledgerDateColumn.setCellFactory((Callback) new DateCellFactory("dd MMM yyyy"));

        this.extPostCodeColumn.setCellValueFactory(
                new ObservableValueFactory<PimsBankAccountTransactionProxy, String>() {

                    @Override
                    protected ObservableValue<String> getObservableValue(
                            PimsBankAccountTransactionProxy value) {
                        return value.extPostCodeProperty();
                    }
                });
        this.referenceColumn.setCellValueFactory(
                new ObservableValueFactory<PimsBankAccountTransactionProxy, String>() {

                    @Override
                    protected ObservableValue<String> getObservableValue(
                            PimsBankAccountTransactionProxy value) {
                        return value.referenceProperty();
                    }
                });
        this.descriptionColumn.setCellValueFactory(
                new ObservableValueFactory<PimsBankAccountTransactionProxy, String>() {

                    @Override
                    protected ObservableValue<String> getObservableValue(
                            PimsBankAccountTransactionProxy value) {
                        return value.descriptionProperty();
                    }
                });
        this.valueColumn.setCellValueFactory(
                new ObservableValueFactory<PimsBankAccountTransactionProxy, BigDecimal>() {

                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(
                            PimsBankAccountTransactionProxy value) {
                        return value.valueProperty();
                    }
                });

        // Value and balance each receive their own BigDecimalCellFactory instance instead of
        // sharing one.
        this.valueColumn.setCellFactory(new BigDecimalCellFactory());

        this.balanceColumn.setCellValueFactory(
                new ObservableValueFactory<PimsBankAccountTransactionProxy, BigDecimal>() {

                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(
                            PimsBankAccountTransactionProxy value) {
                        return value.balanceProperty();
                    }
                });
        this.balanceColumn.setCellFactory(new BigDecimalCellFactory());
    }
}
