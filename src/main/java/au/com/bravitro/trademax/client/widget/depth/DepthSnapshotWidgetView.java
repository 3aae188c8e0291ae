/*
 * Shows order-book depth for one instrument as a JavaFX VBox: a price row on top, a depth chart
 * 150 px high in the middle, and a bottom strip with the buy and sell depth tables side by side
 * next to a trades table. Every table and chart series is fed from properties on
 * DepthSnapshotWidget. The constructor adds a change listener to each of those properties and then
 * pushes their current values by hand, and destroy() removes the same listeners and disposes the
 * children. Right-clicking a depth row builds a context menu on the fly from the selected line,
 * the user's permissions and any known order cross-referenced to it. Each menu action calls back
 * into the widget. The chart is shown or hidden by the widget's hideChart property and also by the
 * height the view is laid out at.
 */
package au.com.bravitro.trademax.client.widget.depth;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.marketdata.DepthData;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.Deal;
import au.com.bravitro.trademax.client.marketdata.data.DealData;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;
import au.com.bravitro.trademax.client.marketdata.data.OrderLine;
import au.com.bravitro.trademax.client.orders.MarketOrder;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.OrderLite;
import au.com.bravitro.trademax.client.orders.OrdersData;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.support.StyleClassUtils;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.DollarCellFactory;
import au.com.bravitro.trademax.client.support.cell.PlainNumberCellFactory;
import au.com.bravitro.trademax.client.support.cell.TimeCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.TableViewClean;
import au.com.bravitro.trademax.client.support.table.TableViewUtil;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.common.cell.ExchangeMarketCellFactory;
import au.com.bravitro.trademax.client.widget.deals.DealContextMenuBinding;
import au.com.bravitro.trademax.client.widget.deals.DealCrossReferenceTableCell;
import au.com.bravitro.trademax.client.widget.deals.DealTableRowFactory;
import au.com.bravitro.trademax.client.widget.pricerow.InstrumentPriceTableView;
import au.com.bravitro.trademax.client.widget.watchlist.AnnouncementReceivedTableCell;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import javax.annotation.Nonnull;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

/**
 * Holds no market data of its own; each table shows the list currently held by a widget property,
 * and each user action is passed back to depthWidget.
 */
public class DepthSnapshotWidgetView extends VBox {

    private static final Logger logger = Logger.getLogger(DepthSnapshotWidgetView.class.getName());
    /**
     * Passed to priceCellFactory for the Ask column of the sell table; DEPTH_WIDGET_BID_PRICE
     * below is passed for the Bid column of the buy table.
     */
    public static final String DEPTH_WIDGET_BID_PRICE = "depthWidgetBidPrice";
    public static final String DEPTH_WIDGET_ASK_PRICE = "depthWidgetAskPrice";
    /**
     * Column widths in pixels, fixed by fixCol. A depth table adds up to VENUE 45 + BROKER_ID 45 +
     * CROSS_REF 80 + QUANTITY 70 + PRICE 45 = 285, which matches each depth table's max width. Two
     * depth tables give 570, the width of their scroll pane.
     */
    public static final int VENUE_WIDTH = 45;
    public static final int CROSS_REF_WIDTH = 80;
    public static final int QUANTITY_WIDTH = 70;
    public static final int PRICE_WIDTH = 45;
    public static final int DATE_WIDTH = 60;
    public static final int BROKER_ID_WIDTH = 45;
    /**
     * Used for the buy and sell broker columns of the trades table. With the other widths, that
     * table's nine columns total 60 + 70 + 45 + 55 + 80 + 80 + 55 + 70 + 45 = 560.
     */
    public static final int DEAL_BROKER_ID_WIDTH = 55;
    /**
     * Source of all displayed data and target of every menu action; this view registers listeners
     * on its properties and must remove them in destroy().
     */
    private final DepthSnapshotWidget depthWidget;
    private final AppContext appContext;
    /**
     * Looked up to decide whether a depth line's order number belongs to a known order, both for
     * cross-reference cell styling and for the context-menu choices.
     */
    private final OrdersData ordersData;

    /**
     * Bid side of the depth, shown on the left; its items are replaced wholesale by
     * updateDepthData.
     */
    private final TableView<OrderLine> buyDetail;
    private final TableView<OrderLine> sellDetail;
    /**
     * Trade list; the constructor binds a cancel-trade context menu to it only when the user holds
     * the cancel-trade permission.
     */
    private final TableView<DealData> trades;
    private final InstrumentPriceTableView instrumentPriceTable;
    private final DepthChart depthChart;
    /**
     * Holds the two depth tables inside a scroll pane whose scroll bars are both turned off, so
     * the pane's width alone sets what is seen.
     */
    private final HBox depthTables;


