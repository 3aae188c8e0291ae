/*
 * Shows stress-test results per account in a JavaFX table with a totals footer, and builds a CSV
 * export of the same rows. The constructor binds the FXML view, gives each column its value
 * source, renderer and sort order, then attaches a footer to each of the seven numeric columns,
 * each footer bound to a BigDecimal property. calculateSums is the one place totals are computed:
 * updateSums copies its result into the footer properties for the on-screen table, and
 * getCsvGenerator puts it into the export's totals row. A bound boolean switches the additional
 * margin column between faded and plain rendering and forces the rows to be rebuilt.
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

import javafx.beans.property.BooleanProperty;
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
 * Every column reads its value from a StressPictureResultRow property; the table view, item list,
 * selection model, layout and footer support used below all come from the superclass.
 */
public class StressExcessShortageResultsTable extends TableViewFooterWidget<StressPictureResultRow> {

    /**
     * Reads the same accountIdProperty as accountNumberColumn, but shows and sorts by the
     * organisation code instead of the account number.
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
    private TableColumn<StressPictureResultRow, BigDecimal> premiumMarginColumn;

    @FXML
    private TableColumn<StressPictureResultRow, BigDecimal> riskMarginColumn;

    /**
     * The only column whose cell factory is replaced at runtime, driven by
     * includeAdditionalMargin.
     */
    @FXML
    private TableColumn<StressPictureResultRow, BigDecimal> additionalMarginColumn;

    @FXML
    private TableColumn<StressPictureResultRow, BigDecimal> totalMarginColumn;

    @FXML
    private TableColumn<StressPictureResultRow, BigDecimal> excessShortageColumn;

    /**
     * Uses the same coloured renderer as the stressed excess/shortage column, so the two can be
     * compared side by side.
     */
    @FXML
    private TableColumn<StressPictureResultRow, BigDecimal> startOfDayExcessShortageColumn;

    @FXML
    private TableColumn<StressPictureResultRow, BigDecimal> excessShortageChangeColumn;

    // Footers.
    private final SimpleObjectProperty<BigDecimal> premiumMarginSum = new SimpleObjectProperty<>(BigDecimal.ZERO);
    private final SimpleObjectProperty<BigDecimal> riskMarginSum = new SimpleObjectProperty<>(BigDecimal.ZERO);
    private final SimpleObjectProperty<BigDecimal> additionalMarginSum = new SimpleObjectProperty<>(BigDecimal.ZERO);
    private final SimpleObjectProperty<BigDecimal> totalMarginSum = new SimpleObjectProperty<>(BigDecimal.ZERO);
    private final SimpleObjectProperty<BigDecimal> excessShortageSum = new SimpleObjectProperty<>(BigDecimal.ZERO);
    private final SimpleObjectProperty<BigDecimal> sodExcessShortageSum = new SimpleObjectProperty<>(BigDecimal.ZERO);
    /**
     * Not a column sum: calculateSums derives it as the stressed excess/shortage total minus the
     * start-of-day total, and it feeds the change column's footer.
     */
    private final SimpleObjectProperty<BigDecimal> totalChange = new SimpleObjectProperty<>(BigDecimal.ZERO);

    /**
     * One factory instance is shared by the premium, risk and total margin columns, and by the
     * additional margin column while that margin is included.
     */
    private BigDecimalCellFactory<StressPictureResultRow> plainCurrencyCellFactory = new BigDecimalCellFactory<>(Formats.RISK_CURRENCY_FORMAT);
    /**
     * Same currency format plus the "table-view-column-faded" style class; the additional margin
     * column starts with this factory.
     */
    private BigDecimalCellFactory<StressPictureResultRow> fadedCellFactory = new BigDecimalCellFactory<>(Formats.RISK_CURRENCY_FORMAT, "table-view-column-faded");

    /**
     * Starts false, matching the faded factory set in initColumns, so the listener only has work
     * to do once a bound source actually changes the value.
     */
    private SimpleBooleanProperty includeAdditionalMargin = new SimpleBooleanProperty();

