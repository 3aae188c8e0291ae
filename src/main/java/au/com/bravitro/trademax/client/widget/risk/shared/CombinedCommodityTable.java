/*
 * Shows per-product risk results as a table whose columns each read one property of a
 * RiskProductResultsProxy row and render decimals to two places. The constructor binds the
 * FXML-declared columns, sets resize and header behaviour, then wires each column's value and cell
 * factory. The total margin column is computed per row by a nested binding from the row's ASX and
 * additional margin plus a shared include-additional-margin flag supplied through
 * setIncludeAdditionalMarginOption. Toggling that flag recomputes the totals and swaps the
 * additional margin column between normal and faded styling. The setter must have been called
 * before rows are rendered, because the total margin cells bind to that flag.
 */
package au.com.bravitro.trademax.client.widget.risk.shared;

import au.com.bravitro.trademax.client.domain.risk.RiskProductResultsProxy;
import au.com.bravitro.trademax.client.support.TableViewStringGenerator;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.MyTableView;
import au.com.bravitro.trademax.client.support.table.TableViewHeaderUtil;
import au.com.bravitro.trademax.client.support.table.export.AbstractStringTableGenerator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class CombinedCommodityTable extends MyTableView<RiskProductResultsProxy> {

    @FXML private TableColumn<RiskProductResultsProxy,String> productColumn;
    @FXML private TableColumn<RiskProductResultsProxy,BigDecimal> scanningRiskColumn;
    @FXML private TableColumn<RiskProductResultsProxy,BigDecimal> intraCommChargeColumn;
    @FXML private TableColumn<RiskProductResultsProxy,BigDecimal> interCommCreditColumn;
    @FXML private TableColumn<RiskProductResultsProxy,BigDecimal> interExchangeCreditColumn;
    @FXML private TableColumn<RiskProductResultsProxy,BigDecimal> spotChargeColumn;
    @FXML private TableColumn<RiskProductResultsProxy,BigDecimal> shortOptionMinimumColumn;
    @FXML private TableColumn<RiskProductResultsProxy,BigDecimal> netDeltaColumn;
    @FXML private TableColumn<RiskProductResultsProxy,BigDecimal> premiumMarginColumn;
    @FXML private TableColumn<RiskProductResultsProxy,BigDecimal> riskMarginColumn;
    @FXML private TableColumn<RiskProductResultsProxy,BigDecimal> asxMarginColumn;
    @FXML private TableColumn<RiskProductResultsProxy,BigDecimal> additionalMarginColumn;
    @FXML private TableColumn<RiskProductResultsProxy,BigDecimal> totalMarginColumn;
    @FXML private TableColumn<RiskProductResultsProxy,BigDecimal> excessLongOptionValueColumn;

    /**
     * Total margin for one row: the ASX margin, plus the additional margin only while the flag
     * observable holds true. Both margins are captured once when the binding is created, so only
     * flag changes invalidate it. Later edits to the row's margin properties are not seen until
     * the cell value factory builds a new binding. Example: ASX 100.00 and additional 25.00 give
     * 125.00 with the flag true, and 100.00 when it is false or null.
     */
    private static class TotalMarginBinding extends ObjectBinding<BigDecimal> {
        private final BigDecimal asxMargin;
        private final BigDecimal additionalMargin;
        private final ObservableValue<Boolean> includeAdditionalMargin;

        public TotalMarginBinding ( BigDecimal asxMargin,
                                    BigDecimal additionalMargin,
                                    ObservableValue<Boolean> includeAdditionalMargin ) {
            // Null margins become zero so computeValue can add without null checks; a null ASX
            // margin with additional 25.00 and the flag on yields 25.00.
            this.asxMargin = asxMargin != null ? asxMargin : BigDecimal.ZERO;
            this.additionalMargin = additionalMargin != null ? additionalMargin : BigDecimal.ZERO;
            this.includeAdditionalMargin = includeAdditionalMargin;
            // Registers on the flag so that a toggle marks this binding invalid and the next read
            // recomputes it.
            bind( this.includeAdditionalMargin );
        }

        @Override
        public void dispose() {
            // Unbinding detaches this binding from the shared flag, which is held by the table and
            // outlives individual cells.
            super.dispose();
            unbind( includeAdditionalMargin );
        }

        @Override
        protected BigDecimal computeValue() {
            // A null flag value counts as false, so the additional margin is left out.
            if ( includeAdditionalMargin.getValue() != null && includeAdditionalMargin.getValue() ) {
                return asxMargin.add( additionalMargin );
            } else {
                return asxMargin;
            }
        }
    }

    /**
     * Shared by every decimal column. The faded variant below adds the table-view-column-faded
     * style class and is applied only to the additional margin column, once the flag changes to
     * false.
     */
    private BigDecimalCellFactory<RiskProductResultsProxy> bigDecimalCellFactory =
            new BigDecimalCellFactory<RiskProductResultsProxy>( Formats.VALUE_FORMAT_2DP );
    private BigDecimalCellFactory<RiskProductResultsProxy> fadedCellFactory =
            new BigDecimalCellFactory<RiskProductResultsProxy>( Formats.VALUE_FORMAT_2DP,
                                                                           "table-view-column-faded" );

    /**
     * Shared flag handed to every TotalMarginBinding; null until the setter runs.
     */
    private ObservableValue<Boolean> includeAdditionalMarginOption;

    public CombinedCommodityTable() {
        // The column fields are not assigned anywhere in this class, so this call must come before
        // initTableColumns, which dereferences them.
        FXBinder.bindRootUi( this );
        setColumnResizePolicy( (Callback)FixedConstrainedResizePolicy.getInstance() );
        initTableColumns();
        TableViewHeaderUtil.makeAllColumnHeadersWrappable( this );
    }

    /**
     * Stores the flag for total margin bindings and listens for its changes. Only changes are
     * acted on: the additional margin column starts with the normal cell factory whatever the
     * flag's initial value, and turns faded only after the flag changes to false.
     */
    public void setIncludeAdditionalMarginOption ( ObservableValue<Boolean> includeAdditionalMarginOption ) {
        this.includeAdditionalMarginOption = includeAdditionalMarginOption;
        includeAdditionalMarginOption.addListener( new ChangeListener<Boolean>() {
            @Override
            public void changed ( ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean value ) {
                // Cells already created keep their old factory, so the rows are rebuilt below to
                // pick up the new styling.
                additionalMarginColumn.setCellFactory( value ? bigDecimalCellFactory : fadedCellFactory );

                // clear and reset table data to force a full re-layout
                List<RiskProductResultsProxy> items = new ArrayList<RiskProductResultsProxy>( getItems() );
                getItems().clear();
                // Laying out while the table is empty lets it process the removal before the saved
                // rows return through setAll.
                layout();

                getItems().setAll( items );
            }
        });
    }

    private void initTableColumns () {
        // No cell factory is set for the product column, so it uses the table's default cells. The
        // raw cast fits productProperty to the column's String type.
        productColumn.setCellValueFactory( new ObservableValueFactory<RiskProductResultsProxy,String>() {
            @Override
            protected ObservableValue<String> getObservableValue ( RiskProductResultsProxy value ) {
                return (ObservableValue)value.productProperty();
            }
        } );

        // Each decimal column follows the same pattern: the value factory returns the row's own
        // property, so cells follow changes to it, and the shared two-decimal cell factory formats
        // the value.
        scanningRiskColumn.setCellValueFactory( new ObservableValueFactory<RiskProductResultsProxy,BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue ( RiskProductResultsProxy value ) {
                return value.scanningRiskProperty();
            }
        });
        scanningRiskColumn.setCellFactory( bigDecimalCellFactory );

        intraCommChargeColumn.setCellValueFactory( new ObservableValueFactory<RiskProductResultsProxy,BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue ( RiskProductResultsProxy value ) {
                return value.intraCommodityChargeProperty();
            }
        });
        intraCommChargeColumn.setCellFactory( bigDecimalCellFactory );

        interCommCreditColumn.setCellValueFactory( new ObservableValueFactory<RiskProductResultsProxy,BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue ( RiskProductResultsProxy value ) {
                return value.interCommodityCreditProperty();
            }
        });
        interCommCreditColumn.setCellFactory( bigDecimalCellFactory );

        interExchangeCreditColumn.setCellValueFactory( new ObservableValueFactory<RiskProductResultsProxy,BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue ( RiskProductResultsProxy value ) {
                return value.interExchangeCreditProperty();
            }
        });
        interExchangeCreditColumn.setCellFactory( bigDecimalCellFactory );

        spotChargeColumn.setCellValueFactory( new ObservableValueFactory<RiskProductResultsProxy,BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue ( RiskProductResultsProxy value ) {
                return value.spotChargeProperty();
            }
        });
        spotChargeColumn.setCellFactory( bigDecimalCellFactory );

        shortOptionMinimumColumn.setCellValueFactory( new ObservableValueFactory<RiskProductResultsProxy,BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue ( RiskProductResultsProxy value ) {
                return value.shortOptionMinimumProperty();
            }
        });
        shortOptionMinimumColumn.setCellFactory( bigDecimalCellFactory );

        netDeltaColumn.setCellValueFactory( new ObservableValueFactory<RiskProductResultsProxy,BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue ( RiskProductResultsProxy value ) {
                return value.netDeltaProperty();
            }
        });
        netDeltaColumn.setCellFactory( bigDecimalCellFactory );

        premiumMarginColumn.setCellValueFactory( new ObservableValueFactory<RiskProductResultsProxy,BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue ( RiskProductResultsProxy value ) {
                return value.premiumMarginProperty();
            }
        });
        premiumMarginColumn.setCellFactory( bigDecimalCellFactory );

        riskMarginColumn.setCellValueFactory( new ObservableValueFactory<RiskProductResultsProxy,BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue ( RiskProductResultsProxy value ) {
                return value.riskMarginProperty();
            }
        });
        riskMarginColumn.setCellFactory( bigDecimalCellFactory );

        asxMarginColumn.setCellValueFactory( new ObservableValueFactory<RiskProductResultsProxy,BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue ( RiskProductResultsProxy value ) {
                return value.asxMarginProperty();
            }
        });
        asxMarginColumn.setCellFactory( bigDecimalCellFactory );

        // Starts with the normal factory; the flag listener swaps it later.
        additionalMarginColumn.setCellValueFactory( new ObservableValueFactory<RiskProductResultsProxy,BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue ( RiskProductResultsProxy value ) {
                return value.additionalMarginProperty();
            }
        });
        additionalMarginColumn.setCellFactory( bigDecimalCellFactory );

        // Unlike the other columns, this one returns a new computed binding on each call rather
        // than a row property. The binding is built from the row's margins as they are at that
        // moment and from the shared flag.
        totalMarginColumn.setCellValueFactory( new ObservableValueFactory<RiskProductResultsProxy,BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue ( RiskProductResultsProxy value ) {
                return new TotalMarginBinding( value.asxMarginProperty().getValue(),
                                               value.additionalMarginProperty().getValue(),
                                               includeAdditionalMarginOption );
            }
        });
        totalMarginColumn.setCellFactory( bigDecimalCellFactory );

        excessLongOptionValueColumn.setCellValueFactory( new ObservableValueFactory<RiskProductResultsProxy,BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue ( RiskProductResultsProxy value ) {
                return value.excessLongOptionValueProperty();
            }
        });
        excessLongOptionValueColumn.setCellFactory( bigDecimalCellFactory );
    }

    /**
     * Each call creates a new generator over this table.
     */
    public AbstractStringTableGenerator getStringTableGenerator() {
        return new TableViewStringGenerator<RiskProductResultsProxy>( this );
    }
}
