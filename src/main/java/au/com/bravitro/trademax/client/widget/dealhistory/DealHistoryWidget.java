/*
 * Shows the trade history of the instrument selected in the widget's context as a table, and can
 * export it as CSV. Init, each instrument-code change, the refresh button and the Refresh menu
 * item all go through showDeals. showDeals drops the previous instrument subscription, bumps a
 * request counter and subscribes to the instrument. If the instrument is active, it then asks
 * market data for the deal history. A reply is applied only if its captured counter value is still
 * the latest, so only the newest request fills the table and binds the subtitle. destroy undoes
 * the listener, the subscription and the subtitle binding.
 */
package au.com.bravitro.trademax.client.widget.dealhistory;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.desktop.ComponentIcons;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.Deal;
import au.com.bravitro.trademax.client.marketdata.data.DealData;
import au.com.bravitro.trademax.client.marketdata.data.DealHistory;
import au.com.bravitro.trademax.client.marketdata.data.HistoryDealData;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.orders.OrdersData;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.support.CsvExporter;
import au.com.bravitro.trademax.client.support.bind.DateFormatBinding;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.DollarCellFactory;
import au.com.bravitro.trademax.client.support.cell.EnumCellFactory;
import au.com.bravitro.trademax.client.support.cell.IntegerCellFactory;
import au.com.bravitro.trademax.client.support.cell.PlainNumberCellFactory;
import au.com.bravitro.trademax.client.support.cell.TimeCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.TableViewClean;
import au.com.bravitro.trademax.client.support.table.TableViewUtil;
import au.com.bravitro.trademax.client.support.table.export.CallbackBasedStringTableGenerator;
import au.com.bravitro.trademax.client.widget.AbstractWidgetWithInstrumentCodeSearch;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;
import au.com.bravitro.trademax.client.widget.common.cell.ExchangeMarketCellFactory;
import au.com.bravitro.trademax.client.widget.deals.DealContextMenuBinding;
import au.com.bravitro.trademax.client.widget.deals.DealCrossRefBinding;
import au.com.bravitro.trademax.client.widget.deals.DealCrossReferenceTableCell;
import au.com.bravitro.trademax.client.widget.deals.DealTableRowFactory;
import au.com.bravitro.trademax.client.widget.dma.cancel.CancelTradePresenter;

import com.dionglobal.trademax.common.util.EnumUtil;
import com.dionglobal.trademax.mdp.protocol.MDPTradeType;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBuilder;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.MenuItemBuilder;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBuilder;
import javafx.scene.control.Tooltip;
import javafx.util.Callback;

import org.apache.shiro.SecurityUtils;

public class DealHistoryWidget extends AbstractWidgetWithInstrumentCodeSearch {

    private final MarketData marketData;

    private final TableViewClean<HistoryDealData> tableView;
    private final CsvExporter csvExporter;
    private final Provider<CancelTradePresenter> cancelTradePresenterProvider;
    private final InstrumentSubscriptionManager instrumentSubscriptionManager;

    /**
     * Subscription made by the most recent showDeals call, or null when there is none;
     * unsubscribeInstrument releases it and resets it to null.
     */
    private SubscriptionHandle instrumentSubscriptionHandle;

    /**
     * Sequence number of the latest showDeals call; each asynchronous reply carries the number it
     * was started with and is dropped unless it still equals this value.
     */
    private int requestCounter;

    /**
     * Disabled from the start of a load until the history arrives or the instrument turns out to
     * be inactive.
     */
    private final Button refreshButton;

    /**
     * Orders deals newest first; equal times go by ascending exchange-market priority, then by
     * descending original sequence number. For example, two deals at the same time with priorities
     * 1 and 2 put the priority-1 deal first; with equal priority, sequence 12 comes before
     * sequence 10.
     */
    private static class CrossExchangeMarketDealComparator implements Comparator<DealData> {
        @Override
        public int compare(DealData d1, DealData d2) {
            // Negating the comparison reverses the natural date order, giving descending time.
            int c = -d1.dateProperty().get().compareTo(d2.dateProperty().get());
            if (c == 0) {
                c = Integer.compare(d1.getExchangeMarket().getPriority(), d2.getExchangeMarket().getPriority());
                if (c == 0) {
                    c = -Long.compare(d1.getOriginalSequenceNumber(),
                        d2.getOriginalSequenceNumber());
                }
            }
            
            return c;
        }
    }