    public StressExcessShortageResultsTable() {
        // initColumns and the footer calls dereference the @FXML columns, which nothing else in
        // this class assigns, so this call must come before them.
        FXBinder.bindRootUi(this);

        getTableView().setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
        // Lets long headers such as "SOD Excess Shortage" wrap instead of being cut off under the
        // fixed resize policy.
        TableViewHeaderUtil.makeAllColumnHeadersWrappable(getTableView());
        
        initColumns();

        // Footers start at zero and follow their properties, so they only show real totals after
        // updateSums has run.
        addDefaultFooter(premiumMarginColumn, premiumMarginSum, Formats.RISK_CURRENCY_FORMAT);
        addDefaultFooter(riskMarginColumn, riskMarginSum, Formats.RISK_CURRENCY_FORMAT);
        addDefaultFooter(additionalMarginColumn, additionalMarginSum, Formats.RISK_CURRENCY_FORMAT);
        addDefaultFooter(totalMarginColumn, totalMarginSum, Formats.RISK_CURRENCY_FORMAT);
        addDefaultFooter(excessShortageColumn, excessShortageSum, Formats.RISK_CURRENCY_FORMAT);
        addDefaultFooter(startOfDayExcessShortageColumn, sodExcessShortageSum, Formats.RISK_CURRENCY_FORMAT);
        addDefaultFooter(excessShortageChangeColumn, totalChange, Formats.RISK_CURRENCY_FORMAT);
    }

    /**
     * Binds rather than copies, so later changes to the caller's property reach the listener in
     * initColumns; if the bound value differs from the current one the column is restyled and the
     * rows rebuilt at once.
     */
    public void setIncludeAdditionalMargin(BooleanProperty includeAdditionalMargin) {
        this.includeAdditionalMargin.bind(includeAdditionalMargin);
    }

    /** Forces the cells to re-render by reloading the items, keeping the current selection. */
    private void redraw() {
        // Read before clearing, because emptying the item list also drops the selection.
        StressPictureResultRow selectedItem = getSelectionModel().getSelectedItem();
        // A copy is needed because the live list is cleared on the next line; passing getItems()
        // itself to setAll would restore nothing.
        List<StressPictureResultRow> items = new ArrayList<>(getItems());
        getItems().clear();
        // Runs a layout pass while the table is empty so the existing cells, built by the previous
        // cell factory, are discarded and new ones are created when the items return.
        layout();
        getItems().setAll(items);
        // The same row objects are re-added, so the saved item can be selected again; nothing is
        // selected when the table had no selection.
        if (selectedItem != null) {
            getSelectionModel().select(selectedItem);
        }
    }

    /**
     * Nothing in this class listens to the item list, so the owner must call this after changing
     * the items; an empty table sets every footer to zero.
     */
    public void updateSums() {
        Sums sums = calculateSums(getItems());

        premiumMarginSum.setValue(sums.getPremiumMarginSum());
        riskMarginSum.setValue(sums.getRiskMarginSum());
        additionalMarginSum.setValue(sums.getAdditionalMarginSum());
        totalMarginSum.setValue(sums.getTotalMarginSum());
        excessShortageSum.setValue(sums.getExcessShortageSum());
        sodExcessShortageSum.setValue(sums.getSodExcessShortageSum());
        // Reads the field directly; it holds the same value getTotalChange returns.
        totalChange.setValue(sums.totalChange);
    }

