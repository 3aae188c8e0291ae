/*
 * Keeps one price-data subscription per distinct instrument across all watch lists, and posts a
 * ticker request when a subscribed instrument is first delivered and whenever its last price
 * changes. Once the watch lists are loaded, each list's instrument codes go through attach, which
 * keeps a reference count per instrument; changes to the set of lists and WatchListUpdatedEvent
 * instrument additions and removals adjust the same counts through attach and detach. The first
 * attach of a code subscribes, and when the subscription delivers price data a last-price listener
 * is registered; a detach that brings the count to zero removes that listener and unsubscribes.
 * The four maps keyed by InstrumentCode hold this shared state, and each ticker request builds a
 * node whose price text stays bound to the live data until done releases it.
 */
package au.com.bravitro.trademax.client.ticker.connectors;

import au.com.bravitro.trademax.client.domain.InstrumentCodeProxy;
import au.com.bravitro.trademax.client.domain.WatchListProxy;
import au.com.bravitro.trademax.client.events.TickerRequestEvent;
import au.com.bravitro.trademax.client.events.WatchListUpdatedEvent;
import au.com.bravitro.trademax.client.events.WatchListsLoadedEvent;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentPriceDataSubscriptionManager;
import au.com.bravitro.trademax.client.marketdata.support.ChangingObjectProperty;
import au.com.bravitro.trademax.client.support.bind.StyleManager;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;
import au.com.bravitro.trademax.client.ticker.TickerRequest;
import au.com.bravitro.trademax.client.ticker.support.TickerPriceStyleManager;
import au.com.bravitro.trademax.client.widget.watchlist.WatchListManager;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javafx.beans.binding.StringBinding;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
* WatchListConnector maintains a subscription to all the quotes in all the watch lists.
* Pushes subscriptions to the ticker.
* Updated on changes to watch lists.
*/
@Singleton
public class WatchListConnector {

    private final Logger logger = Logger.getLogger(getClass().getName());

    private final WatchListManager watchListManager;
    private final EventBus eventBus;
    /**
     * Number of attaches not yet matched by detaches for each instrument; an entry exists only
     * while its count is above zero and is removed when it reaches zero.
     */
    private final Map<InstrumentCode, Integer> watching = new HashMap<InstrumentCode, Integer>();
    /**
     * Stored at the first attach of an instrument, and unsubscribed and removed by the detach that
     * brings its count to zero.
     */
    private final Map<InstrumentCode, SubscriptionHandle> handles = new HashMap<InstrumentCode, SubscriptionHandle>();
    /**
     * This map and the listeners map are filled only when the subscriber's subscribed callback
     * runs, not at the moment subscribe is called.
     */
    private final Map<InstrumentCode, InstrumentPriceData> priceData = new HashMap<InstrumentCode, InstrumentPriceData>();
    private final Map<InstrumentCode, ChangeListener<BigDecimal>> listeners = new HashMap<InstrumentCode, ChangeListener<BigDecimal>>();

    private final InstrumentPriceDataSubscriptionManager subscriptionManager;

    @Inject
    public WatchListConnector(WatchListManager watchListManager, EventBus eventBus, InstrumentPriceDataSubscriptionManager subscriptionManager) {
        this.watchListManager = watchListManager;
        this.eventBus = eventBus;
        this.subscriptionManager = subscriptionManager;
        // Registering here lets the two @Subscribe methods receive load and update events; events
        // posted before construction are not seen.
        this.eventBus.register(this);
    }

    @Subscribe
    public void onWatchListLoaded(WatchListsLoadedEvent event) {
        // Attaches every instrument already in every loaded list, then watches the list of watch
        // lists so later lists are attached or detached as a whole.
        ObservableList<WatchListProxy> watchLists = watchListManager.getWatchLists();
        for (WatchListProxy watchList : watchLists) {
            listenToWatchList(watchList);
        }
        watchLists.addListener(new ListChangeListener<WatchListProxy>() {
            @Override
            public void onChanged(Change<? extends WatchListProxy> change) {
                while (change.next()) {
                    // Each change step counts as an addition or, failing that, a removal;
                    // permutation and update steps match neither branch and change no counts.
                    if (change.wasAdded()) {
                        List<? extends WatchListProxy> added = change.getAddedSubList();
                        for (WatchListProxy watchList : added) {
                            listenToWatchList(watchList);
                        }
                    } else if (change.wasRemoved()) {
                        List<? extends WatchListProxy> removed = change.getRemoved();
                        for (WatchListProxy watchList : removed) {
                            unlistenToWatchList(watchList);
                        }
                    }
                }
            }
        });
    }

