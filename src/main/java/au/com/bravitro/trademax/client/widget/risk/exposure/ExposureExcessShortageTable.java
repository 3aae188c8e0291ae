/*
 * Shows one row per account of margin, collateral and balance figures in a JavaFX table, with a
 * footer of column totals and an overall utilisation percentage. Rows arrive through setData,
 * while updateSums, which setData does not call, walks the rows, stores each column total in a
 * property that a footer cell shows, and derives the overall utilisation from those totals. Three
 * boolean selections, bound through init, decide whether the additional available stock, linked
 * accounts and additional margin columns are drawn plainly or faded, and the first two also widen
 * the utilisation divisor. getStringTableGenerator exposes the same columns plus a totals row for
 * text export.
 */
package au.com.bravitro.trademax.client.widget.risk.exposure;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeIdProxy;
import au.com.bravitro.trademax.client.domain.BranchIdProxy;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.TableViewFooterWidget;
import au.com.bravitro.trademax.client.support.table.TableViewHeaderUtil;
import au.com.bravitro.trademax.client.support.table.export.CallbackBasedStringTableGenerator;
import au.com.bravitro.trademax.client.widget.risk.shared.ExposureSummaryRow;
import au.com.bravitro.trademax.client.widget.risk.shared.cells.AccountIdCell;
import au.com.bravitro.trademax.client.widget.risk.shared.cells.AdviserCodeIdCell;
import au.com.bravitro.trademax.client.widget.risk.shared.cells.BranchIdCell;
import au.com.bravitro.trademax.client.widget.risk.shared.cells.ExcessShortageTableCell;
import au.com.bravitro.trademax.client.widget.risk.shared.cells.UtilisationTableCell;

import com.dionglobal.trademax.common.util.BigDecimalUtils;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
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
 * Display the exposure excess/shortage table with a totals footer
 */
public class ExposureExcessShortageTable extends TableViewFooterWidget<ExposureSummaryRow>
{
    /**
     * The columns below are injected from the FXML loaded for this widget, so they are null until
     * the constructor has bound the root UI; the two identifier columns for organisation and
     * account number both read the row's account id and differ only in what they render and sort
     * on.
     */
    @FXML
    private TableColumn<ExposureSummaryRow, AccountIdProxy> organisationColumn;
    @FXML
    private TableColumn<ExposureSummaryRow, BranchIdProxy> branchColumn;
    @FXML
    private TableColumn<ExposureSummaryRow, AdviserCodeIdProxy> adviserCodeColumn;
    @FXML
    private TableColumn<ExposureSummaryRow, AccountIdProxy> accountNumberColumn;
    @FXML
    private TableColumn<ExposureSummaryRow, String> accountNameColumn;
    @FXML
    private TableColumn<ExposureSummaryRow, BigDecimal> premiumMarginColumn;
    @FXML
    private TableColumn<ExposureSummaryRow, BigDecimal> riskMarginColumn;
    @FXML
    private TableColumn<ExposureSummaryRow, BigDecimal> additionalMarginColumn;
    @FXML
    private TableColumn<ExposureSummaryRow, BigDecimal> totalMarginColumn;
    @FXML
    private TableColumn<ExposureSummaryRow, BigDecimal> collateralLodgedColumn;
    @FXML
    private TableColumn<ExposureSummaryRow, BigDecimal> additionalAvailableStockColumn;
    @FXML
    private TableColumn<ExposureSummaryRow, BigDecimal> collateralUtilisedColumn;
    @FXML
    private TableColumn<ExposureSummaryRow, BigDecimal> cashCoverRequiredColumn;
    @FXML
    private TableColumn<ExposureSummaryRow, BigDecimal> variationMarginColumn;
    @FXML
    private TableColumn<ExposureSummaryRow, BigDecimal> openingBalanceColumn;
    @FXML
    private TableColumn<ExposureSummaryRow, BigDecimal> newBusinessColumn;
    @FXML
    private TableColumn<ExposureSummaryRow, BigDecimal> ledgerBalanceColumn;
    @FXML
    private TableColumn<ExposureSummaryRow, BigDecimal> linkedAccountsColumn;
    @FXML
    private TableColumn<ExposureSummaryRow, BigDecimal> excessShortageColumn;
    @FXML
    private TableColumn<ExposureSummaryRow, BigDecimal> utilisationColumn;

    // ==================================================================================================
    //
    // Cell Factory Classes
    //
    // ==================================================================================================
    /**
     * Right-aligned number cell that applies the given style class while it holds a value, used for the total
     * margin column
     */
    private class HighlightedBigDecimalCell<S> extends AbstractTableCell<S, java.math.BigDecimal>
    {
        /**
         * Format shared with the plain currency cells, so highlighted totals look the same apart
         * from their style.
         */
        private final NumberFormat numberFormat;
        /**
         * Style class present only while the cell shows a value; empty cells must not keep it
         * because cells are reused for other rows as the table scrolls.
         */
        private final String nonEmptyStyle;

        public HighlightedBigDecimalCell(final NumberFormat numberFormat, final String nonEmptyStyle)
        {
            this.numberFormat = numberFormat;
            this.nonEmptyStyle = nonEmptyStyle;
            // Set once at construction since it applies whether or not the cell holds a value.
            getStyleClass().add("right-align-cell");
        }

        @Override
        protected void updateItemEmpty()
        {
            // The parent clears the cell first, then the highlight is dropped so a reused cell
            // that once showed a value does not stay highlighted when it is empty.
            super.updateItemEmpty();
            // The contains check keeps remove from running when there is nothing to remove.
            if (getStyleClass().contains(nonEmptyStyle))
            {
                getStyleClass().remove(nonEmptyStyle);
            }
        }

