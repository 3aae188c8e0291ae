/*
 * Shows live execution fills in a table, each paired with its instrument. When the view is about
 * to show, a new FillsView is built and a handler is registered with MarketData. The first batch
 * and every later batch of new fills go through addFills, which subscribes to each fill's
 * instrument and adds the row only once that instrument is delivered; updated fills go straight to
 * the view. Hiding or destroying the widget removes the handler and destroys the view, so late
 * callbacks find a null view and either do nothing or dispose their row. isMyFill and
 * isFillAccessible answer questions about a row by looking up the owning order in OrdersData.
 */
package au.com.bravitro.trademax.client.widget.fills;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.marketdata.FillsManager;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.orders.OrderLite;
import au.com.bravitro.trademax.client.orders.OrdersData;
import au.com.bravitro.trademax.client.service.BackOfficeAccountContext;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.support.CsvExporter;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;
import au.com.bravitro.trademax.client.widget.AbstractWidgetWithInstrumentSearch;
import au.com.bravitro.trademax.client.widget.WidgetType;

import com.dionglobal.trademax.common.ref.Reference;
import com.dionglobal.trademax.mdp.protocol.MDPExecutionReportFill;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.scene.Node;

public class FillsWidget extends AbstractWidgetWithInstrumentSearch {
    private final Provider<ClientContext> clientContextProvider;
    private final InstrumentSubscriptionManager instrumentSubscriptionManager;
    private final CsvExporter csvExporter;
    private final Provider<BackOfficeAccountContext> backOfficeAccountContextProvider;
    private final MarketData marketData;
    private final OrdersData ordersData;
    /**
     * Null while the widget is hidden; the fill callbacks check it before touching the view,
     * because batches and instrument deliveries can still arrive after hiding.
     */
    private FillsView view;
    /**
     * Lets the instrument filter be reset only on the first show; later shows keep whatever
     * instrument is already set in the context.
     */
    private boolean firstTimeShowing = true;
    private final AppContext appContext;
    @Inject
    protected FillsWidget(
            Provider<BackOfficeAccountContext> backOfficeAccountContextProvider,
            InstrumentSubscriptionManager instrumentSubscriptionManager,
            Provider<ClientContext> clientContextProvider,
            CsvExporter csvExporter,
            MarketData marketData,
            OrdersData ordersData,
            AppContext appContext)
    {
        super(
                WidgetType.WIDGET_FILLS,
                clientContextProvider,
                instrumentSubscriptionManager);
        this.clientContextProvider = clientContextProvider;
        this.instrumentSubscriptionManager = instrumentSubscriptionManager;
        this.csvExporter = csvExporter;
        this.backOfficeAccountContextProvider = backOfficeAccountContextProvider;
        this.marketData = marketData;
        this.ordersData = ordersData;
        this.appContext = appContext;
        initWidget(null);
    }

    @Override
    public void viewWillShow() {
        view = new FillsView(this,
                getContext(),
                clientContextProvider,
                csvExporter,
                backOfficeAccountContextProvider);
        // Subscribing only after the view exists means the initial batch delivered to onSubscribe
        // has a view to add rows to.
        subscribeFills();
    }

    @Override
    public void viewDidShow() {
        if (firstTimeShowing) {
            firstTimeShowing = false;
            // A null instrument id means no instrument filter, so every fill is shown.
            getContext().setInstrumentId(null);
        }
        refresh();
    }

