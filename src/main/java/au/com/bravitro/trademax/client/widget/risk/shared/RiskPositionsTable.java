/*
 * Shows risk positions in a JavaFX table, one RiskPositionProxy per row, with columns for
 * quantities, instrument details, margins, deltas and prices. The constructor binds the
 * FXML-injected column fields, sets a resize policy, and wires every column to the proxy through a
 * cell value factory. Most numeric, date and enum columns also get a cell factory that formats or
 * renders the value. A row factory marks rows whose total net quantity is below zero with a style
 * class, adding or removing it as rows are reused. Specialty and variation margin derive their
 * values rather than passing a proxy property straight through, and the table can also return a
 * string generator built over itself.
 */
package au.com.bravitro.trademax.client.widget.risk.shared;

import au.com.bravitro.trademax.client.domain.risk.RiskPositionProxy;
import au.com.bravitro.trademax.client.domain.risk.ValuationStyleType;
import au.com.bravitro.trademax.client.domain.types.OptionStyleProxy;
import au.com.bravitro.trademax.client.domain.types.OptionTypeProxy;
import au.com.bravitro.trademax.client.support.StyleClassUtils;
import au.com.bravitro.trademax.client.support.TableViewStringGenerator;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.IntegerCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.ConfigurableTableView;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.TableViewHeaderUtil;
import au.com.bravitro.trademax.client.support.table.export.AbstractStringTableGenerator;
import au.com.bravitro.trademax.client.widget.risk.shared.cells.ExerciseStyleTableCell;
import au.com.bravitro.trademax.client.widget.risk.shared.cells.OptionTypeTableCell;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.util.Callback;

public class RiskPositionsTable extends ConfigurableTableView<RiskPositionProxy> {

    /**
     * Four-decimal pattern used only by the composite delta column. The "#0" part keeps at least
     * one integer digit, so 0.5 shows as "0.5000" and 12.34567 rounds to "12.3457".
     */
    private static final NumberFormat DELTA_FORMAT_4DP = new DecimalFormat("#0.0000");
    /**
     * Three-decimal pattern shared by the basis price, implied volatility and underlying price
     * columns. For example, 1.5 shows as "1.500" and 0.1234 as "0.123".
     */
    private static final NumberFormat PRICE_FORMAT_3DP = new DecimalFormat("#0.000");

    /**
     * Style class toggled on rows that hold a negative total net quantity. Its look comes from
     * whatever stylesheet rule targets this class name.
     */
    public static final String NEGATIVE_POSITION_ROW_STYLE = "negativePositionRow";

    /**
     * Total Net Quantity
     */
    @FXML
    private TableColumn<RiskPositionProxy, Integer> fullNetQuantityColumn;

    /**
     * Ticker
     */
    @FXML
    private TableColumn<RiskPositionProxy, String> securityCodeColumn;

    /**
     * Description
     */
    @FXML
    private TableColumn<RiskPositionProxy, String> descriptionColumn;

    /**
     * Underlying Ticker
     */
    @FXML
    private TableColumn<RiskPositionProxy, String> underlyingColumn;

    /**
     * Expiry
     */
    @FXML
    private TableColumn<RiskPositionProxy, Date> expiryColumn;

    /**
     * Strike Price
     */
    @FXML
    private TableColumn<RiskPositionProxy, BigDecimal> strikePriceColumn;

    /**
     * Derivative Style
     */
    @FXML
    private TableColumn<RiskPositionProxy, OptionStyleProxy> exerciseStyleColumn;

    /**
     * Derivative Type
     */
    @FXML
    private TableColumn<RiskPositionProxy, OptionTypeProxy> optionTypeColumn;

    /**
     * Derivative Specialty
     */
    @FXML
    private TableColumn<RiskPositionProxy, String> specialtyColumn;

    /**
     * Valuation Style
     */
    @FXML
    private TableColumn<RiskPositionProxy, ValuationStyleType> valuationStyleColumn;

    /**
     * Multiples
     */
    @FXML
    private TableColumn<RiskPositionProxy, BigDecimal> contractMultiplierColumn;

    /**
     * Net Quantity Margined
     */
    @FXML
    private TableColumn<RiskPositionProxy, Integer> netQuantityMarginedColumn;

