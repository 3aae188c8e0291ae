/*
 * Builds a table of TRQuote rows whose sixteen columns each read one property of the row's quote
 * through an ObservableValueFactory, so cells bound to a live property redraw when it changes. The
 * columns differ in how cells are drawn: High, Low, Open and Close use currency formatting, Bid,
 * Ask and Last use WatchListCell with a second callback that hands the cell the quote's
 * ChangingObjectProperty, Chg, Yield and Yield Cng use RGBCell, and % Chg uses PercentageCell. The
 * caller's quote list becomes the table's items, so adding or removing quotes in it adds or
 * removes rows. Screen order comes from the final addAll, not from the order the columns are
 * built, and setDefaultSort can be called afterwards to sort by RIC.
 */
package au.com.bravitro.trademax.client.widget.tr.watchlist;

import au.com.bravitro.trademax.client.marketdata.data.TRQuote;
import au.com.bravitro.trademax.client.marketdata.support.ChangingObjectProperty;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.table.ConfigurableTableView;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.widget.watchlist.PercentageCell;
import au.com.bravitro.trademax.client.widget.watchlist.RGBCell;
import au.com.bravitro.trademax.client.widget.watchlist.WatchListCell;

import java.math.BigDecimal;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBuilder;
import javafx.util.Callback;

public class TRWatchListTableView extends ConfigurableTableView<TRQuote>
{
    /**
     * Kept as a field, unlike the other columns, because setDefaultSort needs it after the
     * constructor returns.
     */
    private final TableColumn<TRQuote, String> ric;

    /**
     * The list is set as the items without copying here, so the caller keeps control of which
     * quotes appear.
     */
    public TRWatchListTableView(ObservableList<TRQuote> quote)
    {
        // The resize policy is set before any column exists, so every column added below is sized
        // under it.
        setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());

        // The RIC is wrapped in a new SimpleObjectProperty each time a cell asks, which gives a
        // fixed value: a later change to the quote's RIC is not pushed to the cell, unlike the
        // columns bound to the quote's own properties. Width may range from 90 to 250 and starts
        // at 90.
        ric = TableColumnBuilder.<TRQuote, String> create().text("RIC")
                .cellValueFactory(new ObservableValueFactory<TRQuote, String>()
                {
                    @Override
                    protected ObservableValue<String> getObservableValue(TRQuote value)
                    {
                        return new SimpleObjectProperty<>(value.getRic());
                    }
                }).maxWidth(250).minWidth(90).prefWidth(90).build();

        // This is the only column given an id; the others have none.
        ric.setId("RIC");

        // Returns the quote's own name property, so name updates redraw the cell; with no cell
        // factory it uses the default cell. Its minimum of 180 is the widest of all columns.
        TableColumn<TRQuote, String>  name = TableColumnBuilder.<TRQuote, String> create().text("Name")
                .cellValueFactory(new ObservableValueFactory<TRQuote, String>()
                {
                    @Override
                    protected ObservableValue<String> getObservableValue(TRQuote value)
                    {
                        return value.nameProperty();
                    }
                }).minWidth(180).build();


        // High, Low, Open and Close are built the same way: each gets its own
        // BigDecimalCellFactory built with Formats.CURRENCY_FORMAT and a minimum width of 60.
        TableColumn<TRQuote, BigDecimal>  high = TableColumnBuilder.<TRQuote, BigDecimal> create().text("High")
                .cellValueFactory(new ObservableValueFactory<TRQuote, BigDecimal>()
                {
                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(TRQuote value)
                    {
                        return value.highProperty();
                    }
                }).cellFactory(new BigDecimalCellFactory(Formats.CURRENCY_FORMAT)).minWidth(60).build();

        TableColumn<TRQuote, BigDecimal>  low = TableColumnBuilder.<TRQuote, BigDecimal> create().text("Low")
                .cellValueFactory(new ObservableValueFactory<TRQuote, BigDecimal>()
                {
                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(TRQuote value)
                    {
                        return value.lowProperty();
                    }
                }).cellFactory(new BigDecimalCellFactory(Formats.CURRENCY_FORMAT)).minWidth(60).build();

        TableColumn<TRQuote, BigDecimal>  open = TableColumnBuilder.<TRQuote, BigDecimal> create().text("Open")
                .cellValueFactory(new ObservableValueFactory<TRQuote, BigDecimal>()
                {
                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(TRQuote value)
                    {
                        return value.openProperty();
                    }
                }).cellFactory(new BigDecimalCellFactory(Formats.CURRENCY_FORMAT)).minWidth(60).build();