    /**
     * Each listener is kept in a final field so that destroy() can remove the very instance that
     * was added. An anonymous listener created inline at registration could not be removed later.
     */
    private final ChangeListener<List<DealData>> dealDataListener = new ChangeListener<List<DealData>>() {
        @Override
        public void changed( ObservableValue<? extends List<DealData>> observableValue,
                             List<DealData> oldValue,
                             List<DealData> newValue ) {
            updateDealsData( newValue );
        }
    };
    /**
     * Fires when the widget switches to a new DepthData; the buy and sell lists inside it are then
     * handed straight to the two tables.
     */
    private final ChangeListener<DepthData> depthDataListener = new ChangeListener<DepthData>() {
        @Override
        public void changed( ObservableValue<? extends DepthData> observableValue,
                             DepthData oldValue,
                             DepthData newValue ) {
            updateDepthData( newValue );
        }
    };
    /**
     * The buy and sell chart listeners take whole replacement lists, not element changes; the
     * series then shows the new list itself.
     */
    private final ChangeListener<ObservableList<XYChart.Data<Number, Number>>> buyDepthChartListener = new ChangeListener<ObservableList<XYChart.Data<Number, Number>>>() {
        @Override
        public void changed( ObservableValue<? extends ObservableList<XYChart.Data<Number, Number>>> observableValue,
                             ObservableList<XYChart.Data<Number, Number>> oldValue,
                             ObservableList<XYChart.Data<Number, Number>> newValue ) {
            updateBuyDepthChart( newValue );
        }
    };
    private final ChangeListener<ObservableList<XYChart.Data<Number, Number>>> sellDepthChartListener = new ChangeListener<ObservableList<XYChart.Data<Number, Number>>>() {
        @Override
        public void changed( ObservableValue<? extends ObservableList<XYChart.Data<Number, Number>>> observableValue,
                             ObservableList<XYChart.Data<Number, Number>> oldValue,
                             ObservableList<XYChart.Data<Number, Number>> newValue ) {
            updateSellDepthChart( newValue );
        }
    };
    private final ChangeListener<InstrumentPriceData> instrumentPriceListener = new ChangeListener<InstrumentPriceData>() {
        @Override
        public void changed( ObservableValue<? extends InstrumentPriceData> observableValue,
                             InstrumentPriceData oldValue, InstrumentPriceData newValue ) {
            updateInstrumentPriceTable( newValue );
        }
    };
    /**
     * Responds to the widget's hide-chart flag. The layout-bounds listener in the constructor also
     * reads this flag before choosing by height.
     */
    private final ChangeListener<Boolean> hideChartListener = new ChangeListener<Boolean>() {
        @Override
        public void changed( ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue ) {
            updateChartVisibility( newValue );
        }
    };


    /**
     * Builds the layout, registers listeners, then pushes the widget's current values.
     * Construction must happen before any property is read by the views, since every update method
     * uses the final table and chart fields.
     */
    public DepthSnapshotWidgetView( final DepthSnapshotWidget depthWidget,
                                    AppContext appContext,
                                    OrdersData ordersData,
                                    MarketData marketData, final WidgetContext widgetContext ) {
        this.depthWidget = depthWidget;
        this.appContext = appContext;
        this.ordersData = ordersData;

        // Zero spacing keeps the depth scroll pane and the trades table flush against each other.
        final HBox tableSection = new HBox( 0 );
        tableSection.getStyleClass().add( "depthWidgetTableContainer" );

        buyDetail = makeBuyDetailTable();
        sellDetail = makeSellDetailTable();

        // The buy table is added before the sell table, so bids sit on the left and asks on the
        // right.
        depthTables = new HBox();
        depthTables.getChildren().addAll( buyDetail, sellDetail );
        final ScrollPane depthTableScroll = new ScrollPane();
        depthTableScroll.setVbarPolicy( ScrollPane.ScrollBarPolicy.NEVER );
        depthTableScroll.setHbarPolicy( ScrollPane.ScrollBarPolicy.NEVER );
        // 570 is two depth tables at their 285 max width each. Max, pref and viewport width are
        // all pinned to it so the pair never grows or shrinks with the view.
        final int totalWidth = 570;
        depthTableScroll.setPrefViewportWidth( totalWidth );
        depthTableScroll.setContent( depthTables );
        depthTableScroll.setMaxWidth( totalWidth );
        depthTableScroll.setPrefWidth( totalWidth );
        // Stretches the depth tables to the full height of the scroll pane so that they fill the
        // strip vertically.
        depthTableScroll.setFitToHeight( true );

        trades = makeTradesTable();
        final ScrollPane tradeTableScroll = new ScrollPane();
        tradeTableScroll.setVbarPolicy( ScrollPane.ScrollBarPolicy.NEVER );
        tradeTableScroll.setHbarPolicy( ScrollPane.ScrollBarPolicy.AS_NEEDED );
        tradeTableScroll.setContent( trades );
        tradeTableScroll.setFitToHeight( true );

        // Min and pref width of 0 stop this pane's content width from pushing the strip wider than
        // the view. Only the max width lets it stretch.
        tradeTableScroll.setMinWidth( 0 );
        tradeTableScroll.setPrefWidth( 0 );
        tradeTableScroll.setMaxWidth( Integer.MAX_VALUE );

        // Without a pref width of 0 the trades table would ask for the sum of its column widths,
        // 560 px. With 0 it takes only the space the HBox hands it.
        trades.setMinWidth( 0 );
        trades.setPrefWidth( 0 );

        HBox.setHgrow( depthTableScroll, Priority.NEVER );
        // The depth pane never grows, so all extra horizontal space goes to the trades table,
        // which is the child actually placed in tableSection below.
        HBox.setHgrow( trades, Priority.ALWAYS );

        // The permission is read once here. If it changes later, the trades menu is neither added
        // nor removed until a new view is built.
        Subject subject = SecurityUtils.getSubject();
        if( subject.isPermitted( ClientPermission.DIRECT_MARKET_ACCESS_ACCESS_CANCEL_TRADE ) ) {
            // The binding rebuilds the menu from the selected deal and the widget's current
            // instrument id. Its cancel callback forwards everything unchanged to the widget.
            trades.contextMenuProperty().bind( new DealContextMenuBinding( this, trades.getSelectionModel().selectedItemProperty(), widgetContext.instrumentIdProperty() ) {
                @Override
                protected void cancelDeal( Node parent, InstrumentId instrumentId, Deal deal, SideTypeProxy side ) {
                    depthWidget.cancelDeal( parent, instrumentId, deal, side );
                }
            } );
        }

        tableSection.getChildren().setAll( depthTableScroll, trades );

        // Min, pref and max are all 150, which locks the chart's height regardless of the space
        // the VBox offers.
        depthChart = DepthChart.create();
        depthChart.setMinHeight( 150 );
        depthChart.setPrefHeight( 150 );
        depthChart.setMaxHeight( 150 );

        // Hides the chart when the view is laid out shorter than 250 px and restores it at 250 px
        // or more. For example, a 200 px view hides it and a 300 px view shows it. A height of 0
        // (not yet laid out) is ignored. While the widget's hide flag is true the listener does
        // nothing, so the height check never brings back a chart the user hid.
        layoutBoundsProperty().addListener( new ChangeListener<Bounds>() {
            @Override
            public void changed( ObservableValue<? extends Bounds> observableValue, Bounds oldBounds, Bounds newBounds ) {
                if( newBounds.getHeight() > 0 && !depthWidget.hideChartProperty().get() ) {
                    if( newBounds.getHeight() < 250 ) {
                        hideChart();
                    } else {
                        showChart();
                    }
                }
            }
        } );

        // Clicking a news indicator in the price row opens the widget's announcements at the mouse
        // event; the price data passed to the callback is not used.
        instrumentPriceTable = new InstrumentPriceTableView( marketData, new AnnouncementReceivedTableCell.NewsIndicatorClickedCallback<InstrumentPriceData>() {
            @Override
            public void onNewsClicked(InstrumentPriceData instrumentPriceData, MouseEvent e) {
                depthWidget.showAnnouncements(e);
            }
        }  );
        // Links the price row to the same widget context that supplies the instrument id for the
        // trades menu.
        instrumentPriceTable.initContext(widgetContext);

        // Child order sets index 0 for the price row and index 1 for the chart; showChart
        // reinserts the chart at index 1 on this basis. Only the table strip grows vertically.
        VBox.setVgrow( instrumentPriceTable, Priority.NEVER );
        VBox.setVgrow( tableSection, Priority.ALWAYS );
        getChildren().setAll( instrumentPriceTable, depthChart, tableSection );

        // All six widget properties get a listener; destroy() removes each one in the same way.
        depthWidget.dealDataProperty().addListener( dealDataListener );
        depthWidget.depthDataProperty().addListener( depthDataListener );
        depthWidget.chartBuyDepthProperty().addListener( buyDepthChartListener );
        depthWidget.chartSellDepthProperty().addListener( sellDepthChartListener );
        depthWidget.instrumentPriceDataProperty().addListener( instrumentPriceListener );
        depthWidget.hideChartProperty().addListener( hideChartListener );

        //Setup initial values
        updateDepthData( depthWidget.depthDataProperty().getValue() );
        // Listeners fire only on later changes, so each current value is pushed through its update
        // method here, after registration. This way no value set in between is missed.
        updateDealsData( depthWidget.dealDataProperty().getValue() );
        // The flag is unboxed inside updateChartVisibility, so the hide-chart property must hold a
        // non-null Boolean or this call throws NullPointerException.
        updateChartVisibility( depthWidget.hideChartProperty().getValue() );
        updateBuyDepthChart( depthWidget.chartBuyDepthProperty().getValue() );
        updateSellDepthChart( depthWidget.chartSellDepthProperty().getValue() );
        updateInstrumentPriceTable( depthWidget.instrumentPriceDataProperty().getValue() );
    }