    /**
     * Premium Margin
     */
    @FXML
    private TableColumn<RiskPositionProxy, BigDecimal> premiumMarginColumn;

    /**
     * Risk Margin
     */
    @FXML
    private TableColumn<RiskPositionProxy, BigDecimal> riskMarginColumn;

    /**
     * Additional Margin
     */
    @FXML
    private TableColumn<RiskPositionProxy, BigDecimal> additionalMarginColumn;

    /**
     * Variation Margin
     */
    @FXML
    private TableColumn<RiskPositionProxy, BigDecimal> variationMarginColumn;

    /**
     * Composite Delta
     */
    @FXML
    private TableColumn<RiskPositionProxy, BigDecimal> compositeDeltaColumn;

    /**
     * Net Delta
     */
    @FXML
    private TableColumn<RiskPositionProxy, BigDecimal> netDeltaColumn;

    /**
     * Basis Price
     */
    @FXML
    private TableColumn<RiskPositionProxy, BigDecimal> basisPriceColumn;

    /**
     * Implied Volatility
     */
    @FXML
    private TableColumn<RiskPositionProxy, BigDecimal> impliedVolatilityColumn;

    /**
     * Underlying Price
     */
    @FXML
    private TableColumn<RiskPositionProxy, BigDecimal> underlyingPriceColumn;

    public RiskPositionsTable() {
        // initTableColumns dereferences every @FXML column field, and this class never assigns
        // those fields itself. They must already be injected when that call runs, so this binding
        // has to stay before it.
        FXBinder.bindRootUi(this);
        setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());

        // Column wiring runs after the resize policy is set and before the headers are made
        // wrappable, so the header step works on fully configured columns.
        initTableColumns();
        