    /**
     * Builds the refresh button and the table columns only; no data is requested until onInit
     * calls refresh.
     */
    @Inject
    protected DealHistoryWidget(final MarketData marketData,
                                final Provider<ClientContext> clientContextProvider,
                                final AppContext appContext,
                                final OrdersData ordersData,
                                final CsvExporter csvExporter,
                                final Provider<CancelTradePresenter> cancelTradePresenterProvider,
                                final InstrumentSubscriptionManager instrumentSubscriptionManager) {
        super(WidgetType.WIDGET_DEAL_HISTORY, clientContextProvider);

        this.marketData = marketData;

        this.csvExporter = csvExporter;

        this.cancelTradePresenterProvider = cancelTradePresenterProvider;

        this.instrumentSubscriptionManager = instrumentSubscriptionManager;

        // In JavaFX, Double.NEGATIVE_INFINITY as min and max size is the use-pref-size value, so
        // the button stays fixed at its 18 by 18 preferred size.
        this.refreshButton = ButtonBuilder.create()
                .minWidth(Double.NEGATIVE_INFINITY).minHeight(Double.NEGATIVE_INFINITY)
                .maxWidth(Double.NEGATIVE_INFINITY).maxHeight(Double.NEGATIVE_INFINITY)
                .prefWidth(18).prefHeight(18)
                .focusTraversable(false)
                .styleClass("windowButton")
                .graphic(ComponentIcons.makeRefreshIcon())
                .tooltip(new Tooltip("refresh"))
                .build();
        this.refreshButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent actionEvent) {
                refresh();
            }
        });

        this.tableView = new TableViewClean<>(TableViewClean.CleanSide.HORIZONTAL);
        this.tableView.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
        // An empty label replaces the table's default empty-table text, so an empty or loading
        // table shows nothing.
        this.tableView.setPlaceholder(new Label(""));

        TableColumn<HistoryDealData, Date> date = TableColumnBuilder.<HistoryDealData, Date>create()
            .text("Time")
            .cellValueFactory(new ObservableValueFactory<HistoryDealData, Date>() {
                @Override
                protected ObservableValue<Date> getObservableValue(final HistoryDealData value) {
                    return value.dateProperty();
                }
            })
            .cellFactory(new TimeCellFactory())
            .build();

        TableColumn<HistoryDealData, Long> quantity = TableColumnBuilder.<HistoryDealData, Long>create()
            .text("Quantity")
            .cellValueFactory(new ObservableValueFactory<HistoryDealData, Long>() {
                @Override
                protected ObservableValue<Long> getObservableValue(final HistoryDealData value) {
                    return value.quantityProperty();
                }
            })
            .cellFactory(new IntegerCellFactory())
            .build();
        TableColumn<HistoryDealData, BigDecimal> price = TableColumnBuilder.<HistoryDealData, BigDecimal>create()
            .text("Price")
            .cellValueFactory(new ObservableValueFactory<HistoryDealData, BigDecimal>() {
                @Override
                protected ObservableValue<BigDecimal> getObservableValue(final HistoryDealData value) {
                    return value.priceProperty();
                }
            })
            .cellFactory(BigDecimalCellFactory.priceCellFactory())
            .build();
        TableColumn<HistoryDealData, BigDecimal> value = TableColumnBuilder.<HistoryDealData, BigDecimal>create()
            .text("Value")
            .cellValueFactory(new ObservableValueFactory<HistoryDealData, BigDecimal>() {
                @Override
                protected ObservableValue<BigDecimal> getObservableValue(final HistoryDealData value) {
                    return value.valueProperty();
                }
            })
            .cellFactory(new DollarCellFactory())
            .build();
        TableColumn<HistoryDealData, String> condition = TableColumnBuilder.<HistoryDealData, String>create()
            .text("Condition")
            .cellValueFactory(new ObservableValueFactory<HistoryDealData, String>() {
                @Override
                protected ObservableValue<String> getObservableValue(final HistoryDealData value) {
                    return value.conditionCodeProperty();
                }
            })
            .build();
        TableColumn<HistoryDealData, Integer> tradeSlip = TableColumnBuilder.<HistoryDealData, Integer>create()
            .text("Trade Slip")
            .cellValueFactory(new ObservableValueFactory<HistoryDealData, Integer>() {
                @Override
                protected ObservableValue<Integer> getObservableValue(final HistoryDealData value) {
                    return value.tradeSlipNumberProperty();
                }
            })
            .cellFactory(new PlainNumberCellFactory())
            .build();
        // The cross-reference value is derived from the whole row through DealCrossRefBinding
        // rather than from a single property; the cell renders it with the orders data and app
        // context.
        TableColumn<HistoryDealData, String> xref = TableColumnBuilder.<HistoryDealData, String>create()
            .text("XRef")
            .cellValueFactory(new Callback<TableColumn.CellDataFeatures<HistoryDealData, String>, ObservableValue<String>>() {
                @Override
                public ObservableValue<String> call(final TableColumn.CellDataFeatures<HistoryDealData, String> cellDataFeatures) {
                    return new DealCrossRefBinding(cellDataFeatures.getValue());
                }
            })
            .build();

        xref.setCellFactory(new Callback<TableColumn<HistoryDealData, String>, TableCell<HistoryDealData, String>>() {
            @Override
            public TableCell<HistoryDealData, String> call(final TableColumn<HistoryDealData, String> column) {
                return new DealCrossReferenceTableCell<>(ordersData, appContext);
            }
        });

        TableColumn<HistoryDealData, Date> cancelledAsOf = TableColumnBuilder.<HistoryDealData, Date>create()
            .text("Cancel As Of")
            .cellValueFactory(new ObservableValueFactory<HistoryDealData, Date>() {
                @Override
                protected ObservableValue<Date> getObservableValue(final HistoryDealData value) {
                    return value.cancelAsOfDateProperty();
                }
            })
            .cellFactory(new TimeCellFactory())
            .build();

        TableColumn<HistoryDealData, MDPTradeType> cancelTradeType = TableColumnBuilder.<HistoryDealData, MDPTradeType>create()
            .text("Trade Type")
            .cellValueFactory(new ObservableValueFactory<HistoryDealData, MDPTradeType>() {
                @Override
                protected ObservableValue<MDPTradeType> getObservableValue(final HistoryDealData value) {
                    return value.cancelTradeTypeProperty();
                }
            })
            .cellFactory(new EnumCellFactory())
            .build();

        // Shows the report id looked up from market data for the row's numeric trade report code,
        // not the code itself; null code or unknown code leaves the cell empty.
        TableColumn<HistoryDealData, String> tradeReportCode = TableColumnBuilder.<HistoryDealData, String>create()
            .text("Report Code")
            .cellValueFactory(new ObservableValueFactory<HistoryDealData, String>() {
                @Override
                protected ObservableValue<String> getObservableValue(final HistoryDealData value) {
                    return new TradeReportCodeIdBinding(marketData, value.tradeReportCodeProperty());
                }
            })
            .build();

        TableColumn<HistoryDealData, ExchangeMarket> venue = TableColumnBuilder.<HistoryDealData, ExchangeMarket>create()
            .text("Venue")
            .cellValueFactory(new ObservableValueFactory<HistoryDealData, ExchangeMarket>() {
                @Override
                protected ObservableValue<ExchangeMarket> getObservableValue(final HistoryDealData value) {
                    return value.exchangeMarketProperty();
                }
            })
            .cellFactory(new ExchangeMarketCellFactory<HistoryDealData>())
            .build();

        // note the order here is directly relative to the order in the "exportToCsv" function
        this.tableView.getColumns().addAll(date, quantity, price, value, condition, tradeSlip, xref, cancelledAsOf,
                cancelTradeType, tradeReportCode, venue);
        // DealTableRowFactory supplies the row objects for the table.
        this.tableView.setRowFactory(new DealTableRowFactory<HistoryDealData>());

        // Sorting is switched off so rows keep the order set by CrossExchangeMarketDealComparator
        // when a reply is loaded.
        for (TableColumn<HistoryDealData, ?> tableColumn : this.tableView.getColumns()) {
            tableColumn.setSortable(false);
        }
        this.tableView.setPrefHeight(150);
        this.tableView.setMaxHeight(Double.MAX_VALUE);

        initWidget(this.tableView);
    }

    /**
     * Reloads on every instrument-code change; a null new code clears the table and subtitle
     * instead of loading.
     */
    private final ChangeListener<InstrumentCode> listener = new ChangeListener<InstrumentCode>() {
        @Override
        public void changed(final ObservableValue<? extends InstrumentCode> observableValue, final InstrumentCode oldValue, final InstrumentCode newValue) {
            showDeals(newValue);
        }
    };

    /**
     * Registers the code listener first, so later code changes reload, then adds the trade-cancel
     * context menu if permitted, and finally loads the current code.
     */
    @Override
    protected void onInit(final WidgetContext context) {
        context.instrumentCodeProperty().addListener(listener);

        // The cancel menu is bound only when the current subject holds the cancel-trade
        // permission; without it the table has no row context menu from this widget.
        if (SecurityUtils.getSubject().isPermitted(ClientPermission.DIRECT_MARKET_ACCESS_ACCESS_CANCEL_TRADE)) {
            this.tableView.contextMenuProperty().bind(
                    new DealContextMenuBinding(getNode(), this.tableView.getSelectionModel().selectedItemProperty(),
                                               context.instrumentIdProperty()) {
                        @Override
                        protected void cancelDeal(final Node parent, final InstrumentId instrumentId, final Deal deal, final SideTypeProxy side) {
                            // A new presenter is obtained from the provider for each cancel
                            // request, with the selected deal, its side and the context's
                            // instrument id.
                            cancelTradePresenterProvider.get().start(parent, instrumentId, deal, side);
                        }
                    });
        }

        refresh();
    }

    /**
     * Adds CSV export and Refresh entries to the widget's own menu.
     */
    @Override
    public boolean configureContextMenu(final ContextMenu menu) {
        final MenuItem exportToCsv = MenuItemBuilder.create().text("Export as CSV")
            .onAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent actionEvent) {
                    // Exports whatever rows the table holds at that moment, which is an empty list
                    // while a load is pending.
                    exportToCsv(tableView.getItems());
                }
            })
            .build();
        final MenuItem refresh = MenuItemBuilder.create().text("Refresh")
                .onAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent actionEvent) {
                        refresh();
                    }
                })
                .build();
        menu.getItems().addAll(exportToCsv, refresh);
        return true;
    }

    @Override
    public List<Node> getAdditionalButtons() {
        return Collections.singletonList((Node) this.refreshButton);
    }

    /**
     * Tears down in this order: base widget, then the code listener so no further reloads start,
     * then the table, the instrument subscription and the subtitle binding.
     */
    @Override
    public void destroy() {
        super.destroy();
        getContext().instrumentCodeProperty().removeListener(listener);

        TableViewUtil.destroy(tableView);
        unsubscribeInstrument();
        getSubTitleProperty().unbind();
    }

    /**
     * Reloads using the code currently in the context; a null code clears the view.
     */
    private void refresh() {
        showDeals(getContext().instrumentCodeProperty().getValue());
    }

    /**
     * Can be called repeatedly; after the first call the handle is null and later calls do
     * nothing.
     */
    private void unsubscribeInstrument() {
        if (instrumentSubscriptionHandle != null) {
            instrumentSubscriptionHandle.unsubscribe();
            instrumentSubscriptionHandle = null;
        }
    }

    @SuppressWarnings("unchecked")
    private void showDeals(final InstrumentCode instrumentCode) {
        // Releases the earlier subscription first so at most one instrument subscription is held
        // at a time.
        unsubscribeInstrument();
        // The counter is bumped even for a null code, so a reply still pending for the previous
        // instrument is discarded.
        final int request = ++requestCounter;

        // With no instrument, the table and subtitle are emptied and the refresh button is left in
        // its current state.
        if (instrumentCode == null) {
            this.tableView.setItems(FXCollections.<HistoryDealData>emptyObservableList());
            getSubTitleProperty().unbind();
            getSubTitleProperty().setValue("");
            return;
        }

        this.refreshButton.setDisable(true);
        // Old rows are cleared at once so the previous instrument's deals are never shown under a
        // new load.
        this.tableView.setItems(FXCollections.<HistoryDealData>emptyObservableList());

        this.instrumentSubscriptionHandle = this.instrumentSubscriptionManager.subscribe(instrumentCode.getInstrumentId(), new Subscriber<InstrumentId, Instrument>() {
            @Override
            public void subscribed(final InstrumentId instrumentId, final Instrument instrument) {
            	// For an inactive instrument no history is requested: the button is re-enabled,
            	// the subtitle is cleared and the table stays empty.
            	if(!instrument.isActive()) {
            	    refreshButton.setDisable(false);
            	    getSubTitleProperty().unbind();
            	    getSubTitleProperty().setValue("");
            	    return;
            	}
                marketData.getDealHistory(instrumentCode, new AbstractReceiver<DealHistory>(DealHistoryWidget.this, getNode()) {
                    @Override
                    public void onSuccess(final DealHistory response) {
                        // Stale-reply guard: if showDeals ran for instrument A as request 1 and
                        // then for B as request 2, A's reply arrives with request 1, which no
                        // longer equals 2, and is ignored.
                        if (request != requestCounter) {
                            return;
                        }
                        // Only an accepted reply stores the instrument in the widget context.
                        getContext().setInstrument(instrument);
                        refreshButton.setDisable(false);
                        // Sorts the response's own list in place before the rows are copied, so
                        // the table receives them already ordered.
                        Collections.sort(response.getDeals(), new CrossExchangeMarketDealComparator());

                        // Rows are built from the sorted deals by HistoryDealData.copy, and the
                        // view scrolls back to the first, newest, row.
                        tableView.setItems(FXCollections.observableList(HistoryDealData.copy(response.getDeals())));
                        TableViewUtil.scrollToTop(tableView);

                        // The subtitle follows the instrument description as it changes, followed
                        // by the venue name and the reply's as-at time in 12-hour form, e.g.
                        // "description - venue - As at 3:04:05 PM".
                        getSubTitleProperty().bind(Bindings.concat(
                                instrument.descriptionProperty(),
                                " - ", instrumentCode.getExchangeMarket().getDisplayName(),
                                " - As at ",
                                new DateFormatBinding(new SimpleObjectProperty<>(response.getAsAt()), "h:mm:ss a")
                        ));
                    }
                });
            }
        });
    }

    /**
     * Builds one callback per CSV column and passes them, with the matching header names, to a
     * table generator that the CSV exporter writes out. Each date is split into three columns,
     * date, 24-hour time and milliseconds, so a deal at 14:03:07.045 yields "14:03:07" and "045".
     */
    private void exportToCsv(final List<HistoryDealData> deals) {
    
        // The formatters are created on each export and shared by the callbacks for that export
        // only.
        final SimpleDateFormat eventDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        final SimpleDateFormat eventTimeFormat = new SimpleDateFormat("HH:mm:ss");
        final SimpleDateFormat eventTimeMillisFormat = new SimpleDateFormat("SSS");

        final List<Callback<HistoryDealData, Object>> columnCallbacks = Arrays.asList(
                new Callback<HistoryDealData, Object>() {
                    @Override
                    public Object call(final HistoryDealData dealData) {
                        return eventDateFormat.format(dealData.dateProperty().getValue());
                    }
                },
                new Callback<HistoryDealData, Object>() {
                    @Override
                    public Object call(final HistoryDealData dealData) {
                        return eventTimeFormat.format(dealData.dateProperty().getValue());
                    }
                },
                new Callback<HistoryDealData, Object>() {
                    @Override
                    public Object call(final HistoryDealData dealData) {
                        return eventTimeMillisFormat.format(dealData.dateProperty().getValue());
                    }
                },
                new Callback<HistoryDealData, Object>() {
                    @Override
                    public Object call(final HistoryDealData dealData) {
                        return dealData.quantityProperty().getValue();
                    }
                },
                new Callback<HistoryDealData, Object>() {
                    @Override
                    public Object call(final HistoryDealData dealData) {
                        return dealData.priceProperty().getValue();
                    }
                },
                new Callback<HistoryDealData, Object>() {
                    @Override
                    public Object call(final HistoryDealData dealData) {
                        return dealData.valueProperty().get();
                    }
                },
                new Callback<HistoryDealData, Object>() {
                    @Override
                    public Object call(final HistoryDealData dealData) {
                        return dealData.conditionCodeProperty().getValue();
                    }
                },
                new Callback<HistoryDealData, Object>() {
                    @Override
                    public Object call(final HistoryDealData dealData) {
                        return dealData.tradeSlipNumberProperty().getValue();
                    }
                },
                new Callback<HistoryDealData, Object>() {
                    @Override
                    public Object call(final HistoryDealData dealData) {
                        return new DealCrossRefBinding(dealData).getValue();
                    }
                },
                new Callback<HistoryDealData, Object>() {
                    @Override
                    public Object call(final HistoryDealData dealData) {
                        // A deal that was never cancelled has no cancel-as-of date, so its three
                        // cancel columns are null.
                        final Date value = dealData.cancelAsOfDateProperty().getValue();
                        return (value != null ? eventDateFormat.format(value) : null);
                    }
                },
                new Callback<HistoryDealData, Object>() {
                    @Override
                    public Object call(final HistoryDealData dealData) {
                        final Date value = dealData.cancelAsOfDateProperty().getValue();
                        return (value != null ? eventTimeFormat.format(value) : null);
                    }
                },
                new Callback<HistoryDealData, Object>() {
                    @Override
                    public Object call(final HistoryDealData dealData) {
                        final Date value = dealData.cancelAsOfDateProperty().getValue();
                        return (value != null ? eventTimeMillisFormat.format(value) : null);
                    }
                },
                new Callback<HistoryDealData, Object>() {
                    @Override
                    public Object call(final HistoryDealData dealData) {
                        return EnumUtil.getNameAsCamelCase(dealData.cancelTradeTypeProperty().getValue());
                    }
                },
                new Callback<HistoryDealData, Object>() {
                    @Override
                    public Object call(final HistoryDealData dealData) {
                        // Uses the same lookup as the Report Code column, read once instead of
                        // bound to a cell.
                        return new TradeReportCodeIdBinding(marketData, dealData.tradeReportCodeProperty()).getValue();
                    }
                },
                new Callback<HistoryDealData, Object>() {
                    @Override
                    public Object call(final HistoryDealData dealData) {
                        // Calls getDisplayName with no null check, so every exported row must have
                        // an exchange market, just as the sort comparator requires.
                        return dealData.exchangeMarketProperty().getValue().getDisplayName();
                    }
                }
        );

        // Headers and callbacks are matched by position: 15 of each, in the same order; adding a
        // column means adding to both lists at the same index.
        CallbackBasedStringTableGenerator<HistoryDealData> csvGenerator = new CallbackBasedStringTableGenerator<>(
                deals,
                Arrays.asList("Date", "Time", "Time (msec)", "Quantity", "Price", "Value", "Condition Code", "Trade Slip", "XRef", "Cancel As Of Date",
                              "Cancel As Of Time", "Cancel As Of Time (msec)", "Trade Type", "Report Code", "Venue"),
                columnCallbacks);


        this.csvExporter.exportCsv(csvGenerator);
    }
}