    /**
     * True removes the chart and false puts it back at index 1; both paths do nothing when the
     * chart is already in the wanted state.
     */
    private void updateChartVisibility( Boolean newValue ) {
        if( newValue ) {
            hideChart();
        } else {
            showChart();
        }
    }

    /**
     * Passes the value through unchanged, including null.
     */
    private void updateInstrumentPriceTable( InstrumentPriceData newValue ) {
        instrumentPriceTable.setPriceData( newValue );
    }

    /**
     * A null list becomes an empty one so the series is always given a list. A non-null list is
     * set as the series data itself, so later edits to that list show in the chart.
     */
    private void updateSellDepthChart( ObservableList<XYChart.Data<Number, Number>> newValue ) {
        if( newValue != null ) {
            depthChart.getSellSeries().setData( newValue );
        } else {
            depthChart.getSellSeries().setData( FXCollections.<XYChart.Data<Number, Number>>emptyObservableList() );
        }
    }

    /**
     * Same null handling as the sell series: null clears the bids from the chart.
     */
    private void updateBuyDepthChart( ObservableList<XYChart.Data<Number, Number>> newValue ) {
        if( newValue != null ) {
            depthChart.getBuySeries().setData( newValue );
        } else {
            depthChart.getBuySeries().setData( FXCollections.<XYChart.Data<Number, Number>>emptyObservableList() );
        }
    }

    /**
     * FXCollections.observableList wraps the given list without copying it. Edits made to that
     * list from outside the wrapper do not notify the table, so changes reach the view only when
     * the property is given a new list.
     */
    private void updateDealsData( List<DealData> value ) {
        if( value != null ) {
            trades.setItems( FXCollections.observableList( value ) );
        } else {
            trades.setItems( FXCollections.<DealData>emptyObservableList() );
        }
    }

