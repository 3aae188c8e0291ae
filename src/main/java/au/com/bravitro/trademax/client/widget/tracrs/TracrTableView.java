/*
 * Builds a JavaFX table whose rows are InstrumentPriceData objects and whose seventeen columns
 * each bind to one observable property of a row or of the instrument the row returns from
 * getInstrument(). All wiring happens in the constructor: each column gets a cell value factory
 * that picks the property to observe, and many columns also get a cell factory that decides how
 * that value is drawn. Price columns use currency formatting, change columns use colour or
 * percentage cells, and bid, ask and last use watch-list cells that also read the row's changing
 * property. The columns are then added in display order, and the caller's list becomes the table's
 * items.
 */
package au.com.bravitro.trademax.client.widget.tracrs;

import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;
import au.com.bravitro.trademax.client.marketdata.data.TradingState;
import au.com.bravitro.trademax.client.marketdata.support.ChangingObjectProperty;
import au.com.bravitro.trademax.client.support.cell.AbbreviatedDollarValueCell;
import au.com.bravitro.trademax.client.support.cell.AbbreviatedNumberCell;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.table.ConfigurableTableView;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.widget.watchlist.PercentageCell;
import au.com.bravitro.trademax.client.widget.watchlist.RGBCell;
import au.com.bravitro.trademax.client.widget.watchlist.TradingStateCellFactory;
import au.com.bravitro.trademax.client.widget.watchlist.WatchListCell;

import java.math.BigDecimal;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Table view showing price data for tracr instruments.
 */
public class TracrTableView extends ConfigurableTableView<InstrumentPriceData> {


    private final ObservableList<InstrumentPriceData> tracrItems = FXCollections.<InstrumentPriceData>observableArrayList ();

    /**
     * Builds every column, adds them, and shows the given list as the table's rows. Because the
     * list is used directly, rows the caller adds to or removes from it later appear in or leave
     * the table without another call.
     */
    public TracrTableView(final ObservableList<InstrumentPriceData> tracrItems){

        // The fixed constrained resize policy is set before any column exists, so it governs
        // widths from the first layout pass.
        setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());

