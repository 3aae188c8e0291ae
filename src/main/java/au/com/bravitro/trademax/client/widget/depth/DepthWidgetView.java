/*
 * Builds the depth view for one instrument as a vertical stack: a price-row table at the top, an
 * optional fixed-height depth chart, an optional status pane, and a section that holds a pair of
 * bid/ask tables beside a trades table. The constructor builds every control, registers listeners
 * on the DepthWidget properties and then runs each update method once, so the view starts out
 * matching the current values; destroy removes the same listeners again. The mode picks which pair
 * of tables sits in the scroll-synchronised container: aggregated depth lines or individual order
 * lines. Selection-driven bindings build the context menus from the user's permissions and from
 * who owns the order. A cell callback gives the top bid and ask price levels a rank style class.
 */
package au.com.bravitro.trademax.client.widget.depth;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.marketdata.Deals;
import au.com.bravitro.trademax.client.marketdata.DepthData;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.Deal;
import au.com.bravitro.trademax.client.marketdata.data.DealData;
import au.com.bravitro.trademax.client.marketdata.data.DepthLine;
import au.com.bravitro.trademax.client.marketdata.data.HasPremiumProperty;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;
import au.com.bravitro.trademax.client.marketdata.data.OrderLine;
import au.com.bravitro.trademax.client.orders.MarketOrder;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.OrderLite;
import au.com.bravitro.trademax.client.orders.OrdersData;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.support.StyleClassUtils;
import au.com.bravitro.trademax.client.support.bind.CamelCaseBinding;
import au.com.bravitro.trademax.client.support.bind.NumberFormatBinding;
import au.com.bravitro.trademax.client.support.bind.NumberNoGroupingFormatBinding;
import au.com.bravitro.trademax.client.support.bind.StyleManager;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.DollarCellFactory;
import au.com.bravitro.trademax.client.support.cell.PlainNumberCellFactory;
import au.com.bravitro.trademax.client.support.cell.TimeCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.style.Styles;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.TableViewClean;
import au.com.bravitro.trademax.client.support.table.TableViewUtil;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetContextUtil;
import au.com.bravitro.trademax.client.widget.common.cell.ExchangeMarketCellFactory;
import au.com.bravitro.trademax.client.widget.deals.DealContextMenuBinding;
import au.com.bravitro.trademax.client.widget.deals.DealCrossReferenceTableCell;
import au.com.bravitro.trademax.client.widget.deals.DealTableRowFactory;
import au.com.bravitro.trademax.client.widget.pricerow.InstrumentPriceTableView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BiConsumer;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import javax.annotation.Nonnull;

import org.apache.shiro.SecurityUtils;

public class DepthWidgetView extends VBox {

    /**
     * Style keys passed as the first argument to BigDecimalCellFactory.priceCellFactory, one for
     * every bid price column and one for every ask price column in the depth and detail tables.
     */
    public static final String DEPTH_WIDGET_BID_PRICE = "depthWidgetBidPrice";
    public static final String DEPTH_WIDGET_ASK_PRICE = "depthWidgetAskPrice";

    /**
     * Column widths that fixCol applies as both preferred and minimum width. Each depth or detail
     * table prefers venue + cross-ref + quantity + price + 1 = 45 + 85 + 70 + 55 + 1 = 256 pixels.
     * The trades table reuses these constants for its own columns.
     */
    public static final int VENUE_WIDTH = 45;
    public static final int CROSS_REF_WIDTH = 85;
    public static final int QUANTITY_WIDTH = 70;
    public static final int PRICE_WIDTH = 55;
    public static final int DATE_WIDTH = 60;

    /**
     * Upper bound on maxStyledRows in topRowsStyleApplier. The real bound is the smaller of this
     * and the table's row count, and getPriceLineIndex stops scanning once its level counter
     * reaches that bound.
     */
    private static final int NUM_TOP_ROWS = 5;
    /**
     * Prices are normalised to five decimals with HALF_UP before they are compared.
     * BigDecimal.equals also compares scale, so without this step 10.5 and 10.50 would count as
     * different levels. With it, 1.234565 rounds to 1.23457 and matches a stored 1.23457.
     */
    private static final int PRICE_SCALE = 5;
    private static final RoundingMode PRICE_ROUNDING_MODE = RoundingMode.HALF_UP;
    /**
     * Prefix of the rank style class that topRowsStyleApplier puts on price cells. The level index
     * is appended, so the best level gets "depth-table-row-0", the next "depth-table-row-1", and
     * so on. Any class starting with this prefix is stripped before a cell is restyled.
     */
    private static final String DEPTH_WIDGET_ROW = "depth-table-row-";

    // column state caching keys
    private static final String KEY_PREFIX_DEPTH_TRADES_TABLE = "depth-trades-table-";
    /**
     * These prefixes pair one table with its saved column settings, and onInitWidgetContext and
     * widgetContextWillSave must use the same prefix for the same table. Renaming a prefix stops
     * previously saved layouts from being restored.
     */
    private static final String KEY_PREFIX_DEPTH_BUY_DEPTH_TABLE = "depth-buy-depth-table-";
    private static final String KEY_PREFIX_DEPTH_SELL_DEPTH_TABLE = "depth-sell-depth-table-";
    private static final String KEY_PREFIX_DEPTH_BUY_DETAIL_TABLE = "depth-buy-detail-table-";
    private static final String KEY_PREFIX_DEPTH_SELL_DETAIL_TABLE = "depth-sell-detail-table-";
    private static final String KEY_PREFIX_DEPTH_INSTRUMENT_TABLE = "depth-instrument-table-";

    /**
     * The source of all data this view shows and the target of every order action chosen from its
     * menus.
     */
    private final DepthWidget depthWidget;
    private final AppContext appContext;
    /**
     * Looked up by exchange market and order number to decide which order actions a selected line
     * offers and how cross-reference cells are styled.
     */
    private final OrdersData ordersData;

    /**
     * Aggregated price levels, filled only in DEPTH mode. In DETAIL mode both tables are given
     * empty lists and taken out of depthTables.
     */
    private final TableView<DepthLine> buyDepth;
    private final TableView<DepthLine> sellDepth;
    /**
     * Individual order lines, filled only in DETAIL mode. In DEPTH mode they hold empty lists and
     * are not shown.
     */
    private final TableView<OrderLine> buyDetail;
    private final TableView<OrderLine> sellDetail;
    /**
     * Recent deals for the instrument, fed from dealDataProperty. A context menu is attached only
     * when the cancel-trade permission is held when the view is built.
     */
    private final TableView<DealData> trades;
    private final InstrumentPriceTableView instrumentPriceTable;
    /**
     * Kept as a child at index 1 while shown. hideChart and showChart remove it and re-insert it
     * rather than toggling its visibility.
     */
    private final DepthChart depthChart;
    /**
     * Horizontal section at the bottom of the stack. It is the only child given vertical grow, so
     * it takes all spare height.
     */
    private final HBox tableSection;

    /**
     * The status labels are created by createInstrumentStatusPane, which the constructor calls
     * before any update method touches them. Their text is bound in
     * reconfigureInstrumentStatusPane.
     */
    private Label equilibriumPriceLabel;
    private Label surplusVolumeLabel;
    private Label surplusVolumeData;

    /**
     * Colours the surplus volume by sign. It is rebuilt for each new ASX price data, disposed
     * before being replaced, and null when there is no data.
     */
    private StyleManager<Long> surplusVolumeStyleManager;

    private Label activeSessionStateLabel;
    private Label cxaLabel;
    private Label cxaInstrumentStatusLabel;
    /**
     * Groups the surplus caption and value so that updateEquilibriumPriceVisibility can show or
     * hide both together.
     */
    private HBox surplusVolumeBox;
    private Label asxLabel;
    /**
     * Holds whichever pair of depth or detail tables the current mode selects. updateDepthData
     * replaces its children on every call.
     */
    private final SyncTableScrollingView depthTables;

    /**
     * A mode change re-reads the current depth data, so the same snapshot is redistributed between
     * the depth and detail tables without waiting for new data.
     */
    private final ChangeListener<DepthWidget.Mode> modeListener = new ChangeListener<DepthWidget.Mode>() {
        @Override
        public void changed(ObservableValue<? extends DepthWidget.Mode> observableValue, DepthWidget.Mode oldMode, DepthWidget.Mode newMode) {
            updateDepthData(DepthWidgetView.this.depthWidget.depthDataProperty().getValue(), newMode);
        }
    };