    /**
     * A non-null DepthData gives each table its own buy or sell list; null empties both tables at
     * once, so they never show sides from two different snapshots.
     */
    private void updateDepthData( DepthData value ) {
        if( value != null ) {
            buyDetail.setItems( value.getBuyOrders() );
            sellDetail.setItems( value.getSellOrders() );
        } else {
            buyDetail.setItems( FXCollections.<OrderLine>emptyObservableList() );
            sellDetail.setItems( FXCollections.<OrderLine>emptyObservableList() );
        }
        // Resets depthTables to exactly the buy table followed by the sell table after every depth
        // update.
        depthTables.getChildren().setAll( buyDetail, sellDetail );
    }

    /**
     * Must be called when the view is discarded. It removes every listener the constructor added,
     * so the widget stops calling into this view, then disposes the price row and chart and hands
     * each table to TableViewUtil.destroy.
     */
    public void destroy() {
        depthWidget.dealDataProperty().removeListener( dealDataListener );
        depthWidget.depthDataProperty().removeListener( depthDataListener );
        depthWidget.chartBuyDepthProperty().removeListener( buyDepthChartListener );
        depthWidget.chartSellDepthProperty().removeListener( sellDepthChartListener );
        depthWidget.instrumentPriceDataProperty().removeListener( instrumentPriceListener );
        depthWidget.hideChartProperty().removeListener( hideChartListener );
        instrumentPriceTable.dispose();
        depthChart.dispose();
        TableViewUtil.destroy( buyDetail );
        TableViewUtil.destroy( sellDetail );
        TableViewUtil.destroy( trades );
    }

    /**
     * Builds the trades table: nine fixed-width, unsortable columns, each bound to one DealData
     * property.
     */
    private TableViewClean<DealData> makeTradesTable() {
        final TableViewClean<DealData> trades = new TableViewClean<DealData>( TableViewClean.CleanSide.VERTICAL );
        trades.setColumnResizePolicy( FixedConstrainedResizePolicy.getInstance() );
        // An empty label replaces JavaFX's default placeholder text, so an empty table shows
        // nothing.
        trades.setPlaceholder( new Label( "" ) );

        TableColumn<DealData, Date> date = new TableColumn<DealData, Date>( "Time" );
        date.setCellValueFactory( new ObservableValueFactory<DealData, Date>() {
            @Override
            protected ObservableValue<Date> getObservableValue( DealData value ) {
                return value.dateProperty();
            }
        } );
        // Time values are formatted by TimeCellFactory in a 60 px column.
        date.setCellFactory( new TimeCellFactory<DealData>() );
        fixCol( date, DATE_WIDTH );

        TableColumn<DealData, Long> quantity = new TableColumn<DealData, Long>( "Volume" );
        quantity.setCellValueFactory( new ObservableValueFactory<DealData, Long>() {
            @Override
            protected ObservableValue<Long> getObservableValue( DealData value ) {
                return value.quantityProperty();
            }
        } );
        // The volume column shares the quantity cell factory with the depth tables, which adds the
        // "quantity" style class to each cell.
        quantity.setCellFactory( new QuantityCellFactory<DealData, Long>() );
        fixCol( quantity, QUANTITY_WIDTH );

        TableColumn<DealData, BigDecimal> price = new TableColumn<DealData, BigDecimal>( "Price" );
        price.setCellValueFactory( new ObservableValueFactory<DealData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue( DealData value ) {
                return value.priceProperty();
            }
        } );
        price.setCellFactory( BigDecimalCellFactory.<DealData>priceCellFactory() );
        fixCol( price, PRICE_WIDTH );

