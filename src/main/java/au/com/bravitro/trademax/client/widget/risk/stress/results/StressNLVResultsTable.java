/*
 * Shows stress-test results as a JavaFX table of StressPictureResultRow objects, with identifier
 * columns, currency columns and a footer of column totals. The constructor wires each @FXML column
 * to a row property, a cell factory and a comparator. It then ties eight currency columns to
 * footer sum properties, which start at zero and change only when updateSums recomputes them from
 * the current items. Two boolean properties, bound from outside, switch the total holdings and
 * linked accounts columns between plain and faded rendering and force the rows to be rebuilt. The
 * static calculateSums feeds both the footer and getCsvGenerator, which exports the same fourteen
 * columns in table order with a totals row.
 */
package au.com.bravitro.trademax.client.widget.risk.stress.results;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeIdProxy;
import au.com.bravitro.trademax.client.domain.BranchIdProxy;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.ColoredBigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.TableViewFooterWidget;
import au.com.bravitro.trademax.client.support.table.TableViewHeaderUtil;
import au.com.bravitro.trademax.client.support.table.export.AbstractStringTableGenerator;
import au.com.bravitro.trademax.client.support.table.export.CallbackBasedStringTableGenerator;
import au.com.bravitro.trademax.client.widget.risk.shared.cells.AccountIdCell;
import au.com.bravitro.trademax.client.widget.risk.shared.cells.AdviserCodeIdCell;
import au.com.bravitro.trademax.client.widget.risk.shared.cells.BranchIdCell;

import com.dionglobal.trademax.common.util.BigDecimalUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

import javax.annotation.Nonnull;

/**
 * Callers set the rows through the inherited table API. After any change to them, updateSums must
 * be called, or the footer keeps showing the totals of the previous rows.
 */
public class StressNLVResultsTable extends TableViewFooterWidget<StressPictureResultRow> {

    /**
     * Each column is injected from the FXML by its field name. If a field is renamed without its
     * fx:id, it stays null and initColumns throws a NullPointerException.
     */
    @FXML
    private TableColumn<StressPictureResultRow, AccountIdProxy> organisationColumn;
    @FXML
    private TableColumn<StressPictureResultRow, BranchIdProxy> branchColumn;
    @FXML
    private TableColumn<StressPictureResultRow, AdviserCodeIdProxy> adviserCodeColumn;
    @FXML
    private TableColumn<StressPictureResultRow, AccountIdProxy> accountNumberColumn;
    @FXML
    private TableColumn<StressPictureResultRow, String> accountNameColumn;
    @FXML
    private TableColumn<StressPictureResultRow, String> pictureNameColumn;
    @FXML
    private TableColumn<StressPictureResultRow, BigDecimal> ledgerBalanceColumn;
    @FXML
    private TableColumn<StressPictureResultRow, BigDecimal> openTradeEquityColumn;
    @FXML
    private TableColumn<StressPictureResultRow, BigDecimal> totalHoldingsColumn;
    @FXML
    private TableColumn<StressPictureResultRow, BigDecimal> linkedAccountsColumn;
    @FXML
    private TableColumn<StressPictureResultRow, BigDecimal> netOptionValueColumn;
    @FXML
    private TableColumn<StressPictureResultRow, BigDecimal> netLiquidatingValueColumn;
    @FXML
    private TableColumn<StressPictureResultRow, BigDecimal> sodNetLiquidatingValueColumn;
    @FXML
    private TableColumn<StressPictureResultRow, BigDecimal> changeColumn;

    /**
     * There is one footer total per currency column. Each starts at zero, so the footer has a
     * value before the first updateSums call, and only updateSums writes them afterwards.
     */
    private final SimpleObjectProperty<BigDecimal> ledgerBalanceSum                = new SimpleObjectProperty<>(BigDecimal.ZERO);
    private final SimpleObjectProperty<BigDecimal> openTradeEquitySum              = new SimpleObjectProperty<>(BigDecimal.ZERO);
    private final SimpleObjectProperty<BigDecimal> totalHoldingsSum                = new SimpleObjectProperty<>(BigDecimal.ZERO);
    private final SimpleObjectProperty<BigDecimal> linkedAccountsSum               = new SimpleObjectProperty<>(BigDecimal.ZERO);
    private final SimpleObjectProperty<BigDecimal> netOptionValueSum               = new SimpleObjectProperty<>(BigDecimal.ZERO);
    private final SimpleObjectProperty<BigDecimal> netLiquidatingValueSum          = new SimpleObjectProperty<>(BigDecimal.ZERO);
    private final SimpleObjectProperty<BigDecimal> sodNetLiquidatingValueSum       = new SimpleObjectProperty<>(BigDecimal.ZERO);
    /**
     * Unlike the seven properties above, this is not a column sum: calculateSums derives it from
     * two of the other sums.
     */
    private final SimpleObjectProperty<BigDecimal> totalChange                     = new SimpleObjectProperty<>(BigDecimal.ZERO);