    /**
     * A null deal list clears the trades table. See updateDealsData.
     */
    private final ChangeListener<Deals> dealDataListener = (observableValue, oldValue, newValue) -> updateDealsData(newValue);

    /**
     * The mirror of modeListener: new depth data is placed into whichever pair of tables the
     * current mode selects.
     */
    private final ChangeListener<DepthData> depthDataListener = new ChangeListener<DepthData>() {
        @Override
        public void changed(ObservableValue<? extends DepthData> observableValue, DepthData oldValue, DepthData newValue) {
            updateDepthData(newValue, DepthWidgetView.this.depthWidget.modeProperty().getValue());
        }
    };

    /**
     * Chart series listeners. A null list clears the series instead of leaving stale points on the
     * chart.
     */
    private final ChangeListener<ObservableList<XYChart.Data<Number, Number>>> buyDepthChartListener = (observableValue, oldValue, newValue) -> updateBuyDepthChart(newValue);

    private final ChangeListener<ObservableList<XYChart.Data<Number, Number>>> sellDepthChartListener = (observableValue, oldValue, newValue) -> updateSellDepthChart(newValue);

    /**
     * Each new ASX price data object rebinds the status labels and rebuilds the surplus style
     * manager.
     */
    private final ChangeListener<InstrumentPriceData> instrumentPriceASXListener = (observableValue, oldValue, newValue) -> reconfigureInstrumentStatusPane(newValue);

    /**
     * The three visibility flags: the whole status pane, the cxaLabel group and the asxLabel
     * group.
     */
    private final ChangeListener<Boolean> instrumentStatusListener = (observableValue, oldValue, newValue) -> updateInstrumentStatusVisibility(newValue);

    private final ChangeListener<Boolean> cxaInstrumentStatusListener = (observableValue, oldValue, newValue) -> updateCXAInstrumentStatusVisibility(newValue);

    private final ChangeListener<Boolean> asxInstrumentStatusListener = (observableValue, oldValue, newValue) -> updateASXInstrumentStatusVisibility(newValue);

    private final ChangeListener<InstrumentPriceData> instrumentPriceListener = (observableValue, oldValue, newValue) -> updateInstrumentPriceTable(newValue);

    /**
     * True removes the chart and false re-inserts it.
     */
    private final ChangeListener<Boolean> hideChartListener = (observableValue, oldValue, newValue) -> updateChartVisibility(newValue);

    /**
     * Cells only re-run topRowsStyleApplier when they render, so toggling highlighting forces a
     * refresh of the four depth and detail tables. The trades price column has no style applier,
     * so that table is left alone.
     */
    private final ChangeListener<Boolean> priceRangeHighlightChangeListener = (observableValue, oldValue, newValue) -> refreshTables();

    /**
     * Construction order matters. The tables must exist before the scroll container and the layout
     * that use them, the status pane must exist before the update calls read its labels, and
     * listeners are added before the initial update calls so no change falls between the two.
     */
    public DepthWidgetView(DepthWidget depthWidget, AppContext appContext, OrdersData ordersData, MarketData marketData, WidgetContext widgetContext) {
        this.depthWidget = depthWidget;
        this.appContext = appContext;
        this.ordersData = ordersData;


        tableSection = new HBox(0);
        tableSection.getStyleClass().add("depthWidgetTableContainer");

        buyDepth = makeBuyDepthTable();
        sellDepth = makeSellDepthTable();

        buyDetail = makeBuyDetailTable();
        sellDetail = makeSellDetailTable();
        // Starts empty; the first updateDepthData call below fills it with the pair for the
        // current mode.
        depthTables = new SyncTableScrollingView();

        trades = makeTradesTable();

        HBox.setHgrow(depthTables, Priority.ALWAYS);
        HBox.setHgrow(buyDepth, Priority.ALWAYS);
        HBox.setHgrow(sellDepth, Priority.ALWAYS);
        HBox.setHgrow(buyDetail, Priority.ALWAYS);
        HBox.setHgrow(sellDetail, Priority.ALWAYS);
        HBox.setHgrow(trades, Priority.ALWAYS);

        // The permission is checked only once, here. A user who gains it later gets no trades menu
        // until the view is rebuilt. The binding follows the selected deal and the widget
        // context's instrument id, and cancelDeal hands the request to the widget.
        if (SecurityUtils.getSubject().isPermitted(ClientPermission.DIRECT_MARKET_ACCESS_ACCESS_CANCEL_TRADE)) {
            trades.contextMenuProperty().bind(new DealContextMenuBinding(this, trades.getSelectionModel().selectedItemProperty(), widgetContext.instrumentIdProperty()) {
                @Override
                protected void cancelDeal(Node parent, InstrumentId instrumentId, Deal deal, SideTypeProxy side) {
                    depthWidget.cancelDeal(parent, instrumentId, deal, side);
                }

                @Override
                public void dispose() {
                    super.dispose();
                }
            });
        }

        tableSection.getChildren().setAll(depthTables, trades);


        // Equal min, pref and max heights pin the chart at 150 pixels so that it does not take
        // space from the tables.
        depthChart = DepthChart.create();
        depthChart.setMinHeight(150);
        depthChart.setPrefHeight(150);
        depthChart.setMaxHeight(150);

        // Hides the chart automatically when the view is shorter than 250 pixels, for example a
        // 200-pixel view, and restores it at 250 or more, for example 300. A zero height before
        // the first layout is ignored. When the user has hidden the chart, this listener does
        // nothing and the chart stays removed.
        layoutBoundsProperty().addListener((ChangeListener<Bounds>) (observableValue, oldBounds, newBounds) -> {
            if (newBounds.getHeight() > 0 && !depthWidget.hideChartProperty().get()) {
                if (newBounds.getHeight() < 250) {
                    hideChart();
                } else {
                    showChart();
                }
            }
        });

        // Clicking through from the price row asks the widget to show announcements; the price
        // data argument is ignored.
        instrumentPriceTable = new InstrumentPriceTableView(marketData, (instrumentPriceData, e) -> DepthWidgetView.this.depthWidget.showAnnouncements(e));
        instrumentPriceTable.initContext(widgetContext);

        // Built here but not added. updateInstrumentStatusVisibility inserts it only when the flag
        // is on.
        instrumentStatusPane = createInstrumentStatusPane();


        VBox.setVgrow(instrumentPriceTable, Priority.NEVER);
        VBox.setVgrow(tableSection, Priority.ALWAYS);

        // The order is significant: showChart re-inserts the chart at index 1, directly under the
        // price table. The status pane is inserted just above tableSection.
        getChildren().setAll(instrumentPriceTable, depthChart, tableSection);

        depthWidget.modeProperty().addListener(modeListener);
        depthWidget.dealDataProperty().addListener(dealDataListener);
        depthWidget.depthDataProperty().addListener(depthDataListener);
        depthWidget.chartBuyDepthProperty().addListener(buyDepthChartListener);
        depthWidget.chartSellDepthProperty().addListener(sellDepthChartListener);
        depthWidget.instrumentPriceDataASXProperty().addListener(instrumentPriceASXListener);
        depthWidget.showInstrumentStatusProperty().addListener(instrumentStatusListener);
        depthWidget.showCXAInstrumentStatusProperty().addListener(cxaInstrumentStatusListener);
        depthWidget.showASXInstrumentStatusProperty().addListener(asxInstrumentStatusListener);
        depthWidget.instrumentPriceDataProperty().addListener(instrumentPriceListener);
        depthWidget.hideChartProperty().addListener(hideChartListener);
        depthWidget.showPriceRangeHighLightingProperty().addListener(priceRangeHighlightChangeListener);

        // Initial pass that applies every property's current value, since the listeners only fire
        // on later changes.
        updateDepthData(depthWidget.depthDataProperty().getValue(), depthWidget.modeProperty().getValue());
        updateDealsData(depthWidget.dealDataProperty().getValue());
        updateChartVisibility(depthWidget.hideChartProperty().getValue());
        updateBuyDepthChart(depthWidget.chartBuyDepthProperty().getValue());
        updateSellDepthChart(depthWidget.chartSellDepthProperty().getValue());
        reconfigureInstrumentStatusPane(depthWidget.instrumentPriceDataASXProperty().getValue());
        updateInstrumentStatusVisibility(depthWidget.showInstrumentStatusProperty().getValue());
        updateCXAInstrumentStatusVisibility(depthWidget.showCXAInstrumentStatusProperty().getValue());
        updateASXInstrumentStatusVisibility(depthWidget.showASXInstrumentStatusProperty().getValue());
        // The equilibrium fields start visible if either exchange status group is visible,
        // matching the rule the two visibility updaters apply later.
        updateEquilibriumPriceVisibility(depthWidget.showCXAInstrumentStatusProperty().getValue() || depthWidget.showASXInstrumentStatusProperty().getValue());
        updateInstrumentPriceTable(depthWidget.instrumentPriceDataProperty().getValue());
    }

