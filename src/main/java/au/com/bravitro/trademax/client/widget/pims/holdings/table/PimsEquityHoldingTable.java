/*
 * Shows PimsValuedEquityHolding rows in a table of nineteen @FXML columns, set up once by the
 * constructor: FXBinder.bindRootUi first, then configureColumns. Each column's value factory
 * returns a property of the row, so cells redraw when that property changes. The cell factory then
 * picks the rendering: an announcement indicator cell, integer cells, or decimal cells using a
 * default format, a pattern, currency formats, a ColoredBigDecimalCellFactory or a percent format.
 * Clicks on the announcement indicator are passed to a callback that the owner may set at any time
 * through setNewsIndicatorClickedCallback; until one is set, such clicks are dropped.
 */
package au.com.bravitro.trademax.client.widget.pims.holdings.table;

import au.com.bravitro.trademax.client.marketdata.data.InstrumentAnnouncementStatus;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.ColoredBigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.IntegerCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.MyTableView;
import au.com.bravitro.trademax.client.widget.pims.holdings.PimsValuedEquityHolding;
import au.com.bravitro.trademax.client.widget.watchlist.AnnouncementReceivedTableCell;

import java.math.BigDecimal;
import java.text.NumberFormat;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

/**
 * PIMS Holding table.
 */
public class PimsEquityHoldingTable extends MyTableView<PimsValuedEquityHolding> {

    @FXML
    private TableColumn<PimsValuedEquityHolding, InstrumentAnnouncementStatus> announcementsColumn;

    @FXML
    private TableColumn<PimsValuedEquityHolding, Integer> equityTotalHoldingColumn;

    @FXML
    private TableColumn<PimsValuedEquityHolding, BigDecimal> intradayAvailableUnitsColumn;

    @FXML
    private TableColumn<PimsValuedEquityHolding, BigDecimal> equityAveragePriceColumn;

    @FXML
    private TableColumn<PimsValuedEquityHolding, String> equitySecurityCodeColumn;

    @FXML
    private TableColumn<PimsValuedEquityHolding, String> equityCompanyNameColumn;

    @FXML
    private TableColumn<PimsValuedEquityHolding, String> equityMarketCodeColumn;

    @FXML
    private TableColumn<PimsValuedEquityHolding, BigDecimal> equityTotalValueColumn;

    @FXML
    private TableColumn<PimsValuedEquityHolding, Integer> equityChessHoldingColumn;

    @FXML
    private TableColumn<PimsValuedEquityHolding, Integer> equityChessRegisteredColumn;

    @FXML
    private TableColumn<PimsValuedEquityHolding, Integer> equityNomineeHoldingColumn;

    @FXML
    private TableColumn<PimsValuedEquityHolding, Integer> equityNomineeRegisteredColumn;

    @FXML
    private TableColumn<PimsValuedEquityHolding, Integer> equityCollateralTakeoverColumn;

    @FXML
    private TableColumn<PimsValuedEquityHolding, Integer> equityOpenSellOrdersColumn;

    @FXML
    private TableColumn<PimsValuedEquityHolding, BigDecimal> marketPriceColumn;

    @FXML
    private TableColumn<PimsValuedEquityHolding, BigDecimal> marketValueColumn;

    @FXML
    private TableColumn<PimsValuedEquityHolding, BigDecimal> profitLossColumn;

    @FXML
    private TableColumn<PimsValuedEquityHolding, BigDecimal> lvrColumn;

    @FXML
    private TableColumn<PimsValuedEquityHolding, BigDecimal> marginSecurityValueColumn;

    /**
     * Read each time an indicator is clicked, not when cells are made, so it may be set or
     * replaced after the table and its cells exist; while it is null, clicks have no effect.
     */
    private AnnouncementReceivedTableCell.NewsIndicatorClickedCallback<PimsValuedEquityHolding> newsIndicatorClickedCallback;

    public PimsEquityHoldingTable() {

        // Has to come before configureColumns, which dereferences all the @FXML column fields;
        // they are not assigned anywhere in this class, so without this call they would still be
        // null.
        FXBinder.bindRootUi(this);

        configureColumns();
    }

    /**
     * Stores the callback for later clicks; passing null turns forwarding off again, because the
     * cell-side handler checks for null before calling it.
     */
    public void setNewsIndicatorClickedCallback(AnnouncementReceivedTableCell.NewsIndicatorClickedCallback<PimsValuedEquityHolding> aNewsIndicatorClickedCallback) {
        newsIndicatorClickedCallback = aNewsIndicatorClickedCallback;
    }