    private void initColumns() {
        // One coloured factory with the "riskquantity" style class is shared by the stressed,
        // start-of-day and change columns.
        final ColoredBigDecimalCellFactory<StressPictureResultRow> excessShortageCellFactory = new ColoredBigDecimalCellFactory<>(
                Formats.RISK_CURRENCY_FORMAT, "riskquantity");

        organisationColumn.setCellValueFactory(new ObservableValueFactory<StressPictureResultRow, AccountIdProxy>() {
            @Override
            protected ObservableValue<AccountIdProxy> getObservableValue(StressPictureResultRow p) {
                return p.accountIdProperty();
            }
        });
        // Each cell shows only the organisation code of the row's account id; the method receives
        // a non-null proxy, as its annotation states.
        organisationColumn.setCellFactory(new Callback<TableColumn<StressPictureResultRow, AccountIdProxy>, TableCell<StressPictureResultRow, AccountIdProxy>>() {
            @Override
            public TableCell<StressPictureResultRow, AccountIdProxy> call(TableColumn<StressPictureResultRow, AccountIdProxy> exposureSummaryRowAccountIdProxyTableColumn) {
                return new AbstractTableCell<StressPictureResultRow, AccountIdProxy>() {
                    @Override
                    protected void updateItemNotEmpty(@Nonnull AccountIdProxy value) {
                        setText(value.getOrganisationCode());
                    }
                };
            }
        });
        // Sorts by the organisation code's own compareTo, and assumes neither proxy nor its code
        // is null.
        organisationColumn.setComparator(new Comparator<AccountIdProxy>() {
            @Override
            public int compare(AccountIdProxy o1, AccountIdProxy o2) {
                return o1.getOrganisationCode().compareTo(o2.getOrganisationCode());
            }
        });

        branchColumn.setCellValueFactory(new ObservableValueFactory<StressPictureResultRow, BranchIdProxy>() {
            @Override
            protected ObservableValue<BranchIdProxy> getObservableValue(StressPictureResultRow p) {
                return p.branchIdProperty();
            }
        });
        branchColumn.setCellFactory(new Callback<TableColumn<StressPictureResultRow, BranchIdProxy>, TableCell<StressPictureResultRow, BranchIdProxy>>() {
            @Override
            public TableCell<StressPictureResultRow, BranchIdProxy> call(TableColumn<StressPictureResultRow, BranchIdProxy> param) {
                // A new cell is created for each call, so cells are never shared between rows.
                return new BranchIdCell<>();
            }
        });
        branchColumn.setComparator(new Comparator<BranchIdProxy>() {
            @Override
            public int compare(BranchIdProxy o1, BranchIdProxy o2) {
                // Sorting uses the branch code's natural order; a row with no branch id would fail
                // here.
                return o1.getBranchCode().compareTo(o2.getBranchCode());
            }
        });

        adviserCodeColumn.setCellValueFactory(new ObservableValueFactory<StressPictureResultRow, AdviserCodeIdProxy>() {
            @Override
            protected ObservableValue<AdviserCodeIdProxy> getObservableValue(StressPictureResultRow p) {
                return p.adviserCodeIdProperty();
            }
        });
        adviserCodeColumn.setCellFactory(new Callback<TableColumn<StressPictureResultRow, AdviserCodeIdProxy>, TableCell<StressPictureResultRow, AdviserCodeIdProxy>>() {
            @Override
            public TableCell<StressPictureResultRow, AdviserCodeIdProxy> call(TableColumn<StressPictureResultRow, AdviserCodeIdProxy> param) {
                return new AdviserCodeIdCell<>();
            }
        });
        adviserCodeColumn.setComparator(new Comparator<AdviserCodeIdProxy>() {
            @Override
            public int compare(AdviserCodeIdProxy o1, AdviserCodeIdProxy o2) {
                // Orders by the adviser code's natural ordering, not by what the cell displays.
                return o1.getAdviserCode().compareTo(o2.getAdviserCode());
            }
        });

        accountNumberColumn.setCellValueFactory(new ObservableValueFactory<StressPictureResultRow, AccountIdProxy>() {
            @Override
            protected ObservableValue<AccountIdProxy> getObservableValue(StressPictureResultRow p) {
                return p.accountIdProperty();
            }
        });
        accountNumberColumn.setCellFactory(new Callback<TableColumn<StressPictureResultRow, AccountIdProxy>, TableCell<StressPictureResultRow, AccountIdProxy>>() {
            @Override
            public TableCell<StressPictureResultRow, AccountIdProxy> call(TableColumn<StressPictureResultRow, AccountIdProxy> param) {
                return new AccountIdCell<>();
            }
        });
        // Sorts by account number only, so two rows for the same account keep no defined order
        // between them.
        accountNumberColumn.setComparator(new Comparator<AccountIdProxy>() {
            @Override
            public int compare(AccountIdProxy o1, AccountIdProxy o2) {
                return o1.getAccountNumber().compareTo(o2.getAccountNumber());
            }
        });

        // No cell factory is set, so the column's default cell shows the plain name text.
        accountNameColumn.setCellValueFactory(new ObservableValueFactory<StressPictureResultRow, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(StressPictureResultRow p) {
                return p.accountNameProperty();
            }
        });