    /**
     * Both flags start false and are bound through the setters below. Their listeners run only
     * when the value changes, so both columns keep the plain factory from initColumns until a
     * bound value first becomes true and then false again.
     */
    private SimpleBooleanProperty includeTotalHoldings = new SimpleBooleanProperty();
    private SimpleBooleanProperty includeLinkedAccounts = new SimpleBooleanProperty();

    /**
     * The factories are shared between columns. The plain one serves most currency columns, the
     * colored one serves the three equity columns, and the faded one is swapped in for total
     * holdings or linked accounts when their flag turns false.
     */
    private final BigDecimalCellFactory<StressPictureResultRow> plainCurrencyCellFactory = new BigDecimalCellFactory<>(Formats.RISK_CURRENCY_FORMAT);
    private final ColoredBigDecimalCellFactory<StressPictureResultRow> coloredDollarCellFactory = new ColoredBigDecimalCellFactory<>(Formats.RISK_CURRENCY_FORMAT,"riskquantity");
    private final BigDecimalCellFactory<StressPictureResultRow> fadedCellFactory = new BigDecimalCellFactory<>(Formats.RISK_CURRENCY_FORMAT,"table-view-column-faded");

    /**
     * The order matters: the columns must be configured before footers are attached to them, and
     * the footers read the sum properties initialised above.
     */
    public StressNLVResultsTable() {
        // initColumns and every addDefaultFooter call dereference the @FXML column fields, so this
        // binding call has to run before them.
        FXBinder.bindRootUi(this);
        getTableView().setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
        TableViewHeaderUtil.makeAllColumnHeadersWrappable(getTableView());
        initColumns();
        // Each footer uses the same currency format as its column's cells, so a total reads like
        // the values above it. The properties are updated only by updateSums.
        addDefaultFooter(ledgerBalanceColumn, ledgerBalanceSum, Formats.RISK_CURRENCY_FORMAT);
        addDefaultFooter(openTradeEquityColumn, openTradeEquitySum, Formats.RISK_CURRENCY_FORMAT);
        addDefaultFooter(totalHoldingsColumn, totalHoldingsSum, Formats.RISK_CURRENCY_FORMAT);
        addDefaultFooter(linkedAccountsColumn, linkedAccountsSum, Formats.RISK_CURRENCY_FORMAT);
        addDefaultFooter(netOptionValueColumn, netOptionValueSum, Formats.RISK_CURRENCY_FORMAT);
        addDefaultFooter(netLiquidatingValueColumn, netLiquidatingValueSum, Formats.RISK_CURRENCY_FORMAT);
        addDefaultFooter(sodNetLiquidatingValueColumn, sodNetLiquidatingValueSum, Formats.RISK_CURRENCY_FORMAT);
        addDefaultFooter(changeColumn, totalChange, Formats.RISK_CURRENCY_FORMAT);
    }

