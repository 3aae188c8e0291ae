/*
 * Shows a "Net Equity" risk exposure table of ExposureSummaryRow items, with six currency columns
 * that each have a footer total, and can export the rows as a string table. The constructor loads
 * the FXML, configures every column, then attaches the footers to the six sum properties. Callers
 * supply rows through setData and must then call updateSums, because neither the footers nor the
 * export totals recompute by themselves. setSelections binds two external flags that decide
 * whether the Total Holdings and Linked Accounts columns use the plain or the faded cell factory.
 * Each switch redraws the table. getStringTableGenerator builds its totals row from the sums as
 * they stand at the time of the call.
 */
package au.com.bravitro.trademax.client.widget.risk.exposure;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeIdProxy;
import au.com.bravitro.trademax.client.domain.BranchIdProxy;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.ColoredBigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.style.Styles;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.TableViewFooterWidget;
import au.com.bravitro.trademax.client.support.table.TableViewHeaderUtil;
import au.com.bravitro.trademax.client.support.table.export.CallbackBasedStringTableGenerator;
import au.com.bravitro.trademax.client.widget.risk.shared.ExposureSummaryRow;
import au.com.bravitro.trademax.client.widget.risk.shared.cells.AccountIdCell;
import au.com.bravitro.trademax.client.widget.risk.shared.cells.AdviserCodeIdCell;
import au.com.bravitro.trademax.client.widget.risk.shared.cells.BranchIdCell;

import com.dionglobal.trademax.common.util.BigDecimalUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

import javax.annotation.Nonnull;

/**
 * View table of 'Net Equity' view.
 */
@SuppressWarnings("unchecked")
public class ExposureNetEquityViewTable extends TableViewFooterWidget<ExposureSummaryRow> {

    /**
     * FXML-injected columns. initTableColumns dereferences every one of them, so the constructor
     * must run FXBinder.bindRootUi before it. Both organisationColumn and accountNumberColumn read
     * the same accountIdProperty and show different parts of it.
     */
    @FXML private TableColumn<ExposureSummaryRow, AccountIdProxy> organisationColumn;
    @FXML private TableColumn<ExposureSummaryRow, BranchIdProxy> branchColumn;
    @FXML private TableColumn<ExposureSummaryRow, AdviserCodeIdProxy> adviserCodeColumn;
    @FXML private TableColumn<ExposureSummaryRow, AccountIdProxy> accountNumberColumn;
    @FXML private TableColumn<ExposureSummaryRow, String> accountNameColumn;
    @FXML private TableColumn<ExposureSummaryRow, BigDecimal> ledgerBalanceColumn;
    @FXML private TableColumn<ExposureSummaryRow, BigDecimal> openTradeEquityColumn;
    @FXML private TableColumn<ExposureSummaryRow, BigDecimal> netOptionValueColumn;
    @FXML private TableColumn<ExposureSummaryRow, BigDecimal> totalHoldingsColumn;
    @FXML private TableColumn<ExposureSummaryRow, BigDecimal> linkedAccountsColumn;
    @FXML private TableColumn<ExposureSummaryRow, BigDecimal> netLiquidatingValueColumn;

    /**
     * Totals displayed in the column footers and copied into the export totals row. They start at
     * zero, so footers show zero until updateSums runs.
     */
    private final SimpleObjectProperty<BigDecimal> ledgerBalanceSum = new SimpleObjectProperty<>(BigDecimal.ZERO);
    private final SimpleObjectProperty<BigDecimal> openTradeEquitySum = new SimpleObjectProperty<>(BigDecimal.ZERO);
    private final SimpleObjectProperty<BigDecimal> netOptionValueSum = new SimpleObjectProperty<>(BigDecimal.ZERO);
    private final SimpleObjectProperty<BigDecimal> totalHoldingsSum = new SimpleObjectProperty<>(BigDecimal.ZERO);
    private final SimpleObjectProperty<BigDecimal> linkedAccountsSum = new SimpleObjectProperty<>(BigDecimal.ZERO);
    private final SimpleObjectProperty<BigDecimal> netLiquidatingValueSum = new SimpleObjectProperty<>(BigDecimal.ZERO);

