/*
 * Displays equity transaction rows in a ten-column table, set up in the same order as the bank
 * account table: FXBinder.bindRootUi runs first, then configureColumns attaches to each column a
 * cell value factory that returns one property of the PimsEquityTransactionProxy row. In place of
 * an external post code it shows a ledger source string, and it adds due and trust amounts. Its
 * four BigDecimal columns each get their own BigDecimalCellFactory, and its one date column uses a
 * DateCellFactory. The string and integer columns use the default cells.
 */
package au.com.bravitro.trademax.client.widget.pims.txns.table;

import au.com.bravitro.trademax.client.domain.pims.PimsEquityTransactionProxy;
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
 * The row type is PimsEquityTransactionProxy, and each column's second type argument must match
 * the type its property getter returns.
 */
public class PimsEquityTransactionTable extends MyTableView<PimsEquityTransactionProxy> {

    @FXML
    private TableColumn<PimsEquityTransactionProxy, String> equityCurrencyCodeColumn;
    @FXML
    private TableColumn<PimsEquityTransactionProxy, Integer> equityLedgerLineColumn;
    @FXML
    private TableColumn<PimsEquityTransactionProxy, Date> equityLedgerDateColumn;
    @FXML
    private TableColumn<PimsEquityTransactionProxy, String> equityLedgerSourceColumn;
    @FXML
    private TableColumn<PimsEquityTransactionProxy, String> equityReferenceColumn;
    @FXML
    private TableColumn<PimsEquityTransactionProxy, String> equityDescriptionColumn;
    @FXML
    private TableColumn<PimsEquityTransactionProxy, BigDecimal> equityValueColumn;
    @FXML
    private TableColumn<PimsEquityTransactionProxy, BigDecimal> equityDueColumn;
    @FXML
    private TableColumn<PimsEquityTransactionProxy, BigDecimal> equityTrustColumn;
    @FXML
    private TableColumn<PimsEquityTransactionProxy, BigDecimal> equityBalanceColumn;

    public PimsEquityTransactionTable() {
        // Comes before configureColumns because that method dereferences all ten column fields.
        FXBinder.bindRootUi(this);
        this.configureColumns();
    }

    /**
     * Configures columns in the order the fields are declared. That order has no effect on the
     * layout, which setCellValueFactory and setCellFactory do not touch.
     */
    private void configureColumns() {
        this.equityCurrencyCodeColumn.setCellValueFactory(
                new ObservableValueFactory<PimsEquityTransactionProxy, String>() {

                    @Override
                    protected ObservableValue<String> getObservableValue(
                            PimsEquityTransactionProxy value) {
                        return value.currencyCodeProperty();
                    }
                });
        this.equityLedgerLineColumn.setCellValueFactory(
                new ObservableValueFactory<PimsEquityTransactionProxy, Integer>() {

                    @Override
                    protected ObservableValue<Integer> getObservableValue(
                            PimsEquityTransactionProxy value) {
                        // The Integer ledger line has no cell factory, so the default cell draws
                        // it.
                        return value.ledgerLineProperty();
                    }
                });
        this.equityLedgerDateColumn.setCellValueFactory(
                new ObservableValueFactory<PimsEquityTransactionProxy, Date>() {

                    @Override
                    protected ObservableValue<Date> getObservableValue(
                            PimsEquityTransactionProxy value) {
                        return value.ledgerDateProperty();
                    }
                });
        // Uses the same raw Callback cast and pattern as the bank account table's date column, so
        // dates look alike in both tables.
        this.equityLedgerDateColumn.setCellFactory((Callback) new DateCellFactory("dd MMM yyyy"));
        this.equityLedgerSourceColumn.setCellValueFactory(
                new ObservableValueFactory<PimsEquityTransactionProxy, String>() {

                    @Override
                    protected ObservableValue<String> getObservableValue(
                            PimsEquityTransactionProxy value) {
                        // Ledger source is a String column and keeps the default cell.
                        return value.ledgerSourceProperty();
                    }
                });
        this.equityReferenceColumn.setCellValueFactory(
                new ObservableValueFactory<PimsEquityTransactionProxy, String>() {

                    @Override
                    protected ObservableValue<String> getObservableValue(
                            PimsEquityTransactionProxy value) {
                        return value.referenceProperty();
                    }
                });
        this.equityDescriptionColumn.setCellValueFactory(
                new ObservableValueFactory<PimsEquityTransactionProxy, String>() {

                    @Override
                    protected ObservableValue<String> getObservableValue(
                            PimsEquityTransactionProxy value) {
                        return value.descriptionProperty();
                    }
                });
        this.equityValueColumn.setCellValueFactory(
                new ObservableValueFactory<PimsEquityTransactionProxy, BigDecimal>() {

                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(
                            PimsEquityTransactionProxy value) {
                        return value.valueProperty();
                    }
                });
        // From here on, each BigDecimal column gets a new BigDecimalCellFactory right after its
        // value factory. A column left without one would fall back to the default cell.
        this.equityValueColumn.setCellFactory(new BigDecimalCellFactory());

        this.equityDueColumn.setCellValueFactory(
                new ObservableValueFactory<PimsEquityTransactionProxy, BigDecimal>() {

                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(
                            PimsEquityTransactionProxy value) {
                        // A null row would throw in any of these overrides, as each one
                        // dereferences value without a check.
                        return value.dueProperty();
                    }
                });
        this.equityDueColumn.setCellFactory(new BigDecimalCellFactory());

        this.equityTrustColumn.setCellValueFactory(
                new ObservableValueFactory<PimsEquityTransactionProxy, BigDecimal>() {

                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(
                            PimsEquityTransactionProxy value) {
                        return value.trustProperty();
                    }
                });
        this.equityTrustColumn.setCellFactory(new BigDecimalCellFactory());

        this.equityBalanceColumn.setCellValueFactory(
                new ObservableValueFactory<PimsEquityTransactionProxy, BigDecimal>() {

                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(
                            PimsEquityTransactionProxy value) {
                        return value.balanceProperty();
                    }
                });
        // Balance is the last column configured, so once this returns the constructor has a fully
        // wired table.
        this.equityBalanceColumn.setCellFactory(new BigDecimalCellFactory());
    }
}
