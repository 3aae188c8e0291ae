/*
 * A table of an account's bank accounts, one row per GbstBankAccountProxy. The constructor binds
 * the FXML-defined columns onto this table and applies the fixed constrained resize policy. It
 * then wires each column to the matching property of the row proxy. The two balance columns render
 * BigDecimal values in the dollar currency format. The default-buy and default-sell flags appear
 * as read-only check boxes. The five text columns keep the default cells.
 */
package au.com.bravitro.trademax.client.gbst.details;

import au.com.bravitro.trademax.client.domain.gbst.GbstBankAccountProxy;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.ReadOnlyCheckBoxCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.MyTableView;

import java.math.BigDecimal;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class GbstBankAccountsTable extends MyTableView<GbstBankAccountProxy> {

    @FXML
    private TableColumn<GbstBankAccountProxy, String> bsbColumn;

    @FXML
    private TableColumn<GbstBankAccountProxy, String> accountNumberColumn;

    @FXML
    private TableColumn<GbstBankAccountProxy, String> accountNameColumn;

    @FXML
    private TableColumn<GbstBankAccountProxy, String> bankingInstitutionColumn;

    @FXML
    private TableColumn<GbstBankAccountProxy, String> descriptionColumn;

    @FXML
    private TableColumn<GbstBankAccountProxy, BigDecimal> availableBalanceColumn;

    @FXML
    private TableColumn<GbstBankAccountProxy, BigDecimal> ledgerBalanceColumn;

    @FXML
    private TableColumn<GbstBankAccountProxy, Boolean> defaultBuyColumn;

    @FXML
    private TableColumn<GbstBankAccountProxy, Boolean> defaultSellColumn;

    public GbstBankAccountsTable() {
        // Must run before configureColumns, which dereferences the @FXML column fields this call
        // fills.
        FXBinder.bindRootUi(this);
        // The shared resize-policy instance is passed through a raw Callback cast to fit
        // setColumnResizePolicy's parameter type.
        setColumnResizePolicy((Callback) FixedConstrainedResizePolicy.getInstance());
        configureColumns();
    }

    private void configureColumns() {
        // Each value factory is built from a proxy getter reference, so a cell shows the row
        // proxy's property for that column.
        bsbColumn.setCellValueFactory(ObservableValueFactory.create(GbstBankAccountProxy::bsbProperty));
        accountNumberColumn.setCellValueFactory(ObservableValueFactory.create(GbstBankAccountProxy::accountNumberProperty));
        accountNameColumn.setCellValueFactory(ObservableValueFactory.create(GbstBankAccountProxy::accountNameProperty));
        bankingInstitutionColumn.setCellValueFactory(ObservableValueFactory.create(GbstBankAccountProxy::bankingInstitutionProperty));
        descriptionColumn.setCellValueFactory(ObservableValueFactory.create(GbstBankAccountProxy::descriptionProperty));
        availableBalanceColumn.setCellValueFactory(ObservableValueFactory.create(GbstBankAccountProxy::availableBalanceProperty));
        // The value factory supplies the BigDecimal, and this cell factory formats it as dollars
        // for display. The ledger balance column below is set up the same way.
        availableBalanceColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));
        ledgerBalanceColumn.setCellValueFactory(ObservableValueFactory.create(GbstBankAccountProxy::ledgerBalanceProperty));
        ledgerBalanceColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));
        defaultBuyColumn.setCellValueFactory(ObservableValueFactory.create(GbstBankAccountProxy::defaultBuyProperty));
        // The Boolean flag is shown as a check box the user cannot toggle. The raw Callback cast
        // lets the factory fit the Boolean-typed column. Default sell follows the same pattern.
        defaultBuyColumn.setCellFactory((Callback) new ReadOnlyCheckBoxCellFactory());
        defaultSellColumn.setCellValueFactory(ObservableValueFactory.create(GbstBankAccountProxy::defaultSellProperty));
        defaultSellColumn.setCellFactory((Callback) new ReadOnlyCheckBoxCellFactory());
    }

}
