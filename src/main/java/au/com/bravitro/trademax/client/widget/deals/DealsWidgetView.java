/*
 * Builds a JavaFX panel for a deals widget that stacks an instrument price row, a fixed-height
 * deals chart and a table of individual deals. The DealsWidget holds the data as properties; this
 * view listens to four of them (deal list, price data, chart points, hide-chart flag) and pushes
 * each new value into the matching child. The constructor applies each current value once, because
 * the listeners only fire on later changes. Chart visibility follows both the hide flag and the
 * panel's height. destroy() detaches the listeners from the widget's properties and disposes the
 * children.
 */
package au.com.bravitro.trademax.client.widget.deals;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.desktop.ShowWidgetAsPopupEvent;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.marketdata.Deals;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.Deal;
import au.com.bravitro.trademax.client.marketdata.data.DealData;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;
import au.com.bravitro.trademax.client.orders.OrdersData;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.DollarCellFactory;
import au.com.bravitro.trademax.client.support.cell.IntegerCellFactory;
import au.com.bravitro.trademax.client.support.cell.PlainNumberCellFactory;
import au.com.bravitro.trademax.client.support.cell.SideCellFactory;
import au.com.bravitro.trademax.client.support.cell.TimeCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.style.Styles;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.TableViewClean;
import au.com.bravitro.trademax.client.support.table.TableViewClean.CleanSide;
import au.com.bravitro.trademax.client.support.table.TableViewUtil;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;
import au.com.bravitro.trademax.client.widget.common.cell.ExchangeMarketCellFactory;
import au.com.bravitro.trademax.client.widget.pricerow.InstrumentPriceTableView;
import au.com.bravitro.trademax.client.widget.watchlist.AnnouncementReceivedTableCell.NewsIndicatorClickedCallback;

import com.dionglobal.trademax.mdp.protocol.MDPDealData.InitiatingSide;
import com.google.common.eventbus.EventBus;

import java.math.BigDecimal;
import java.util.Date;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.chart.XYChart.Data;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TableColumnBuilder;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.apache.shiro.SecurityUtils;

public class DealsWidgetView extends VBox {

	/**
	 * Top row of the panel; fed by updateInstrumentPriceTable and disposed in destroy().
	 */
	private final InstrumentPriceTableView instrumentPriceTable;
	/**
	 * Kept at child index 1 while shown; it is removed from and re-added to the children rather
	 * than toggled with setVisible.
	 */
	private final DealsChart dealsChart;
	private final DealsWidget dealsWidget;
	/**
	 * Rows are the DealData list from the current Deals, or an empty list when there is none.
	 */
	private final TableView<DealData> trades;

	/**
	 * Maps the protocol's initiating side onto SideCellFactory's buy/sell test; any value other
	 * than BUY or SELL counts as neither.
	 */
	private static class InitiatingSideCellFactory extends SideCellFactory<DealData, InitiatingSide> {
		@Override	
		protected boolean isBuy(InitiatingSide value) {
			return value == InitiatingSide.BUY;
		}
		@Override
		protected boolean isSell(InitiatingSide value) {
			return value == InitiatingSide.SELL;
		}		
	}
	
	/**
	 * Registered in the constructor and removed in destroy(); a null Deals is handled by
	 * updateDealsData.
	 */
	private final ChangeListener<Deals> dealDataListener = new
	ChangeListener<Deals>() {
		@Override
		public void changed(
				ObservableValue<? extends Deals> observableValue,
				Deals oldValue,
				Deals newValue) {

			updateDealsData(newValue);
		}
	};

	/**
	 * updateChartVisibility unboxes the flag, so the property is expected to hold a non-null
	 * value.
	 */
	private final ChangeListener<Boolean> hideChartListener = new
	ChangeListener<Boolean>() {
		@Override
		public void changed(
				ObservableValue<? extends Boolean> observableValue,
				Boolean oldValue,
				Boolean newValue) {

			updateChartVisibility(newValue);
		}
	};

	private final ChangeListener<InstrumentPriceData> instrumentPriceListener = new
	ChangeListener<InstrumentPriceData>() {

		@Override
		public void changed(ObservableValue<? extends InstrumentPriceData> observableValue, InstrumentPriceData oldValue, InstrumentPriceData newValue) {
			updateInstrumentPriceTable(newValue);
		}
	};