        @Override
        protected void updateItemNotEmpty(@Nonnull BigDecimal value)
        {
            // A style class list may hold duplicates, so without this check each update of a
            // non-empty cell would append another copy, and a single remove on the empty path
            // would then leave one behind.
            if (!getStyleClass().contains(nonEmptyStyle))
            {
                getStyleClass().add(nonEmptyStyle);
            }
            // Only the text changes per value; the right alignment class was added once in the
            // constructor.
            setText(numberFormat.format(value));
        }
    }
    
    
    /**
     * Property containing the sum of all the premium margins
     */
    private final SimpleObjectProperty<BigDecimal> premiumMarginSum = new SimpleObjectProperty<>(BigDecimal.ZERO);
    /**
     * Property containing the sum of all the risk margins
     */
    private final SimpleObjectProperty<BigDecimal> riskMarginSum = new SimpleObjectProperty<>(BigDecimal.ZERO);
    /**
     * Property containing the sum of all the additional margins
     */
    private final SimpleObjectProperty<BigDecimal> additionalMarginSum = new SimpleObjectProperty<>(BigDecimal.ZERO);
    /**
     * Property containing the sum of all the total margins
     */
    private final SimpleObjectProperty<BigDecimal> totalMarginSum = new SimpleObjectProperty<>(BigDecimal.ZERO);
    /**
     * Property containing the sum of all the collateral lodged
     */
    private final SimpleObjectProperty<BigDecimal> collateralLodgedSum = new SimpleObjectProperty<>(BigDecimal.ZERO);
    /**
     * Property containing the sum of all the additional available stock values
     */
    private final SimpleObjectProperty<BigDecimal> additionalAvailableStockSum = new SimpleObjectProperty<>(BigDecimal.ZERO);
    /**
     * Property containing the sum of all the collateral utilised values
     */
    private final SimpleObjectProperty<BigDecimal> collateralUtilisedSum = new SimpleObjectProperty<>(BigDecimal.ZERO);
    /**
     * Property containing the sum of all the cash cover required values
     */
    private final SimpleObjectProperty<BigDecimal> cashCoverRequiredSum = new SimpleObjectProperty<>(BigDecimal.ZERO);
    /**
     * Property containing the sum of all the variation margins
     */
    private final SimpleObjectProperty<BigDecimal> variationMarginSum = new SimpleObjectProperty<>(BigDecimal.ZERO);
    /**
     * Property containing the sum of all the ledger balances
     */
    private final SimpleObjectProperty<BigDecimal> ledgerBalanceSum = new SimpleObjectProperty<>(BigDecimal.ZERO);
    
    /**
     * Sum of the opening balances; exported and shown in its column footer but not part of the
     * utilisation divisor.
     */
    private final SimpleObjectProperty<BigDecimal> openingBalanceSum = new SimpleObjectProperty<>(BigDecimal.ZERO);
    /**
     * Sum of the new business values; like the opening balance sum it feeds only its footer and
     * the export totals row.
     */
    private final SimpleObjectProperty<BigDecimal> newBusinessSum = new SimpleObjectProperty<>(BigDecimal.ZERO);    
    /**
     * Property containing the sum of all the linked accounts
     */
    private final SimpleObjectProperty<BigDecimal> linkedAccountsSum = new SimpleObjectProperty<>(BigDecimal.ZERO);
    /**
     * Property containing the sum of all the excess/shortages
     */
    private final SimpleObjectProperty<BigDecimal> excessShortageSum = new SimpleObjectProperty<>(BigDecimal.ZERO);
    /**
     * Property containing the overall utilisation
     */
    private final SimpleObjectProperty<BigDecimal> overallUtilisation = new SimpleObjectProperty<>(BigDecimal.ZERO);

    /**
     * Factory for creating plain currency cells with no special highlighting (used to switch a column's cells
     * when its inclusion is turned on)
     */
    private final BigDecimalCellFactory<ExposureSummaryRow> plainCurrencyCellFactory
        = new BigDecimalCellFactory<>(Formats.RISK_CURRENCY_FORMAT);
    
    /**
     * When a column is set to be not selected, display its contents faded
     */
    private final BigDecimalCellFactory<ExposureSummaryRow> fadedCellFactory
        = new BigDecimalCellFactory<>(Formats.RISK_CURRENCY_FORMAT, "table-view-column-faded");

    /**
     * Holds whether the user wants to include the additional available stock in the utilisation calculation
     */
    private BooleanProperty includeAdditionalAvailableStockSelection = new SimpleBooleanProperty();
    /**
     * Holds whether the user wants to include the linked accounts in the utilisation calculation
     */
    private BooleanProperty includeLinkedAccountsSelection = new SimpleBooleanProperty();
    /** 
     * Whether the additional margin column is shown as included
     */
    private BooleanProperty includeAdditionalMargin = new SimpleBooleanProperty();

