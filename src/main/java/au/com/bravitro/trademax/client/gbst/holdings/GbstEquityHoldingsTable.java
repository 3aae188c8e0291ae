/*
 * Defines a holdings table of GbstEquityHoldingRow objects whose columns come from FXML and are
 * wired in code. Each column reads a row property through ObservableValueFactory, so cells follow
 * the row's live values. The numeric columns get formatting cell factories. The announcement
 * column forwards news indicator clicks to a callback, which may be set at any time after
 * construction.
 */
package au.com.bravitro.trademax.client.gbst.holdings;

import au.com.bravitro.trademax.client.marketdata.data.InstrumentAnnouncementStatus;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.ColoredBigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.IntegerCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.MyTableView;
import au.com.bravitro.trademax.client.widget.watchlist.AnnouncementReceivedTableCell;

import java.math.BigDecimal;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class GbstEquityHoldingsTable extends MyTableView<GbstEquityHoldingRow> {

    /**
     * Injected from FXML during the constructor's bindRootUi call, before configureColumns reads
     * it.
     */
    @FXML
    private TableColumn<GbstEquityHoldingRow, String> exchangeCodeColumn;

    @FXML
    private TableColumn<GbstEquityHoldingRow, String> securityCodeColumn;

    @FXML
    private TableColumn<GbstEquityHoldingRow, String> securityDescriptionColumn;

    @FXML
    private TableColumn<GbstEquityHoldingRow, InstrumentAnnouncementStatus> announcementStatusColumn;

    @FXML
    private TableColumn<GbstEquityHoldingRow, BigDecimal> intradayAvailableUnitsColumn;

    @FXML
    private TableColumn<GbstEquityHoldingRow, Integer> totalUnitsColumn;

    @FXML
    private TableColumn<GbstEquityHoldingRow, BigDecimal> averageCostColumn;

    @FXML
    private TableColumn<GbstEquityHoldingRow, BigDecimal> totalCostColumn;

    @FXML
    private TableColumn<GbstEquityHoldingRow, BigDecimal> marketPriceColumn;

    @FXML
    private TableColumn<GbstEquityHoldingRow, BigDecimal> marketValueColumn;

    @FXML
    private TableColumn<GbstEquityHoldingRow, BigDecimal> profitLossColumn;

    @FXML
    private TableColumn<GbstEquityHoldingRow, Integer> chessRegisteredUnitsColumn;

    @FXML
    private TableColumn<GbstEquityHoldingRow, Integer> reservedUnitsColumn;

    /**
     * Optional; clicks are dropped while it is null.
     */
    private AnnouncementReceivedTableCell.NewsIndicatorClickedCallback<GbstEquityHoldingRow> newsIndicatorClickedCallback;

    public GbstEquityHoldingsTable() {
        // Must come first: configureColumns dereferences the injected columns, which would still
        // be null before this call.
        FXBinder.bindRootUi(this);
        configureColumns();
    }

    /**
     * Can be set or replaced after the table is built, because the cell lambda reads this field on
     * each click rather than capturing it.
     */
    public void setNewsIndicatorClickedCallback(AnnouncementReceivedTableCell.NewsIndicatorClickedCallback<GbstEquityHoldingRow> newsIndicatorClickedCallback) {
        this.newsIndicatorClickedCallback = newsIndicatorClickedCallback;
    }

    private void configureColumns() {
        // Text columns use default cells; only a value factory is set.
        exchangeCodeColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityHoldingRow::exchangeCodeProperty));
        securityCodeColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityHoldingRow::securityCodeProperty));
        securityDescriptionColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityHoldingRow::securityDescriptionProperty));

        announcementStatusColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityHoldingRow::announcementStatusProperty));
        announcementStatusColumn
                .setCellFactory(column -> new AnnouncementReceivedTableCell<>((sel, e) -> {
                    if (newsIndicatorClickedCallback != null) {
                        newsIndicatorClickedCallback.onNewsClicked(sel, e);
                    }
                }));

        averageCostColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityHoldingRow::averageCostProperty));
        // Average and total cost use the dollar currency format, while market price below uses the
        // plain currency format.
        averageCostColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));

        totalCostColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityHoldingRow::totalCostProperty));
        totalCostColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));

        // This column and the profit/loss column read values that are null until price data
        // arrives.
        marketPriceColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityHoldingRow::marketPriceProperty));
        marketPriceColumn.setCellFactory(new BigDecimalCellFactory(Formats.CURRENCY_FORMAT));

        marketValueColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityHoldingRow::marketValueProperty));
        marketValueColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));

        profitLossColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityHoldingRow::profitLossProperty));
        // Profit/loss alone uses the colored cell factory.
        profitLossColumn.setCellFactory(new ColoredBigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT, null));

        totalUnitsColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityHoldingRow::totalUnitsProperty));
        // The raw Callback cast lets IntegerCellFactory be used for this Integer column without
        // matching generic types, so the compiler does not check the cell type.
        totalUnitsColumn.setCellFactory((Callback) new IntegerCellFactory());

        chessRegisteredUnitsColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityHoldingRow::chessRegisteredUnitsProperty));
        chessRegisteredUnitsColumn.setCellFactory((Callback) new IntegerCellFactory());

        intradayAvailableUnitsColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityHoldingRow::intradayAvailableUnitsProperty));
        // Intraday available units are BigDecimal rather than Integer, so they take the BigDecimal
        // factory with its default format instead of the integer one.
        intradayAvailableUnitsColumn.setCellFactory(new BigDecimalCellFactory());

        reservedUnitsColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityHoldingRow::reservedUnitsProperty));
        reservedUnitsColumn.setCellFactory((Callback) new IntegerCellFactory());
    }
}