	/**
	 * Forwards each new list of chart points; updateChart replaces null with an empty list.
	 */
	private final ChangeListener<ObservableList<Data<Number, Number>>> chartListener = new ChangeListener<ObservableList<Data<Number, Number>>>() {

		@Override
		public void changed(
				ObservableValue<? extends ObservableList<Data<Number, Number>>> observableValue,
				ObservableList<Data<Number, Number>> oldValue,
				ObservableList<Data<Number, Number>> newValue) {

			updateChart(newValue);
		}
	};
	

	/**
	 * ordersData and appContext are used only by the XRef cells. The cancel-deal menu is wired
	 * only when the user holds the cancel-trade permission at construction time.
	 */
	public DealsWidgetView(final DealsWidget dealsWidget, MarketData marketData, EventBus eventBus, final WidgetContext widgetContext, 
			final OrdersData ordersData,
			final AppContext appContext) {
		this.dealsWidget = dealsWidget;

		// Clicking a news indicator posts a popup event for the filtered live announcements
		// widget, passing widgetContext.copy() rather than the shared context object.
		instrumentPriceTable = new InstrumentPriceTableView(marketData,
				new NewsIndicatorClickedCallback<InstrumentPriceData>() {
			@Override
			public void onNewsClicked(InstrumentPriceData instrumentPriceData,
					MouseEvent e) {
				eventBus.post(new ShowWidgetAsPopupEvent(dealsWidget, WidgetType.WIDGET_LIVE_ANNOUNCEMENTS_FILTERED, widgetContext.copy(), e));
			}
		});
		instrumentPriceTable.initContext(widgetContext);

		trades = new TableViewClean(CleanSide.HORIZONTAL);
		trades.setFocusTraversable(false);
		trades.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
		// An empty label replaces the table's default placeholder text, so an empty table shows
		// blank space.
		trades.setPlaceholder(new Label(""));

		// Each column reads a DealData property through ObservableValueFactory, so a cell updates
		// when that property changes, not only when rows change.
		TableColumn<DealData, Date> date = TableColumnBuilder.<DealData, Date>create()
				.text("Time")
				.cellValueFactory(new ObservableValueFactory<DealData, Date>() {
					@Override
					protected ObservableValue<Date> getObservableValue(
							DealData value) {
						return value.dateProperty();
					}
				})
				.cellFactory(new TimeCellFactory())
				.build();
		Styles.alignHeaderRight(date);

		TableColumn<DealData, Long> quantity = TableColumnBuilder.<DealData, Long>create()
				.text("Quantity")
				.cellValueFactory(new ObservableValueFactory<DealData, Long>() {
					@Override
					protected ObservableValue<Long> getObservableValue(
							DealData value) {
						return value.quantityProperty();
					}
				})
				.cellFactory(new IntegerCellFactory())
				.build();
		Styles.alignHeaderRight(quantity);

		TableColumn<DealData, BigDecimal> price = TableColumnBuilder.<DealData, BigDecimal>create()
				.text("Price")
				.cellValueFactory(new ObservableValueFactory<DealData, BigDecimal>() {
					@Override
					protected ObservableValue<BigDecimal> getObservableValue(
							DealData value) {
						return value.priceProperty();
					}
				})
				.cellFactory(BigDecimalCellFactory.<DealData>priceCellFactory())
				.build();
		Styles.alignHeaderRight(price);

		TableColumn<DealData, BigDecimal> value = TableColumnBuilder.<DealData, BigDecimal>create()
				.text("Value")
				.cellValueFactory(new ObservableValueFactory<DealData, BigDecimal>() {
					@Override
					protected ObservableValue<BigDecimal> getObservableValue(
							DealData value) {
						return value.valueProperty();
					}
				})
				.cellFactory(new DollarCellFactory())
				.build();
		Styles.alignHeaderRight(value);

		// No cell factory is given, so the condition code shows as its plain string.
		TableColumn<DealData, String> condition = TableColumnBuilder.<DealData, String>create()
				.text("Condition")
				.cellValueFactory(new ObservableValueFactory<DealData, String>() {
					@Override
					protected ObservableValue<String> getObservableValue(
							DealData value) {
						return value.conditionCodeProperty();
					}
				})
				.build();
		Styles.alignHeaderLeft(condition);

		// PlainNumberCellFactory is used here instead of IntegerCellFactory, as on the quantity
		// column.
		TableColumn<DealData, Integer> tradeSlip = TableColumnBuilder.<DealData, Integer>create()
				.text("Trade Slip")
				.cellValueFactory(new ObservableValueFactory<DealData, Integer>() {
					@Override
					protected ObservableValue<Integer> getObservableValue(
							DealData value) {
						return value.tradeSlipNumberProperty();
					}
				})
				.cellFactory(new PlainNumberCellFactory())
				.build();
		Styles.alignHeaderLeft(tradeSlip);

		// The value factory casts each row to Deal, so every row in this table must be a Deal, or
		// a ClassCastException is thrown when the cell is filled.
		TableColumn<DealData, String> xref = TableColumnBuilder.<DealData, String>create()
				.text("XRef")
				.cellValueFactory(new Callback<CellDataFeatures<DealData,String>, ObservableValue<String>>() {
					@Override
					public ObservableValue<String> call(
							CellDataFeatures<DealData, String> dealDataStringCellDataFeatures) {
						return new DealCrossRefBinding((Deal) dealDataStringCellDataFeatures.getValue());
					}
				})
				.build();
		// Each cell gets its own DealCrossReferenceTableCell, built with the orders data and app
		// context.
		xref.setCellFactory(new Callback<TableColumn<DealData,String>, TableCell<DealData,String>>() {
			@Override
			public TableCell<DealData, String> call(
					TableColumn<DealData, String> dealDataStringTableColumn) {
				return new DealCrossReferenceTableCell<DealData>(ordersData, appContext);
			}
		});
		Styles.alignHeaderLeft(xref);
		
		TableColumn<DealData, ExchangeMarket> venue = TableColumnBuilder.<DealData, ExchangeMarket>create()
				.text("Venue")
				.cellValueFactory(new ObservableValueFactory<DealData, ExchangeMarket>() {
					@Override
					protected ObservableValue<ExchangeMarket> getObservableValue(
							DealData value) {
						return value.exchangeMarketProperty();
					}
				})
				.cellFactory(new ExchangeMarketCellFactory<DealData>())
				.build();
		Styles.alignHeaderCentre(venue);
		
		TableColumn<DealData, InitiatingSide> initiatingSide = TableColumnBuilder.<DealData, InitiatingSide>create()
				.text("Initiating Side")
				.cellValueFactory(new ObservableValueFactory<DealData, InitiatingSide>() {
					@Override
					protected ObservableValue<InitiatingSide> getObservableValue(
							DealData value) {
						return value.initiatingSideProperty();
					}
				})
				.cellFactory(new InitiatingSideCellFactory())
				.build();
		Styles.alignHeaderLeft(initiatingSide);

		// This list order sets the left-to-right column order shown to the user.
		trades.getColumns().
				addAll(date, 
						quantity, 
						price, 
						value,
						condition, 
						tradeSlip,
						xref,
						venue,
						initiatingSide);


		// Drop the chart when there is too little room for it, unless the user already hid it
		layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {
			@Override
			public void changed(
					ObservableValue<? extends Bounds> observableValue,
					Bounds oldBounds,
					Bounds newBounds) {
				// A zero height is ignored, which covers layout passes before the panel is sized.
				// When the user has hidden the chart the listener does nothing, so resizing cannot
				// bring it back. For example, a height of 240 removes the chart and 300 restores
				// it.
				if (newBounds.getHeight() > 0 && !dealsWidget.hideChartProperty().get()) {
					if (newBounds.getHeight()<250) {
						hideChart();
					} else {
						showChart();
					}
				}
			}
		});