    /**
     * Restores saved column settings for all six tables, using the same prefix-to-table pairs that
     * widgetContextWillSave writes.
     */
    protected void onInitWidgetContext(WidgetContext context) {
        WidgetContextUtil.loadTableSettingData(context, KEY_PREFIX_DEPTH_TRADES_TABLE, trades);
        WidgetContextUtil.loadTableSettingData(context, KEY_PREFIX_DEPTH_BUY_DEPTH_TABLE, buyDepth);
        WidgetContextUtil.loadTableSettingData(context, KEY_PREFIX_DEPTH_SELL_DEPTH_TABLE, sellDepth);
        WidgetContextUtil.loadTableSettingData(context, KEY_PREFIX_DEPTH_BUY_DETAIL_TABLE, buyDetail);
        WidgetContextUtil.loadTableSettingData(context, KEY_PREFIX_DEPTH_SELL_DETAIL_TABLE, sellDetail);
        WidgetContextUtil.loadTableSettingData(context, KEY_PREFIX_DEPTH_INSTRUMENT_TABLE, instrumentPriceTable.getTableView());
    }

    /**
     * Stores the current column settings of the same six tables under the keys that
     * onInitWidgetContext reads back.
     */
    protected void widgetContextWillSave(WidgetContext context) {
        WidgetContextUtil.saveTableSettingData(context, KEY_PREFIX_DEPTH_TRADES_TABLE, trades);
        WidgetContextUtil.saveTableSettingData(context, KEY_PREFIX_DEPTH_BUY_DEPTH_TABLE, buyDepth);
        WidgetContextUtil.saveTableSettingData(context, KEY_PREFIX_DEPTH_SELL_DEPTH_TABLE, sellDepth);
        WidgetContextUtil.saveTableSettingData(context, KEY_PREFIX_DEPTH_BUY_DETAIL_TABLE, buyDetail);
        WidgetContextUtil.saveTableSettingData(context, KEY_PREFIX_DEPTH_SELL_DETAIL_TABLE, sellDetail);
        WidgetContextUtil.saveTableSettingData(context, KEY_PREFIX_DEPTH_INSTRUMENT_TABLE, instrumentPriceTable.getTableView());
    }

    /**
     * Re-renders the cells without changing items, so price cells recompute their rank classes
     * from the current highlight flag.
     */
    private void refreshTables() {
        buyDepth.refresh();
        sellDepth.refresh();
        buyDetail.refresh();
        sellDetail.refresh();
    }

    private void updateChartVisibility(Boolean newValue) {
        if (newValue) {
            hideChart();
        } else {
            showChart();
        }
    }

    /**
     * Inserts the pane directly above tableSection, which puts it below the chart when the chart
     * is shown. The contains check stops the same node from being added twice, which JavaFX
     * rejects.
     */
    private void updateInstrumentStatusVisibility(Boolean newValue) {
        if (newValue) {
            if (!getChildren().contains(instrumentStatusPane)) {
                getChildren().add(getChildren().indexOf(tableSection), instrumentStatusPane);
            }
        } else {
            getChildren().remove(instrumentStatusPane);
        }
    }

    /**
     * Shows or hides cxaLabel and its state together. The equilibrium fields stay visible while
     * either cxaLabel or asxLabel is visible: for example, hiding cxaLabel while asxLabel is shown
     * keeps them visible.
     */
    private void updateCXAInstrumentStatusVisibility(boolean value) {
        cxaLabel.setVisible(value);
        cxaInstrumentStatusLabel.setVisible(value);
        //need to update EquilibriumPrice since ASX/CXA labels are next to it. Otherwise, the "CXA" will be positioned in the middle
        updateEquilibriumPriceVisibility(asxLabel.isVisible() || cxaLabel.isVisible());
    }

    /**
     * The asxLabel counterpart of updateCXAInstrumentStatusVisibility; it toggles asxLabel with
     * the session state label and reapplies the same either-visible rule.
     */
    private void updateASXInstrumentStatusVisibility(boolean value) {
        asxLabel.setVisible(value);
        activeSessionStateLabel.setVisible(value);
        //need to update EquilibriumPrice since ASX/CXA labels are next to it. Otherwise, the "ASX" will be positioned in the middle
        updateEquilibriumPriceVisibility(asxLabel.isVisible() || cxaLabel.isVisible());
    }

    /**
     * Toggles the equilibrium price label and the whole surplus box as one unit.
     */
    private void updateEquilibriumPriceVisibility(boolean value) {
        equilibriumPriceLabel.setVisible(value);
        surplusVolumeBox.setVisible(value);
    }

    private void updateInstrumentPriceTable(InstrumentPriceData newValue) {
        instrumentPriceTable.setPriceData(newValue);
    }

    /**
     * A null list becomes an empty list, so the sell series is emptied rather than keeping its old
     * points.
     */
    private void updateSellDepthChart(ObservableList<XYChart.Data<Number, Number>> newValue) {
        if (newValue != null) {
            depthChart.getSellSeries().setData(newValue);
        } else {
            depthChart.getSellSeries().setData(FXCollections.emptyObservableList());
        }
    }

    /**
     * Same null handling as the sell side, applied to the buy series.
     */
    private void updateBuyDepthChart(ObservableList<XYChart.Data<Number, Number>> newValue) {
        if (newValue != null) {
            depthChart.getBuySeries().setData(newValue);
        } else {
            depthChart.getBuySeries().setData(FXCollections.emptyObservableList());
        }
    }

    /**
     * With no deals the table gets an empty list, so rows from a previous instrument are not left
     * on screen.
     */
    private void updateDealsData(Deals deals) {
        if (deals != null) {
            trades.setItems(deals.getDealData());
        } else {
            trades.setItems(FXCollections.emptyObservableList());
        }
    }

    /**
     * Fills only the pair of tables the mode selects and swaps that pair into depthTables. The
     * other pair always gets empty lists, so a later mode switch never briefly shows old rows.
     * With null depth data the visible pair is emptied too. For example, switching DEPTH to DETAIL
     * fills buyDetail and sellDetail from the order lists and blanks buyDepth and sellDepth.
     */
    private void updateDepthData(DepthData depthData, DepthWidget.Mode mode) {
        switch (mode) {
            case DEPTH:
                if (depthData != null) {
                    buyDepth.setItems(depthData.getBuyDepth());
                    sellDepth.setItems(depthData.getSellDepth());
                } else {
                    buyDepth.setItems(FXCollections.<DepthLine>emptyObservableList());
                    sellDepth.setItems(FXCollections.<DepthLine>emptyObservableList());
                }
                buyDetail.setItems(FXCollections.<OrderLine>emptyObservableList());
                sellDetail.setItems(FXCollections.<OrderLine>emptyObservableList());

                depthTables.getChildren().setAll(buyDepth, sellDepth);
                break;
            case DETAIL:
                if (depthData != null) {
                    buyDetail.setItems(depthData.getBuyOrders());
                    sellDetail.setItems(depthData.getSellOrders());
                } else {
                    buyDetail.setItems(FXCollections.<OrderLine>emptyObservableList());
                    sellDetail.setItems(FXCollections.<OrderLine>emptyObservableList());
                }
                buyDepth.setItems(FXCollections.<DepthLine>emptyObservableList());
                sellDepth.setItems(FXCollections.<DepthLine>emptyObservableList());

                depthTables.getChildren().setAll(buyDetail, sellDetail);
                break;
        }
    }