        TableViewHeaderUtil.makeAllColumnHeadersWrappable(this);
    }


    private void initTableColumns() {
        // JavaFX reuses TableRow objects as the table scrolls, handing each row a different item,
        // or none, through updateItem. The styling below therefore has to be recomputed on every
        // call rather than set once per row.
        setRowFactory(new Callback<TableView<RiskPositionProxy>, TableRow<RiskPositionProxy>>() {
            @Override
            public TableRow<RiskPositionProxy> call(TableView<RiskPositionProxy> position) {
                return new TableRow<RiskPositionProxy>() {
                    @Override
                    protected void updateItem(RiskPositionProxy item,boolean empty) {
                        // The super call comes first so the row's item and empty state are current
                        // before the style class is decided.
                        super.updateItem(item, empty);

                        // Empty and null are checked first so blank filler rows never read a
                        // property. A quantity of -5 adds the class, while 0 or 3 falls through to
                        // the removal branch.
                        if (!empty && item != null && item.fullNetQuantityProperty().getValue() < 0) {
                            StyleClassUtils.addStyleClass(this,NEGATIVE_POSITION_ROW_STYLE);
                        }
                        else {
                            // Removal is required because a recycled row that once showed a
                            // negative position would otherwise keep the class. It would then
                            // paint a positive or empty row as negative.
                            StyleClassUtils.removeStyleClass(this,NEGATIVE_POSITION_ROW_STYLE);
                        }

                    }
                };
            }
        });

        // Each value factory returns the proxy's own observable property, which lets the column's
        // cells follow changes to that property.
        fullNetQuantityColumn.setCellValueFactory(new ObservableValueFactory<RiskPositionProxy, Integer>() {
            @Override
            protected ObservableValue<Integer> getObservableValue(RiskPositionProxy value) {
                return value.fullNetQuantityProperty();
            }
        });
        // The total net quantity is shown through the whole-number cell factory.
        fullNetQuantityColumn.setCellFactory(new IntegerCellFactory());

        securityCodeColumn.setCellValueFactory(new ObservableValueFactory<RiskPositionProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(RiskPositionProxy value) {
                return (ObservableValue<String>) value.securityCodeProperty();
            }
        });

        descriptionColumn.setCellValueFactory(new ObservableValueFactory<RiskPositionProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(RiskPositionProxy value) {
                return (ObservableValue<String>) value.descriptionProperty();
            }
        });

        underlyingColumn.setCellValueFactory(new ObservableValueFactory<RiskPositionProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(RiskPositionProxy value) {
                return (ObservableValue<String>) value.underlyingCodeProperty();
            }
        });

        expiryColumn.setCellValueFactory(new ObservableValueFactory<RiskPositionProxy, Date>() {
            @Override
            protected ObservableValue<Date> getObservableValue(RiskPositionProxy value) {
                return value.expiryProperty();
            }
        });
        // The pattern gives a two-digit day, an abbreviated month name and a two-digit year, with
        // no separators between them.
        expiryColumn.setCellFactory(new DateCellFactory("ddMMMyy"));

        strikePriceColumn.setCellValueFactory(new ObservableValueFactory<RiskPositionProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(RiskPositionProxy value) {
                return value.strikePriceProperty();
            }
        });
        // Strike price uses the same two-decimal format from Formats as the four margin columns
        // and the net delta column.
        strikePriceColumn.setCellFactory(new BigDecimalCellFactory(Formats.VALUE_FORMAT_2DP));

        exerciseStyleColumn.setCellValueFactory(new ObservableValueFactory<RiskPositionProxy, OptionStyleProxy>() {
            @Override
            protected ObservableValue<OptionStyleProxy> getObservableValue(RiskPositionProxy value) {
                return value.exerciseStyleProperty();
            }
        });
        // The factory creates a new ExerciseStyleTableCell on each call, because JavaFX asks it
        // for a separate cell for each visible row. Sharing one cell instance across rows would
        // not work.
        exerciseStyleColumn.setCellFactory(new Callback<TableColumn<RiskPositionProxy, OptionStyleProxy>, TableCell<RiskPositionProxy, OptionStyleProxy>>() {
            @Override
            public TableCell<RiskPositionProxy, OptionStyleProxy> call(TableColumn<RiskPositionProxy, OptionStyleProxy> riskPositionProxyOptionVersionTableColumn) {
                return new ExerciseStyleTableCell<>();
            }
        });

        optionTypeColumn.setCellValueFactory(new ObservableValueFactory<RiskPositionProxy, OptionTypeProxy>() {
            @Override
            protected ObservableValue<OptionTypeProxy> getObservableValue(RiskPositionProxy value) {
                return value.optionTypeProperty();
            }
        });
        // Option type values are drawn by OptionTypeTableCell, with a new cell created per call
        // for the same reason as the exercise style column.
        optionTypeColumn.setCellFactory(new Callback<TableColumn<RiskPositionProxy, OptionTypeProxy>, TableCell<RiskPositionProxy, OptionTypeProxy>>() {
            @Override
            public TableCell<RiskPositionProxy, OptionTypeProxy> call(TableColumn<RiskPositionProxy, OptionTypeProxy> riskPositionProxyOptionVersionTableColumn) {
                return new OptionTypeTableCell<>();
            }
        });

        // Specialty has no property of its own on the proxy. Its text is derived from the two
        // boolean flags read below.
        specialtyColumn.setCellValueFactory(new ObservableValueFactory<RiskPositionProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(RiskPositionProxy value) {
                // OTC is tested first, so a position flagged as both OTC and TORESS shows "OTC".
                if (value.otcProperty().get()) {
                    // The returned holder is a new constant property, not bound to either flag.
                    // The text therefore reflects the flags as they were when this factory ran.
                    return new SimpleObjectProperty("OTC");
                }
                else if (value.toressProperty().get()) {
                    return new SimpleObjectProperty("TORESS");
                }
                else {
                    // When neither flag is set, the empty property holds null. The column has no
                    // custom cell factory, so its default cell shows nothing for that row.
                    return new SimpleObjectProperty();
                }
            }
        });


        // With no cell factory set, the default cell displays the ValuationStyleType value's
        // string form.
        valuationStyleColumn.setCellValueFactory(new ObservableValueFactory<RiskPositionProxy, ValuationStyleType>() {
            @Override
            protected ObservableValue<ValuationStyleType> getObservableValue(RiskPositionProxy value) {
                return value.valuationStyleProperty();
            }
        });

        contractMultiplierColumn.setCellValueFactory(new ObservableValueFactory<RiskPositionProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(RiskPositionProxy value) {
                return value.contractMultiplierProperty();
            }
        });
        contractMultiplierColumn.setCellFactory(new IntegerCellFactory());

        netQuantityMarginedColumn.setCellValueFactory(new ObservableValueFactory<RiskPositionProxy, Integer>() {
            @Override
            protected ObservableValue<Integer> getObservableValue(RiskPositionProxy value) {
                return value.netQuantityMarginedProperty();
            }
        });
        netQuantityMarginedColumn.setCellFactory(new IntegerCellFactory());

        premiumMarginColumn.setCellValueFactory(new ObservableValueFactory<RiskPositionProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(RiskPositionProxy value) {
                return value.premiumMarginProperty();
            }
        });
        premiumMarginColumn.setCellFactory(new BigDecimalCellFactory(Formats.VALUE_FORMAT_2DP));

        riskMarginColumn.setCellValueFactory(new ObservableValueFactory<RiskPositionProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(RiskPositionProxy value) {
                return value.riskMarginProperty();
            }
        });
        riskMarginColumn.setCellFactory(new BigDecimalCellFactory(Formats.VALUE_FORMAT_2DP));

        additionalMarginColumn.setCellValueFactory(new ObservableValueFactory<RiskPositionProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(RiskPositionProxy value) {
                return value.additionalMarginProperty();
            }
        });
        additionalMarginColumn.setCellFactory(new BigDecimalCellFactory(Formats.VALUE_FORMAT_2DP));

        variationMarginColumn.setCellValueFactory(new ObservableValueFactory<RiskPositionProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(RiskPositionProxy value) {
                // A null variation margin is swapped for a constant zero holder, so the cell shows
                // a formatted zero instead of staying blank.
                if (value.variationMarginProperty().getValue() == null) {
                    return new SimpleObjectProperty<BigDecimal>(BigDecimal.ZERO);
                }
                // When the value is non-null, the proxy's own property is returned, so later
                // updates to it reach the cell.
                return value.variationMarginProperty();
            }
        });
        variationMarginColumn.setCellFactory(new BigDecimalCellFactory(Formats.VALUE_FORMAT_2DP));

        compositeDeltaColumn.setCellValueFactory(new ObservableValueFactory<RiskPositionProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(RiskPositionProxy value) {
                return value.compositeDeltaProperty();
            }
        });
        // Composite delta gets four decimals from DELTA_FORMAT_4DP. Net delta, just below, uses
        // the two-decimal format instead.
        compositeDeltaColumn.setCellFactory(new BigDecimalCellFactory(DELTA_FORMAT_4DP));

        netDeltaColumn.setCellValueFactory(new ObservableValueFactory<RiskPositionProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(RiskPositionProxy value) {
                return value.netDeltaProperty();
            }
        });
        netDeltaColumn.setCellFactory(new BigDecimalCellFactory(Formats.VALUE_FORMAT_2DP));

        basisPriceColumn.setCellValueFactory(new ObservableValueFactory<RiskPositionProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(RiskPositionProxy value) {
                // The basis price column reads the proxy's basePriceProperty.
                return value.basePriceProperty();
            }
        });
        basisPriceColumn.setCellFactory(new BigDecimalCellFactory(PRICE_FORMAT_3DP));

        impliedVolatilityColumn.setCellValueFactory(new ObservableValueFactory<RiskPositionProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(RiskPositionProxy value) {
                return value.impliedVolatilityProperty();
            }
        });
        // Implied volatility shares the three-decimal price pattern, so a value of 0.25 appears as
        // "0.250".
        impliedVolatilityColumn.setCellFactory(new BigDecimalCellFactory(PRICE_FORMAT_3DP));

        underlyingPriceColumn.setCellValueFactory(new ObservableValueFactory<RiskPositionProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(RiskPositionProxy value) {
                return value.underlyingPriceProperty();
            }
        });
        underlyingPriceColumn.setCellFactory(new BigDecimalCellFactory(PRICE_FORMAT_3DP));
    }

    /**
     * Nothing is cached here: each call builds a separate TableViewStringGenerator wrapping this
     * same table.
     */
    public AbstractStringTableGenerator getStringTableGenerator() {
        return new TableViewStringGenerator(this);
    }
}