    /**
     * Construction order matters: the UI is bound first so the column fields exist, then the
     * columns get their cell factories and listeners, then each summed column gets a footer tied
     * to its sum property.
     */
    public ExposureExcessShortageTable()
    {
        // Runs before any line below touches the column fields that initTableColumns and
        // addDefaultFooter use.
        FXBinder.bindRootUi(this);

        // Uses the shared fixed constrained resize policy rather than the table's default one.
        getTableView().setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
        getTableView().getStyleClass().add("table-view-with-border");

        // Lets long header titles such as the margin and collateral names wrap instead of widening
        // the columns.
        TableViewHeaderUtil.makeAllColumnHeadersWrappable(getTableView());

        // Also registers the selection listeners, so those are in place before init binds the
        // selections and any resulting change is handled.
        initTableColumns();

        // add the footers for the summed columns
        addDefaultFooter(premiumMarginColumn, premiumMarginSum, Formats.RISK_CURRENCY_FORMAT);
        // Every footer starts at zero because each sum property is created with BigDecimal.ZERO,
        // and stays so until updateSums runs.
        addDefaultFooter(riskMarginColumn, riskMarginSum, Formats.RISK_CURRENCY_FORMAT);
        // The additional margin footer always shows the full total, even while the column is drawn
        // faded.
        addDefaultFooter(additionalMarginColumn, additionalMarginSum, Formats.RISK_CURRENCY_FORMAT);
        addDefaultFooter(totalMarginColumn, totalMarginSum, Formats.RISK_CURRENCY_FORMAT);

        addDefaultFooter(collateralLodgedColumn, collateralLodgedSum, Formats.RISK_CURRENCY_FORMAT);
        // The additional available stock total is shown whether or not it is included in the
        // utilisation divisor.
        addDefaultFooter(additionalAvailableStockColumn, additionalAvailableStockSum, Formats.RISK_CURRENCY_FORMAT);
        addDefaultFooter(collateralUtilisedColumn, collateralUtilisedSum, Formats.RISK_CURRENCY_FORMAT);
        addDefaultFooter(cashCoverRequiredColumn, cashCoverRequiredSum, Formats.RISK_CURRENCY_FORMAT);
        addDefaultFooter(variationMarginColumn, variationMarginSum, Formats.RISK_CURRENCY_FORMAT);
        
        // Opening balance and new business footers sit between the variation margin and ledger
        // balance footers, matching the column order used by the export.
        addDefaultFooter(openingBalanceColumn, openingBalanceSum, Formats.RISK_CURRENCY_FORMAT);
        addDefaultFooter(newBusinessColumn, newBusinessSum, Formats.RISK_CURRENCY_FORMAT);
        addDefaultFooter(ledgerBalanceColumn, ledgerBalanceSum, Formats.RISK_CURRENCY_FORMAT);        
        addDefaultFooter(linkedAccountsColumn, linkedAccountsSum, Formats.RISK_CURRENCY_FORMAT);
        
        // The excess or shortage total is a plain sum of the row values, not recomputed from the
        // other totals.
        addDefaultFooter(excessShortageColumn, excessShortageSum, Formats.RISK_CURRENCY_FORMAT);
        
        // Only this footer uses a percentage format; its property holds a value already multiplied
        // by 100, or null when no utilisation can be computed.
        addDefaultFooter(utilisationColumn, overallUtilisation, Formats.PERCENTAGE_FORMAT_0DP);

    }

    /**
     * Binds the table to the selections that control whether the additional available stock, linked accounts and
     * additional margin are included
     *
     * @param includeAdditionalAvailableStockSelection
     * @param includeLinkedAccountsSelection
     * @param includeAdditionalMargin
     */
    public void init(
        final BooleanProperty includeAdditionalAvailableStockSelection,
        final BooleanProperty includeLinkedAccountsSelection,
        final BooleanProperty includeAdditionalMargin)
    {
        // Binding makes these local properties follow the caller's properties and prevents setting
        // them directly; if a source value differs from the default false, the listeners
        // registered in initTableColumns fire at once and switch the column's cell factory.
        this.includeAdditionalAvailableStockSelection.bind(includeAdditionalAvailableStockSelection);
        this.includeLinkedAccountsSelection.bind(includeLinkedAccountsSelection);
        this.includeAdditionalMargin.bind(includeAdditionalMargin); 
    }

    // ==================================================================================================
    //
    // Logic
    //
    // ==================================================================================================

    private void redrawTable()
    {
        // The rows are copied first because clear empties the live list, and without the copy
        // there would be nothing to put back.
        final List<ExposureSummaryRow> items = new ArrayList<>(getItems());

        // Emptying the table before layout means the next rows are rendered by the column's
        // current cell factory rather than by cells built with the old one.
        getItems().clear();

        // force the cell factory changes to take
        getTableView().layout();

        // Restores the same row objects in their previous order; sums are not recomputed here.
        getItems().setAll(items);
    }