    /**
     * Both factories are single shared instances. The selection listeners swap columns between
     * them by reference, and the faded one only adds the "table-view-column-faded" style class on
     * top of the same currency format.
     */
    private final BigDecimalCellFactory<ExposureSummaryRow> plainCurrencyCellFactory
            = new BigDecimalCellFactory<>(Formats.RISK_CURRENCY_FORMAT);
    private final BigDecimalCellFactory<ExposureSummaryRow> fadedCellFactory
            = new BigDecimalCellFactory<>(Formats.RISK_CURRENCY_FORMAT, "table-view-column-faded");

    /**
     * Local mirrors of the caller's selection flags, filled by setSelections. They start false,
     * which matches Total Holdings and Linked Accounts being given fadedCellFactory in
     * initTableColumns.
     */
    private final BooleanProperty includeTotalHolding = new SimpleBooleanProperty();
    private final BooleanProperty includeLinkedAccountsSelection = new SimpleBooleanProperty();

    /**
     * Constructs new table view for 'Net Equity' view.
     */
    public ExposureNetEquityViewTable() {
        // This has to run first, because the @FXML columns used in initTableColumns and in the
        // footers are null until the FXML is bound.
        FXBinder.bindRootUi(this);
        initTableColumns();
        // The header and resize-policy setup comes after initTableColumns, so it applies to the
        // columns in their configured state.
        TableViewHeaderUtil.makeAllColumnHeadersWrappable(getTableView());
        getTableView().setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
        getTableView().getStyleClass().add("table-view-with-border");
        // Each footer is tied to one sum property. Later setValue calls in updateSums reach the
        // footer without the table being rebuilt.
        addDefaultFooter(ledgerBalanceColumn, ledgerBalanceSum, Formats.RISK_CURRENCY_FORMAT);
        addDefaultFooter(openTradeEquityColumn, openTradeEquitySum, Formats.RISK_CURRENCY_FORMAT);
        addDefaultFooter(netOptionValueColumn, netOptionValueSum, Formats.RISK_CURRENCY_FORMAT);
        addDefaultFooter(totalHoldingsColumn, totalHoldingsSum, Formats.RISK_CURRENCY_FORMAT);
        addDefaultFooter(linkedAccountsColumn, linkedAccountsSum, Formats.RISK_CURRENCY_FORMAT);
        addDefaultFooter(netLiquidatingValueColumn, netLiquidatingValueSum, Formats.RISK_CURRENCY_FORMAT);
    }

    /**
     * Sets flags defining which columns are selected and which columns are 'faded'.
     *
     * @param includeTotalHolding flag indicating if 'Total Holdings' column should be presented as being 'selected'.
     * @param includeLinkedAccountsSelection flag indicating if 'Linked Accounts' column should be presented as being
     *                                       'selected'.
     */
    public void setSelections(BooleanProperty includeTotalHolding, BooleanProperty includeLinkedAccountsSelection) {
        // Binding replaces any earlier binding on these properties. If the source value differs
        // from the current one, the listeners added in initTableColumns fire at once and swap the
        // cell factory. For example, binding to a true flag switches Total Holdings to the plain
        // factory immediately.
        this.includeTotalHolding.bind(includeTotalHolding);
        this.includeLinkedAccountsSelection.bind(includeLinkedAccountsSelection);
    }

    /**
     * Redraws content of the table by resetting and then restoring row set.
     */
    private void redrawTable() {

        // A copy is taken because clear() empties the live item list that the rows are restored
        // from.
        List<ExposureSummaryRow> items = new ArrayList<>(getItems());
        getItems().clear();

        // Laying out while the list is empty lets the table drop its existing cells. When the rows
        // come back, they are rendered again through whichever cell factory is now set.
        getTableView().layout();

        getItems().setAll(items);
    }

