/*
 * Table of Summit transactions whose columns are declared in FXML. The constructor loads that UI
 * into this table through FXBinder.bindRootUi, and configureColumns then maps each column to a
 * property of SummitTransactionProxy and sets how dates and amounts are shown. The financial
 * widget takes two of these by name, one for open and one for completed transactions, and fills
 * each with a sorted list.
 */
package au.com.bravitro.trademax.client.summit.fiancial;

import au.com.bravitro.trademax.client.domain.summit.SummitTransactionProxy;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.MyTableView;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Date;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;

public class SummitTransactionSumaryTable extends
        MyTableView<SummitTransactionProxy> {
    @FXML
    private TableColumn<SummitTransactionProxy, Date> transactionDateColumn;
    @FXML
    private TableColumn<SummitTransactionProxy, String> transactionIdColumn;
    @FXML
    private TableColumn<SummitTransactionProxy, String> securityCodeColumn;
    @FXML
    private TableColumn<SummitTransactionProxy, String> exchangeCodeColumn;
    @FXML
    private TableColumn<SummitTransactionProxy, BigDecimal> transactionValueColumn;
    @FXML
    private TableColumn<SummitTransactionProxy, Date> transactionSettlementDateColumn;
    @FXML
    private TableColumn<SummitTransactionProxy, BigDecimal> transactionOpenAmountColumn;
    @FXML
    private TableColumn<SummitTransactionProxy, String> transactionDetailsColumn;

    /**
     * Constructor.
     */
    public SummitTransactionSumaryTable() {
        super();
        // Must run before configureColumns, which uses the @FXML column fields that this call
        // fills.
        FXBinder.bindRootUi(this);
        configureColumns();
    }

    private void configureColumns() {
        // Value factories return the proxy's observable properties, so a cell updates when that
        // transaction property changes.
        transactionDateColumn.setCellValueFactory(data -> data
                .getValue().transactionDateProperty());
        // The ID column shows the reference property, and the open amount column further down
        // shows the opening balance property.
        transactionIdColumn.setCellValueFactory(data -> data
                .getValue().referenceProperty());
        securityCodeColumn.setCellValueFactory(data -> data
                .getValue().securityCodeProperty());
        exchangeCodeColumn.setCellValueFactory(data -> data
                .getValue().exchangeCodeProperty());
        transactionValueColumn.setCellValueFactory(data -> data
                .getValue().amountProperty());
        transactionSettlementDateColumn.setCellValueFactory(data -> data
                .getValue().settlementDateProperty());
        transactionOpenAmountColumn
                .setCellValueFactory(data -> data
                        .getValue().openingBalanceProperty());
        transactionDetailsColumn.setCellValueFactory(data -> data
                .getValue().descriptionProperty());
        
        // Both date columns use day/month/year format and both amount columns use the default
        // locale's currency format; the ID, code and details columns keep the default cells.
        transactionDateColumn.setCellFactory(new DateCellFactory(
                "dd/MM/yyyy"));
        
        transactionValueColumn
                .setCellFactory(new BigDecimalCellFactory(
                        NumberFormat.getCurrencyInstance()));
        transactionSettlementDateColumn
                .setCellFactory(new DateCellFactory(
                        "dd/MM/yyyy"));
        transactionOpenAmountColumn
                .setCellFactory(new BigDecimalCellFactory(
                        NumberFormat.getCurrencyInstance()));
    }
}