        // The dollar value of the deal reuses the quantity width of 70 px.
        TableColumn<DealData, BigDecimal> value = new TableColumn<DealData, BigDecimal>( "Value" );
        value.setCellValueFactory( new ObservableValueFactory<DealData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue( DealData value ) {
                return value.valueProperty();
            }
        } );
        value.setCellFactory( new DollarCellFactory<DealData>() );
        fixCol( value, QUANTITY_WIDTH );

        TableColumn<DealData, String> buyCrossRef = new TableColumn<DealData, String>( "BuyXRef" );
        buyCrossRef.setCellValueFactory( new ObservableValueFactory<DealData, String>() {
            @Override
            protected ObservableValue<String> getObservableValue( DealData value ) {
                return value.buyCrossReferenceProperty();
            }
        } );

        // A new cross-reference cell is made for each cell the table needs, each given ordersData
        // and appContext.
        buyCrossRef.setCellFactory( new Callback<TableColumn<DealData, String>, TableCell<DealData, String>>() {
            @Override
            public TableCell<DealData, String> call( TableColumn<DealData, String> dataStringTableColumn ) {
                return new DealCrossReferenceTableCell<DealData>( ordersData, appContext );
            }
        } );

        fixCol( buyCrossRef, CROSS_REF_WIDTH );

        TableColumn<DealData, String> sellCrossRef = new TableColumn<DealData, String>( "SellXRef" );
        sellCrossRef.setCellValueFactory( new ObservableValueFactory<DealData, String>() {
            @Override
            protected ObservableValue<String> getObservableValue( DealData value ) {
                return value.sellCrossReferenceProperty();
            }
        } );

        // Built the same way as the buy cross-reference column, with its own cell instances for
        // the sell side.
        sellCrossRef.setCellFactory( new Callback<TableColumn<DealData, String>, TableCell<DealData, String>>() {
            @Override
            public TableCell<DealData, String> call( TableColumn<DealData, String> dataStringTableColumn ) {
                return new DealCrossReferenceTableCell<DealData>( ordersData, appContext );
            }
        } );

        fixCol( sellCrossRef, CROSS_REF_WIDTH );

        TableColumn<DealData, String> buyBrokerId = new TableColumn<DealData, String>( "BuyBkr" );
        buyBrokerId.setCellValueFactory( new ObservableValueFactory<DealData, String>() {
            @Override
            protected ObservableValue<String> getObservableValue( DealData value ) {
                return value.buyBrokerIdProperty();
            }
        } );
        // Broker columns use a plain text cell, so no cell factory is set.
        fixCol( buyBrokerId, DEAL_BROKER_ID_WIDTH );

        TableColumn<DealData, String> sellBrokerId = new TableColumn<DealData, String>( "SellBkr" );
        sellBrokerId.setCellValueFactory( new ObservableValueFactory<DealData, String>() {
            @Override
            protected ObservableValue<String> getObservableValue( DealData value ) {
                return value.sellBrokerIdProperty();
            }
        } );
        fixCol( sellBrokerId, DEAL_BROKER_ID_WIDTH );

        TableColumn<DealData, ExchangeMarket> venue = new TableColumn<DealData, ExchangeMarket>( "Venue" );
        venue.setCellFactory( new ExchangeMarketCellFactory<DealData>() );
        venue.setCellValueFactory( new ObservableValueFactory<DealData, ExchangeMarket>() {
            @Override
            protected ObservableValue<ExchangeMarket> getObservableValue( DealData value ) {
                return value.exchangeMarketProperty();
            }
        } );
        fixCol( venue, VENUE_WIDTH );

        // Display order puts the buy broker and buy cross-reference on one side of the sell pair,
        // then value and venue, which differs from the order the columns are built in.
        trades.getColumns().addAll(
                Arrays.asList( date, quantity, price, buyBrokerId, buyCrossRef, sellCrossRef, sellBrokerId, value,
                        venue ) );
        trades.setRowFactory( new DealTableRowFactory<DealData>() );
        // Turns sorting off on every column, keeping trades in the order of the list the widget
        // supplies.
        for( TableColumn<DealData, ?> tableColumn : trades.getColumns() ) {
            tableColumn.setSortable( false );
        }
        return trades;
    }

    // TODO merge sell and buy detail tables into one class
    private TableViewClean<OrderLine> makeSellDetailTable() {
        // Builds the ask side. Its columns run Ask, Qty, XRef, Bkr, Venue, the mirror of the buy
        // table's Venue, Bkr, XRef, Qty, Bid, so the two price columns meet in the middle of the
        // pair.
        final TableViewClean<OrderLine> sellDetail = new TableViewClean<OrderLine>();
        sellDetail.setColumnResizePolicy( FixedConstrainedResizePolicy.getInstance() );
        sellDetail.setPlaceholder( new Label( "" ) );
        sellDetail.getStyleClass().add( "heavy-right-border" );

        TableColumn<OrderLine, ExchangeMarket> venue = new TableColumn<OrderLine, ExchangeMarket>( "Venue" );
        venue.setCellFactory( new ExchangeMarketCellFactory<OrderLine>() );
        venue.setCellValueFactory( new ObservableValueFactory<OrderLine, ExchangeMarket>() {
            @Override
            protected ObservableValue<ExchangeMarket> getObservableValue( OrderLine value ) {
                return value.exchangeMarketProperty();
            }
        } );
        fixCol( venue, VENUE_WIDTH );

        TableColumn<OrderLine, Number> sellQuantity = new TableColumn<OrderLine, Number>( "Qty" );
        sellQuantity.setCellValueFactory( new ObservableValueFactory<OrderLine, Number>() {
            @Override
            protected ObservableValue<Number> getObservableValue( OrderLine value ) {
                // The shown quantity of the line is displayed, not any other quantity the line may
                // carry.
                return value.shownQuantityProperty();
            }
        } );
        sellQuantity.setCellFactory( new QuantityCellFactory<OrderLine, Number>() );
        fixCol( sellQuantity, QUANTITY_WIDTH );

        TableColumn<OrderLine, BigDecimal> sellPrice = new TableColumn<OrderLine, BigDecimal>( "Ask" );
        sellPrice.setCellValueFactory( new ObservableValueFactory<OrderLine, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue( OrderLine value ) {
                // The ask price comes from the line's premium property.
                return value.premiumProperty();
            }
        } );
        // Wraps the price cell factory tagged with the ask constant so each cell also gets the
        // "price" style class.
        sellPrice.setCellFactory( new PriceCellFactory<OrderLine, BigDecimal>(
                BigDecimalCellFactory.<OrderLine>priceCellFactory( DEPTH_WIDGET_ASK_PRICE ) ) );
        fixCol( sellPrice, PRICE_WIDTH );

        TableColumn<OrderLine, String> crossReference = new TableColumn<OrderLine, String>( "XRef" );
        crossReference.setCellValueFactory( new ObservableValueFactory<OrderLine, String>() {
            @Override
            protected ObservableValue<String> getObservableValue( OrderLine value ) {
                return value.crossReferenceProperty();
            }
        } );
        crossReference.setCellFactory( new Callback<TableColumn<OrderLine, String>, TableCell<OrderLine, String>>() {
            @Override
            public TableCell<OrderLine, String> call( TableColumn<OrderLine, String> orderLineStringTableColumn ) {
                // Each cell reads the order cross-reference and styles itself by whether the line
                // matches a known order and whether it is the user's own.
                return new CrossReferenceTableCell();
            }
        } );
        fixCol( crossReference, CROSS_REF_WIDTH );


        TableColumn<OrderLine, String> brokerId = new TableColumn<OrderLine, String>( "Bkr" );
        brokerId.setCellValueFactory( new ObservableValueFactory<OrderLine, String>() {
            @Override
            protected ObservableValue<String> getObservableValue( OrderLine value ) {
                return value.brokerIdProperty();
            }
        } );
        fixCol( brokerId, BROKER_ID_WIDTH );

        // SELL tells the menu binding that these lines are asks, so "Place order" from here places
        // a BUY.
        sellDetail.contextMenuProperty().bind( new OrderLineContextMenuBinding( sellDetail.getSelectionModel().selectedItemProperty(), SideTypeProxy.SELL ) );
        sellDetail.getColumns().addAll( sellPrice, sellQuantity, crossReference, brokerId, venue );
        sellDetail.setRowFactory( new DepthRowFactory<OrderLine>() );

        // 285 is the exact sum of this table's five fixed column widths, so the table never grows
        // wider than its columns.
        sellDetail.setMaxWidth( 285 );
        return sellDetail;
    }

    /**
     * Builds the bid side with the same columns and cell factories as the sell table but in
     * mirrored order.
     */
    private TableViewClean<OrderLine> makeBuyDetailTable() {
        final TableViewClean<OrderLine> buyDetail = new TableViewClean<OrderLine>();
        buyDetail.setColumnResizePolicy( FixedConstrainedResizePolicy.getInstance() );
        buyDetail.setPlaceholder( new Label( "" ) );
        buyDetail.getStyleClass().add( "heavy-right-border" );

        TableColumn<OrderLine, ExchangeMarket> venue = new TableColumn<OrderLine, ExchangeMarket>( "Venue" );
        venue.setCellFactory( new ExchangeMarketCellFactory<OrderLine>() );
        venue.setCellValueFactory( new ObservableValueFactory<OrderLine, ExchangeMarket>() {
            @Override
            protected ObservableValue<ExchangeMarket> getObservableValue( OrderLine value ) {
                return value.exchangeMarketProperty();
            }
        } );
        fixCol( venue, VENUE_WIDTH );

        TableColumn<OrderLine, Number> buyQuantity = new TableColumn<OrderLine, Number>( "Qty" );
        buyQuantity.setCellValueFactory( new ObservableValueFactory<OrderLine, Number>() {
            @Override
            protected ObservableValue<Number> getObservableValue( OrderLine value ) {
                return value.shownQuantityProperty();
            }
        } );
        buyQuantity.setCellFactory( new QuantityCellFactory<OrderLine, Number>() );
        fixCol( buyQuantity, QUANTITY_WIDTH );

        TableColumn<OrderLine, BigDecimal> buyPrice = new TableColumn<OrderLine, BigDecimal>( "Bid" );
        buyPrice.setCellValueFactory( new ObservableValueFactory<OrderLine, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue( OrderLine value ) {
                // The bid price comes from the same premium property that feeds the Ask column of
                // the sell table.
                return value.premiumProperty();
            }
        } );
        buyPrice.setCellFactory( new PriceCellFactory<OrderLine, BigDecimal>(
                BigDecimalCellFactory.<OrderLine>priceCellFactory( DEPTH_WIDGET_BID_PRICE ) ) );
        fixCol( buyPrice, PRICE_WIDTH );

        TableColumn<OrderLine, String> crossReference = new TableColumn<OrderLine, String>( "XRef" );
        crossReference.setCellValueFactory( new ObservableValueFactory<OrderLine, String>() {
            @Override
            protected ObservableValue<String> getObservableValue( OrderLine value ) {
                return value.crossReferenceProperty();
            }
        } );
        crossReference.setCellFactory( new Callback<TableColumn<OrderLine, String>, TableCell<OrderLine, String>>() {
            @Override
            public TableCell<OrderLine, String> call( TableColumn<OrderLine, String> orderLineStringTableColumn ) {
                return new CrossReferenceTableCell();
            }
        } );
        fixCol( crossReference, CROSS_REF_WIDTH );


        TableColumn<OrderLine, String> brokerId = new TableColumn<OrderLine, String>( "Bkr" );
        brokerId.setCellValueFactory( new ObservableValueFactory<OrderLine, String>() {
            @Override
            protected ObservableValue<String> getObservableValue( OrderLine value ) {
                return value.brokerIdProperty();
            }
        } );
        fixCol( brokerId, BROKER_ID_WIDTH );

        // BUY tells the menu binding that these lines are bids, so "Place order" from here places
        // a SELL.
        buyDetail.contextMenuProperty().bind( new OrderLineContextMenuBinding( buyDetail.getSelectionModel().selectedItemProperty(), SideTypeProxy.BUY ) );
        buyDetail.getColumns().addAll( venue, brokerId, crossReference, buyQuantity, buyPrice );
        buyDetail.setRowFactory( new DepthRowFactory<OrderLine>() );

        buyDetail.setMaxWidth( 285 );
        return buyDetail;
    }

    /**
     * Lazily rebuilds a table's context menu whenever the selected depth line changes. A null
     * value means no menu for that selection.
     */
    private class OrderLineContextMenuBinding extends ObjectBinding<ContextMenu> {
        /**
         * The table's selected-item property; listening on it invalidates the binding on every
         * selection change.
         */
        private final ObservableValue<OrderLine> property;
        private final SideTypeProxy side;

        /**
         * bind() makes the selection a dependency, so computeValue runs again on the next read
         * after the selection changes.
         */
        private OrderLineContextMenuBinding( ObservableValue<OrderLine> property, SideTypeProxy side ) {
            this.side = side;
            this.property = property;
            bind( property );
        }

        /**
         * Drops the dependency on the selection so the binding no longer follows the table.
         */
        @Override
        public void dispose() {
            unbind( property );
        }

        @Override
        protected ContextMenu computeValue() {
            // The order-entry permission is checked on every recompute, so a permission change
            // takes effect at the next selection.
            final OrderLine orderLine = property.getValue();
            Subject subject = SecurityUtils.getSubject();
            boolean orderEntryPermitted = subject.isPermitted( ClientPermission.TRADE_ACCESS_ORDER_ENTRY );
            // No menu is given without order-entry permission, with no selection, or for any line
            // whose market is not ExchangeMarket.ASX.
            if( !orderEntryPermitted ) return null;
            if( orderLine == null ) return null;

            //Only place new order for ASX at the moment
            if( orderLine.getExchangeMarket() != ExchangeMarket.ASX ) {
                return null;
            }

            // A fresh menu is built each time, so its items always match the current line.
            ContextMenu contextMenu = new ContextMenu();
            MenuItem place = createMenuItem( "Place order", new EventHandler<ActionEvent>() {
                @Override
                public void handle( ActionEvent actionEvent ) {
                    // The new order takes the opposite side at the line's price. For example,
                    // right-clicking an ask (SELL side) at 1.25 calls placeOrder with 1.25 and
                    // BUY.
                    depthWidget.placeOrder( orderLine.premiumProperty().get(), side == SideTypeProxy.BUY ? SideTypeProxy.SELL : SideTypeProxy.BUY );
                }
            } );
            // "Place order" is always the first item; the order-specific items below are added
            // after it.
            contextMenu.getItems().add( place );
            //Check if it's cross referenced to my order
            final String orderNumber = orderLine.getOrderNumber();


            // Matches the line's market and order number against known orders. With no match, the
            // menu holds "Place order" only.
            OrderLite orderLite = ordersData.getOrderByMarketId( orderLine.getExchangeMarket(), orderNumber );
            if( orderLite != null ) {
                // The branches are tried in order. An adviser working order shows working-line
                // actions only when it is the user's own order. Any other case falls to the last
                // branch and gets amend and cancel only if the order is the user's.
                if( orderLite.getOrderStyleType() == Order.OrderStyleType.ADVISER_WORKING && orderLite.isMyOrder( appContext ) ) {
                    // The line maps to one market order within the parent order, found by the same
                    // market and order number; if that lookup fails, no working-line items are
                    // added.
                    Order order = orderLite.getOrder();
                    MarketOrder marketOrder = order.getMarketOrderByMarketId( orderLine.getExchangeMarket(), orderNumber );
                    if( marketOrder != null ) {
                        addAdviserWorkingOrderContextMenu( contextMenu, order, marketOrder );
                    }
                } else if( orderLite.getOrderStyleType() == Order.OrderStyleType.OPERATOR_WORKING && appContext.isOperator() ) {
                    // Operator working orders show their actions to any operator, whether or not
                    // the order is the user's own.
                    Order order = orderLite.getOrder();
                    MarketOrder marketOrder = order.getMarketOrderByMarketId( orderLine.getExchangeMarket(), orderNumber );
                    if( marketOrder != null ) {
                        addOperatorWorkingOrderContextMenu( contextMenu, order, marketOrder );
                    }
                } else if( orderLite.isMyOrder( appContext ) ) {
                    // Standard orders need only the parent order, since amend and cancel act on
                    // the whole order.
                    Order order = orderLite.getOrder();
                    addStandardOrderContextMenu( contextMenu, order );
                }
            }
            // Always returns a menu once the early checks pass, even when no order matched.
            return contextMenu;

        }
    }


    /**
     * Adds "Amend order" then "Cancel order"; each captures the order as it was when the menu was
     * built.
     */
    private void addStandardOrderContextMenu( ContextMenu contextMenu, final Order order ) {
        final MenuItem amend = createMenuItem( "Amend order", new EventHandler<ActionEvent>() {
            @Override
            public void handle( ActionEvent actionEvent ) {
                depthWidget.amendOrder( order );
            }
        } );
        final MenuItem cancel = createMenuItem( "Cancel order", new EventHandler<ActionEvent>() {
            @Override
            public void handle( ActionEvent actionEvent ) {
                depthWidget.cancelOrder( order );
            }
        } );

        contextMenu.getItems().addAll( amend, cancel );
    }

    /**
     * Adds four adviser working-line actions in the order alter, tick up, tick down, delete. Each
     * passes both the parent order and the specific market order to the widget.
     */
    private void addAdviserWorkingOrderContextMenu( ContextMenu contextMenu, final Order order, final MarketOrder marketOrder ) {
        //Adviser line maintenance
        final ObservableList<MenuItem> items = contextMenu.getItems();
        items.add( createMenuItem( "Alter line", new EventHandler<ActionEvent>() {
            @Override
            public void handle( ActionEvent actionEvent ) {
                depthWidget.alterAdviserWorkingLine( order, marketOrder );
            }
        } ) );
        items.add( createMenuItem( "Tick Up", new EventHandler<ActionEvent>() {
            @Override
            public void handle( ActionEvent actionEvent ) {
                depthWidget.tickUpAdviserWorkingLine( order, marketOrder );
            }
        } ) );
        items.add( createMenuItem( "Tick Down", new EventHandler<ActionEvent>() {
            @Override
            public void handle( ActionEvent actionEvent ) {
                depthWidget.tickDownAdviserWorkingLine( order, marketOrder );
            }
        } ) );
        items.add( createMenuItem( "Delete", new EventHandler<ActionEvent>() {
            @Override
            public void handle( ActionEvent actionEvent ) {
                depthWidget.deleteAdviserWorkingLine( order, marketOrder );
            }
        } ) );
    }

    /**
     * Mirrors the adviser menu item for item but calls the operator variants of each widget
     * action.
     */
    private void addOperatorWorkingOrderContextMenu( final ContextMenu contextMenu, final Order order, final MarketOrder marketOrder ) {
        final ObservableList<MenuItem> items = contextMenu.getItems();
        items.add( createMenuItem( "Alter line", new EventHandler<ActionEvent>() {
            @Override
            public void handle( ActionEvent actionEvent ) {
                depthWidget.alterOperatorWorkingLine( order, marketOrder );
            }
        } ) );
        items.add( createMenuItem( "Tick Up", new EventHandler<ActionEvent>() {
            @Override
            public void handle( ActionEvent actionEvent ) {
                depthWidget.tickUpOperatorWorkingLine( order, marketOrder );
            }
        } ) );
        items.add( createMenuItem( "Tick Down", new EventHandler<ActionEvent>() {
            @Override
            public void handle( ActionEvent actionEvent ) {
                depthWidget.tickDownOperatorWorkingLine( order, marketOrder );
            }
        } ) );
        items.add( createMenuItem( "Delete", new EventHandler<ActionEvent>() {
            @Override
            public void handle( ActionEvent actionEvent ) {
                depthWidget.deleteOperatorWorkingLine( order, marketOrder );
            }
        } ) );

    }


    /**
     * Reinserts the chart at index 1, between the price row and the table strip. The contains
     * check keeps it from being added twice, since JavaFX rejects duplicate children.
     */
    private void showChart() {
        if( !getChildren().contains( depthChart ) ) {
            getChildren().add( 1, depthChart );
        }
    }

    /**
     * Removing an absent child would do nothing anyway; the check keeps both paths symmetric with
     * showChart.
     */
    private void hideChart() {
        if( getChildren().contains( depthChart ) ) {
            getChildren().remove( depthChart );
        }
    }


    /**
     * Setting pref, min and max to the same size and turning off resizing fixes the column's
     * width. Sorting is also turned off here for every column passed in.
     */
    private void fixCol( TableColumn col, double size ) {
        col.setPrefWidth( size );
        col.setMaxWidth( size );
        col.setMinWidth( size );
        col.setSortable( false );
        col.setResizable( false );
    }

    /**
     * Wraps a label and handler into a menu item; shared by every menu entry in this view.
     */
    private MenuItem createMenuItem( String text, EventHandler<ActionEvent> action ) {
        MenuItem menuItem = new MenuItem( text );
        menuItem.setOnAction( action );
        return menuItem;
    }

    /**
     * Cells are reused across rows, so both cross-reference style classes are cleared on every
     * update, empty or not, before one is added again.
     */
    private class CrossReferenceTableCell extends AbstractTableCell<OrderLine, String> {
        @Override
        protected void updateItemEmpty() {
            super.updateItemEmpty();
            StyleClassUtils.removeAllStyleClasses( this, "depthWidgetCrossReference", "depthWidgetPersonalOrderCrossReference" );
        }

        @Override
        protected void updateItemNotEmpty( @Nonnull String item ) {
            StyleClassUtils.removeAllStyleClasses( this, "depthWidgetCrossReference", "depthWidgetPersonalOrderCrossReference" );
            // The order number and market come from the row's whole line, not from the cell's
            // text.
            OrderLine orderLine = getTableRow().getItem();
            if( orderLine != null ) {
                final String orderNumber = orderLine.getOrderNumber();
                OrderLite order = ordersData.getOrderByMarketId( orderLine.getExchangeMarket(), orderNumber );
                boolean validOrderNumber = order != null;
                // A cross-reference matching one of the user's own orders gets the personal style;
                // a match to any other order gets the plain style; no match leaves the cell
                // unstyled.
                if( validOrderNumber ) {
                    if( order.isMyOrder( appContext ) ) {
                        StyleClassUtils.addStyleClass( this, "depthWidgetPersonalOrderCrossReference" );
                    } else {
                        StyleClassUtils.addStyleClass( this, "depthWidgetCrossReference" );
                    }
                }
            }
            // The text is set even when the row has no line, so styling may be absent while the
            // text still shows.
            setText( item );
        }
    }

    /**
     * Decorates the cells from PlainNumberCellFactory with a "quantity" style class; one wrapped
     * factory is kept per instance and called for every new cell.
     */
    private static class QuantityCellFactory<S, T extends Number> implements Callback<TableColumn<S, T>, TableCell<S, T>> {
        private final Callback<TableColumn<S, T>, TableCell<S, T>> factory = new PlainNumberCellFactory();

        @Override
        public TableCell<S, T> call( TableColumn<S, T> sTableColumn ) {
            final TableCell<S, T> tableCell = factory.call( sTableColumn );
            tableCell.getStyleClass().add( "quantity" );
            return tableCell;
        }
    }

    //TODO investigate using predicate rather than this class?
    private static class PriceCellFactory<S, T extends Number> implements Callback<TableColumn<S, T>, TableCell<S, T>> {
        /**
         * The wrapped factory builds each cell; this class only adds the "price" style class on
         * top, so the ask or bid tagging passed to the wrapped factory is kept.
         */
        private final Callback<TableColumn<S, T>, TableCell<S, T>> factory;

        private PriceCellFactory( Callback<TableColumn<S, T>, TableCell<S, T>> factory ) {
            this.factory = factory;
        }

        @Override
        public TableCell<S, T> call( TableColumn<S, T> sTableColumn ) {
            final TableCell<S, T> tableCell = factory.call( sTableColumn );
            tableCell.getStyleClass().add( "price" );
            return tableCell;
        }
    }
}