    /**
     * Manually and explicitly updates totals of all columns which present sum on their footers.
     */
    public void updateSums() {

        // These locals shadow the property fields of the same names, so the final assignments use
        // this. to reach the fields.
        BigDecimal ledgerBalanceSum = BigDecimal.ZERO;
        BigDecimal openTradeEquitySum = BigDecimal.ZERO;
        BigDecimal netOptionValueSum = BigDecimal.ZERO;
        BigDecimal totalHoldingsSum = BigDecimal.ZERO;
        BigDecimal linkedAccountsSum = BigDecimal.ZERO;
        BigDecimal netLiquidatingValueSum = BigDecimal.ZERO;

        // Each row value is added through BigDecimalUtils.nullSafeAdd. For example, ledger
        // balances of 100.50 and -20.25 give a footer of 80.25. An empty item list leaves every
        // sum at zero.
        for (ExposureSummaryRow exposureSummaryRow : getItems()) {
            ledgerBalanceSum = BigDecimalUtils.nullSafeAdd(ledgerBalanceSum, exposureSummaryRow.ledgerBalanceProperty().getValue());
            // Open Trade Equity is summed from variationMarginProperty, and Net Option Value from
            // premiumMarginProperty below. This matches what those columns display.
            openTradeEquitySum = BigDecimalUtils.nullSafeAdd(openTradeEquitySum, exposureSummaryRow.variationMarginProperty().getValue());
            netOptionValueSum = BigDecimalUtils.nullSafeAdd(netOptionValueSum, exposureSummaryRow.premiumMarginProperty().getValue());
            totalHoldingsSum = BigDecimalUtils.nullSafeAdd(totalHoldingsSum, exposureSummaryRow.totalHoldingsProperty().getValue());
            linkedAccountsSum = BigDecimalUtils.nullSafeAdd(linkedAccountsSum, exposureSummaryRow.linkedAccountsProperty().getValue());
            // Net Liquidating Value is summed from totalEquityProperty, the same property its
            // column shows.
            netLiquidatingValueSum = BigDecimalUtils.nullSafeAdd(netLiquidatingValueSum, exposureSummaryRow.totalEquityProperty().getValue());
        }

        // The footers update only here, after the loop finishes, so a footer never shows a partial
        // total.
        this.ledgerBalanceSum.setValue(ledgerBalanceSum);
        this.openTradeEquitySum.setValue(openTradeEquitySum);
        this.netOptionValueSum.setValue(netOptionValueSum);
        this.totalHoldingsSum.setValue(totalHoldingsSum);
        this.linkedAccountsSum.setValue(linkedAccountsSum);
        this.netLiquidatingValueSum.setValue(netLiquidatingValueSum);
    }

    /**
     * Sets data rows for the table. Previous data is cleared.
     *
     * @param rows new data rows to replace old.
     */
    public void setData(List<ExposureSummaryRow> rows) {
        // This only replaces the rows. The footer sums and any later export totals keep their old
        // values until updateSums is called.
        getItems().setAll(rows);
    }

    private void initTableColumns() {

        // Every column uses ObservableValueFactory to hand the row's property straight to the
        // cell, so cells follow later changes to that property.
        organisationColumn.setCellValueFactory(new ObservableValueFactory<ExposureSummaryRow, AccountIdProxy>() {
            @Override
            protected ObservableValue<AccountIdProxy> getObservableValue(ExposureSummaryRow value) {
                return value.accountIdProperty();
            }
        });

        // Shows only the organisation code of the account id. updateItemNotEmpty is given a
        // @Nonnull value, so empty cells are handled by AbstractTableCell.
        organisationColumn.setCellFactory(column -> new AbstractTableCell<ExposureSummaryRow, AccountIdProxy>() {
            @Override
            protected void updateItemNotEmpty(@Nonnull AccountIdProxy accountIdProxy) {
                setText(accountIdProxy.getOrganisationCode());
            }
        });

        Styles.alignHeaderLeft(organisationColumn);

        branchColumn.setCellValueFactory(new ObservableValueFactory<ExposureSummaryRow, BranchIdProxy>() {
            @Override
            protected ObservableValue<BranchIdProxy> getObservableValue(ExposureSummaryRow value) {
                return value.branchIdProperty();
            }
        });
        branchColumn.setCellFactory(column -> new BranchIdCell<>());
        // Sorting compares the branch code string rather than the proxy object itself. The adviser
        // and account number columns below do the same with their own codes.
        branchColumn.setComparator(Comparator.comparing(BranchIdProxy::getBranchCode));
        Styles.alignHeaderLeft(branchColumn);

        adviserCodeColumn.setCellValueFactory(new ObservableValueFactory<ExposureSummaryRow, AdviserCodeIdProxy>() {
            @Override
            protected ObservableValue<AdviserCodeIdProxy> getObservableValue(ExposureSummaryRow value) {
                return value.adviserCodeIdProperty();
            }
        });
        adviserCodeColumn.setCellFactory(column -> new AdviserCodeIdCell<>());
        adviserCodeColumn.setComparator(Comparator.comparing(AdviserCodeIdProxy::getAdviserCode));
        Styles.alignHeaderLeft(adviserCodeColumn);

        accountNumberColumn.setCellValueFactory(new ObservableValueFactory<ExposureSummaryRow, AccountIdProxy>() {
            @Override
            protected ObservableValue<AccountIdProxy> getObservableValue(ExposureSummaryRow value) {
                return value.accountIdProperty();
            }
        });

        accountNumberColumn.setCellFactory(column -> new AccountIdCell<>());
        accountNumberColumn.setComparator(Comparator.comparing(AccountIdProxy::getAccountNumber));
        Styles.alignHeaderLeft(accountNumberColumn);

        // The account name column sets no cell factory, so it keeps the table's default rendering
        // of the String.
        accountNameColumn.setCellValueFactory(new ObservableValueFactory<ExposureSummaryRow, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(ExposureSummaryRow value) {
                return value.accountNameProperty();
            }
        });