        TableColumn<TRQuote, BigDecimal>  close = TableColumnBuilder.<TRQuote, BigDecimal> create().text("Close")
                .cellValueFactory(new ObservableValueFactory<TRQuote, BigDecimal>()
                {
                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(TRQuote value)
                    {
                        return value.closeProperty();
                    }
                }).cellFactory(new BigDecimalCellFactory(Formats.CURRENCY_FORMAT)).minWidth(60).build();

        // The cell value factory supplies the bid value, while the WatchListCell built below is
        // given its own callback to reach the same bid property as a ChangingObjectProperty.
        TableColumn<TRQuote, BigDecimal> bid = TableColumnBuilder.<TRQuote, BigDecimal>create().text("Bid")
                .cellValueFactory(new ObservableValueFactory<TRQuote, BigDecimal>()
                {
                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(TRQuote value)
                    {
                        return value.bidProperty();
                    }
                }).cellFactory(new Callback<TableColumn<TRQuote, BigDecimal>, TableCell<TRQuote, BigDecimal>>()
                {
                    @Override
                    public TableCell<TRQuote, BigDecimal> call(TableColumn<TRQuote, BigDecimal> column)
                    {
                        // This factory runs once for each cell the table creates, so every bid
                        // cell gets its own WatchListCell and its own callback.
                        WatchListCell<TRQuote, BigDecimal> bestBidCell = new WatchListCell<>(
                                new Callback<TRQuote, ChangingObjectProperty<?>>()
                                {
                                    @Override
                                    public ChangingObjectProperty<?> call(TRQuote quote)
                                    {
                                        return quote.bidProperty();
                                    }
                                });
                        // The style class is appended to the cell's existing classes, so
                        // stylesheets can target bid cells apart from ask and last cells.
                        bestBidCell.getStyleClass().add("watchListBestBid");
                        return bestBidCell;
                    }
                }).minWidth(60).build();


        // Mirrors Bid, but with a minimum width of 50 and the style class watchListBestAsk.
        TableColumn<TRQuote, BigDecimal>  ask = TableColumnBuilder.<TRQuote, BigDecimal> create().text("Ask")
                .cellValueFactory(new ObservableValueFactory<TRQuote, BigDecimal>()
                {
                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(TRQuote value)
                    {
                        return value.askProperty();
                    }
                }).cellFactory(new Callback<TableColumn<TRQuote, BigDecimal>, TableCell<TRQuote, BigDecimal>>()
                {
                    @Override
                    public TableCell<TRQuote, BigDecimal> call(TableColumn<TRQuote, BigDecimal> column)
                    {
                        WatchListCell<TRQuote, BigDecimal> bestAskCell = new WatchListCell<>(
                                new Callback<TRQuote, ChangingObjectProperty<?>>()
                                {
                                    @Override
                                    public ChangingObjectProperty<?> call(TRQuote quote)
                                    {
                                        return quote.askProperty();
                                    }
                                });
                        bestAskCell.getStyleClass().add("watchListBestAsk");
                        return bestAskCell;
                    }
                }).minWidth(50).build();

        // Net change is drawn with an RGBCell, the same cell type used by Yield and Yield Cng.
        TableColumn<TRQuote, BigDecimal>  pointsChange = TableColumnBuilder.<TRQuote, BigDecimal> create()
                .text("Chg")
                .cellValueFactory(new ObservableValueFactory<TRQuote, BigDecimal>()
                {
                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(TRQuote value)
                    {
                        return value.netChangeProperty();
                    }
                }).cellFactory(new Callback<TableColumn<TRQuote, BigDecimal>, TableCell<TRQuote, BigDecimal>>()
                {
                    @Override
                    public TableCell<TRQuote, BigDecimal> call(TableColumn<TRQuote, BigDecimal> column)
                    {
                        return new RGBCell<>();
                    }
                }).minWidth(50).build();

        // Percentage change is the only column drawn with PercentageCell.
        TableColumn<TRQuote, BigDecimal>  percentageChange = TableColumnBuilder.<TRQuote, BigDecimal> create()
                .text("% Chg")
                .cellValueFactory(new ObservableValueFactory<TRQuote, BigDecimal>()
                {
                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(TRQuote value)
                    {
                        return value.percentageChangeProperty();
                    }
                }).cellFactory(new Callback<TableColumn<TRQuote, BigDecimal>, TableCell<TRQuote, BigDecimal>>()
                {
                    @Override
                    public TableCell<TRQuote, BigDecimal> call(TableColumn<TRQuote, BigDecimal> column)
                    {
                        return new PercentageCell<>();
                    }
                }).minWidth(50).build();