    /**
     * Detaches every listener the constructor registered, then disposes the child controls and
     * unbinds the status text. After this call, changes to the widget's properties no longer reach
     * the view. Call it once, when the view is discarded.
     */
    public void destroy() {
        depthWidget.modeProperty().removeListener(modeListener);
        depthWidget.dealDataProperty().removeListener(dealDataListener);
        depthWidget.depthDataProperty().removeListener(depthDataListener);

        depthWidget.chartBuyDepthProperty().removeListener(buyDepthChartListener);
        depthWidget.chartSellDepthProperty().removeListener(sellDepthChartListener);

        depthWidget.instrumentPriceDataASXProperty().removeListener(instrumentPriceASXListener);
        depthWidget.showInstrumentStatusProperty().removeListener(instrumentStatusListener);
        depthWidget.showCXAInstrumentStatusProperty().removeListener(cxaInstrumentStatusListener);
        depthWidget.showASXInstrumentStatusProperty().removeListener(asxInstrumentStatusListener);

        depthWidget.instrumentPriceDataProperty().removeListener(instrumentPriceListener);
        depthWidget.hideChartProperty().removeListener(hideChartListener);
        depthWidget.showPriceRangeHighLightingProperty().removeListener(priceRangeHighlightChangeListener);

        instrumentPriceTable.dispose();
        depthChart.dispose();
        depthTables.dispose();


        // Unbinds the status label text before the tables are torn down.
        equilibriumPriceLabel.textProperty().unbind();
        surplusVolumeData.textProperty().unbind();

        // The manager exists only while ASX price data has been seen, hence the null check. It is
        // nulled after disposal so that a later reconfigure cannot dispose it twice.
        if (surplusVolumeStyleManager != null) {
            surplusVolumeStyleManager.dispose();
            surplusVolumeStyleManager = null;
        }


        // Each of the five tables built in this class is passed to TableViewUtil.destroy.
        TableViewUtil.destroy(buyDetail);
        TableViewUtil.destroy(sellDetail);
        TableViewUtil.destroy(sellDepth);
        TableViewUtil.destroy(buyDepth);
        TableViewUtil.destroy(trades);

    }

    /**
     * Drops the old bindings and the style manager first, then binds the labels to the new data.
     * With null data, the equilibrium, surplus and CXA state labels stay unbound and keep their
     * last text, and no style manager exists. The session state and CXA state strings go through
     * CamelCaseBinding, and a missing equilibrium price shows "-".
     */
    private void reconfigureInstrumentStatusPane(InstrumentPriceData instrumentPriceASX) {
        equilibriumPriceLabel.textProperty().unbind();
        surplusVolumeData.textProperty().unbind();
        cxaInstrumentStatusLabel.textProperty().unbind();

        if (surplusVolumeStyleManager != null) {
            surplusVolumeStyleManager.dispose();
            surplusVolumeStyleManager = null;
        }


        if (instrumentPriceASX != null) {
            activeSessionStateLabel.textProperty().bind(new CamelCaseBinding(Bindings.selectString(instrumentPriceASX.activeSessionStateProperty(), "name")));
            equilibriumPriceLabel.textProperty().bind(Bindings.concat("Equilibrium Price: ", new NumberNoGroupingFormatBinding(instrumentPriceASX.equilibriumPriceProperty(), "-")));
            surplusVolumeLabel.setText("Surplus Volume: ");
            surplusVolumeData.textProperty().bind(new NumberFormatBinding(instrumentPriceASX.surplusVolumeProperty()));
            cxaInstrumentStatusLabel.textProperty().bind(new CamelCaseBinding(Bindings.selectString(instrumentPriceASX.getInstrument().cxaInstrumentStateProperty(), "name")));

            // Removes both sign classes and then adds at most one. A surplus of 500 gets the
            // positive class, -200 the negative class, and 0 or null neither, so the label never
            // carries both.
            surplusVolumeStyleManager = new StyleManager<Long>(surplusVolumeData, instrumentPriceASX.surplusVolumeProperty()) {
                @Override
                protected void processStylesForChange(ObservableList<String> styleClass, Long oldValue, Long newValue) {
                    styleClass.removeAll("depth-equilibrium-positive", "depth-equilibrium-negative");
                    if (newValue != null) {
                        if (newValue > 0) {
                            styleClass.add("depth-equilibrium-positive");
                        } else if (newValue < 0) {
                            styleClass.add("depth-equilibrium-negative");
                        }
                    }
                }
            };
        }
    }

    /**
     * Final, but assigned in the constructor from createInstrumentStatusPane, after the tables and
     * chart are built.
     */
    private final HBox instrumentStatusPane;

    /**
     * Creates every status label and lays them out left to right: asxLabel, session state,
     * equilibrium price, surplus box, cxaLabel, CXA state, 20 pixels apart and centred. The
     * returned box never grows vertically inside the outer VBox.
     */
    private HBox createInstrumentStatusPane() {
        asxLabel = new Label("ASX");
        equilibriumPriceLabel = new Label();

        surplusVolumeLabel = new Label();
        surplusVolumeData = new Label();
        activeSessionStateLabel = new Label();
        cxaLabel = new Label("CXA");
        cxaInstrumentStatusLabel = new Label();


        surplusVolumeBox = new HBox(0, surplusVolumeLabel, surplusVolumeData);
        surplusVolumeBox.setPrefHeight(Control.USE_COMPUTED_SIZE);
        surplusVolumeBox.getStyleClass().add("depth-equilibrium-surplusbox");
        HBox equilibriumBox = new HBox(20, asxLabel, activeSessionStateLabel, equilibriumPriceLabel, surplusVolumeBox, cxaLabel, cxaInstrumentStatusLabel);

        equilibriumBox.setAlignment(Pos.CENTER);
        equilibriumBox.setPrefHeight(Control.USE_COMPUTED_SIZE);
        equilibriumBox.getStyleClass().add("depth-equilibrium-pricebox");

        VBox.setVgrow(equilibriumBox, Priority.NEVER);

        return equilibriumBox;
    }

    /**
     * Bid side in DEPTH mode, with columns venue, #, quantity and bid price from left to right, so
     * the price sits next to the ask table's price column. Multiple selection feeds the context
     * menu binding, which totals quantity when more than one row is selected.
     */
    private TableViewClean<DepthLine> makeBuyDepthTable() {
        TableViewClean<DepthLine> buyDepth = new TableViewClean<>();

        // Multiple selection allows several lines to be picked; the context menu then shows their
        // summed quantity instead of order actions.
        buyDepth.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        buyDepth.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
        buyDepth.setPlaceholder(new Label(""));
        buyDepth.getStyleClass().add("heavy-right-border");

        TableColumn<DepthLine, ExchangeMarket> venue = new TableColumn<>("Venue");
        venue.setCellFactory(new ExchangeMarketCellFactory<DepthLine>());
        venue.setCellValueFactory(new ObservableValueFactory<DepthLine, ExchangeMarket>() {
            @Override
            protected ObservableValue<ExchangeMarket> getObservableValue(DepthLine value) {
                return value.exchangeMarketProperty();
            }
        });
        fixCol(venue, VENUE_WIDTH);
        Styles.alignHeaderCentre(venue);


        // Shows the cross reference or the order count for a level through
        // CrossReferenceOrQuantityCell, which takes the orders data and the app context.
        TableColumn<DepthLine, DepthLine.CrossRefAndNumberOfOrders> ordersOrXRef = new TableColumn<>("#");

        ordersOrXRef.setCellValueFactory(cellDataFeatures -> cellDataFeatures.getValue().crossRefAndNumberOfOrdersProperty());
        ordersOrXRef.setCellFactory(column -> new CrossReferenceOrQuantityCell(ordersData, appContext));

        fixCol(ordersOrXRef, CROSS_REF_WIDTH);
        Styles.alignHeaderRight(ordersOrXRef);

        TableColumn<DepthLine, Number> quantity = new TableColumn<>("Qty");
        quantity.setCellValueFactory(new ObservableValueFactory<DepthLine, Number>() {
            @Override
            protected ObservableValue<Number> getObservableValue(DepthLine value) {
                return value.quantityProperty();
            }
        });
        quantity.setCellFactory(new QuantityCellFactory<DepthLine, Number>());
        fixCol(quantity, QUANTITY_WIDTH);
        Styles.alignHeaderRight(quantity);

        TableColumn<DepthLine, BigDecimal> premium = new TableColumn<>("Bid");
        premium.setCellValueFactory(new ObservableValueFactory<DepthLine, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(DepthLine value) {
                return value.premiumProperty();
            }
        });
        // The price cell comes from the shared factory with the bid style key and the rank
        // applier; PriceCellFactory then adds the "price" class to it.
        premium.setCellFactory(new PriceCellFactory<>(BigDecimalCellFactory.priceCellFactory(DEPTH_WIDGET_BID_PRICE, topRowsStyleApplier())));

        fixCol(premium, PRICE_WIDTH);
        Styles.alignHeaderRight(premium);