    @Override
    public void viewDidHide() {
        // The handler is removed before the view is dropped so no more batches are routed here;
        // rows whose instrument arrives later dispose themselves.
        unsubscribeFills();
        if (view != null) {
            view.destroy();
            view = null;
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        unsubscribeFills();
        if (view != null) {
            view.destroy();
            view = null;
        }
        // The subtitle may still be bound to an instrument description, and unbinding releases
        // that link.
        getSubTitleProperty().unbind();
    }

    @Override
    public Node getNode() {
        return view;
    }

    @Override
    public void refresh() {
        super.refresh();
    }

    @Override
    protected void onInstrumentChanged(Instrument instrument) {
        view.updateView(instrument);
        // A bound JavaFX property refuses setValue, so the old binding is removed before either
        // branch sets or rebinds the subtitle.
        getSubTitleProperty().unbind();
        if (instrument == null) {
            // No instrument means no filter, which the subtitle shows as All.
            getSubTitleProperty().setValue("All");
        } else {
            getSubTitleProperty().bind((ObservableValue) instrument.descriptionProperty());
        }
    }

    @Override
    public boolean hasHeaderSearch() {
        return false;
    }


    /**
     * Does nothing while hidden. For each fill, subscribes to that fill's instrument, and the row
     * reaches the view only when the subscriber is called, so rows are added in the order
     * instruments are delivered rather than strictly in list order.
     */
    private void addFills(final List<MDPExecutionReportFill> fills) {
        if (view == null) {
            return;
        }
        for (final MDPExecutionReportFill fill : fills) {
            // The holder is created before subscribe returns its handle so the row can later
            // unsubscribe through it; the handle is stored in it by the ref.set call below.
            final Reference<SubscriptionHandle> ref = new Reference<>();
            final MDPFillAndInstrumentRow row = new MDPFillAndInstrumentRow(ref, fill);
            InstrumentId instrumentId = InstrumentId.forId(fill.getInstrumentId().getId());
            ref.set(instrumentSubscriptionManager.subscribe(instrumentId,
                    new Subscriber<InstrumentId, Instrument>() {
                        @Override
                        public void subscribed(InstrumentId instId,
                                               Instrument instrument) {
                            if (view != null) {
                                row.setInstrument(instrument);
                                view.addRow(row);
                            } else {
                                // The view was hidden before the instrument arrived, so the row is
                                // never shown and releases its instrument subscription.
                                row.dispose();
                            }
                        }
                    })) ;
        }
    }

    private FillsManager.SubscriptionHandler subscriptionHandler = null;

    private void subscribeFills() {
        // Any earlier handler is removed first, so showing the widget again never leaves two
        // handlers adding the same fills twice.
        unsubscribeFills();
        subscriptionHandler =
                new FillsManager.SubscriptionHandler() {
                    @Override
                    public void onSubscribe(
                            final List<MDPExecutionReportFill> fills) {
                        addFills(fills);
                    }

                    @Override
                    public void onNewFills(
                            List<MDPExecutionReportFill> newFills) {
                        addFills(newFills);
                    }

                    @Override
                    public void onFillsUpdated(
                            List<MDPExecutionReportFill> updatedFills) {
                        if (view != null) {
                            // Updated fills are passed to the view as they are, with no new rows
                            // or instrument subscriptions created here.
                            view.updateFills(updatedFills);
                        }
                    }
                };
        marketData.subscribeFills(subscriptionHandler);
    }

    private void unsubscribeFills() {
        if (subscriptionHandler != null) {
            subscriptionHandler.remove();
            subscriptionHandler = null;
        }
    }


    /**
     * True only when the fill has both a venue and a market order number, OrdersData finds an
     * order for that venue and number, and that order passes isMyOrder for this AppContext; a null
     * row, null fill, missing field or unknown order all give false.
     */
    public boolean isMyFill(MDPFillAndInstrumentRow row) {
        if (row != null) {
            MDPExecutionReportFill fill = row.getFill();
            if (fill != null) {
                if (fill.hasVenue() && fill.hasMarketOrderNumber()) {
                    OrderLite order = ordersData.getOrderByMarketId(
                            ExchangeMarket.fromPush(fill.getVenue()),
                            fill.getMarketOrderNumber());
                    if (order != null && order.isMyOrder(appContext)) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same lookup as isMyFill without the ownership test: true whenever OrdersData knows the order
     * behind the fill.
     */
    public boolean isFillAccessible(MDPFillAndInstrumentRow row) {
        if (row != null) {
            MDPExecutionReportFill fill = row.getFill();
            if (fill != null) {
                if (fill.hasVenue() && fill.hasMarketOrderNumber()) {
                    OrderLite order = ordersData.getOrderByMarketId(
                            ExchangeMarket.fromPush(fill.getVenue()),
                            fill.getMarketOrderNumber());
                    if (order != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