    /**
     * For each column, the value factory picks the row property, the cell factory decides how it
     * is drawn and the comparator decides how it sorts. The account name and picture name columns
     * get no cell factory, so the default cell shows their text.
     */
    private void initColumns() {
        // The column holds the whole AccountIdProxy rather than the organisation code. The cell
        // factory and comparator below both pull the code out of it.
        organisationColumn.setCellValueFactory(new ObservableValueFactory<StressPictureResultRow, AccountIdProxy>() {
            @Override
            protected ObservableValue<AccountIdProxy> getObservableValue(StressPictureResultRow value) {
                return value.accountIdProperty();
            }
        });
        organisationColumn.setCellFactory(new Callback<TableColumn<StressPictureResultRow, AccountIdProxy>, TableCell<StressPictureResultRow, AccountIdProxy>>() {
            @Override
            public TableCell<StressPictureResultRow, AccountIdProxy> call(TableColumn<StressPictureResultRow, AccountIdProxy> param) {
                // The base class deals with empty cells; this override receives a non-null item,
                // as its @Nonnull parameter marks.
                return new AbstractTableCell<StressPictureResultRow, AccountIdProxy>() {
                    @Override
                    protected void updateItemNotEmpty(@Nonnull AccountIdProxy item) {
                        setText(item.getOrganisationCode());
                    }
                };
            }
        });
        // Sorting is by organisation code rather than by the proxy itself. A null proxy or a null
        // code makes the sort throw a NullPointerException.
        organisationColumn.setComparator(new Comparator<AccountIdProxy>() {
            @Override
            public int compare(AccountIdProxy o1, AccountIdProxy o2) {
                return o1.getOrganisationCode().compareTo(o2.getOrganisationCode());
            }
        });

        // The pattern is the same for branch: the proxy is the cell value, BranchIdCell draws it,
        // and sorting uses the branch code.
        branchColumn.setCellValueFactory(new ObservableValueFactory<StressPictureResultRow, BranchIdProxy>() {
            @Override
            protected ObservableValue<BranchIdProxy> getObservableValue(StressPictureResultRow value) {
                return value.branchIdProperty();
            }
        });
        branchColumn.setCellFactory(new Callback<TableColumn<StressPictureResultRow, BranchIdProxy>, TableCell<StressPictureResultRow, BranchIdProxy>>() {
            @Override
            public TableCell<StressPictureResultRow, BranchIdProxy> call(TableColumn<StressPictureResultRow, BranchIdProxy> param) {
                return new BranchIdCell<StressPictureResultRow>();
            }
        });
        // Both proxies and their branch codes must be non-null, or compareTo throws during
        // sorting.
        branchColumn.setComparator(new Comparator<BranchIdProxy>() {
            @Override
            public int compare(BranchIdProxy o1, BranchIdProxy o2) {
                return o1.getBranchCode().compareTo(o2.getBranchCode());
            }
        });

        // The adviser column follows the same pattern, and it sorts on the adviser code.
        adviserCodeColumn.setCellValueFactory(new ObservableValueFactory<StressPictureResultRow, AdviserCodeIdProxy>() {
            @Override
            protected ObservableValue<AdviserCodeIdProxy> getObservableValue(StressPictureResultRow value) {
                return value.adviserCodeIdProperty();
            }
        });
        adviserCodeColumn.setCellFactory(new Callback<TableColumn<StressPictureResultRow, AdviserCodeIdProxy>, TableCell<StressPictureResultRow, AdviserCodeIdProxy>>() {
            @Override
            public TableCell<StressPictureResultRow, AdviserCodeIdProxy> call(TableColumn<StressPictureResultRow, AdviserCodeIdProxy> param) {
                return new AdviserCodeIdCell<StressPictureResultRow>();
            }
        });
        adviserCodeColumn.setComparator(new Comparator<AdviserCodeIdProxy>() {
            @Override
            public int compare(AdviserCodeIdProxy o1, AdviserCodeIdProxy o2) {
                return o1.getAdviserCode().compareTo(o2.getAdviserCode());
            }
        });

        // This column reads the same accountIdProperty as the organisation column. Here
        // AccountIdCell draws it and the comparator sorts on account number, so the two columns
        // order the same rows by different keys.
        accountNumberColumn.setCellValueFactory(new ObservableValueFactory<StressPictureResultRow, AccountIdProxy>() {
            @Override
            protected ObservableValue<AccountIdProxy> getObservableValue(StressPictureResultRow value) {
                return value.accountIdProperty();
            }
        });
        accountNumberColumn.setCellFactory(new Callback<TableColumn<StressPictureResultRow, AccountIdProxy>, TableCell<StressPictureResultRow, AccountIdProxy>>() {
            @Override
            public TableCell<StressPictureResultRow, AccountIdProxy> call(TableColumn<StressPictureResultRow, AccountIdProxy> param) {
                return new AccountIdCell<StressPictureResultRow>();
            }
        });
        // Sorting needs non-null proxies and account numbers, just like the organisation
        // comparator.
        accountNumberColumn.setComparator(new Comparator<AccountIdProxy>() {
            @Override
            public int compare(AccountIdProxy o1, AccountIdProxy o2) {
                return o1.getAccountNumber().compareTo(o2.getAccountNumber());
            }
        });

        // There is no cell factory and no comparator, so the column uses the default text cell and
        // the default ordering of the String values.
        accountNameColumn.setCellValueFactory(new ObservableValueFactory<StressPictureResultRow, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(StressPictureResultRow value) {
                return value.accountNameProperty();
            }
        });