    /**
     * Only the instrument codes present now are attached; this list is not observed, so later
     * additions and removals arrive through WatchListUpdatedEvent.
     */
    private void listenToWatchList(WatchListProxy watchList) {
        final ObservableList<InstrumentCodeProxy> instrumentCodes = watchList.instrumentCodesProperty().get();
        for (InstrumentCodeProxy instrumentCode : instrumentCodes) {
            attach(instrumentCode);
        }
    }

    private void unlistenToWatchList(WatchListProxy watchList) {
        final ObservableList<InstrumentCodeProxy> instrumentCodes = watchList.instrumentCodesProperty().get();
        for (InstrumentCodeProxy instrumentCode : instrumentCodes) {
            detach(instrumentCode);
        }
    }

    /**
     * Two proxies with the same id, exchange market and currency yield equal keys, so
     * InstrumentCode's equals and hashCode decide which proxies share a count.
     */
    private InstrumentCode createInstrumentCode(InstrumentCodeProxy proxy) {
        return new InstrumentCode(InstrumentId.forId(proxy.getInstrumentId()), proxy.getExchangeMarket(), proxy.getCurrencyCode());
    }

    /**
     * For example, a code in two watch lists: the first attach stores 1 and subscribes, the second
     * stores 2 without a new subscription.
     */
    private void attach(InstrumentCodeProxy instrumentCodeProxy) {
        final InstrumentCode instrumentCode = createInstrumentCode(instrumentCodeProxy);
        if (!watching.containsKey(instrumentCode)) {
            watching.put(instrumentCode, 1);
            handles.put(instrumentCode, subscriptionManager.subscribe(instrumentCode, new Subscriber<InstrumentCode, InstrumentPriceData>() {
                @Override
                public void subscribed(final InstrumentCode instrumentCode, final InstrumentPriceData instrumentPriceData) {
                    // The listener ignores the old and new values and reposts the whole price data
                    // on every change of the last price.
                    final ChangeListener<BigDecimal> changeListener = new ChangeListener<BigDecimal>() {
                        @Override
                        public void changed(ObservableValue<? extends BigDecimal> observableValue, BigDecimal bigDecimal, BigDecimal bigDecimal2) {
                            pushToTicker(instrumentPriceData);
                        }
                    };
                    instrumentPriceData.lastProperty().addListener(changeListener);
                    priceData.put(instrumentCode, instrumentPriceData);
                    listeners.put(instrumentCode, changeListener);
                    // Posting once here shows the instrument on the ticker before any price change
                    // arrives.
                    pushToTicker(instrumentPriceData);
                }
            }));
        } else {
            Integer count = watching.get(instrumentCode);
            watching.put(instrumentCode, count + 1);
        }
    }

    /**
     * For example, a count of 2 becomes 1 and is stored back; a count of 1 becomes 0, which
     * removes the instrument's entries from all four maps.
     */
    private void detach(InstrumentCodeProxy instrumentCodeProxy) {
        final InstrumentCode instrumentCode = createInstrumentCode(instrumentCodeProxy);

        Integer count = watching.get(instrumentCode);
        if (count > 0) count--;

        if (count == 0)  {
            watching.remove(instrumentCode);
            // Removes the exact listener instance stored at subscribe time from the same
            // last-price property it was added to.
            priceData.remove(instrumentCode).lastProperty().removeListener(listeners.remove(instrumentCode));
            handles.remove(instrumentCode).unsubscribe();
        }
        else {
            watching.put(instrumentCode, count);
        }
    }

    /**
     * Applies the event's change type to every code in the event; change types other than the two
     * listed fall through the switch and do nothing.
     */
    @Subscribe
    public void onWatchListUpdated(WatchListUpdatedEvent event) {
        final Collection<InstrumentCodeProxy> instrumentCodes = event.getInstrumentCodes();
        for (InstrumentCodeProxy instrumentCode : instrumentCodes) {
            switch (event.getChangeType()) {
                case INSTRUMENTS_ADDED:
                    attach(instrumentCode);
                    break;
                case INSTRUMENTS_REMOVED:
                    detach(instrumentCode);
                    break;
            }
        }
    }

