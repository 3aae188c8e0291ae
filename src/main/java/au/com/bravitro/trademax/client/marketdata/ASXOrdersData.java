/*
 * Keeps the client's live view of ASX market orders: a hash index by order key for lookup, plus a
 * JavaFX list sorted by key for display. init checks the order-book permission, subscribes to
 * order broadcasts and requests the initial snapshot, then posts a completion event once loading
 * is over or skipped. Snapshot rows and broadcast updates both go through one create-or-update
 * routine that also subscribes each new order to its instrument so the instrument can be attached
 * when it arrives. Removal and full replacement dispose the affected orders and drop them from
 * both collections, which must stay in step.
 */
package au.com.bravitro.trademax.client.marketdata;

import au.com.bravitro.trademax.client.connect.ClientSession;
import au.com.bravitro.trademax.client.connect.MessageFactory;
import au.com.bravitro.trademax.client.events.ASXOrdersDataCompleteEvent;
import au.com.bravitro.trademax.client.jfx.SortedObservableList;
import au.com.bravitro.trademax.client.marketdata.data.ASXOrderData;
import au.com.bravitro.trademax.client.marketdata.data.ASXOrderKey;
import au.com.bravitro.trademax.client.marketdata.data.Series;
import au.com.bravitro.trademax.client.marketdata.data.Side;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;

import com.dionglobal.trademax.client.protocol.TCASXMarketOrders;
import com.dionglobal.trademax.client.protocol.TCASXMarketOrdersResponse;
import com.dionglobal.trademax.client.protocol.TCMessage;
import com.dionglobal.trademax.mdp.protocol.DTSide;
import com.dionglobal.trademax.mdp.protocol.MDPASXMarketOrder;
import com.dionglobal.trademax.mdp.protocol.MDPASXMarketOrderKey;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javafx.collections.ObservableList;

import org.apache.shiro.SecurityUtils;

@Singleton
public class ASXOrdersData {
    /**
     * Authoritative set of current orders; every entry is also in allAsxOrders, and both are
     * changed together.
     */
    private final Map<ASXOrderKey, ASXOrderData> asxOrderDataIndex = new HashMap<>();
    private final SortedObservableList<ASXOrderData> allAsxOrders;
    private final ClientSession clientSession;
    private final MessageFactory messageFactory;
    private final EventBus eventBus;
    private final Provider<InstrumentSubscriptionManager> instrumentSubscriptionManagerProvider;

    @Inject
    public ASXOrdersData(final ClientSession clientSession,
                         final MessageFactory messageFactory,
                         final EventBus eventBus,
                         final Provider<InstrumentSubscriptionManager> instrumentSubscriptionManagerProvider) {
        this.clientSession = clientSession;
        this.messageFactory = messageFactory;
        this.eventBus = eventBus;
        this.instrumentSubscriptionManagerProvider = instrumentSubscriptionManagerProvider;

        // Sorted by ASXOrderKey, so in-place changes must be wrapped in preUpdate/postUpdate to
        // keep the order.
        allAsxOrders = new SortedObservableList<>(new ArrayList<>(),
                Comparator.comparing(ASXOrderData::getOrderKey));
    }

    public int size() {
        // Counts the index, which holds the same orders as the sorted list.
        return asxOrderDataIndex.size();
    }

    public ObservableList<ASXOrderData> getAllOrders() {
        return allAsxOrders;
    }

    public void init() {
        final boolean canAccessOrderBook = SecurityUtils
                .getSubject()
                .isPermitted(ClientPermission.DIRECT_MARKET_ACCESS_ACCESS_ORDER_BOOK);
        if (canAccessOrderBook) {
            // The broadcast subscription is made before the snapshot request so updates sent while
            // the snapshot is being answered also reach handleBroadcast.
            clientSession.subscribe(TCMessage.MessageType.ASX_MARKET_ORDERS_DATA,
                    message -> handleBroadcast(message.getMarketOrders()));

            final TCMessage.Builder ownOrdersRequest = messageFactory.asxOrdersSubscribeRequest();
            clientSession.sendRequest(
                    ownOrdersRequest.build(),
                    message -> {
                        if (message.getResponseStatus() == TCMessage.ResponseStatus.SUCCESS) {
                            handleSubscribeResponse(message.getMarketOrdersResponse());
                        }
                        // Posted whatever the response status, so listeners waiting for order data
                        // are released even when the snapshot fails.
                        eventBus.post(new ASXOrdersDataCompleteEvent());
                    });
        } // else ASX Orders not subscribed
        else {
            // Without permission nothing is subscribed, but the completion event is still posted
            // so waiting listeners are not left blocked.
            eventBus.post(new ASXOrdersDataCompleteEvent());
        }
    }