        // Built like Bid and Ask, but its WatchListCell gets no extra style class.
        TableColumn<TRQuote, BigDecimal> last = TableColumnBuilder.<TRQuote, BigDecimal> create().text("Last")
                .cellValueFactory(new ObservableValueFactory<TRQuote, BigDecimal>()
                {
                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(TRQuote value)
                    {
                        return value.lastProperty();
                    }
                }).cellFactory(new Callback<TableColumn<TRQuote, BigDecimal>, TableCell<TRQuote, BigDecimal>>()
                {
                    @Override
                    public TableCell<TRQuote, BigDecimal> call(TableColumn<TRQuote, BigDecimal> column)
                    {
                        return new WatchListCell<>(new Callback<TRQuote, ChangingObjectProperty<?>>()
                        {
                            @Override
                            public ChangingObjectProperty<?> call(TRQuote quote)
                            {
                                return quote.lastProperty();
                            }
                        });
                    }
                }).minWidth(60).build();

        // Yield and Yield Cng both have a minimum width of 40 and use a new RGBCell for each cell.
        TableColumn<TRQuote, BigDecimal> yield = TableColumnBuilder.<TRQuote, BigDecimal> create().text("Yield")
                .cellValueFactory(new ObservableValueFactory<TRQuote, BigDecimal>()
                {
                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(TRQuote value)
                    {
                        return value.yieldProperty();
                    }
                }).cellFactory(new Callback<TableColumn<TRQuote, BigDecimal>, TableCell<TRQuote, BigDecimal>>()
                {
                    @Override
                    public TableCell<TRQuote, BigDecimal> call(TableColumn<TRQuote, BigDecimal> column)
                    {
                        return new RGBCell<>();
                    }
                }).minWidth(40).build();

        TableColumn<TRQuote, BigDecimal> yieldChange = TableColumnBuilder.<TRQuote, BigDecimal> create()
                .text("Yield Cng")
                .cellValueFactory(new ObservableValueFactory<TRQuote, BigDecimal>()
                {
                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(TRQuote value)
                    {
                        return value.yieldNetChangeProperty();
                    }
                }).cellFactory(new Callback<TableColumn<TRQuote, BigDecimal>, TableCell<TRQuote, BigDecimal>>()
                {
                    @Override
                    public TableCell<TRQuote, BigDecimal> call(TableColumn<TRQuote, BigDecimal> column)
                    {
                        return new RGBCell<>();
                    }
                }).minWidth(40).build();

        // Shows the quote's currency property as plain text in the default cell.
        TableColumn<TRQuote, String>  baseCurrency = TableColumnBuilder.<TRQuote, String> create()
                .text("CUR")
                .cellValueFactory(new ObservableValueFactory<TRQuote, String>()
                {
                    @Override
                    protected ObservableValue<String> getObservableValue(TRQuote value)
                    {
                        return value.currencyProperty();
                    }
                }).minWidth(40).build();


        // Timeliness and RateInfo are plain text columns bound to the quote's own properties, with
        // minimum widths of 40 and 60.
        TableColumn<TRQuote, String>  timeliness = TableColumnBuilder.<TRQuote, String> create()
                .text("Timeliness")
                .cellValueFactory(new ObservableValueFactory<TRQuote, String>()
                {
                    @Override
                    protected ObservableValue<String> getObservableValue(TRQuote value)
                    {
                        return value.timelinessProperty();
                    }
                }).minWidth(40).build();


        TableColumn<TRQuote, String> rateInfo = TableColumnBuilder.<TRQuote, String> create()
                .text("RateInfo")
                .cellValueFactory(new ObservableValueFactory<TRQuote, String>()
                {
                    @Override
                    protected ObservableValue<String> getObservableValue(TRQuote value)
                    {
                        return value.rateInfoProperty();
                    }
                }).minWidth(60).build();


        // Sets the screen order: RIC, Name, Bid, Ask, Last, Chg, % Chg, Open, High, Low, Close,
        // CUR, Yield, Yield Cng, Timeliness, RateInfo. To move a column, change this line rather
        // than the order the columns are built in.
        getColumns().addAll(ric, name,bid, ask, last, pointsChange,percentageChange, open, high, low, close, baseCurrency, yield, yieldChange, timeliness, rateInfo);

        // An unbounded maximum size lets the table grow to whatever space its parent layout gives
        // it.
        setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        // Items are set last, after all columns are in place.
        setItems(quote);
    }

    /**
     * Clearing the sort order first makes RIC the only sort key: if the table was sorted by Last
     * descending, afterwards it is sorted by RIC ascending only.
     */
    public void setDefaultSort()
    {
        getSortOrder().clear();
        getSortOrder().add(ric);
        ric.setSortType(TableColumn.SortType.ASCENDING);
    }
}