        pictureNameColumn.setCellValueFactory(new ObservableValueFactory<StressPictureResultRow, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(StressPictureResultRow p) {
                return p.pictureNameProperty();
            }
        });

        // Each margin column shows the stressed value, and calculateSums totals these same
        // properties, so footers always match the visible cells.
        premiumMarginColumn.setCellValueFactory(new ObservableValueFactory<StressPictureResultRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(StressPictureResultRow p) {
                return p.stressedPremiumMarginProperty();
            }
        });
        premiumMarginColumn.setCellFactory(plainCurrencyCellFactory);

        riskMarginColumn.setCellValueFactory(new ObservableValueFactory<StressPictureResultRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(StressPictureResultRow p) {
                return p.stressedRiskMarginProperty();
            }
        });
        riskMarginColumn.setCellFactory(plainCurrencyCellFactory);

        additionalMarginColumn.setCellValueFactory(new ObservableValueFactory<StressPictureResultRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(StressPictureResultRow p) {
                return p.stressedAdditionalMarginProperty();
            }
        });
        // Faded at start because includeAdditionalMargin is false until a bound source sets it
        // true.
        additionalMarginColumn.setCellFactory(fadedCellFactory);

        totalMarginColumn.setCellValueFactory(new ObservableValueFactory<StressPictureResultRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(StressPictureResultRow p) {
                return p.stressedTotalMarginProperty();
            }
        });
        totalMarginColumn.setCellFactory(plainCurrencyCellFactory);

        excessShortageColumn.setCellValueFactory(new ObservableValueFactory<StressPictureResultRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(StressPictureResultRow p) {
                return p.stressedExcessOrShortageProperty();
            }
        });
        // Stressed excess or shortage, totalled into excessShortageSum.
        excessShortageColumn.setCellFactory(excessShortageCellFactory);

        startOfDayExcessShortageColumn.setCellValueFactory(new ObservableValueFactory<StressPictureResultRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(StressPictureResultRow p) {
                return p.sodExcessOrShortageProperty();
            }
        });

        // Start-of-day value, totalled into sodExcessShortageSum, which is later subtracted to get
        // the change total.
        startOfDayExcessShortageColumn.setCellFactory(excessShortageCellFactory);

        excessShortageChangeColumn.setCellValueFactory(new ObservableValueFactory<StressPictureResultRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(StressPictureResultRow p) {
                return p.excessShortageChangeProperty();
            }
        });
        // Per-row change values are displayed but never summed; the footer under this column uses
        // the derived difference instead.
        excessShortageChangeColumn.setCellFactory(excessShortageCellFactory);

        // Redraw columns when variable changes.
        includeAdditionalMargin.addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean aBoolean, Boolean aBoolean2) {
                // aBoolean2 is the new value: true gives plain currency cells, false the faded
                // ones; a new factory alone does not rebuild existing cells, which is why redraw
                // follows.
                additionalMarginColumn.setCellFactory(aBoolean2 ? plainCurrencyCellFactory : fadedCellFactory);
                redraw();
            }
        });
    }

    /**
     * The order must match the callbacks and totals entries built in getCsvGenerator: 13 headers,
     * 13 callbacks and 13 totals values line up column for column.
     */
    private static List<String> getColumnHeaders() {
        return Arrays.asList(
                "Org", "Branch", "Adviser", "Account Number", "Account", "Picture",
                "Premium Margin", "Risk Margin", "Additional Margin", "Total Margin",
                "Excess Shortage", "SOD Excess Shortage", "Change");
    }

    /** Return a string generator for CSV exports of the given rows, with a totals row. */
    public static AbstractStringTableGenerator getCsvGenerator(List<StressPictureResultRow> items) {
        // Totals come from the list passed in, not from the table, so exporting a subset totals
        // only that subset; being static, the export always includes additional margin values
        // whatever includeAdditionalMargin holds.
        Sums sums = calculateSums(items);
        
        List<String> headers = getColumnHeaders();
        // callbacks and totalsRow are parallel lists: each block below adds one callback and one
        // totals entry for the same column.
        List<Callback<StressPictureResultRow, Object>> callbacks = new ArrayList<>();
        List<Object> totalsRow = new ArrayList<>();

        callbacks.add(new Callback<StressPictureResultRow, Object>() {
            @Override
            public Object call(StressPictureResultRow param) {
                // Pulls the organisation code out of the account id proxy, the same value the
                // organisation column displays.
                return param.accountIdProperty().getValue().getOrganisationCode();
            }
        });
        // Text columns get an empty string in the totals row so that the numeric totals stay under
        // their headers.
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
                // Raw property values are returned, so a null name reaches the generator
                // unchanged.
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

        callbacks.add(new Callback<StressPictureResultRow, Object>() {
            @Override
            public Object call(StressPictureResultRow param) {
                return param.stressedPremiumMarginProperty().getValue();
            }
        });
        // Numeric columns carry their precomputed total from calculateSums.
        totalsRow.add(sums.getPremiumMarginSum());

        callbacks.add(new Callback<StressPictureResultRow, Object>() {
            @Override
            public Object call(StressPictureResultRow param) {
                return param.stressedRiskMarginProperty().getValue();
            }
        });
        totalsRow.add(sums.getRiskMarginSum());

        callbacks.add(new Callback<StressPictureResultRow, Object>() {
            @Override
            public Object call(StressPictureResultRow param) {
                return param.stressedAdditionalMarginProperty().getValue();
            }
        });
        totalsRow.add(sums.getAdditionalMarginSum());

        callbacks.add(new Callback<StressPictureResultRow, Object>() {
            @Override
            public Object call(StressPictureResultRow param) {
                return param.stressedTotalMarginProperty().getValue();
            }
        });
        totalsRow.add(sums.getTotalMarginSum());

        callbacks.add(new Callback<StressPictureResultRow, Object>() {
            @Override
            public Object call(StressPictureResultRow param) {
                return param.stressedExcessOrShortageProperty().getValue();
            }
        });
        // Stressed excess/shortage total, one of the two inputs to the change total.
        totalsRow.add(sums.getExcessShortageSum());

        callbacks.add(new Callback<StressPictureResultRow, Object>() {
            @Override
            public Object call(StressPictureResultRow param) {
                return param.sodExcessOrShortageProperty().getValue();
            }
        });
        totalsRow.add(sums.getSodExcessShortageSum());

        callbacks.add(new Callback<StressPictureResultRow, Object>() {
            @Override
            public Object call(StressPictureResultRow param) {
                return param.excessShortageChangeProperty().getValue();
            }
        });
        // The change total is the derived difference, not a sum of the per-row change values.
        totalsRow.add(sums.getTotalChange());

        // Rows, headers and callbacks go to the constructor; the totals row is set afterwards and
        // must have the same length as the headers.
        CallbackBasedStringTableGenerator<StressPictureResultRow> generator = new CallbackBasedStringTableGenerator<>(items, headers, callbacks);
        generator.setTotalsRow(totalsRow);

        return generator;
    }

    /**
     * Shared by updateSums and getCsvGenerator so the screen footer and the export totals are
     * computed the same way; an empty list yields zero for every total.
     */
    public static Sums calculateSums(List<StressPictureResultRow> items) {
        BigDecimal premiumMarginSum = BigDecimal.ZERO;
        BigDecimal riskMarginSum = BigDecimal.ZERO;
        BigDecimal additionalMarginSum = BigDecimal.ZERO;
        BigDecimal totalMarginSum = BigDecimal.ZERO;
        BigDecimal excessShortageSum = BigDecimal.ZERO;
        BigDecimal sodExcessShortageSum = BigDecimal.ZERO;

        for (StressPictureResultRow resultRow : items) {
            // Each running total is combined through nullSafeAdd rather than BigDecimal.add
            // directly.
            premiumMarginSum = BigDecimalUtils.nullSafeAdd(premiumMarginSum, resultRow.stressedPremiumMarginProperty().getValue());
            riskMarginSum = BigDecimalUtils.nullSafeAdd(riskMarginSum, resultRow.stressedRiskMarginProperty().getValue());
            additionalMarginSum = BigDecimalUtils.nullSafeAdd(additionalMarginSum, resultRow.stressedAdditionalMarginProperty().getValue());
            totalMarginSum = BigDecimalUtils.nullSafeAdd(totalMarginSum, resultRow.stressedTotalMarginProperty().getValue());
            excessShortageSum = BigDecimalUtils.nullSafeAdd(excessShortageSum, resultRow.stressedExcessOrShortageProperty().getValue());
            sodExcessShortageSum = BigDecimalUtils.nullSafeAdd(sodExcessShortageSum, resultRow.sodExcessOrShortageProperty().getValue());
        }
        // Derived from the two totals: rows with stressed 100 and -40 (sum 60) and start-of-day 80
        // and -10 (sum 70) give 60 - 70 = -10.
        BigDecimal totalChange = excessShortageSum.subtract(sodExcessShortageSum);
        return new Sums(premiumMarginSum, riskMarginSum, additionalMarginSum, totalMarginSum, excessShortageSum, sodExcessShortageSum, totalChange);
    }

    /**
     * Immutable holder for the seven totals, filled once by calculateSums and read by updateSums
     * and getCsvGenerator.
     */
    private static class Sums {
        private final BigDecimal premiumMarginSum;
        private final BigDecimal riskMarginSum;
        private final BigDecimal additionalMarginSum;
        private final BigDecimal totalMarginSum;
        private final BigDecimal excessShortageSum;
        private final BigDecimal sodExcessShortageSum;
        private final BigDecimal totalChange;

        /**
         * Arguments arrive in the same order calculateSums lists them, ending with the derived
         * change.
         */
        private Sums(BigDecimal premiumMarginSum, BigDecimal riskMarginSum, BigDecimal additionalMarginSum, BigDecimal totalMarginSum, BigDecimal excessShortageSum, BigDecimal sodExcessShortageSum, BigDecimal totalChange) {
            this.premiumMarginSum = premiumMarginSum;
            this.riskMarginSum = riskMarginSum;
            this.additionalMarginSum = additionalMarginSum;
            this.totalMarginSum = totalMarginSum;
            this.excessShortageSum = excessShortageSum;
            this.sodExcessShortageSum = sodExcessShortageSum;
            this.totalChange = totalChange;
        }

        public BigDecimal getPremiumMarginSum() {
            return premiumMarginSum;
        }

        public BigDecimal getRiskMarginSum() {
            return riskMarginSum;
        }

        public BigDecimal getAdditionalMarginSum() {
            return additionalMarginSum;
        }

        public BigDecimal getTotalMarginSum() {
            return totalMarginSum;
        }

        public BigDecimal getExcessShortageSum() {
            return excessShortageSum;
        }

        public BigDecimal getSodExcessShortageSum() {
            return sodExcessShortageSum;
        }

        public BigDecimal getTotalChange() {
            return totalChange;
        }
    }
}