		// Sorting is turned off on every column, so rows keep the order of the underlying deals
		// list.
		for (TableColumn<DealData, ?> tableColumn : trades.getColumns()) {
			tableColumn.setSortable(false);
		}

		// DealTableRowFactory builds every row of the table.
		trades.setRowFactory(new DealTableRowFactory<DealData>());

		dealsChart = DealsChart.create();
		// Min, pref and max are all 150, so the ALWAYS grow priority set below cannot stretch the
		// chart. Extra height goes to the trades table.
		dealsChart.setMinHeight(150);
		dealsChart.setPrefHeight(150);
		dealsChart.setMaxHeight(150);

		trades.setPrefHeight(150);
		// An unbounded max height lets the trades table take any space the chart and price row
		// leave.
		trades.setMaxHeight(Double.MAX_VALUE);

		// The context menu is bound rather than set, so it follows the selected deal and the
		// widget's current instrument. Cancelling is delegated to the widget.
		if (SecurityUtils.getSubject().isPermitted(ClientPermission.DIRECT_MARKET_ACCESS_ACCESS_CANCEL_TRADE)) {
			trades.contextMenuProperty().bind(new DealContextMenuBinding(this,
					trades.getSelectionModel().selectedItemProperty(),
					widgetContext.instrumentIdProperty()) {
				@Override
				protected void cancelDeal(Node parent, InstrumentId currentInstrumentId, Deal deal, SideTypeProxy cancelSide) {
					dealsWidget.cancelDeal(parent,
							currentInstrumentId,
							deal,cancelSide);
				}
			});
		}