        Styles.alignHeaderLeft(accountNameColumn);

        ledgerBalanceColumn.setCellValueFactory(new ObservableValueFactory<ExposureSummaryRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(ExposureSummaryRow value) {
                return value.ledgerBalanceProperty();
            }
        });

        // Ledger Balance, Open Trade Equity and Net Option Value always use the plain factory.
        // Only Total Holdings and Linked Accounts are switched by the selection flags.
        ledgerBalanceColumn.setCellFactory(plainCurrencyCellFactory);
        Styles.alignHeaderRight(ledgerBalanceColumn);

        openTradeEquityColumn.setCellValueFactory(new ObservableValueFactory<ExposureSummaryRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(ExposureSummaryRow value) {
                return value.variationMarginProperty();
            }
        });

        openTradeEquityColumn.setCellFactory(plainCurrencyCellFactory);
        Styles.alignHeaderRight(openTradeEquityColumn);

        netOptionValueColumn.setCellValueFactory(new ObservableValueFactory<ExposureSummaryRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(ExposureSummaryRow value) {
                return value.premiumMarginProperty();
            }
        });

        netOptionValueColumn.setCellFactory(plainCurrencyCellFactory);
        Styles.alignHeaderRight(netOptionValueColumn);

        totalHoldingsColumn.setCellValueFactory(new ObservableValueFactory<ExposureSummaryRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(ExposureSummaryRow value) {
                return value.totalHoldingsProperty();
            }
        });

        // Starts faded to match includeTotalHolding's initial false. The listener at the end of
        // this method switches it when the flag changes.
        totalHoldingsColumn.setCellFactory(fadedCellFactory);
        Styles.alignHeaderRight(totalHoldingsColumn);

        linkedAccountsColumn.setCellValueFactory(new ObservableValueFactory<ExposureSummaryRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(ExposureSummaryRow value) {
                return value.linkedAccountsProperty();
            }
        });

        linkedAccountsColumn.setCellFactory(fadedCellFactory);
        Styles.alignHeaderRight(linkedAccountsColumn);

        netLiquidatingValueColumn.setCellValueFactory(new ObservableValueFactory<ExposureSummaryRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(ExposureSummaryRow value) {
                return value.totalEquityProperty();
            }
        });

        // Unlike the other currency columns, this one uses a coloured factory with the
        // "riskquantity" style, and it is never swapped by a selection flag.
        netLiquidatingValueColumn.setCellFactory(new ColoredBigDecimalCellFactory(Formats.RISK_CURRENCY_FORMAT,
                "riskquantity"));
        Styles.alignHeaderRight(netLiquidatingValueColumn);

        // The listeners are registered here, before setSelections can bind the flags, so the first
        // binding that changes a value is already reflected in the cell factory. Changing the
        // factory alone is followed by redrawTable, so the visible rows pick up the new style.
        includeTotalHolding.addListener((observable, oldValue, value) -> {
            totalHoldingsColumn.setCellFactory(value ? plainCurrencyCellFactory : fadedCellFactory);
            redrawTable();
        });
        includeLinkedAccountsSelection.addListener((observable, oldValue, value) -> {
            linkedAccountsColumn.setCellFactory(value ? plainCurrencyCellFactory : fadedCellFactory);
            redrawTable();
        });
    }

    /**
     * Gets a string table generator for this table view.
     *
     * @return a table generator.
     */
    public CallbackBasedStringTableGenerator<ExposureSummaryRow> getStringTableGenerator() {

        // The three lists are parallel by index: each column adds one header, one value callback
        // and one totals entry. Adding a column means appending to all three in the same place.
        List<Callback<ExposureSummaryRow, Object>> callbacks = new ArrayList<>();
        List<String> headers = new ArrayList<>();
        List<Object> totalsRow = new ArrayList<>();

        // Text columns get an empty string in the totals row. Only the six currency columns carry
        // a sum there.
        headers.add("Org");
        callbacks.add(new Callback<ExposureSummaryRow, Object>() {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow) {
                // The export reads the same row properties as the on-screen columns, but it
                // returns the raw code or value rather than a formatted cell text.
                return exposureSummaryRow.accountIdProperty().getValue().getOrganisationCode();
            }
        });
        totalsRow.add("");

        headers.add("Branch");
        callbacks.add(new Callback<ExposureSummaryRow, Object>() {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow) {
                return exposureSummaryRow.branchIdProperty().getValue().getBranchCode();
            }
        });
        totalsRow.add("");

        headers.add("Adviser");
        callbacks.add(new Callback<ExposureSummaryRow, Object>() {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow) {
                return exposureSummaryRow.adviserCodeIdProperty().getValue().getAdviserCode();
            }
        });
        totalsRow.add("");

        headers.add("Account Number");
        callbacks.add(new Callback<ExposureSummaryRow, Object>() {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow) {
                return exposureSummaryRow.accountIdProperty().getValue().getAccountNumber();
            }
        });
        totalsRow.add("");

        headers.add("Account");
        callbacks.add(new Callback<ExposureSummaryRow, Object>() {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow) {
                return exposureSummaryRow.accountNameProperty().getValue();
            }
        });
        totalsRow.add("");

        headers.add("Ledger Balance");
        callbacks.add(new Callback<ExposureSummaryRow, Object>() {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow) {
                return exposureSummaryRow.ledgerBalanceProperty().getValue();
            }
        });
        // The current value of the sum property is stored here, not the property itself. Sums
        // changed by a later updateSums do not reach a generator that was already built.
        totalsRow.add(ledgerBalanceSum.getValue());

        headers.add("Open Trade Equity");
        callbacks.add(new Callback<ExposureSummaryRow, Object>() {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow) {
                return exposureSummaryRow.variationMarginProperty().getValue();
            }
        });
        totalsRow.add(openTradeEquitySum.getValue());

        // In the export, Total Holdings and Linked Accounts come before Net Option Value. The
        // order of the three lists defines the exported column order, independently of the table
        // layout.
        headers.add("Total Holdings");
        callbacks.add(new Callback<ExposureSummaryRow, Object>() {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow) {
                return exposureSummaryRow.totalHoldingsProperty().getValue();
            }
        });
        totalsRow.add(totalHoldingsSum.getValue());

        headers.add("Linked Accounts");
        callbacks.add(new Callback<ExposureSummaryRow, Object>() {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow) {
                return exposureSummaryRow.linkedAccountsProperty().getValue();
            }
        });
        totalsRow.add(linkedAccountsSum.getValue());

        headers.add("Net Option Value");
        callbacks.add(new Callback<ExposureSummaryRow, Object>() {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow) {
                return exposureSummaryRow.premiumMarginProperty().getValue();
            }
        });
        totalsRow.add(netOptionValueSum.getValue());

        headers.add("Net Liquidating Value");
        callbacks.add(new Callback<ExposureSummaryRow, Object>() {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow) {
                return exposureSummaryRow.totalEquityProperty().getValue();
            }
        });
        totalsRow.add(netLiquidatingValueSum.getValue());

        // The generator receives the table's item list together with the headers and callbacks in
        // matching order.
        CallbackBasedStringTableGenerator<ExposureSummaryRow> generator
                = new CallbackBasedStringTableGenerator<>(getItems(), headers, callbacks);
        // The totals row passed here has the same length and order as the headers list, since each
        // column added exactly one entry to each list.
        generator.setTotalsRow(totalsRow);

        return generator;
    }
}