        final TableColumn<InstrumentPriceData, String> instrumentId = new TableColumn<InstrumentPriceData, String>("Id");
        // ObservableValueFactory asks this override for the property of each row, so the cell
        // follows that property rather than a one-off snapshot of the value.
        instrumentId.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(final InstrumentPriceData value) {
                // The cast gives the security-and-exchange code property the String value type
                // this column declares.
                return (ObservableValue<String>) value.securityAndExchangeCodeProperty();
            }
        });
        // The Id column is the only one with a maximum width: it starts at 90 and may grow to 250,
        // but never shrinks below 90.
        instrumentId.setMaxWidth(250);
        instrumentId.setMinWidth(90);
        instrumentId.setPrefWidth(90);
        instrumentId.setId("ID");

        TableColumn<InstrumentPriceData, String> description = new TableColumn<InstrumentPriceData, String>("Description");
        // No cell factory is set here, so the default table cell draws the description text. Its
        // 180 minimum makes it the widest floor of all the columns.
        description.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(final InstrumentPriceData value) {
                return (ObservableValue<String>) value.descriptionProperty();
            }
        });
        description.setMinWidth(180);

        final TableColumn<InstrumentPriceData, BigDecimal> high = new TableColumn<InstrumentPriceData, BigDecimal>("High");
        high.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(final InstrumentPriceData value) {
                return value.highProperty();
            }
        });
        // High, Low, Open and Close share this pattern: a BigDecimalCellFactory with
        // Formats.CURRENCY_FORMAT draws the price, and each column has a 50 minimum width.
        high.setCellFactory(new BigDecimalCellFactory(Formats.CURRENCY_FORMAT));
        high.setMinWidth(50);

        final TableColumn<InstrumentPriceData, BigDecimal> low = new TableColumn<InstrumentPriceData, BigDecimal>("Low");
        low.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(final InstrumentPriceData value) {
                return value.lowProperty();
            }
        });
        low.setCellFactory(new BigDecimalCellFactory(Formats.CURRENCY_FORMAT));
        low.setMinWidth(50);

        final TableColumn<InstrumentPriceData, BigDecimal> open = new TableColumn<InstrumentPriceData, BigDecimal>("Open");
        open.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(final InstrumentPriceData value) {
                return value.openProperty();
            }
        });
        open.setCellFactory(new BigDecimalCellFactory(Formats.CURRENCY_FORMAT));
        open.setMinWidth(50);

        final TableColumn<InstrumentPriceData, BigDecimal> close = new TableColumn<InstrumentPriceData, BigDecimal>("Close");
        close.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(final InstrumentPriceData value) {
                return value.closeProperty();
            }
        });
        close.setCellFactory(new BigDecimalCellFactory(Formats.CURRENCY_FORMAT));
        close.setMinWidth(50);

        final TableColumn<InstrumentPriceData, BigDecimal> bid = new TableColumn<InstrumentPriceData, BigDecimal>("Bid");
        // The value factory and the cell callback below both read bestBidProperty. The cell
        // therefore gets the bid as its value and the same object as a ChangingObjectProperty.
        // That only compiles because the property is of both types.
        bid.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(final InstrumentPriceData value) {
                return value.bestBidProperty();
            }
        });

        // The table calls this factory once for each cell it creates, so each cell gets its own
        // callback and style class, never a shared one.
        bid.setCellFactory(new Callback<TableColumn<InstrumentPriceData, BigDecimal>, TableCell<InstrumentPriceData, BigDecimal>>() {
            @Override
            public TableCell<InstrumentPriceData, BigDecimal> call(final TableColumn<InstrumentPriceData, BigDecimal> column) {
                // WatchListCell is given a per-row callback instead of a fixed property, so when a
                // cell is reused for another row it can find that row's best-bid property.
                final WatchListCell<InstrumentPriceData, BigDecimal> bestBidCell = new WatchListCell<InstrumentPriceData, BigDecimal> (new Callback<InstrumentPriceData, ChangingObjectProperty<?>>() {
                    @Override
                    public ChangingObjectProperty<?> call(final InstrumentPriceData instrumentPriceData) {
                        return instrumentPriceData.bestBidProperty();
                    }
                });
                // The watchListBestBid style class lets a stylesheet style bid cells apart from
                // ask cells. The ask column adds watchListBestAsk in the same way.
                bestBidCell.getStyleClass().add("watchListBestBid");
                return bestBidCell;
            }
        });
        bid.setMinWidth(50);

        final TableColumn<InstrumentPriceData, BigDecimal> ask = new TableColumn<InstrumentPriceData, BigDecimal>("Ask");
        ask.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(final InstrumentPriceData value) {
                return value.bestAskProperty();
            }
        });

        // Built the same way as the bid column, but every step uses bestAskProperty.
        ask.setCellFactory(new Callback<TableColumn<InstrumentPriceData, BigDecimal>, TableCell<InstrumentPriceData, BigDecimal>>() {
            @Override
            public TableCell<InstrumentPriceData, BigDecimal> call(final TableColumn<InstrumentPriceData, BigDecimal> column) {
                final WatchListCell<InstrumentPriceData, BigDecimal> bestAskCell = new WatchListCell<InstrumentPriceData, BigDecimal> (new Callback<InstrumentPriceData, ChangingObjectProperty<?>>() {
                    @Override
                    public ChangingObjectProperty<?> call(final InstrumentPriceData instrumentPriceData) {
                        return instrumentPriceData.bestAskProperty();
                    }
                });
                bestAskCell.getStyleClass().add("watchListBestAsk");
                return bestAskCell;
            }
        });
        ask.setMinWidth(50);

        final TableColumn<InstrumentPriceData, BigDecimal> pointsChange = new TableColumn<InstrumentPriceData, BigDecimal>("Chg");
        pointsChange.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(final InstrumentPriceData value) {
                return value.pointsChangeProperty();
            }
        });
        // Each Chg cell is a new RGBCell, so points changes are drawn by that cell's own logic
        // instead of as plain text. This column's 40 minimum is the smallest of all the columns.
        pointsChange.setCellFactory(new Callback<TableColumn<InstrumentPriceData, BigDecimal>, TableCell<InstrumentPriceData, BigDecimal>>() {
            @Override
            public TableCell<InstrumentPriceData, BigDecimal> call(final TableColumn<InstrumentPriceData, BigDecimal> column) {
                return new RGBCell<>();
            }
        });
        pointsChange.setMinWidth(40);

        final TableColumn<InstrumentPriceData, BigDecimal> percentageChange = new TableColumn<InstrumentPriceData, BigDecimal>("% Chg");
        percentageChange.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(final InstrumentPriceData value) {
                return value.percentageChangeProperty();
            }
        });
        // Percentage changes go to PercentageCell, which takes the raw BigDecimal from
        // percentageChangeProperty.
        percentageChange.setCellFactory(new Callback<TableColumn<InstrumentPriceData, BigDecimal>, TableCell<InstrumentPriceData, BigDecimal>>() {
            @Override
            public TableCell<InstrumentPriceData, BigDecimal> call(final TableColumn<InstrumentPriceData, BigDecimal> column) {
                return new PercentageCell<>();
            }
        });
        percentageChange.setMinWidth(50);

        final TableColumn<InstrumentPriceData, BigDecimal> last = new TableColumn<InstrumentPriceData, BigDecimal>("Last");
        last.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(final InstrumentPriceData value) {
                return value.lastProperty();
            }
        });
        // Last uses a WatchListCell fed by lastProperty, like bid and ask, but adds no extra style
        // class.
        last.setCellFactory(new Callback<TableColumn<InstrumentPriceData, BigDecimal>, TableCell<InstrumentPriceData, BigDecimal>>() {
            @Override
            public TableCell<InstrumentPriceData, BigDecimal> call(final TableColumn<InstrumentPriceData, BigDecimal> column) {
                return new WatchListCell<>(new Callback<InstrumentPriceData, ChangingObjectProperty<?>>() {
                    @Override
                    public ChangingObjectProperty<?> call(final InstrumentPriceData instrumentPriceData) {
                        return instrumentPriceData.lastProperty();
                    }
                });
            }
        });
        last.setMinWidth(50);

        // The column is titled Volume but is bound to turnoverProperty and carries Long values. It
        // is the only numeric column that is not BigDecimal.
        TableColumn<InstrumentPriceData, Long> turnover = new TableColumn<InstrumentPriceData, Long>("Volume");
        turnover.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, Long>() {
            @Override
            protected ObservableValue<Long> getObservableValue(final InstrumentPriceData value) {
                return value.turnoverProperty();
            }
        });
        turnover.setCellFactory(new Callback<TableColumn<InstrumentPriceData, Long>, TableCell<InstrumentPriceData, Long>>() {
            @Override
            public TableCell<InstrumentPriceData, Long> call(TableColumn<InstrumentPriceData, Long> column) {
                // The raw TableCell cast lets AbbreviatedNumberCell be returned for this Long
                // column. The same cell class is reused for the BigDecimal Ratio column further
                // down.
                return (TableCell) new AbbreviatedNumberCell();
            }
        });
        turnover.setMinWidth(60);

        TableColumn<InstrumentPriceData, BigDecimal> turnoverValue = new TableColumn<InstrumentPriceData, BigDecimal>("Value");
        turnoverValue.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(final InstrumentPriceData value) {
                return value.turnoverValueProperty();
            }
        });
        // Turnover value uses AbbreviatedDollarValueCell instead of the currency format used for
        // prices. The raw cast is there for the same typing reason as the Volume column.
        turnoverValue.setCellFactory(new Callback<TableColumn<InstrumentPriceData, BigDecimal>, TableCell<InstrumentPriceData, BigDecimal>>() {
            @Override
            public TableCell<InstrumentPriceData, BigDecimal> call(final TableColumn<InstrumentPriceData, BigDecimal> column) {
                return (TableCell) new AbbreviatedDollarValueCell();

            }
        });
        turnoverValue.setMinWidth(60);

        final TableColumn<InstrumentPriceData, TradingState> state = new TableColumn<InstrumentPriceData, TradingState>("State");
        // The State column observes activeSessionStateProperty, and TradingStateCellFactory draws
        // the TradingState. It starts at 90 wide and may shrink to 70.
        state.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, TradingState>() {
            @Override
            protected ObservableValue<TradingState> getObservableValue(final InstrumentPriceData value) {
                return value.activeSessionStateProperty();
            }
        });
        state.setCellFactory(new TradingStateCellFactory<InstrumentPriceData>());
        state.setMinWidth(70);
        state.setPrefWidth(90);

        final TableColumn<InstrumentPriceData, String> underlying = new TableColumn<InstrumentPriceData, String>("Underlying");
        // Underlying, Currency and Ratio read from getInstrument() rather than from the price data
        // itself. Their cell value factories therefore dereference each row's instrument, and a
        // row must return one.
        underlying.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(final InstrumentPriceData value) {
                // The cast matches the underlying commodity id property to the column's String
                // value type. Currency does the same at its own cast.
                return (ObservableValue<String>) value.getInstrument().underlyingCommodityIdProperty();
            }
        });
        underlying.setMinWidth(80);

        final TableColumn<InstrumentPriceData, String> tracrCurrencyIdentifier = new TableColumn<InstrumentPriceData, String>("Currency");
        tracrCurrencyIdentifier.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(final InstrumentPriceData value) {
                return (ObservableValue<String>) value.getInstrument().tracrCurrencyIdentifierProperty();
            }
        });
        tracrCurrencyIdentifier.setMinWidth(60);

        final TableColumn<InstrumentPriceData, BigDecimal> tracrConversionFactor = new TableColumn<InstrumentPriceData, BigDecimal>("Ratio");
        // Ratio shows the instrument's tracrConversionFactorProperty and draws it with an
        // abbreviated number cell instead of a currency format.
        tracrConversionFactor.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(final InstrumentPriceData value) {
                return value.getInstrument().tracrConversionFactorProperty();
            }
        });
        tracrConversionFactor.setCellFactory(new Callback<TableColumn<InstrumentPriceData, BigDecimal>, TableCell<InstrumentPriceData, BigDecimal>>() {
            @Override
            public TableCell<InstrumentPriceData, BigDecimal> call(final TableColumn<InstrumentPriceData, BigDecimal> column) {
                return (TableCell) new AbbreviatedNumberCell();
            }
        });
        tracrConversionFactor.setMinWidth(60);

        // The order of this call sets the left-to-right display order, which differs from the
        // order the columns were built in: Id, State, Bid, Ask, Last, Chg, % Chg, Volume, Value,
        // High, Low, Open, Close, Underlying, Currency, Ratio, Description.
        getColumns().addAll(instrumentId, state, bid, ask, last, pointsChange, percentageChange, turnover, turnoverValue, high, low, open, close, underlying, tracrCurrencyIdentifier, tracrConversionFactor, description);

        // An unbounded maximum size lets the parent layout stretch the table in both directions to
        // fill the space it has.
        setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        // The constructor's parameter is what reaches setItems, so the table shares the caller's
        // list and does not copy it.
        setItems(tracrItems);

    }


}