		// Child order matters: showChart re-inserts the chart at index 1, between the price row
		// and the trades table.
		this.getChildren().addAll(instrumentPriceTable, dealsChart, trades );

		VBox.setVgrow(dealsChart, Priority.ALWAYS);
		VBox.setVgrow(trades, Priority.SOMETIMES);

		// Listeners are registered before the initial updates, so a value that changes between the
		// two is still applied.
		dealsWidget.dealDataProperty().addListener(dealDataListener);
		dealsWidget.instrumentPriceDataProperty().addListener(instrumentPriceListener);
		dealsWidget.chartDataProperty().addListener(chartListener);
		dealsWidget.hideChartProperty().addListener(hideChartListener);
		// Applies the current values once, since ChangeListeners fire only on later changes.
		updateDealsData(dealsWidget.dealDataProperty().getValue());
		updateInstrumentPriceTable(dealsWidget.instrumentPriceDataProperty().getValue());
		updateChart(dealsWidget.chartDataProperty().getValue());
		updateChartVisibility(dealsWidget.hideChartProperty().getValue());		
	}

	/**
	 * Must be called when the view is discarded. Until then the widget's properties hold the
	 * listeners, which refer back to this view.
	 */
	public void destroy() {
		dealsWidget.dealDataProperty().removeListener(dealDataListener);
		dealsWidget.instrumentPriceDataProperty().removeListener(instrumentPriceListener);
		dealsWidget.chartDataProperty().removeListener(chartListener);
		dealsWidget.hideChartProperty().removeListener(hideChartListener);

		instrumentPriceTable.dispose();

		dealsChart.dispose();

		TableViewUtil.destroy(trades);
	}

	/**
	 * A null Deals clears the table with an empty list, so rows from an earlier value are not left
	 * showing.
	 */
	private void updateDealsData(Deals newValue) {
		if (newValue!=null) {
			// The table uses the Deals' observable list directly, so deals added to that list
			// appear without a new setItems call.
			trades.setItems(newValue.getDealData());
		} else {
			trades.setItems(FXCollections.<DealData>emptyObservableList());
		}
	}

	/**
	 * true removes the chart and false re-adds it. Unlike the height listener, this applies
	 * whatever the panel's height is.
	 */
	private void updateChartVisibility(Boolean newValue) {
		if (newValue) {
			hideChart();
		} else {
			showChart();
		}
	}

	/**
	 * Passes the value through unchanged, null included; the price table handles it.
	 */
	private void updateInstrumentPriceTable(InstrumentPriceData newValue) {
		instrumentPriceTable.setPriceData(newValue);
	}

	/**
	 * A null list becomes an empty one, so the chart clears instead of keeping old points.
	 */
	private void updateChart(ObservableList<Data<Number, Number>> newValue) {
		if (newValue!=null) {
			dealsChart.setDeals(newValue);
		} else {
			dealsChart.setDeals(FXCollections.<Data<Number, Number>>emptyObservableList());
		}
	}

	private void showChart() {
		// The contains check keeps the chart from being added twice, which JavaFX rejects as a
		// duplicate child.
		if (!getChildren().contains(dealsChart)) {
			// Index 1 assumes the price row is still at index 0, so the chart lands between it and
			// the trades table.
			getChildren().add(1, dealsChart);
		}
	}

	private void hideChart() {
		// The contains check makes repeated hide calls harmless, as when both the height listener
		// and the flag hide the chart.
		if (getChildren().contains(dealsChart)) {
			getChildren().remove(dealsChart);
		}
	}

}