    private void configureColumns() {
        announcementsColumn.setCellValueFactory(new ObservableValueFactory<PimsValuedEquityHolding, InstrumentAnnouncementStatus>() {

            @Override
            protected ObservableValue<InstrumentAnnouncementStatus> getObservableValue(PimsValuedEquityHolding holding) {
                return holding.announcementStatusProperty();
            }
        });

        // Builds a fresh AnnouncementReceivedTableCell for each cell the column asks for, giving
        // each its own small handler rather than the stored callback itself, so cells made before
        // setNewsIndicatorClickedCallback is called still reach whatever callback is set later.
        announcementsColumn.setCellFactory(new Callback<TableColumn<PimsValuedEquityHolding, InstrumentAnnouncementStatus>, TableCell<PimsValuedEquityHolding, InstrumentAnnouncementStatus>>() {

            @Override
            public TableCell<PimsValuedEquityHolding, InstrumentAnnouncementStatus> call(TableColumn<PimsValuedEquityHolding, InstrumentAnnouncementStatus> column) {
                return new AnnouncementReceivedTableCell<>(new AnnouncementReceivedTableCell.NewsIndicatorClickedCallback<PimsValuedEquityHolding>() {

                    @Override
                    public void onNewsClicked(PimsValuedEquityHolding holding, MouseEvent e) {
                        // The null check covers clicks that arrive before any callback is set or
                        // after null has been set; such clicks are ignored.
                        if (newsIndicatorClickedCallback != null) {
                            newsIndicatorClickedCallback.onNewsClicked(holding, e);
                        }
                    }
                });
            }
        });

        equityTotalHoldingColumn.setCellValueFactory(new ObservableValueFactory<PimsValuedEquityHolding, Integer>() {

            @Override
            protected ObservableValue<Integer> getObservableValue(PimsValuedEquityHolding value) {
                return value.totalHoldingProperty();
            }
        });
        // The raw Callback cast passes IntegerCellFactory without the compiler checking its
        // generic types against this column's; each Integer column in this method uses the same
        // cast.
        equityTotalHoldingColumn.setCellFactory((Callback) new IntegerCellFactory());

        intradayAvailableUnitsColumn.setCellValueFactory(new ObservableValueFactory<PimsValuedEquityHolding, BigDecimal>() {

            @Override
            protected ObservableValue<BigDecimal> getObservableValue(PimsValuedEquityHolding value) {
                // Unlike the Integer unit columns, these units come as BigDecimal and so go
                // through the no-argument BigDecimalCellFactory rather than IntegerCellFactory.
                return value.intradayAvailableUnitsProperty();
            }
        });
        intradayAvailableUnitsColumn.setCellFactory(new BigDecimalCellFactory());

        equityAveragePriceColumn.setCellValueFactory(new ObservableValueFactory<PimsValuedEquityHolding, BigDecimal>() {

            @Override
            protected ObservableValue<BigDecimal> getObservableValue(PimsValuedEquityHolding value) {
                return value.averagePriceProperty();
            }
        });
        equityAveragePriceColumn.setCellFactory(new BigDecimalCellFactory());

        equitySecurityCodeColumn.setCellValueFactory(new ObservableValueFactory<PimsValuedEquityHolding, String>() {

            @Override
            protected ObservableValue<String> getObservableValue(PimsValuedEquityHolding value) {
                // The raw cast adapts the declared property type to ObservableValue<String>
                // without a compiler check, and with no cell factory set, the default cell shows
                // the value's text. The same holds for the company name and market code columns
                // below.
                return (ObservableValue) value.securityCodeProperty();
            }
        });

        equityCompanyNameColumn.setCellValueFactory(new ObservableValueFactory<PimsValuedEquityHolding, String>() {

            @Override
            protected ObservableValue<String> getObservableValue(PimsValuedEquityHolding value) {
                // The company name column is fed from the instrument description property, not
                // from a name property.
                return (ObservableValue) value.instrumentDescriptionProperty();
            }
        });

        equityMarketCodeColumn.setCellValueFactory(new ObservableValueFactory<PimsValuedEquityHolding, String>() {

            @Override
            protected ObservableValue<String> getObservableValue(PimsValuedEquityHolding value) {
                return (ObservableValue) value.marketCodeProperty();
            }
        });

        equityTotalValueColumn.setCellValueFactory(new ObservableValueFactory<PimsValuedEquityHolding, BigDecimal>() {

            @Override
            protected ObservableValue<BigDecimal> getObservableValue(PimsValuedEquityHolding value) {
                return value.totalValueProperty();
            }
        });
        // Read as a DecimalFormat pattern, the quoted '$' is a literal sign, '#,##0' groups
        // thousands and keeps at least one integer digit, and '.00' fixes two decimals: 12345.6
        // shows as $12,345.60 and 0.5 as $0.50.
        equityTotalValueColumn.setCellFactory(new BigDecimalCellFactory("'$'#,##0.00"));

        equityChessHoldingColumn.setCellValueFactory(new ObservableValueFactory<PimsValuedEquityHolding, Integer>() {

            @Override
            protected ObservableValue<Integer> getObservableValue(PimsValuedEquityHolding value) {
                return value.chessHoldingProperty();
            }
        });
        equityChessHoldingColumn.setCellFactory((Callback) new IntegerCellFactory());

        equityChessRegisteredColumn.setCellValueFactory(new ObservableValueFactory<PimsValuedEquityHolding, Integer>() {

            @Override
            protected ObservableValue<Integer> getObservableValue(PimsValuedEquityHolding value) {
                return value.chessRegisteredProperty();
            }
        });
        equityChessRegisteredColumn.setCellFactory((Callback) new IntegerCellFactory());

        equityNomineeHoldingColumn.setCellValueFactory(new ObservableValueFactory<PimsValuedEquityHolding, Integer>() {

            @Override
            protected ObservableValue<Integer> getObservableValue(PimsValuedEquityHolding value) {
                return value.nomineeHoldingProperty();
            }
        });
        equityNomineeHoldingColumn.setCellFactory((Callback) new IntegerCellFactory());

        equityNomineeRegisteredColumn.setCellValueFactory(new ObservableValueFactory<PimsValuedEquityHolding, Integer>() {

            @Override
            protected ObservableValue<Integer> getObservableValue(PimsValuedEquityHolding value) {
                return value.nomineeRegisteredProperty();
            }
        });
        equityNomineeRegisteredColumn.setCellFactory((Callback) new IntegerCellFactory());

        equityCollateralTakeoverColumn.setCellValueFactory(new ObservableValueFactory<PimsValuedEquityHolding, Integer>() {

            @Override
            protected ObservableValue<Integer> getObservableValue(PimsValuedEquityHolding value) {
                return value.collateralTakeoverProperty();
            }
        });
        equityCollateralTakeoverColumn.setCellFactory((Callback) new IntegerCellFactory());

        equityOpenSellOrdersColumn.setCellValueFactory(new ObservableValueFactory<PimsValuedEquityHolding, Integer>() {

            @Override
            protected ObservableValue<Integer> getObservableValue(PimsValuedEquityHolding value) {
                return value.openSellOrdersProperty();
            }
        });
        equityOpenSellOrdersColumn.setCellFactory((Callback) new IntegerCellFactory());

        marketPriceColumn.setCellValueFactory(new ObservableValueFactory<PimsValuedEquityHolding, BigDecimal>() {

            @Override
            protected ObservableValue<BigDecimal> getObservableValue(PimsValuedEquityHolding value) {
                return value.marketPriceProperty();
            }
        });
        // This column uses Formats.CURRENCY_FORMAT, while the market value, profit/loss and margin
        // security value columns use Formats.DOLLAR_CURRENCY_FORMAT, so changing one constant does
        // not affect the other group.
        marketPriceColumn.setCellFactory(new BigDecimalCellFactory(Formats.CURRENCY_FORMAT));

        marketValueColumn.setCellValueFactory(new ObservableValueFactory<PimsValuedEquityHolding, BigDecimal>() {

            @Override
            protected ObservableValue<BigDecimal> getObservableValue(PimsValuedEquityHolding value) {
                return value.marketValueProperty();
            }
        });
        marketValueColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));

        profitLossColumn.setCellValueFactory(new ObservableValueFactory<PimsValuedEquityHolding, BigDecimal>() {

            @Override
            protected ObservableValue<BigDecimal> getObservableValue(PimsValuedEquityHolding value) {
                return value.profitLossProperty();
            }
        });
        // Uses the same DOLLAR_CURRENCY_FORMAT as the market value column, but through
        // ColoredBigDecimalCellFactory instead of BigDecimalCellFactory, so changing how this
        // column is drawn means changing that factory.
        profitLossColumn.setCellFactory(new ColoredBigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT, null));

        lvrColumn.setCellValueFactory(new ObservableValueFactory<PimsValuedEquityHolding, BigDecimal>() {

            @Override
            protected ObservableValue<BigDecimal> getObservableValue(PimsValuedEquityHolding value) {
                return value.lvrProperty();
            }
        });
        // getPercentInstance uses the default locale and multiplies by 100, so an lvr of 0.45
        // shows as 45%; the property's values are therefore shown as fractions of one. The format
        // instance is created once here and shared by all cells of this column.
        lvrColumn.setCellFactory(new BigDecimalCellFactory(NumberFormat.getPercentInstance()));

        marginSecurityValueColumn.setCellValueFactory(new ObservableValueFactory<PimsValuedEquityHolding, BigDecimal>() {

            @Override
            protected ObservableValue<BigDecimal> getObservableValue(PimsValuedEquityHolding value) {
                return value.marginSecurityValueProperty();
            }
        });
        // Like the market value column, this builds a new BigDecimalCellFactory around the same
        // Formats.DOLLAR_CURRENCY_FORMAT constant.
        marginSecurityValueColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));
    }
}