        buyDepth.getColumns().addAll(Arrays.asList(venue, ordersOrXRef, quantity, premium));
        // Recomputed whenever the selection changes. The BUY side passed here makes the "Place
        // order" item place a SELL at the selected price.
        buyDepth.contextMenuProperty().bind(new DepthLineContextMenuBinding(buyDepth.getSelectionModel().getSelectedItems(), SideTypeProxy.BUY));
        buyDepth.setRowFactory(new DepthRowFactory<>());

        // The widths sum to 256 pixels, and a minimum width of NEGATIVE_INFINITY is
        // Region.USE_PREF_SIZE, so the table never shrinks below that preferred width.
        buyDepth.setPrefWidth(CROSS_REF_WIDTH + VENUE_WIDTH + QUANTITY_WIDTH + PRICE_WIDTH + 1);
        buyDepth.setMinWidth(Double.NEGATIVE_INFINITY);

        return buyDepth;
    }

    /**
     * Mirror of the bid table with the columns reversed (ask price, quantity, #, venue), so the
     * two price columns meet in the middle of depthTables.
     */
    private TableViewClean<DepthLine> makeSellDepthTable() {
        TableViewClean<DepthLine> sellDepth = new TableViewClean<>();
        sellDepth.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        sellDepth.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
        sellDepth.setPlaceholder(new Label(""));
        sellDepth.getStyleClass().add("heavy-right-border");

        TableColumn<DepthLine, ExchangeMarket> venue = new TableColumn<>("Venue");
        venue.setCellFactory(new ExchangeMarketCellFactory<DepthLine>());
        venue.setCellValueFactory(new ObservableValueFactory<DepthLine, ExchangeMarket>() {
            @Override
            protected ObservableValue<ExchangeMarket> getObservableValue(DepthLine value) {
                return value.exchangeMarketProperty();
            }
        });
        fixCol(venue, VENUE_WIDTH);
        Styles.alignHeaderCentre(venue);

        TableColumn<DepthLine, DepthLine.CrossRefAndNumberOfOrders> ordersOrXRef = new TableColumn<>("#");
        ordersOrXRef.setCellValueFactory(cellDataFeatures -> cellDataFeatures.getValue().crossRefAndNumberOfOrdersProperty());
        ordersOrXRef.setCellFactory(column -> new CrossReferenceOrQuantityCell(ordersData, appContext));

        fixCol(ordersOrXRef, CROSS_REF_WIDTH);
        Styles.alignHeaderRight(ordersOrXRef);

        TableColumn<DepthLine, Number> quantity = new TableColumn<>("Qty");
        quantity.setCellValueFactory(new ObservableValueFactory<DepthLine, Number>() {
            @Override
            protected ObservableValue<Number> getObservableValue(DepthLine value) {
                return value.quantityProperty();
            }
        });
        quantity.setCellFactory(new QuantityCellFactory<DepthLine, Number>());
        fixCol(quantity, QUANTITY_WIDTH);
        Styles.alignHeaderRight(quantity);

        TableColumn<DepthLine, BigDecimal> premium = new TableColumn<>("Ask");
        premium.setCellValueFactory(new ObservableValueFactory<DepthLine, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(DepthLine value) {
                return value.premiumProperty();
            }
        });
        premium.setCellFactory(new PriceCellFactory<>(BigDecimalCellFactory.priceCellFactory(DEPTH_WIDGET_ASK_PRICE, topRowsStyleApplier())));
        fixCol(premium, PRICE_WIDTH);
        Styles.alignHeaderRight(premium);


        // Reverse of the bid table's column order; both tables keep the price column beside the
        // centre line.
        sellDepth.getColumns().addAll(premium, quantity, ordersOrXRef, venue);
        // The SELL side makes "Place order" place a BUY at the selected ask price.
        sellDepth.contextMenuProperty().bind(new DepthLineContextMenuBinding(sellDepth.getSelectionModel().getSelectedItems(), SideTypeProxy.SELL));
        sellDepth.setRowFactory(new DepthRowFactory<>());

        sellDepth.setPrefWidth(CROSS_REF_WIDTH + VENUE_WIDTH + QUANTITY_WIDTH + PRICE_WIDTH + 1);
        sellDepth.setMinWidth(Double.NEGATIVE_INFINITY);


        return sellDepth;
    }

    /**
     * Deal history beside the depth tables. It is a plain TableView with single selection, and
     * every column is fixed-width and unsortable, so rows keep the order of the deals list.
     */
    private TableView<DealData> makeTradesTable() {
        TableView<DealData> trades = new TableView<>();
        trades.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
        trades.setPlaceholder(new Label(""));

        TableColumn<DealData, Date> date = new TableColumn<>("Time");
        date.setCellValueFactory(new ObservableValueFactory<DealData, Date>() {
            @Override
            protected ObservableValue<Date> getObservableValue(DealData value) {
                return value.dateProperty();
            }
        });
        date.setCellFactory(new TimeCellFactory<DealData>());
        fixCol(date, DATE_WIDTH);
        Styles.alignHeaderRight(date);

        TableColumn<DealData, Long> quantity = new TableColumn<>("Volume");
        quantity.setCellValueFactory(new ObservableValueFactory<DealData, Long>() {
            @Override
            protected ObservableValue<Long> getObservableValue(DealData value) {
                return value.quantityProperty();
            }
        });
        quantity.setCellFactory(new QuantityCellFactory<DealData, Long>());
        fixCol(quantity, QUANTITY_WIDTH);
        Styles.alignHeaderRight(quantity);

        TableColumn<DealData, BigDecimal> price = new TableColumn<>("Price");
        price.setCellValueFactory(new ObservableValueFactory<DealData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(DealData value) {
                return value.priceProperty();
            }
        });
        // Unlike the depth price columns, this factory gets no style key or rank applier, so
        // price-range highlighting never affects trades.
        price.setCellFactory(BigDecimalCellFactory.priceCellFactory());
        fixCol(price, PRICE_WIDTH);
        Styles.alignHeaderRight(price);

        TableColumn<DealData, BigDecimal> value = new TableColumn<>("Value");
        value.setCellValueFactory(new ObservableValueFactory<DealData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(DealData value) {
                return value.valueProperty();
            }
        });
        value.setCellFactory(new DollarCellFactory<DealData>());
        // Value and condition reuse the 70-pixel quantity width.
        fixCol(value, QUANTITY_WIDTH);
        Styles.alignHeaderRight(value);

        TableColumn<DealData, String> condition = new TableColumn<>("Condition");
        condition.setCellValueFactory(new ObservableValueFactory<DealData, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(DealData value) {
                return value.conditionCodeProperty();
            }
        });
        fixCol(condition, QUANTITY_WIDTH);
        Styles.alignHeaderCentre(condition);

        TableColumn<DealData, String> buyCrossRef = new TableColumn<>("BuyXRef");
        buyCrossRef.setCellValueFactory(new ObservableValueFactory<DealData, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(DealData value) {
                return value.buyCrossReferenceProperty();
            }
        });
        // The buy and sell cross-reference cells are given the orders data and app context, the
        // same inputs the depth tables' cross-reference cells use.
        buyCrossRef.setCellFactory(column -> (new DealCrossReferenceTableCell<>(ordersData, appContext)));

        fixCol(buyCrossRef, CROSS_REF_WIDTH);
        Styles.alignHeaderLeft(buyCrossRef);

        TableColumn<DealData, String> sellCrossRef = new TableColumn<>("SellXRef");
        sellCrossRef.setCellValueFactory(new ObservableValueFactory<DealData, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(DealData value) {
                return value.sellCrossReferenceProperty();
            }
        });

        sellCrossRef.setCellFactory(column -> (new DealCrossReferenceTableCell<>(ordersData, appContext)));

        fixCol(sellCrossRef, CROSS_REF_WIDTH);
        Styles.alignHeaderLeft(sellCrossRef);

        TableColumn<DealData, ExchangeMarket> venue = new TableColumn<>("Venue");
        venue.setCellFactory(new ExchangeMarketCellFactory<DealData>());
        venue.setCellValueFactory(new ObservableValueFactory<DealData, ExchangeMarket>() {
            @Override
            protected ObservableValue<ExchangeMarket> getObservableValue(DealData value) {
                return value.exchangeMarketProperty();
            }
        });
        fixCol(venue, VENUE_WIDTH);
        Styles.alignHeaderCentre(venue);

        trades.getColumns().addAll(date, quantity, price, buyCrossRef, sellCrossRef, value, condition, venue);
        trades.setRowFactory(new DealTableRowFactory<>());


        // Every column is marked unsortable, so the table keeps the row order of the deals list.
        for (TableColumn<DealData, ?> tableColumn : trades.getColumns()) {
            tableColumn.setSortable(false);
        }

        return trades;
    }


    /**
     * Ask side in DETAIL mode, one row per order, with columns ask price, shown quantity,
     * cross-reference and venue, mirroring makeBuyDetailTable. The quantity shown is
     * shownQuantityProperty, which is also what the multi-select total adds up.
     */
    private TableViewClean<OrderLine> makeSellDetailTable() {
        TableViewClean<OrderLine> sellDetail = new TableViewClean<>();
        sellDetail.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        sellDetail.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
        sellDetail.setPlaceholder(new Label(""));
        sellDetail.getStyleClass().add("heavy-right-border");

        TableColumn<OrderLine, ExchangeMarket> venue = new TableColumn<>("Venue");
        venue.setCellFactory(new ExchangeMarketCellFactory<OrderLine>());
        venue.setCellValueFactory(new ObservableValueFactory<OrderLine, ExchangeMarket>() {
            @Override
            protected ObservableValue<ExchangeMarket> getObservableValue(OrderLine value) {
                return value.exchangeMarketProperty();
            }
        });
        fixCol(venue, VENUE_WIDTH);
        Styles.alignHeaderCentre(venue);

        TableColumn<OrderLine, Number> sellQuantity = new TableColumn<>("Qty");
        sellQuantity.setCellValueFactory(new ObservableValueFactory<OrderLine, Number>() {
            @Override
            protected ObservableValue<Number> getObservableValue(OrderLine value) {
                return value.shownQuantityProperty();
            }
        });
        sellQuantity.setCellFactory(new QuantityCellFactory<OrderLine, Number>());
        fixCol(sellQuantity, QUANTITY_WIDTH);
        Styles.alignHeaderRight(sellQuantity);

        TableColumn<OrderLine, BigDecimal> sellPrice = new TableColumn<>("Ask");
        sellPrice.setCellValueFactory(new ObservableValueFactory<OrderLine, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(OrderLine value) {
                return value.premiumProperty();
            }
        });
        sellPrice.setCellFactory(new PriceCellFactory<>(BigDecimalCellFactory.priceCellFactory(DEPTH_WIDGET_ASK_PRICE, topRowsStyleApplier())));
        fixCol(sellPrice, PRICE_WIDTH);
        Styles.alignHeaderRight(sellPrice);

        TableColumn<OrderLine, String> crossReference = new TableColumn<>("XRef");
        crossReference.setCellValueFactory(new ObservableValueFactory<OrderLine, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(OrderLine value) {
                return value.crossReferenceProperty();
            }
        });
        // Each cell is styled by who owns the order behind its row; see CrossReferenceTableCell.
        crossReference.setCellFactory(column -> (new CrossReferenceTableCell()));
        fixCol(crossReference, CROSS_REF_WIDTH);
        Styles.alignHeaderLeft(crossReference);


        // The SELL side makes "Place order" place a BUY at the selected line's price; a single
        // selection can also add that order's own actions.
        sellDetail.contextMenuProperty().bind(new OrderLineContextMenuBinding(sellDetail.getSelectionModel().getSelectedItems(), SideTypeProxy.SELL));

        sellDetail.getColumns().addAll(sellPrice, sellQuantity, crossReference, venue);
        sellDetail.setRowFactory(new DepthRowFactory<>());

        sellDetail.setPrefWidth(CROSS_REF_WIDTH + VENUE_WIDTH + QUANTITY_WIDTH + PRICE_WIDTH + 1);
        sellDetail.setMinWidth(Double.NEGATIVE_INFINITY);

        return sellDetail;
    }


    /**
     * Bid side in DETAIL mode, with columns venue, cross-reference, shown quantity and bid price,
     * so the price column faces the ask detail table's price column.
     */
    private TableViewClean<OrderLine> makeBuyDetailTable() {
        TableViewClean<OrderLine> buyDetail = new TableViewClean<>();
        buyDetail.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        buyDetail.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
        buyDetail.setPlaceholder(new Label(""));
        buyDetail.getStyleClass().add("heavy-right-border");

        TableColumn<OrderLine, ExchangeMarket> venue = new TableColumn<>("Venue");
        venue.setCellFactory(new ExchangeMarketCellFactory<OrderLine>());
        venue.setCellValueFactory(new ObservableValueFactory<OrderLine, ExchangeMarket>() {
            @Override
            protected ObservableValue<ExchangeMarket> getObservableValue(OrderLine value) {
                return value.exchangeMarketProperty();
            }
        });
        fixCol(venue, VENUE_WIDTH);
        Styles.alignHeaderCentre(venue);

        TableColumn<OrderLine, Number> buyQuantity = new TableColumn<>("Qty");
        buyQuantity.setCellValueFactory(new ObservableValueFactory<OrderLine, Number>() {
            @Override
            protected ObservableValue<Number> getObservableValue(OrderLine value) {
                return value.shownQuantityProperty();
            }
        });
        buyQuantity.setCellFactory(new QuantityCellFactory<OrderLine, Number>());
        fixCol(buyQuantity, QUANTITY_WIDTH);
        Styles.alignHeaderRight(buyQuantity);

        TableColumn<OrderLine, BigDecimal> buyPrice = new TableColumn<>("Bid");
        buyPrice.setCellValueFactory(new ObservableValueFactory<OrderLine, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(OrderLine value) {
                return value.premiumProperty();
            }
        });
        buyPrice.setCellFactory(new PriceCellFactory<>(BigDecimalCellFactory.priceCellFactory(DEPTH_WIDGET_BID_PRICE, topRowsStyleApplier())));

        fixCol(buyPrice, PRICE_WIDTH);
        Styles.alignHeaderRight(buyPrice);


        TableColumn<OrderLine, String> crossReference = new TableColumn<>("XRef");
        crossReference.setCellValueFactory(new ObservableValueFactory<OrderLine, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(OrderLine value) {
                return value.crossReferenceProperty();
            }
        });
        crossReference.setCellFactory(column -> (new CrossReferenceTableCell()));
        fixCol(crossReference, CROSS_REF_WIDTH);
        Styles.alignHeaderLeft(crossReference);


        buyDetail.contextMenuProperty().bind(new OrderLineContextMenuBinding(buyDetail.getSelectionModel().getSelectedItems(), SideTypeProxy.BUY));

        // The bid price column is last, next to the ask detail table, whose price column comes
        // first.
        buyDetail.getColumns().addAll(venue, crossReference, buyQuantity, buyPrice);
        buyDetail.setRowFactory(new DepthRowFactory<>());

        buyDetail.setPrefWidth(CROSS_REF_WIDTH + VENUE_WIDTH + QUANTITY_WIDTH + PRICE_WIDTH + 1);
        buyDetail.setMinWidth(Double.NEGATIVE_INFINITY);

        return buyDetail;
    }


    /**
     * Adds per-order actions for a line that matches an order known to ordersData; a null lookup
     * adds nothing. An adviser working order gets adviser line actions, and an operator working
     * order gets operator line actions only when the app context is an operator. Both of these
     * need the matching market order, found by market and order number. Any other found order gets
     * the standard amend and cancel items.
     */
    private void buildContextMenuForOrderLine(final ExchangeMarket exchangeMarket, final String orderNumber, OrderLite orderLite, ContextMenu contextMenu) {
        if (orderLite != null) {
            if (orderLite.isAdviserWorkingOrder()) {
                Order order = orderLite.getOrder();
                final MarketOrder marketOrder = order != null ? order.getMarketOrderByMarketId(exchangeMarket, orderNumber) : null;
                if (marketOrder != null) {
                    addAdviserWorkingOrderContextMenu(contextMenu, order, marketOrder);
                }
            } else if (orderLite.isOperatorWorkingOrder() && appContext.isOperator()) {
                Order order = orderLite.getOrder();
                final MarketOrder marketOrder = order != null ? order.getMarketOrderByMarketId(exchangeMarket, orderNumber) : null;
                if (marketOrder != null) {
                    addOperatorWorkingOrderContextMenu(contextMenu, order, marketOrder);
                }
            } else {
                Order order = orderLite.getOrder();
                addStandardOrderContextMenu(contextMenu, order);
            }
        }
    }

    /**
     * The standard actions act on the whole order, not on a single market line.
     */
    private void addStandardOrderContextMenu(ContextMenu contextMenu, final Order order) {
        MenuItem amend = createMenuItem("Amend order", actionEvent -> DepthWidgetView.this.depthWidget.amendOrder(order));
        MenuItem cancel = createMenuItem("Cancel order", actionEvent -> DepthWidgetView.this.depthWidget.cancelOrder(order));
        contextMenu.getItems().addAll(amend, cancel);
    }

    /**
     * Each of the four items acts on the given market line of the adviser working order.
     */
    private void addAdviserWorkingOrderContextMenu(ContextMenu contextMenu, final Order order, final MarketOrder marketOrder) {
        ObservableList<MenuItem> items = contextMenu.getItems();
        items.add(createMenuItem("Alter line", actionEvent -> DepthWidgetView.this.depthWidget.alterAdviserWorkingLine(order, marketOrder)));
        items.add(createMenuItem("Tick Up", actionEvent -> DepthWidgetView.this.depthWidget.tickUpAdviserWorkingLine(order, marketOrder)));
        items.add(createMenuItem("Tick Down", actionEvent -> DepthWidgetView.this.depthWidget.tickDownAdviserWorkingLine(order, marketOrder)));
        items.add(createMenuItem("Delete", actionEvent -> DepthWidgetView.this.depthWidget.deleteAdviserWorkingLine(order, marketOrder)));
    }

    /**
     * Same four line actions as the adviser version, routed to the operator methods of the widget.
     */
    private void addOperatorWorkingOrderContextMenu(ContextMenu contextMenu, final Order order, final MarketOrder marketOrder) {
        ObservableList<MenuItem> items = contextMenu.getItems();
        items.add(createMenuItem("Alter line", actionEvent -> DepthWidgetView.this.depthWidget.alterOperatorWorkingLine(order, marketOrder)));
        items.add(createMenuItem("Tick Up", actionEvent -> DepthWidgetView.this.depthWidget.tickUpOperatorWorkingLine(order, marketOrder)));
        items.add(createMenuItem("Tick Down", actionEvent -> DepthWidgetView.this.depthWidget.tickDownOperatorWorkingLine(order, marketOrder)));
        items.add(createMenuItem("Delete", actionEvent -> DepthWidgetView.this.depthWidget.deleteOperatorWorkingLine(order, marketOrder)));
    }

    /**
     * Re-inserts the chart at index 1, just below the price table. The contains check stops it
     * from being added twice when it is already shown.
     */
    private void showChart() {
        if (!getChildren().contains(depthChart)) {
            getChildren().add(1, depthChart);
        }
    }

    /**
     * Removing a node that is not a child leaves the list unchanged, so repeated hides are
     * harmless.
     */
    private void hideChart() {
        getChildren().remove(depthChart);
    }

    /**
     * Pref and min width are set to the same size, so the column starts at that size and cannot be
     * squeezed below it. Sorting is turned off so that rows stay in depth order.
     */
    private <T> void fixCol(TableColumn<T, ?> col, double size) {
        col.setPrefWidth(size);
        col.setMinWidth(size);
        col.setSortable(false);
    }

    /**
     * Helper that labels an item and attaches its action; every context menu item built in this
     * class goes through it.
     */
    private MenuItem createMenuItem(String text, EventHandler action) {
        MenuItem menuItem = new MenuItem(text);
        menuItem.setOnAction(action);
        return menuItem;
    }


    /**
     * Context menu for the detail tables, recomputed whenever the selected order lines change. One
     * selected line with permission gives order actions. Several lines give a single
     * total-quantity item whatever the permissions. No selection, or one line without permission,
     * gives null, meaning no menu.
     */
    private class OrderLineContextMenuBinding extends ObjectBinding<ContextMenu> {
        private final ObservableList<OrderLine> list;
        private final SideTypeProxy side;

        private OrderLineContextMenuBinding(ObservableList<OrderLine> list, SideTypeProxy side) {
            this.side = side;
            this.list = list;
            // Binding the selection list makes computeValue run again each time the selection
            // changes, so the menu always matches the current rows.
            bind(list);
        }

        @Override
        public void dispose() {
            unbind(list);
        }

        @Override
        protected ContextMenu computeValue() {
            // Permissions are checked on every recompute, so a change in permissions shows on the
            // next selection change. The market-direct item also requires a known instrument that
            // is not a combination.
            final boolean orderEntryPermitted = SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_ACCESS_ORDER_ENTRY);
            final boolean marketDirectOrderEntryPermitted = SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_ACCESS_MARKET_DIRECT_ORDER_ENTRY)
                    && depthWidget.getInstrument() != null
                    && !depthWidget.getInstrument().isCombination();

            if ((orderEntryPermitted || marketDirectOrderEntryPermitted) && list.size() == 1) {
                final OrderLine orderLine = list.get(0);
                ContextMenu contextMenu = new ContextMenu();
                if (orderEntryPermitted) {
                    // The price is read when the item is clicked, not when the menu is built. The
                    // side is flipped: selecting an ask line at 10.50 places a BUY at 10.50, and
                    // selecting a bid line places a SELL.
                    MenuItem place = createMenuItem("Place order", actionEvent -> DepthWidgetView.this.depthWidget.
                            placeOrder(orderLine.premiumProperty().get(),
                                    side == SideTypeProxy.BUY ? SideTypeProxy.SELL : SideTypeProxy.BUY)
                    );
                    contextMenu.getItems().add(place);

                    // Looks up the order behind this line so that buildContextMenuForOrderLine can
                    // add its amend, cancel or working-line actions after "Place order".
                    String orderNumber = orderLine.getOrderNumber();
                    ExchangeMarket exchangeMarket = orderLine.getExchangeMarket();
                    OrderLite order = ordersData.getOrderByMarketId(exchangeMarket, orderNumber);
                    buildContextMenuForOrderLine(exchangeMarket, orderNumber, order, contextMenu);
                }
                if (marketDirectOrderEntryPermitted) {
                    MenuItem placeMarketDirect = createMenuItem("Place order (Market Direct)", actionEvent -> DepthWidgetView.this.depthWidget.
                            placeMarketDirectOrder(orderLine.premiumProperty().getValue(),
                                    side == SideTypeProxy.BUY ? SideTypeProxy.SELL : SideTypeProxy.BUY)
                    );
                    contextMenu.getItems().add(placeMarketDirect);
                }
                return contextMenu;
            } else if (list.size() > 1) {
                ContextMenu contextMenu = new ContextMenu();

                // Adds up the shown quantities of all selected lines. For example, 100 and 250
                // give "Total Qty: " followed by 350 in the zero-decimal value format.
                long totalQuantity = 0;
                for (OrderLine line : list) {
                    totalQuantity += line.shownQuantityProperty().get();
                }

                MenuItem item = new MenuItem("Total Qty: " + Formats.VALUE_FORMAT_0DP.format(totalQuantity));

                contextMenu.getItems().add(item);
                return contextMenu;
            } else {
                return null;
            }
        }
    }

    /**
     * Context menu for the aggregated depth tables. It follows the same rules as
     * OrderLineContextMenuBinding, but returns null at once on an empty selection, sums
     * quantityProperty for multi-selection, and looks up an order only when the level carries an
     * order number.
     */
    private class DepthLineContextMenuBinding extends ObjectBinding<ContextMenu> {
        private final ObservableList<DepthLine> list;
        private final SideTypeProxy side;

        private DepthLineContextMenuBinding(ObservableList<DepthLine> list, SideTypeProxy side) {
            this.list = list;
            this.side = side;
            bind(list);
        }

        @Override
        public void dispose() {
            unbind(list);
        }

        @Override
        protected ContextMenu computeValue() {
            // Returns early before the permission lookups, since an empty selection never produces
            // a menu.
            if (list.size() == 0) {
                return null;
            }
            final boolean orderEntryPermitted = SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_ACCESS_ORDER_ENTRY);
            final boolean marketDirectOrderEntryPermitted = SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_ACCESS_MARKET_DIRECT_ORDER_ENTRY)
                    && depthWidget.getInstrument() != null
                    && !depthWidget.getInstrument().isCombination();

            if ((orderEntryPermitted || marketDirectOrderEntryPermitted) && list.size() == 1) {
                final DepthLine depthLine = list.get(0);
                ContextMenu contextMenu = new ContextMenu();

                if (orderEntryPermitted) {
                    ExchangeMarket exchangeMarket = depthLine.exchangeMarketProperty().getValue();

                    // As in the detail menu, the click uses the opposite side at the level's
                    // current price, read when the item is clicked.
                    MenuItem place = createMenuItem("Place order", actionEvent -> DepthWidgetView.this.depthWidget.
                            placeOrder(depthLine.premiumProperty().getValue(),
                                    side == SideTypeProxy.BUY ? SideTypeProxy.SELL : SideTypeProxy.BUY)
                    );
                    contextMenu.getItems().add(place);
                    String orderNumber = depthLine.getOrderNumber();

                    // A level without an order number gets only the place-order items, because
                    // there is no order to look up.
                    if (orderNumber != null) {
                        OrderLite order = ordersData.getOrderByMarketId(exchangeMarket, orderNumber);
                        buildContextMenuForOrderLine(exchangeMarket, orderNumber, order, contextMenu);
                    }
                }
                if (marketDirectOrderEntryPermitted) {
                    MenuItem placeMarketDirect = createMenuItem("Place order (Market Direct)", actionEvent -> DepthWidgetView.this.depthWidget.
                            placeMarketDirectOrder(depthLine.premiumProperty().getValue(),
                                    side == SideTypeProxy.BUY ? SideTypeProxy.SELL : SideTypeProxy.BUY));
                    contextMenu.getItems().add(placeMarketDirect);
                }
                return contextMenu;
            } else if (list.size() > 1) {
                ContextMenu contextMenu = new ContextMenu();

                // Totals the level quantities of the selection; for example, 300 and 700 give a
                // total of 1000.
                long totalQuantity = 0;
                for (DepthLine line : list) {
                    totalQuantity += line.quantityProperty().get();
                }

                MenuItem item = new MenuItem("Total Qty: " + Formats.VALUE_FORMAT_0DP.format(totalQuantity));

                contextMenu.getItems().add(item);
                return contextMenu;
            } else {
                return null;
            }
        }
    }

    /**
     * Cross-reference cell for the detail tables that marks known orders. The user's own orders
     * get the personal style, other known orders the plain cross-reference style, and unknown
     * orders neither. The text is set in all cases.
     */
    private class CrossReferenceTableCell extends AbstractTableCell<OrderLine, String> {
        @Override
        protected void updateItemEmpty() {
            // Cells are reused as rows scroll, so an emptied cell must lose any ownership style
            // left from its previous row.
            super.updateItemEmpty();
            removeBackStyle();
        }

        @Override
        protected void updateItemNotEmpty(@Nonnull String item) {
            // Clears the previous row's class first, so a reused cell never carries both ownership
            // classes or a stale one.
            removeBackStyle();
            OrderLine orderLine = getTableRow().getItem();
            if (orderLine != null) {
                String orderNumber = orderLine.getOrderNumber();
                // The order is looked up by the row's exchange market and order number, not by the
                // cross-reference text shown in the cell.
                OrderLite order = ordersData.getOrderByMarketId(orderLine.getExchangeMarket(), orderNumber);
                if (order != null) {
                    if (order.isMyOrder(appContext)) {
                        StyleClassUtils.addStyleClass(this, "depthWidgetPersonalOrderCrossReference");
                    } else {
                        StyleClassUtils.addStyleClass(this, "depthWidgetCrossReference");
                    }
                }

            }
            setText(item);
        }

        /**
         * Removes both ownership classes, checking for each one first.
         */
        private void removeBackStyle() {
            if (getStyleClass().contains("depthWidgetCrossReference")) {
                StyleClassUtils.removeAllStyleClasses(CrossReferenceTableCell.this, "depthWidgetCrossReference");
            }
            if (getStyleClass().contains("depthWidgetPersonalOrderCrossReference")) {
                StyleClassUtils.removeAllStyleClasses(this, "depthWidgetPersonalOrderCrossReference");
            }
        }
    }

    /**
     * Wraps PlainNumberCellFactory so that every quantity cell also carries the "quantity" style
     * class. The single delegate instance is shared by all cells this factory creates.
     */
    private static class QuantityCellFactory<S, T extends Number> implements Callback<TableColumn<S, T>, TableCell<S, T>> {
        private final Callback<TableColumn<S, T>, TableCell<S, T>> factory = new PlainNumberCellFactory<>();

        @Override
        public TableCell<S, T> call(TableColumn<S, T> tableColumn) {
            TableCell<S, T> tableCell = factory.call(tableColumn);
            tableCell.getStyleClass().add("quantity");
            return tableCell;
        }
    }

    /**
     * Decorates whatever price cell factory it is given by adding the "price" style class, leaving
     * that factory's formatting and styling untouched.
     */
    private static class PriceCellFactory<S, T extends Number> implements Callback<TableColumn<S, T>, TableCell<S, T>> {
        private final Callback<TableColumn<S, T>, TableCell<S, T>> factory;

        private PriceCellFactory(Callback<TableColumn<S, T>, TableCell<S, T>> factory) {
            this.factory = factory;
        }

        @Override
        public TableCell<S, T> call(TableColumn<S, T> tableColumn) {
            TableCell<S, T> tableCell = factory.call(tableColumn);
            tableCell.getStyleClass().add("price");
            return tableCell;
        }
    }

    /**
     * Returns a callback that restyles a price cell each time it renders. It removes every old
     * rank class, then, if highlighting is on, finds the cell's price level among the table's
     * current items and adds the matching class. For example, with premiums 10.50, 10.50, 10.45,
     * 10.40, a cell priced 10.45 gets "depth-table-row-1".
     */
    private <S extends HasPremiumProperty> BiConsumer<TableCell<S, BigDecimal>, BigDecimal> topRowsStyleApplier() {
        return (cell, price) -> {
            // The whole item list is scanned, so the rank depends on the table's current row
            // order, not just on this cell's own row.
            List<S> rows = cell.getTableRow().getTableView().getItems();
            List<String> styleClasses = cell.getStyleClass();

            // Old rank classes are always stripped first, so turning highlighting off or clearing
            // the price leaves the cell unranked.
            styleClasses.removeIf(style -> style.startsWith(DEPTH_WIDGET_ROW));

            if (price != null && rows != null && depthWidget.showPriceRangeHighLighting()) {
                // Caps the scan at the row count when there are fewer than five rows; three rows
                // give 3.
                int maxStyledRows = Math.min(NUM_TOP_ROWS, rows.size());
                int priceLineIndex = getPriceLineIndex(rows, price, maxStyledRows);
                if (priceLineIndex > -1) {
                    styleClasses.add(DEPTH_WIDGET_ROW.concat(String.valueOf(priceLineIndex)));
                }
            }
        };
    }

    /**
     * Walks the rows in order and counts distinct scaled prices. The counter starts at 0 on the
     * first row and goes up by one each time the price changes, and the method returns the counter
     * once the current level equals the scaled target. It returns -1 for empty or null input, a
     * null first premium, or when the counter has reached maxIndex before the next row.
     */
    private <S extends HasPremiumProperty> int getPriceLineIndex(List<S> rows, BigDecimal targetPriceLine, int maxIndex) {
        if (rows == null || rows.isEmpty() || targetPriceLine == null) {
            return -1;
        }

        // The first row's premium sets level 0; if it is null, no level can be computed and the
        // method returns -1.
        BigDecimal premiumValue = rows.get(0).premiumProperty().getValue();
        BigDecimal scaledTarget = targetPriceLine.setScale(PRICE_SCALE, PRICE_ROUNDING_MODE);

        if (premiumValue != null) {
            int currentPriceLineIndex = 0;
            BigDecimal currentPriceLine = premiumValue.setScale(PRICE_SCALE, PRICE_ROUNDING_MODE);

            for (S row : rows) {
                // The bound is checked before each row is read, using the counter as the previous
                // row left it.
                if (currentPriceLineIndex >= maxIndex) {
                    return -1;
                }

                // Each row is scaled the same way as the target, so differences in scale alone
                // never start a new level.
                BigDecimal depthPrice = row.premiumProperty().getValue().setScale(PRICE_SCALE, PRICE_ROUNDING_MODE);
                if (!depthPrice.equals(currentPriceLine)) {
                    currentPriceLine = depthPrice;
                    currentPriceLineIndex++;
                }

                // Equal consecutive prices share one index: rows 10.50, 10.50, 10.45 give indices
                // 0, 0, 1.
                if (currentPriceLine.equals(scaledTarget)) {
                    return currentPriceLineIndex;
                }
            }

        }

        return -1;
    }
}