    /**
     * A new request object is posted each time; requests built from equal price data compare equal
     * through PriceTickerRequest's equals.
     */
    private void pushToTicker(final InstrumentPriceData instrumentPriceData) {
        eventBus.post(new TickerRequestEvent(new PriceTickerRequest(instrumentPriceData)));
    }

    /**
     * Normal-priority ticker request that reports itself as a price request; getNode must run
     * before done, because done uses fields that only getNode sets.
     */
    private class PriceTickerRequest extends TickerRequest {
        private final InstrumentPriceData instrumentPriceData;

        private StyleManager styleManager;
        private Label priceLabel;
        private Label codeLabel;
        private Label companyLabel;
        private StringBinding priceBinding;

        public PriceTickerRequest(final InstrumentPriceData instrumentPriceData) {
            super(Priority.NORMAL);
            this.instrumentPriceData = instrumentPriceData;
        }

        @Override
        public void done() {
            // Unbinds the label text first, then disposes the binding and style manager, so
            // nothing keeps listening to the price data after the request finishes.
            priceLabel.textProperty().unbind();
            priceBinding.dispose();
            styleManager.dispose();
        }

        /**
         * Equality and the hash depend only on the price data, so the label and binding fields
         * never affect whether two requests match.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PriceTickerRequest that = (PriceTickerRequest) o;
            return instrumentPriceData.equals(that.instrumentPriceData);
        }

        @Override
        public int hashCode() {
            return instrumentPriceData.hashCode();
        }

        /**
         * Builds a VBox with an HBox of code and price labels above the company label; the code
         * and company text are copied once, not bound, so they do not follow later changes.
         */
        @Override
        public Node getNode() {
            VBox outer = new VBox();
            outer.setSpacing(0);
            outer.getStyleClass().add("tickerQuoteBox");

            HBox box = new HBox();
            box.setSpacing(0);
              codeLabel = new Label();
              codeLabel.getStyleClass().add("tickerQuoteCode");
              codeLabel.setAlignment(Pos.CENTER_RIGHT);
              codeLabel.textProperty().set(instrumentPriceData.securityAndExchangeCodeProperty().getValue());
            box.getChildren().add(codeLabel);
            HBox.setMargin(codeLabel, new Insets(0,5,0,0));
              companyLabel = new Label();
              companyLabel.getStyleClass().add("tickerQuoteCompany");
              companyLabel.textProperty().set(instrumentPriceData.descriptionProperty().getValue());

              final ObservableObjectValue<BigDecimal> pointsChangeProperty = instrumentPriceData.pointsChangeProperty();
              final ChangingObjectProperty<BigDecimal> lastPriceProperty = instrumentPriceData.lastProperty();
              // Recomputes whenever the last price or points change changes; for example, a last
              // price of 12.34 and a change of -0.05 give "12.34 (-0.05)", and a null shows as "0"
              // or "0.0".
              priceBinding = new StringBinding() {
                  {
                      bind(lastPriceProperty, pointsChangeProperty);
                  }

                  @Override
                  protected String computeValue() {
                      final BigDecimal lastPrice = lastPriceProperty.get();
                      final BigDecimal pointsChange = pointsChangeProperty.get();
                      return String.format("%s (%s)", (lastPrice == null ? "0" : lastPrice), (pointsChange == null ? "0.0" : pointsChange));
                  }

                  @Override
                  public void dispose() {
                      unbind(pointsChangeProperty);
                      unbind(lastPriceProperty);
                  }
              };
              priceLabel = new Label();
              priceLabel.setAlignment(Pos.CENTER_LEFT);
              priceLabel.getStyleClass().add("ticker-text");
              priceLabel.textProperty().bind(priceBinding);
              // Receives the price label and the points-change property, and is released by done
              // along with the binding.
              styleManager = new TickerPriceStyleManager(priceLabel, pointsChangeProperty);
            box.getChildren().add(priceLabel);
            HBox.setMargin(priceLabel, new Insets(0,0,0,0));

            outer.getChildren().add(box);
            outer.getChildren().add(companyLabel);

            return outer;
        }

        @Override
        public boolean isPriceRequest() {
            return true;
        }

    }
}