        pictureNameColumn.setCellValueFactory(new ObservableValueFactory<StressPictureResultRow, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(StressPictureResultRow value) {
                return value.pictureNameProperty();
            }
        });

        // The currency column headers do not match the row property names they read. Open trade
        // equity reads stressed variation margin, net option value reads stressed premium margin,
        // and net liquidating value reads stressed total equity. calculateSums and getCsvGenerator
        // use the same mapping, so all three places must change together.
        ledgerBalanceColumn.setCellValueFactory(new ObservableValueFactory<StressPictureResultRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(StressPictureResultRow value) {
                return value.stressedLedgerBalanceProperty();
            }
        });
        ledgerBalanceColumn.setCellFactory(plainCurrencyCellFactory);

        // This column shows the row's stressed variation margin. Its footer total sums the same
        // property in calculateSums.
        openTradeEquityColumn.setCellValueFactory(new ObservableValueFactory<StressPictureResultRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(StressPictureResultRow value) {
                return value.stressedVariationMarginProperty();
            }
        });
        openTradeEquityColumn.setCellFactory(plainCurrencyCellFactory);

        // This cell factory is only the starting one. The includeTotalHoldings listener later
        // replaces it with the plain or faded factory.
        totalHoldingsColumn.setCellValueFactory(new ObservableValueFactory<StressPictureResultRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(StressPictureResultRow value) {
                return value.stressedTotalHoldingsProperty();
            }
        });
        totalHoldingsColumn.setCellFactory(plainCurrencyCellFactory);

        // As with total holdings, the includeLinkedAccounts listener swaps this cell factory
        // later.
        linkedAccountsColumn.setCellValueFactory(new ObservableValueFactory<StressPictureResultRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(StressPictureResultRow value) {
                return value.stressedLinkedAccountsValueProperty();
            }
        });
        linkedAccountsColumn.setCellFactory(plainCurrencyCellFactory);

        // This column shows the stressed premium margin, and it is also summed into the net option
        // value total.
        netOptionValueColumn.setCellValueFactory(new ObservableValueFactory<StressPictureResultRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(StressPictureResultRow value) {
                return value.stressedPremiumMarginProperty();
            }
        });
        netOptionValueColumn.setCellFactory(plainCurrencyCellFactory);

        // The three equity columns use the colored factory, unlike the plain currency columns
        // above.
        netLiquidatingValueColumn.setCellValueFactory(new ObservableValueFactory<StressPictureResultRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(StressPictureResultRow value) {
                return value.stressedTotalEquityProperty();
            }
        });
        netLiquidatingValueColumn.setCellFactory(coloredDollarCellFactory);

        sodNetLiquidatingValueColumn.setCellValueFactory(new ObservableValueFactory<StressPictureResultRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(StressPictureResultRow value) {
                return value.sodTotalEquityProperty();
            }
        });
        sodNetLiquidatingValueColumn.setCellFactory(coloredDollarCellFactory);

        // Each row shows its own totalEquityChange value. The footer total for this column is
        // instead net liquidating sum minus SOD sum, computed in calculateSums.
        changeColumn.setCellValueFactory(new ObservableValueFactory<StressPictureResultRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(StressPictureResultRow value) {
                return value.totalEquityChangeProperty();
            }
        });
        changeColumn.setCellFactory(coloredDollarCellFactory);

        // True selects the plain factory and false the faded one. Fading changes only the look:
        // the values still appear and are still added into the footer and CSV totals. redraw is
        // needed so that existing cells are rebuilt with the new factory.
        includeTotalHoldings.addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                totalHoldingsColumn.setCellFactory(newValue ? plainCurrencyCellFactory : fadedCellFactory);
                redraw();
            }
        });

        // This listener does the same thing for the linked accounts column, driven by its own
        // flag.
        includeLinkedAccounts.addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                linkedAccountsColumn.setCellFactory(newValue ? plainCurrencyCellFactory : fadedCellFactory);
                redraw();
            }
        });
    }

    /**
     * The sums are recomputed from all current items, not only the visible or selected ones. All
     * eight footer properties are then set from one Sums result, so they always describe the same
     * set of rows.
     */
    public void updateSums() {
        final Sums sums = calculateSums(getItems());
        ledgerBalanceSum.setValue(sums.getLedgerBalanceSum());
        openTradeEquitySum.setValue(sums.getOpenTradeEquitySum());
        totalHoldingsSum.setValue(sums.getTotalHoldingsSum());
        linkedAccountsSum.setValue(sums.getLinkedAccountsSum());
        netOptionValueSum.setValue(sums.getNetOptionValueSum());
        netLiquidatingValueSum.setValue(sums.getNetLiquidatingValueSum());
        sodNetLiquidatingValueSum.setValue(sums.getSodNetLiquidatingValueSum());
        totalChange.setValue(sums.getTotalChange());
    }

    /**
     * bind replaces any earlier binding, so the last call wins. Passing null throws a
     * NullPointerException, and once bound, the flag can no longer be set directly.
     */
    public void setIncludeTotalHoldings(ObservableValue<? extends Boolean> includeTotalHoldings) {

        this.includeTotalHoldings.bind(includeTotalHoldings);
    }

    /**
     * This setter follows the same binding rules as setIncludeTotalHoldings, but for the linked
     * accounts flag.
     */
    public void setIncludeLinkedAccounts(ObservableValue<? extends Boolean> includeLinkedAccounts) {
        this.includeLinkedAccounts.bind(includeLinkedAccounts);
    }

    /**
     * The method forces every row to be redrawn after a cell factory swap. It empties the table,
     * lays it out, puts the same rows back and restores the selection that clearing discarded.
     */
    private void redraw() {
        final StressPictureResultRow selectedItem = getSelectionModel().getSelectedItem();
        // The items are copied first, because the next line clears the very list that getItems
        // returns.
        final List<StressPictureResultRow> items = new ArrayList<>(getItems());
        getItems().clear();
        // Laying out while the table is empty drops the old cells, so setAll makes the table
        // create new ones from the current factories.
        layout();
        getItems().setAll(items);
        // The row is selected again by object. If nothing was selected before, the selection stays
        // empty.
        if (selectedItem != null) {
            getSelectionModel().select(selectedItem);
        }
    }

    /**
     * The method is static and works on any list passed in, not on this table's own items. The
     * headers, the per-column callbacks and the totals row are three parallel lists that must keep
     * the same length and order (fourteen entries each); adding a column means appending to all
     * three at the same position.
     */
    public static AbstractStringTableGenerator getCsvGenerator(List<StressPictureResultRow> items) {
        final Sums sums = calculateSums(items);
        // The header order matches the table columns, and each header lines up by index with the
        // callback and the totals entry added below.
        final List<String> headers = Arrays.asList("Org", "Branch", "Adviser", "Account Number", "Account", "Picture", "Ledger Balance", "Open Trade Equity", "Total Holdings", "Linked Accounts", "Net Option Value", "Net Liquidating\u00a0Value", "SOD Net Liquidating Value", "Change");
        final List<Callback<StressPictureResultRow, Object>> callbacks = new ArrayList<>();
        // The totals row is filled column by column next to each callback. Text columns get an
        // empty string, and currency columns get their sum from the Sums computed above.
        final List<Object> totalsRow = new ArrayList<>();

        // The export reads identifiers straight from the proxies, so a row with a null account,
        // branch or adviser proxy makes export throw a NullPointerException.
        callbacks.add(new Callback<StressPictureResultRow, Object>() {
            @Override
            public Object call(StressPictureResultRow param) {
                return param.accountIdProperty().getValue().getOrganisationCode();
            }
        });
        // The six identifier and name columns have no total, so their totals entry is blank.
        totalsRow.add("");
        callbacks.add(new Callback<StressPictureResultRow, Object>() {
            @Override
            public Object call(StressPictureResultRow param) {
                return param.branchIdProperty().getValue().getBranchCode();
            }
        });
        totalsRow.add("");
        callbacks.add(new Callback<StressPictureResultRow, Object>() {
            @Override
            public Object call(StressPictureResultRow param) {
                return param.adviserCodeIdProperty().getValue().getAdviserCode();
            }
        });
        totalsRow.add("");
        callbacks.add(new Callback<StressPictureResultRow, Object>() {
            @Override
            public Object call(StressPictureResultRow param) {
                return param.accountIdProperty().getValue().getAccountNumber();
            }
        });
        totalsRow.add("");
        callbacks.add(new Callback<StressPictureResultRow, Object>() {
            @Override
            public Object call(StressPictureResultRow param) {
                return param.accountNameProperty().getValue();
            }
        });
        totalsRow.add("");
        callbacks.add(new Callback<StressPictureResultRow, Object>() {
            @Override
            public Object call(StressPictureResultRow param) {
                return param.pictureNameProperty().getValue();
            }
        });
        totalsRow.add("");
        // Currency values are exported as BigDecimal objects, not as text formatted with
        // RISK_CURRENCY_FORMAT the way the table cells show them.
        callbacks.add(new Callback<StressPictureResultRow, Object>() {
            @Override
            public Object call(StressPictureResultRow param) {
                return param.stressedLedgerBalanceProperty().getValue();
            }
        });
        totalsRow.add(sums.getLedgerBalanceSum());
        callbacks.add(new Callback<StressPictureResultRow, Object>() {
            @Override
            public Object call(StressPictureResultRow param) {
                return param.stressedVariationMarginProperty().getValue();
            }
        });
        totalsRow.add(sums.getOpenTradeEquitySum());
        // Total holdings is exported and totalled whatever the includeTotalHoldings flag says;
        // that flag lives on the widget and is unknown to this static method.
        callbacks.add(new Callback<StressPictureResultRow, Object>() {
            @Override
            public Object call(StressPictureResultRow param) {
                return param.stressedTotalHoldingsProperty().getValue();
            }
        });
        totalsRow.add(sums.getTotalHoldingsSum());
        callbacks.add(new Callback<StressPictureResultRow, Object>() {
            @Override
            public Object call(StressPictureResultRow param) {
                return param.stressedLinkedAccountsValueProperty().getValue();
            }
        });
        totalsRow.add(sums.getLinkedAccountsSum());
        callbacks.add(new Callback<StressPictureResultRow, Object>() {
            @Override
            public Object call(StressPictureResultRow param) {
                return param.stressedPremiumMarginProperty().getValue();
            }
        });
        totalsRow.add(sums.getNetOptionValueSum());
        callbacks.add(new Callback<StressPictureResultRow, Object>() {
            @Override
            public Object call(StressPictureResultRow param) {
                return param.stressedTotalEquityProperty().getValue();
            }
        });
        totalsRow.add(sums.getNetLiquidatingValueSum());
        callbacks.add(new Callback<StressPictureResultRow, Object>() {
            @Override
            public Object call(StressPictureResultRow param) {
                return param.sodTotalEquityProperty().getValue();
            }
        });
        totalsRow.add(sums.getSodNetLiquidatingValueSum());
        // Each row exports its own totalEquityChange, while the totals entry below holds the
        // derived change from Sums.
        callbacks.add(new Callback<StressPictureResultRow, Object>() {
            @Override
            public Object call(StressPictureResultRow param) {
                return param.totalEquityChangeProperty().getValue();
            }
        });
        totalsRow.add(sums.getTotalChange());

        // The rows and the totals both come from the same items list, so the exported totals match
        // the exported rows.
        final CallbackBasedStringTableGenerator<StressPictureResultRow> generator = new CallbackBasedStringTableGenerator<>(items, headers, callbacks);
        generator.setTotalsRow(totalsRow);
        return generator;
    }

    /**
     * This static method sums seven row properties across the list and derives the change total
     * from two of them. Calling it with an empty list returns zero for every field, including the
     * change.
     */
    public static Sums calculateSums(List<StressPictureResultRow> items) {
        BigDecimal ledgerBalanceSum                = BigDecimal.ZERO;
        BigDecimal openTradeEquitySum              = BigDecimal.ZERO;
        BigDecimal totalHoldingsSum                = BigDecimal.ZERO;
        BigDecimal linkedAccountsSum               = BigDecimal.ZERO;
        BigDecimal netOptionValueSum               = BigDecimal.ZERO;
        BigDecimal netLiquidatingValueSum          = BigDecimal.ZERO;
        BigDecimal sodNetLiquidatingValueSum       = BigDecimal.ZERO;

        // The rows are read in one pass. Each accumulator starts at ZERO and is replaced by the
        // result of adding that row's value.
        for (final StressPictureResultRow resultRow : items) {
            ledgerBalanceSum = BigDecimalUtils.nullSafeAdd(ledgerBalanceSum, resultRow.stressedLedgerBalanceProperty().getValue());
            openTradeEquitySum = BigDecimalUtils.nullSafeAdd(openTradeEquitySum, resultRow.stressedVariationMarginProperty().getValue());
            totalHoldingsSum = BigDecimalUtils.nullSafeAdd(totalHoldingsSum, resultRow.stressedTotalHoldingsProperty().getValue());
            linkedAccountsSum = BigDecimalUtils.nullSafeAdd(linkedAccountsSum, resultRow.stressedLinkedAccountsValueProperty().getValue());
            netOptionValueSum = BigDecimalUtils.nullSafeAdd(netOptionValueSum, resultRow.stressedPremiumMarginProperty().getValue());
            netLiquidatingValueSum = BigDecimalUtils.nullSafeAdd(netLiquidatingValueSum, resultRow.stressedTotalEquityProperty().getValue());
            sodNetLiquidatingValueSum = BigDecimalUtils.nullSafeAdd(sodNetLiquidatingValueSum, resultRow.sodTotalEquityProperty().getValue());
        }

        // The change total is not a sum of each row's totalEquityChange. For example, rows with
        // net liquidating values 100 and 50 and SOD values 80 and 90 give sums of 150 and 170, so
        // the change is 150 − 170 = −20. It equals the sum of row changes only if every row's
        // change is its own net liquidating value minus its SOD value.
        BigDecimal totalChange = netLiquidatingValueSum.subtract(sodNetLiquidatingValueSum);

        return new Sums(ledgerBalanceSum, openTradeEquitySum, totalHoldingsSum, linkedAccountsSum, netOptionValueSum, netLiquidatingValueSum, sodNetLiquidatingValueSum, totalChange);
    }

    /**
     * This immutable holder carries one result of calculateSums. The footer and the CSV totals row
     * both read it, so they stay consistent for the same items.
     */
    private static class Sums {
        private final BigDecimal ledgerBalanceSum;
        private final BigDecimal openTradeEquitySum;
        private final BigDecimal totalHoldingsSum;
        private final BigDecimal linkedAccountsSum;
        private final BigDecimal netOptionValueSum;
        private final BigDecimal netLiquidatingValueSum;
        private final BigDecimal sodNetLiquidatingValueSum;
        private final BigDecimal totalChange;

        /**
         * The eight arguments are positional and all of them are BigDecimal. The compiler cannot
         * catch two swapped arguments, so calculateSums must pass them in exactly this order.
         */
        private Sums(BigDecimal ledgerBalanceSum, BigDecimal openTradeEquitySum, BigDecimal totalHoldingsSum, BigDecimal linkedAccountsSum, BigDecimal netOptionValueSum, BigDecimal netLiquidatingValueSum, BigDecimal sodNetLiquidatingValueSum, BigDecimal totalChange) {
            this.ledgerBalanceSum = ledgerBalanceSum;
            this.openTradeEquitySum = openTradeEquitySum;
            this.totalHoldingsSum = totalHoldingsSum;
            this.linkedAccountsSum = linkedAccountsSum;
            this.netOptionValueSum = netOptionValueSum;
            this.netLiquidatingValueSum = netLiquidatingValueSum;
            this.sodNetLiquidatingValueSum = sodNetLiquidatingValueSum;
            this.totalChange = totalChange;
        }

        public BigDecimal getLedgerBalanceSum() {
            return ledgerBalanceSum;
        }

        public BigDecimal getOpenTradeEquitySum() {
            return openTradeEquitySum;
        }

        public BigDecimal getTotalHoldingsSum() {
            return totalHoldingsSum;
        }

        public BigDecimal getLinkedAccountsSum() {
            return linkedAccountsSum;
        }

        public BigDecimal getNetOptionValueSum() {
            return netOptionValueSum;
        }

        public BigDecimal getNetLiquidatingValueSum() {
            return netLiquidatingValueSum;
        }

        public BigDecimal getSodNetLiquidatingValueSum() {
            return sodNetLiquidatingValueSum;
        }

        public BigDecimal getTotalChange() {
            return totalChange;
        }
    }
}
