/*
 * Displays option transaction rows in a six-column table, in the same order as the other
 * transaction tables: FXBinder.bindRootUi first, then configureColumns. Unlike the equity and bank
 * account tables, it has no currency, ledger line or balance columns. It shows a posting date and
 * a value date, both through DateCellFactory, three strings with default cells, and one amount
 * through BigDecimalCellFactory. Each cell value factory returns one property of the
 * PimsOptionTransactionProxy row.
 */
package au.com.bravitro.trademax.client.widget.pims.txns.table;

import au.com.bravitro.trademax.client.domain.pims.PimsOptionTransactionProxy;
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
 * The row type is PimsOptionTransactionProxy, and two of the six columns carry Date values.
 */
public class PimsOptionTransactionTable extends MyTableView<PimsOptionTransactionProxy> {

    @FXML
    private TableColumn<PimsOptionTransactionProxy, Date> optionPostingDateColumn;
    @FXML
    private TableColumn<PimsOptionTransactionProxy, Date> optionValueDateColumn;
    @FXML
    private TableColumn<PimsOptionTransactionProxy, String> optionPostCodeColumn;
    @FXML
    private TableColumn<PimsOptionTransactionProxy, String> optionPostDescriptionColumn;
    @FXML
    private TableColumn<PimsOptionTransactionProxy, String> optionExtraDescriptionColumn;
    @FXML
    private TableColumn<PimsOptionTransactionProxy, BigDecimal> optionAmountColumn;

    public PimsOptionTransactionTable() {
        // Must come before configureColumns, which dereferences all six @FXML column fields.
        FXBinder.bindRootUi(this);
        this.configureColumns();
    }

    private void configureColumns() {
        this.optionPostingDateColumn.setCellValueFactory(
                new ObservableValueFactory<PimsOptionTransactionProxy, Date>() {
                    @Override
                    protected ObservableValue<Date> getObservableValue(
                            PimsOptionTransactionProxy value) {
                        return value.postingDateProperty();
                    }
                });
        // Each date column gets its own DateCellFactory instance, created with the same pattern
        // and passed through a raw Callback cast so the Date column accepts it.
        this.optionPostingDateColumn.setCellFactory((Callback) new DateCellFactory("dd MMM yyyy"));
        this.optionValueDateColumn.setCellValueFactory(
                new ObservableValueFactory<PimsOptionTransactionProxy, Date>() {
                    @Override
                    protected ObservableValue<Date> getObservableValue(
                            PimsOptionTransactionProxy value) {
                        return value.valueDateProperty();
                    }
                });
        // The value date uses the same pattern as the posting date.
        this.optionValueDateColumn.setCellFactory((Callback) new DateCellFactory("dd MMM yyyy"));
        this.optionPostCodeColumn.setCellValueFactory(
                new ObservableValueFactory<PimsOptionTransactionProxy, String>() {

                    @Override
                    protected ObservableValue<String> getObservableValue(
                            PimsOptionTransactionProxy value) {
                        // Post code, post description and extra description are String columns
                        // with no cell factory, so they use the default cell.
                        return value.postCodeProperty();
                    }
                });
        this.optionPostDescriptionColumn.setCellValueFactory(
                new ObservableValueFactory<PimsOptionTransactionProxy, String>() {

                    @Override
                    protected ObservableValue<String> getObservableValue(
                            PimsOptionTransactionProxy value) {
                        return value.postDescriptionProperty();
                    }
                });
        this.optionExtraDescriptionColumn.setCellValueFactory(
                new ObservableValueFactory<PimsOptionTransactionProxy, String>() {

                    @Override
                    protected ObservableValue<String> getObservableValue(
                            PimsOptionTransactionProxy value) {
                        return value.extraDescriptionProperty();
                    }
                });
        this.optionAmountColumn.setCellValueFactory(
                new ObservableValueFactory<PimsOptionTransactionProxy, BigDecimal>() {

                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(
                            PimsOptionTransactionProxy value) {
                        // A null row would throw here, as the override dereferences value without
                        // a check.
                        return value.amountProperty();
                    }
                });
        // Amount is the only numeric column, so this is the table's single BigDecimalCellFactory.
        this.optionAmountColumn.setCellFactory(new BigDecimalCellFactory());
    }
}