    /**
     * Recomputes every footer total from the current rows and then the overall utilisation; for an
     * empty table every sum is zero and the utilisation becomes null. The locals below shadow the
     * sum fields, so the fields are reached through this.
     */
    public void updateSums()
    {
        // accumulate the fields of each row
        BigDecimal premiumMarginSum = BigDecimal.ZERO,
            riskMarginSum = BigDecimal.ZERO,
            additionalMarginSum = BigDecimal.ZERO,
            totalMarginSum = BigDecimal.ZERO,
            collateralLodgedSum = BigDecimal.ZERO,
            additionalAvailableStockSum = BigDecimal.ZERO,
            collateralUtilisedSum = BigDecimal.ZERO,
            cashCoverRequiredSum = BigDecimal.ZERO,
            variationMarginSum = BigDecimal.ZERO,
            openingBalanceSum = BigDecimal.ZERO,
            newBusinessSum = BigDecimal.ZERO,
            ledgerBalanceSum = BigDecimal.ZERO,
            linkedAccountsSum = BigDecimal.ZERO,
            excessShortageSum = BigDecimal.ZERO;
        
        // One pass over the rows accumulates all fourteen totals at once, each row value added
        // through nullSafeAdd onto its running total.
        for (final ExposureSummaryRow row : getItems())
        {
            // Example for two rows with premium margins of 1200 and 800: the running total goes 0,
            // 1200, 2000, and 2000 is what the footer later shows.
            premiumMarginSum = BigDecimalUtils.nullSafeAdd(premiumMarginSum, row.premiumMarginProperty().getValue());
            riskMarginSum = BigDecimalUtils.nullSafeAdd(riskMarginSum, row.riskMarginProperty().getValue());
            additionalMarginSum = BigDecimalUtils.nullSafeAdd(additionalMarginSum, row.additionalMarginProperty().getValue());
            totalMarginSum = BigDecimalUtils.nullSafeAdd(totalMarginSum, row.totalMarginProperty().getValue());
            collateralLodgedSum = BigDecimalUtils.nullSafeAdd(collateralLodgedSum, row.collateralLodgedProperty().getValue());
            additionalAvailableStockSum = BigDecimalUtils.nullSafeAdd(additionalAvailableStockSum, row.additionalAvailableStockProperty().getValue());
            collateralUtilisedSum = BigDecimalUtils.nullSafeAdd(collateralUtilisedSum, row.collateralUtilisedProperty().getValue());
            cashCoverRequiredSum = BigDecimalUtils.nullSafeAdd(cashCoverRequiredSum, row.cashCoverRequiredProperty().getValue());
            variationMarginSum = BigDecimalUtils.nullSafeAdd(variationMarginSum, row.variationMarginProperty().getValue());
            openingBalanceSum = BigDecimalUtils.nullSafeAdd(openingBalanceSum, row.openingBalanceProperty().getValue());
            newBusinessSum = BigDecimalUtils.nullSafeAdd(newBusinessSum, row.newBusinessProperty().getValue());
            ledgerBalanceSum = BigDecimalUtils.nullSafeAdd(ledgerBalanceSum, row.ledgerBalanceProperty().getValue());
            linkedAccountsSum = BigDecimalUtils.nullSafeAdd(linkedAccountsSum, row.linkedAccountsProperty().getValue());
            excessShortageSum = BigDecimalUtils.nullSafeAdd(excessShortageSum, row.excessShortageProperty().getValue());
        }

        // All the sum properties are set before the utilisation is computed, because
        // computeOverallUtilisation reads these properties rather than the local totals.
        this.premiumMarginSum.setValue(premiumMarginSum);
        this.riskMarginSum.setValue(riskMarginSum);
        this.additionalMarginSum.setValue(additionalMarginSum);
        this.totalMarginSum.setValue(totalMarginSum);

        this.collateralLodgedSum.setValue(collateralLodgedSum);
        this.additionalAvailableStockSum.setValue(additionalAvailableStockSum);
        this.collateralUtilisedSum.setValue(collateralUtilisedSum);
        this.cashCoverRequiredSum.setValue(cashCoverRequiredSum);
        this.variationMarginSum.setValue(variationMarginSum);
        this.openingBalanceSum.setValue(openingBalanceSum);
        this.newBusinessSum.setValue(newBusinessSum);
        this.ledgerBalanceSum.setValue(ledgerBalanceSum);
        this.linkedAccountsSum.setValue(linkedAccountsSum);

        this.excessShortageSum.setValue(excessShortageSum);

        // Must stay last in this method; calling it earlier would divide using the previous
        // totals.
        overallUtilisation.setValue(computeOverallUtilisation());
    }

    /**
     * Calculate the overall utilisation as a percentage, computed as ((0 - TotalMarginSum) / (CollateralLodgedSum + LedgerBalanceSum + VariationMargin
     * + [AdditionalAvailableStock] + [LinkedAccounts])) * 100, or null if either side is zero
     */
    private BigDecimal computeOverallUtilisation()
    {
        // start with the negated total margin
        final BigDecimal totalRequirement = nvl(totalMarginSum.getValue(), BigDecimal.ZERO).negate();

        // The base divisor is always collateral lodged plus ledger balance plus variation margin,
        // each taken as zero when its property holds null.
        BigDecimal divisor = nvl(collateralLodgedSum.getValue(), BigDecimal.ZERO)
            .add(nvl(ledgerBalanceSum.getValue(), BigDecimal.ZERO))
            .add(nvl(variationMarginSum.getValue(), BigDecimal.ZERO) );
        
        // add the additional available stock and linked accounts if required
        
        if (includeAdditionalAvailableStockSelection.getValue() != null && includeAdditionalAvailableStockSelection.getValue())
        {
            // Example: with collateral 80000, ledger 15000 and variation 5000 the base divisor is
            // 100000; including 25000 of additional available stock raises it to 125000.
            divisor = divisor.add(nvl(additionalAvailableStockSum.getValue(), BigDecimal.ZERO));
        }
        
        // The linked accounts total widens the divisor only while its selection is true; the
        // additional margin selection never affects this calculation.
        if (includeLinkedAccountsSelection.getValue() != null && includeLinkedAccountsSelection.getValue())
        {
            divisor = divisor.add(nvl(linkedAccountsSum.getValue(), BigDecimal.ZERO));
        }

        // Returns null instead of zero when nothing is required or the divisor is zero, which also
        // avoids an ArithmeticException from dividing by zero.
        if (totalRequirement.signum() == 0 || divisor.signum() == 0)
        {
            return null;
        }

        // Divides to four decimal places rounding half up, then shifts two places to give a
        // percentage with two decimals. Example: a total margin sum of -50000 gives a requirement
        // of 50000; over a divisor of 100000 that is 0.5000, shown as 50.00; over 125000 it is
        // 0.4000, or 40.00; a ratio of one third becomes 0.3333, or 33.33.
        return totalRequirement.divide(divisor, 4, BigDecimal.ROUND_HALF_UP).movePointRight(2);
    }