    public void handleSubscribeResponse(final TCASXMarketOrdersResponse marketOrdersResponse) {
        // Snapshot rows go through the same create-or-update path as broadcasts, so a row already
        // delivered by a broadcast is updated instead of duplicated.
        for (final MDPASXMarketOrder marketOrder : marketOrdersResponse.getMarketOrdersList()) {
            createUpdateASXOrder(marketOrder);
        }
    }

    public void handleBroadcast(final TCASXMarketOrders marketOrders) {
        switch (marketOrders.getChangeType()) {
            case SET:
                // SET has no break and falls through to UPDATE: existing orders are cleared, then
                // the message's orders are added as the complete new set.
                clearASXOrders();
            case UPDATE:
                for (final MDPASXMarketOrder marketOrder : marketOrders.getMarketOrdersList()) {
                    createUpdateASXOrder(marketOrder);
                }
                break;
            case REMOVE:
                for (final MDPASXMarketOrderKey marketOrderKey : marketOrders.getMarketOrderKeysList()) {
                    removeASXOrder(marketOrderKey);
                }
                break;
        }
    }

    private void clearASXOrders() {
        // Each order is disposed before the collections are cleared.
        for (final ASXOrderData orderData : asxOrderDataIndex.values()) {
            orderData.dispose();
        }
        asxOrderDataIndex.clear();
        allAsxOrders.clear();
    }

    private void createUpdateASXOrder(final MDPASXMarketOrder orderData) {
        // Any side other than BUY maps to SELL; the same mapping is used in removeASXOrder so keys
        // built from pushes and removals match.
        final ASXOrderKey key = new ASXOrderKey(new Series(orderData.getSeries()),
                orderData.getOrderNumber(),
                orderData.getSide() == DTSide.BUY ? Side.BUY : Side.SELL);
        ASXOrderData orderToUpdate = asxOrderDataIndex.get(key);
        if (orderToUpdate == null) {
            orderToUpdate = new ASXOrderData(key);
            // A new order is filled from the push before it goes into the sorted list, so it is
            // placed by its key from the start.
            orderToUpdate.updateFromPush(orderData);

            allAsxOrders.add(orderToUpdate);
            asxOrderDataIndex.put(key, orderToUpdate);

            final ASXOrderData finalOrder = orderToUpdate;
            if (orderToUpdate.getInstrumentId() != null) {
                final SubscriptionHandle instrumentSubscriptionHandle = instrumentSubscriptionManagerProvider.get()
                        .subscribe(orderToUpdate.getInstrumentId(),
                                (instrumentId, instrument) -> {
                                    // The instrument can arrive after the order was removed or
                                    // cleared; the callback checks the index then and only
                                    // disposes the stale order instead of touching the list.
                                    if (!asxOrderDataIndex.containsKey(key)) {
                                        finalOrder.dispose();
                                    } else {
                                        // Setting the instrument is wrapped in
                                        // preUpdate/postUpdate so the sorted list can reposition
                                        // the row and notify observers.
                                        allAsxOrders.preUpdate(finalOrder);
                                        finalOrder.setInstrument(instrument);
                                        allAsxOrders.postUpdate(finalOrder);
                                    }
                                });
                orderToUpdate.setInstrumentSubscriptionHandle(instrumentSubscriptionHandle);
            }
        } else {
            // Existing orders are updated in place, wrapped in preUpdate/postUpdate so the sorted
            // list is kept in order.
            allAsxOrders.preUpdate(orderToUpdate);
            orderToUpdate.updateFromPush(orderData);
            allAsxOrders.postUpdate(orderToUpdate);
        }
    }

    private void removeASXOrder(final MDPASXMarketOrderKey marketOrderKey) {
        final ASXOrderKey key = new ASXOrderKey(new Series(marketOrderKey.getSeries()),
                marketOrderKey.getOrderNumber(),
                marketOrderKey.getSide() == DTSide.BUY ? Side.BUY : Side.SELL);
        // Unknown keys are ignored; for a known key the order is disposed and removed from the
        // list as well, keeping both collections in step.
        final ASXOrderData removed = asxOrderDataIndex.remove(key);
        if (removed != null) {
            removed.dispose();
            allAsxOrders.remove(removed);
        }
    }
}