    /**
     * Replaces all rows in one step; the footers keep their old totals until updateSums is called.
     */
    public void setData(final List<ExposureSummaryRow> rows)
    {
        getTableView().getItems().setAll(rows);
    }

    /**
     * For each column, the cell value factory picks the row property to show and the cell factory
     * decides how it is rendered; the identifier columns also get comparators so sorting uses a
     * code instead of the proxy object itself.
     */
    private void initTableColumns()
    {
        // -----------
        // bind the cell values
        // -----------
        organisationColumn.setCellValueFactory(
            new ObservableValueFactory<ExposureSummaryRow, AccountIdProxy>()
            {
                @Override
                protected ObservableValue<AccountIdProxy> getObservableValue(ExposureSummaryRow value)
                {
                    return value.accountIdProperty();
                }
            });
        // Renders only the organisation code of the account id, while the account number column
        // shows the same proxy through AccountIdCell.
        organisationColumn.setCellFactory(
            new Callback<TableColumn<ExposureSummaryRow, AccountIdProxy>, TableCell<ExposureSummaryRow, AccountIdProxy>>()
            {
                @Override
                public TableCell<ExposureSummaryRow, AccountIdProxy> call(TableColumn<ExposureSummaryRow, AccountIdProxy> column)
                {
                    return new AbstractTableCell<ExposureSummaryRow, AccountIdProxy>()
                    {
                        @Override
                        protected void updateItemNotEmpty(@Nonnull AccountIdProxy value)
                        {
                            // Called only for non-empty cells, so value is never null here; the
                            // cell's empty handling comes from AbstractTableCell.
                            setText(value.getOrganisationCode());
                        }
                    };
                }
            });
        // Sorting compares organisation codes by their natural order, so rows of one organisation
        // group together regardless of account number.
        organisationColumn.setComparator(new Comparator<AccountIdProxy>()
        {
            @Override
            public int compare(AccountIdProxy o1, AccountIdProxy o2)
            {
                return o1.getOrganisationCode().compareTo(o2.getOrganisationCode());
            }
        });

        // The branch column shows the row's branch id through BranchIdCell and sorts on the branch
        // code.
        branchColumn.setCellValueFactory(
            new ObservableValueFactory<ExposureSummaryRow, BranchIdProxy>()
            {
                @Override
                protected ObservableValue<BranchIdProxy> getObservableValue(ExposureSummaryRow value)
                {
                    return value.branchIdProperty();
                }
            });
        branchColumn.setCellFactory(new Callback<TableColumn<ExposureSummaryRow, BranchIdProxy>, TableCell<ExposureSummaryRow, BranchIdProxy>>()
        {
            @Override
            public TableCell<ExposureSummaryRow, BranchIdProxy> call(TableColumn<ExposureSummaryRow, BranchIdProxy> column)
            {
                return new BranchIdCell<>();
            }
        });
        branchColumn.setComparator(new Comparator<BranchIdProxy>()
        {
            @Override
            public int compare(BranchIdProxy o1, BranchIdProxy o2)
            {
                return o1.getBranchCode().compareTo(o2.getBranchCode());
            }
        });

        // The adviser column shows the row's adviser code id through AdviserCodeIdCell and sorts
        // on the adviser code.
        adviserCodeColumn.setCellValueFactory(
            new ObservableValueFactory<ExposureSummaryRow, AdviserCodeIdProxy>()
            {
                @Override
                protected ObservableValue<AdviserCodeIdProxy> getObservableValue(ExposureSummaryRow value)
                {
                    return value.adviserCodeIdProperty();
                }
            });
        adviserCodeColumn.setCellFactory(new Callback<TableColumn<ExposureSummaryRow, AdviserCodeIdProxy>, TableCell<ExposureSummaryRow, AdviserCodeIdProxy>>()
        {
            @Override
            public TableCell<ExposureSummaryRow, AdviserCodeIdProxy> call(TableColumn<ExposureSummaryRow, AdviserCodeIdProxy> column)
            {
                return new AdviserCodeIdCell<>();
            }
        });
        adviserCodeColumn.setComparator(new Comparator<AdviserCodeIdProxy>()
        {
            @Override
            public int compare(AdviserCodeIdProxy o1, AdviserCodeIdProxy o2)
            {
                return o1.getAdviserCode().compareTo(o2.getAdviserCode());
            }
        });


        // Reads the same account id property as the organisation column, but this column renders
        // it with AccountIdCell and sorts by account number.
        accountNumberColumn.setCellValueFactory(
            new ObservableValueFactory<ExposureSummaryRow, AccountIdProxy>()
            {
                @Override
                protected ObservableValue<AccountIdProxy> getObservableValue(ExposureSummaryRow value)
                {
                    return value.accountIdProperty();
                }
            });
        accountNumberColumn.setCellFactory(new Callback<TableColumn<ExposureSummaryRow, AccountIdProxy>, TableCell<ExposureSummaryRow, AccountIdProxy>>()
        {
            @Override
            public TableCell<ExposureSummaryRow, AccountIdProxy> call(TableColumn<ExposureSummaryRow, AccountIdProxy> column)
            {
                return new AccountIdCell<>();
            }
        });
        accountNumberColumn.setComparator(new Comparator<AccountIdProxy>()
        {
            @Override
            public int compare(AccountIdProxy o1, AccountIdProxy o2)
            {
                return o1.getAccountNumber().compareTo(o2.getAccountNumber());
            }
        });

        // The account name is a String, so no cell factory is set and the column's default cells
        // render it.
        accountNameColumn.setCellValueFactory(
            new ObservableValueFactory<ExposureSummaryRow, String>()
            {
                @Override
                protected ObservableValue<String> getObservableValue(ExposureSummaryRow value)
                {
                    return value.accountNameProperty();
                }
            });

        premiumMarginColumn.setCellValueFactory(
            new ObservableValueFactory<ExposureSummaryRow, BigDecimal>()
            {
                @Override
                protected ObservableValue<BigDecimal> getObservableValue(ExposureSummaryRow value)
                {
                    return value.premiumMarginProperty();
                }
            });
        // Plain cell factories are shared between columns; a factory creates new cells on each
        // call, so sharing one instance does not share cells.
        premiumMarginColumn.setCellFactory(plainCurrencyCellFactory);

        riskMarginColumn.setCellValueFactory(
            new ObservableValueFactory<ExposureSummaryRow, BigDecimal>()
            {
                @Override
                protected ObservableValue<BigDecimal> getObservableValue(ExposureSummaryRow value)
                {
                    return value.riskMarginProperty();
                }
            });
        riskMarginColumn.setCellFactory(plainCurrencyCellFactory);

        additionalMarginColumn.setCellValueFactory(
            new ObservableValueFactory<ExposureSummaryRow, BigDecimal>()
            {
                @Override
                protected ObservableValue<BigDecimal> getObservableValue(ExposureSummaryRow value)
                {
                    return value.additionalMarginProperty();
                }
            });
        // Starts faded to match the false default of includeAdditionalMargin; the listener below
        // switches it to plain when that selection becomes true.
        additionalMarginColumn.setCellFactory(fadedCellFactory);

        totalMarginColumn.setCellValueFactory(
            new ObservableValueFactory<ExposureSummaryRow, BigDecimal>()
            {
                @Override
                protected ObservableValue<BigDecimal> getObservableValue(ExposureSummaryRow value)
                {
                    return value.totalMarginProperty();
                }
            });
        // The total margin column is the only one using the highlighted cell, which adds its style
        // class only while a value is present.
        totalMarginColumn.setCellFactory(new Callback<TableColumn<ExposureSummaryRow, BigDecimal>, TableCell<ExposureSummaryRow, BigDecimal>>()
        {
            @Override
            public TableCell<ExposureSummaryRow, BigDecimal> call(TableColumn<ExposureSummaryRow, BigDecimal> column)
            {
                return new HighlightedBigDecimalCell<>(Formats.RISK_CURRENCY_FORMAT, "table-view-column-highlight-medium");
            }
        });

        collateralLodgedColumn.setCellValueFactory(
            new ObservableValueFactory<ExposureSummaryRow, BigDecimal>()
            {
                @Override
                protected ObservableValue<BigDecimal> getObservableValue(ExposureSummaryRow value)
                {
                    return value.collateralLodgedProperty();
                }
            });
        collateralLodgedColumn.setCellFactory(plainCurrencyCellFactory);

        additionalAvailableStockColumn.setCellValueFactory(
            new ObservableValueFactory<ExposureSummaryRow, BigDecimal>()
            {
                @Override
                protected ObservableValue<BigDecimal> getObservableValue(ExposureSummaryRow value)
                {
                    return value.additionalAvailableStockProperty();
                }
            });
        // Starts faded to match the false default of includeAdditionalAvailableStockSelection, so
        // a table never bound through init keeps this column faded.
        additionalAvailableStockColumn.setCellFactory(fadedCellFactory);

        collateralUtilisedColumn.setCellValueFactory(
            new ObservableValueFactory<ExposureSummaryRow, BigDecimal>()
            {
                @Override
                protected ObservableValue<BigDecimal> getObservableValue(ExposureSummaryRow value)
                {
                    return value.collateralUtilisedProperty();
                }
            });
        collateralUtilisedColumn.setCellFactory(plainCurrencyCellFactory);

        cashCoverRequiredColumn.setCellValueFactory(
            new ObservableValueFactory<ExposureSummaryRow, BigDecimal>()
            {
                @Override
                protected ObservableValue<BigDecimal> getObservableValue(ExposureSummaryRow value)
                {
                    return value.cashCoverRequiredProperty();
                }
            });
        cashCoverRequiredColumn.setCellFactory(plainCurrencyCellFactory);

        variationMarginColumn.setCellValueFactory(
            new ObservableValueFactory<ExposureSummaryRow, BigDecimal>()
            {
                @Override
                protected ObservableValue<BigDecimal> getObservableValue(ExposureSummaryRow value)
                {
                    return value.variationMarginProperty();
                }
            });
        variationMarginColumn.setCellFactory(plainCurrencyCellFactory);

        openingBalanceColumn.setCellValueFactory(
            new ObservableValueFactory<ExposureSummaryRow, BigDecimal>()
            {
                @Override
                protected ObservableValue<BigDecimal> getObservableValue(ExposureSummaryRow value)
                {
                    return value.openingBalanceProperty();
                }
            });
        openingBalanceColumn.setCellFactory(plainCurrencyCellFactory);
        
        newBusinessColumn.setCellValueFactory(
            new ObservableValueFactory<ExposureSummaryRow, BigDecimal>()
            {
                @Override
                protected ObservableValue<BigDecimal> getObservableValue(ExposureSummaryRow value)
                {
                    return value.newBusinessProperty();
                }
            });
        newBusinessColumn.setCellFactory(plainCurrencyCellFactory);
        
        ledgerBalanceColumn.setCellValueFactory(
            new ObservableValueFactory<ExposureSummaryRow, BigDecimal>()
            {
                @Override
                protected ObservableValue<BigDecimal> getObservableValue(ExposureSummaryRow value)
                {
                    return value.ledgerBalanceProperty();
                }
            });
        ledgerBalanceColumn.setCellFactory(plainCurrencyCellFactory);

        linkedAccountsColumn.setCellValueFactory(
            new ObservableValueFactory<ExposureSummaryRow, BigDecimal>()
            {
                @Override
                protected ObservableValue<BigDecimal> getObservableValue(ExposureSummaryRow value)
                {
                    return value.linkedAccountsProperty();
                }
            });
        // Starts faded to match the false default of includeLinkedAccountsSelection; the listener
        // swaps in the plain factory when it turns true.
        linkedAccountsColumn.setCellFactory(fadedCellFactory);


        excessShortageColumn.setCellValueFactory(
            new ObservableValueFactory<ExposureSummaryRow, BigDecimal>()
            {
                @Override
                protected ObservableValue<BigDecimal> getObservableValue(ExposureSummaryRow value)
                {
                    return value.excessShortageProperty();
                }
            });
        excessShortageColumn.setCellFactory(new Callback<TableColumn<ExposureSummaryRow, BigDecimal>, TableCell<ExposureSummaryRow, BigDecimal>>()
        {
            @Override
            public TableCell<ExposureSummaryRow, BigDecimal> call(TableColumn<ExposureSummaryRow, BigDecimal> column)
            {
                // ExcessShortageTableCell is constructed with false for this table; its rendering
                // lives in that class.
                return new ExcessShortageTableCell<>(false);
            }
        });

        // Each row's utilisation comes from its own property and is not derived here; only the
        // footer value is computed by this class.
        utilisationColumn.setCellValueFactory(
            new ObservableValueFactory<ExposureSummaryRow, BigDecimal>()
            {
                @Override
                protected ObservableValue<BigDecimal> getObservableValue(ExposureSummaryRow value)
                {
                    return value.utilisationPercentageProperty();
                }
            });
        utilisationColumn.setCellFactory(new Callback<TableColumn<ExposureSummaryRow, BigDecimal>, TableCell<ExposureSummaryRow, BigDecimal>>()
        {
            @Override
            public TableCell<ExposureSummaryRow, BigDecimal> call(TableColumn<ExposureSummaryRow, BigDecimal> column)
            {
                return new UtilisationTableCell<>();
            }
        });

        // set up the logic to re-draw the table as required
        includeAdditionalAvailableStockSelection.addListener(new ChangeListener<Boolean>()
        {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean value)
            {
                // The new value is unboxed to choose the factory, so true means included and drawn
                // plainly and false means excluded and drawn faded.
                additionalAvailableStockColumn.setCellFactory(value
                    ? plainCurrencyCellFactory : fadedCellFactory);

                // Setting a cell factory alone does not rebuild cells that already exist, so the
                // rows are cleared and restored to make every visible cell use the new factory.
                redrawTable();
            }
        });
        includeLinkedAccountsSelection.addListener(new ChangeListener<Boolean>()
        {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean value)
            {
                // Same swap as for the additional available stock column; the utilisation footer
                // is not recomputed here, only when updateSums next runs.
                linkedAccountsColumn.setCellFactory(value
                        ? plainCurrencyCellFactory : fadedCellFactory);

                redrawTable();
            }
        });
        includeAdditionalMargin.addListener(new ChangeListener<Boolean>()
        {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean value)
            {
                // Only the column's look changes here; the additional margin still counts in every
                // sum and in the total margin used for utilisation.
                additionalMarginColumn.setCellFactory(value
                        ? plainCurrencyCellFactory : fadedCellFactory);

                redrawTable();
            }
        });
    }
    
    /**
     * Primitive SQL-like NVL implementation that returns nullValue if 'value' is null.
     * @param <T> the type of the values
     * @param value the value to check for null
     * @param nullValue the value to return if value is null
     * @return the result of the evaluation
     */
    private static <T> T nvl(T value, T nullValue)
    {
        // Example: nvl(null, BigDecimal.ZERO) gives zero, while nvl(5, BigDecimal.ZERO) gives 5;
        // the fallback is returned unchanged.
        return value != null ? value : nullValue;
    }
    
    /**
     * Builds an export description of the table: three lists are filled in step, one header, one
     * value callback and one totals entry per column, so each index refers to the same column in
     * all three. The totals come from the sum properties at the time this method runs, so
     * updateSums should run first for them to match the rows.
     */
    public CallbackBasedStringTableGenerator<ExposureSummaryRow> getStringTableGenerator()
    {
        // Each callback maps a row to the raw value written in its column; numbers are passed as
        // BigDecimal, not as the formatted text shown on screen.
        final List<Callback<ExposureSummaryRow, Object>> callbacks = new ArrayList<>();
        final List<String> headers = new ArrayList<>();
        // Identifier and name columns get an empty string here so the totals row lines up with the
        // headers.
        final List<Object> totalsRow = new ArrayList<>();

        headers.add("Org");
        callbacks.add(new Callback<ExposureSummaryRow, Object>()
        {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow)
            {
                // Exports the organisation code taken from the account id, matching what the
                // organisation column shows.
                return exposureSummaryRow.accountIdProperty().getValue().getOrganisationCode();
            }
        });
        totalsRow.add("");

        headers.add("Branch");
        callbacks.add(new Callback<ExposureSummaryRow, Object>()
        {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow)
            {
                return exposureSummaryRow.branchIdProperty().getValue().getBranchCode();
            }
        });
        totalsRow.add("");

        headers.add("Adviser");
        callbacks.add(new Callback<ExposureSummaryRow, Object>()
        {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow)
            {
                return exposureSummaryRow.adviserCodeIdProperty().getValue().getAdviserCode();
            }
        });
        totalsRow.add("");

        headers.add("Account Number");
        callbacks.add(new Callback<ExposureSummaryRow, Object>()
        {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow)
            {
                // Exports the account number from the same account id proxy that the Org column
                // reads.
                return exposureSummaryRow.accountIdProperty().getValue().getAccountNumber();
            }
        });
        totalsRow.add("");

        headers.add("Account");
        callbacks.add(new Callback<ExposureSummaryRow, Object>()
        {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow)
            {
                return exposureSummaryRow.accountNameProperty().getValue();
            }
        });
        totalsRow.add("");

        headers.add("Premium Margin");
        callbacks.add(new Callback<ExposureSummaryRow, Object>()
        {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow)
            {
                return exposureSummaryRow.premiumMarginProperty().getValue();
            }
        });
        // Reads the current value of the sum property, not a fresh total of the rows.
        totalsRow.add(premiumMarginSum.getValue());

        headers.add("Risk Margin");
        callbacks.add(new Callback<ExposureSummaryRow, Object>()
        {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow)
            {
                return exposureSummaryRow.riskMarginProperty().getValue();
            }
        });
        totalsRow.add(riskMarginSum.getValue());

        headers.add("Additional Margin");
        callbacks.add(new Callback<ExposureSummaryRow, Object>()
        {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow)
            {
                return exposureSummaryRow.additionalMarginProperty().getValue();
            }
        });
        totalsRow.add(additionalMarginSum.getValue());

        headers.add("Total Margin");
        callbacks.add(new Callback<ExposureSummaryRow, Object>()
        {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow)
            {
                return exposureSummaryRow.totalMarginProperty().getValue();
            }
        });
        totalsRow.add(totalMarginSum.getValue());

        headers.add("Collateral Lodged");
        callbacks.add(new Callback<ExposureSummaryRow, Object>()
        {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow)
            {
                return exposureSummaryRow.collateralLodgedProperty().getValue();
            }
        });
        totalsRow.add(collateralLodgedSum.getValue());

        // The export includes the additional available stock and its total whether or not it is
        // selected for the utilisation divisor.
        headers.add("Add Avail Stock");
        callbacks.add(new Callback<ExposureSummaryRow, Object>()
        {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow)
            {
                return exposureSummaryRow.additionalAvailableStockProperty().getValue();
            }
        });
        totalsRow.add(additionalAvailableStockSum.getValue());

        headers.add("Collateral Utilised");
        callbacks.add(new Callback<ExposureSummaryRow, Object>()
        {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow)
            {
                return exposureSummaryRow.collateralUtilisedProperty().getValue();
            }
        });
        totalsRow.add(collateralUtilisedSum.getValue());

        headers.add("Cash Cover Required");
        callbacks.add(new Callback<ExposureSummaryRow, Object>()
        {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow)
            {
                return exposureSummaryRow.cashCoverRequiredProperty().getValue();
            }
        });
        totalsRow.add(cashCoverRequiredSum.getValue());

        headers.add("Variation Margin");
        callbacks.add(new Callback<ExposureSummaryRow, Object>()
        {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow)
            {
                return exposureSummaryRow.variationMarginProperty().getValue();
            }
        });
        totalsRow.add(variationMarginSum.getValue());
        
        headers.add("Opening Balance");
        callbacks.add(new Callback<ExposureSummaryRow, Object>()
        {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow)
            {
                return exposureSummaryRow.openingBalanceProperty().getValue();
            }
        });
        totalsRow.add(openingBalanceSum.getValue());

        headers.add("New Business");
        callbacks.add(new Callback<ExposureSummaryRow, Object>()
        {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow)
            {
                return exposureSummaryRow.newBusinessProperty().getValue();
            }
        });
        totalsRow.add(newBusinessSum.getValue());
        
        headers.add("Ledger Balanace");
        callbacks.add(new Callback<ExposureSummaryRow, Object>()
        {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow)
            {
                return exposureSummaryRow.ledgerBalanceProperty().getValue();
            }
        });
        totalsRow.add(ledgerBalanceSum.getValue());

        headers.add("Linked Accounts");
        callbacks.add(new Callback<ExposureSummaryRow, Object>()
        {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow)
            {
                return exposureSummaryRow.linkedAccountsProperty().getValue();
            }
        });
        totalsRow.add(linkedAccountsSum.getValue());

        headers.add("Excess or Shortage");
        callbacks.add(new Callback<ExposureSummaryRow, Object>()
        {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow)
            {
                return exposureSummaryRow.excessShortageProperty().getValue();
            }
        });
        totalsRow.add(excessShortageSum.getValue());

        // The last column exports each row's own utilisation, while the totals entry below is the
        // overall figure computed from the sums.
        headers.add("Utilisation %");
        callbacks.add(new Callback<ExposureSummaryRow, Object>()
        {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow)
            {
                return exposureSummaryRow.utilisationPercentageProperty().getValue();
            }
        });
        // May be null when computeOverallUtilisation found a zero requirement or a zero divisor.
        totalsRow.add(overallUtilisation.getValue());

        // The generator receives the table's items together with the headers and callbacks in
        // matching column order.
        final CallbackBasedStringTableGenerator<ExposureSummaryRow> generator
            = new CallbackBasedStringTableGenerator<>(getItems(), headers, callbacks);

        // The totals row was built alongside the headers, so it has one entry for each of the
        // twenty columns.
        generator.setTotalsRow(totalsRow);

        return generator;
    }
}
