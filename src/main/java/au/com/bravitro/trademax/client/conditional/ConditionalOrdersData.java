/*
 * Keeps a live client-side copy of conditional orders and their relationships. It loads them from
 * a subscribe-request snapshot, then updates them from streamed data, purge and clear messages on
 * the client session. The constructor registers the three stream handlers. init sends the
 * subscribe request only when the subject has the conditional-orders permission, and it posts the
 * completion event on the event bus in either case. Orders are held both in an observable list for
 * views and in an id map, while relationships live only in an id map. Only streamed updates can
 * raise notifications, once for each order event not yet marked notified.
 */
package au.com.bravitro.trademax.client.conditional;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.connect.ClientSession;
import au.com.bravitro.trademax.client.connect.MessageHandler;
import au.com.bravitro.trademax.client.connect.RequestResponseHandler;
import au.com.bravitro.trademax.client.events.ConditionalOrdersDataCompleteEvent;
import au.com.bravitro.trademax.client.notifications.NotificationManager;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.support.listener.WeakFXCollections;

import com.dionglobal.trademax.client.protocol.TCConditionalOrderData;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderRelationshipData;
import com.dionglobal.trademax.client.protocol.TCMessage;
import com.dionglobal.trademax.client.protocol.TCStreamingConditionalOrdersData;
import com.dionglobal.trademax.client.protocol.TCStreamingConditionalOrdersPurge;
import com.dionglobal.trademax.client.protocol.TCStreamingConditionalOrdersSubscribeResponse;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javafx.collections.ObservableList;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

@Singleton
public class ConditionalOrdersData {

    /**
     * Heading text used for every order notification shown.
     */
    private static final String HEADING = "Conditional Order Notification";

    private final ClientSession clientSession;
    private final EventBus eventBus;
    private final AppContext appContext;
    private final NotificationManager notificationManager;

    /**
     * Kept in step with conditionalOrdersById: an order enters and leaves the list and the map
     * together, so each mapped order appears once here.
     */
    private final ObservableList<ClientConditionalOrder> conditionalOrders = WeakFXCollections.observableArrayList();
    private final Map<String, ClientConditionalOrder> conditionalOrdersById = new HashMap<>();
    /**
     * Relationships have no list counterpart and are reachable only through
     * getConditionalOrderRelationship.
     */
    private final Map<String, ClientConditionalOrderRelationship> conditionalOrderRelationshipsById = new HashMap<>();

    @Inject
    public ConditionalOrdersData(
            final ClientSession clientSession,
            final EventBus eventBus,
            final AppContext appContext,
            final NotificationManager notificationManager
    ) {

        this.clientSession = clientSession;
        this.eventBus = eventBus;
        this.appContext = appContext;
        this.notificationManager = notificationManager;

        // Registered in the constructor, so stream messages are handled from the moment the
        // singleton exists, even before init; streamed data always passes notify as true.
        clientSession.subscribe(TCMessage.MessageType.STREAMING_CONDITIONAL_ORDERS_DATA, new MessageHandler() {
            @Override
            public void onMessage(final TCMessage message) {
                processConditionalOrdersMessage(message.getStreamingConditionalOrdersData());
            }
        });
        clientSession.subscribe(TCMessage.MessageType.STREAMING_CONDITIONAL_ORDERS_PURGE, new MessageHandler() {
            @Override
            public void onMessage(final TCMessage message) {
                processConditionalOrderPurge(message.getStreamingConditionalOrdersPurge());
            }
        });
        clientSession.subscribe(TCMessage.MessageType.STREAMING_CONDITIONAL_ORDERS_CLEAR, new MessageHandler() {
            @Override
            public void onMessage(final TCMessage message) {
                processConditionalOrderClear();
            }
        });
    }

    /**
     * Must be called for the snapshot to be requested; the completion event is posted only from
     * here.
     */
    public void init() {

        Subject subject = SecurityUtils.getSubject();
        if (subject.isPermitted(ClientPermission.TRADE_ACCESS_CONDITIONAL_ORDERS)) {
            final TCMessage subscribeRequest = clientSession.prepareMessage(TCMessage.MessageType.STREAMING_CONDITIONAL_ORDERS_SUBSCRIBE_REQUEST).build();
            clientSession.sendRequest(subscribeRequest, new RequestResponseHandler() {
                @Override
                public void handleResponse(final TCMessage message) {
                    final TCStreamingConditionalOrdersSubscribeResponse response = message.getStreamingConditionalOrdersSubscribeResponse();

                    // Orders are applied before relationships, with notify false, so every event
                    // already in the snapshot is marked notified silently and never pops up later.
                    for (TCConditionalOrderData tcConditionalOrderData : response.getConditionalOrderDataList()) {
                        addOrUpdateConditionalOrder(tcConditionalOrderData, false);
                    }

                    for (TCConditionalOrderRelationshipData tcConditionalOrderRelationshipData : response.getConditionalOrderRelationshipDataList()) {
                        addOrUpdateConditionalOrderRelationship(tcConditionalOrderRelationshipData, false);
                    }

                    // Posted only after the whole snapshot has been applied to the list and maps.
                    eventBus.post(new ConditionalOrdersDataCompleteEvent());
                }
            });
        } else {
            // Without the permission, nothing is requested, but the completion event is still
            // posted, so it follows init in both branches.
            eventBus.post(new ConditionalOrdersDataCompleteEvent());
        }
    }

    /**
     * Returns the live list itself, so later additions, removals and clears made by this class
     * show up in it.
     */
    public ObservableList<ClientConditionalOrder> getConditionalOrders() {
        return conditionalOrders;
    }

    /**
     * Returns null for an unknown id.
     */
    public ClientConditionalOrderRelationship getConditionalOrderRelationship(String id) {
        return conditionalOrderRelationshipsById.get(id);
    }

    public ClientConditionalOrder getConditionalOrder(String id) {
        return conditionalOrdersById.get(id);
    }

    private void processConditionalOrdersMessage(TCStreamingConditionalOrdersData streamingConditionalOrdersData) {

        for (TCConditionalOrderData tcConditionalOrderData : streamingConditionalOrdersData.getConditionalOrderDataList()) {
            addOrUpdateConditionalOrder(tcConditionalOrderData, true);
        }

        for (TCConditionalOrderRelationshipData tcConditionalOrderRelationshipData : streamingConditionalOrdersData.getConditionalOrderRelationshipDataList()) {
            addOrUpdateConditionalOrderRelationship(tcConditionalOrderRelationshipData, true);
        }
    }

    /**
     * A new id creates the order, applies the data and registers it in both the map and the list;
     * a known id updates the existing object in place. Either way, all of the order's events are
     * then scanned.
     */
    private void addOrUpdateConditionalOrder(TCConditionalOrderData tcConditionalOrderData, boolean notify) {
        String id = tcConditionalOrderData.getId();
        ClientConditionalOrder conditionalOrder = conditionalOrdersById.get(id);
        if (conditionalOrder == null) {
            conditionalOrder = new ClientConditionalOrder(id);
            conditionalOrder.update(tcConditionalOrderData);

            conditionalOrdersById.put(id, conditionalOrder);
            conditionalOrders.add(conditionalOrder);
        } else {
            conditionalOrder.update(tcConditionalOrderData);

        }

        // Every event is rescanned on each update, and the notified flag stops repeats: with
        // events A (already notified) and B (new), only B can raise a notification, and then B is
        // flagged.
        for (ClientConditionalOrderEvent conditionalOrderEvent : conditionalOrder.getEvents()) {

            if (!conditionalOrderEvent.isNotified()) {
                if (notify && shouldNotifyEvent(conditionalOrderEvent)) {
                    notificationManager.showOrderNotification(HEADING, conditionalOrderEvent.getDescription(), conditionalOrderEvent.getId());
                }
                // Set even when notify is false or the filter rejects the event, so a skipped
                // event is never shown on a later update.
                conditionalOrderEvent.setNotified(true);
            }
        }
    }

    private void addOrUpdateConditionalOrderRelationship(TCConditionalOrderRelationshipData tcConditionalOrderRelationshipData, boolean notify) {
        String id = tcConditionalOrderRelationshipData.getId();
        ClientConditionalOrderRelationship conditionalOrderRelationship = conditionalOrderRelationshipsById.get(id);
        if (conditionalOrderRelationship == null) {
            conditionalOrderRelationship = new ClientConditionalOrderRelationship(id);
            conditionalOrderRelationship.update(tcConditionalOrderRelationshipData);

            conditionalOrderRelationshipsById.put(id, conditionalOrderRelationship);
        } else {
            conditionalOrderRelationship.update(tcConditionalOrderRelationshipData);
        }

        // The relationship's nested orders go through the same path with the same notify flag, so
        // they also enter the map and list.
        for (TCConditionalOrderData tcConditionalOrderData : tcConditionalOrderRelationshipData.getConditionalOrderList()) {
            addOrUpdateConditionalOrder(tcConditionalOrderData, notify);
        }
    }

    private void processConditionalOrderPurge(TCStreamingConditionalOrdersPurge streamingConditionalOrdersPurge) {

        // Copied into a set so that ids listed directly and ids gathered from purged relationships
        // are merged, and each order is removed once.
        Set<String> conditionalOrderIdsToPurge = new HashSet<>(streamingConditionalOrdersPurge.getConditionalOrderIdList());
        for (String conditionalOrderRelationshipId : streamingConditionalOrdersPurge.getConditionalOrderRelationshipIdList()) {
            final ClientConditionalOrderRelationship removed = conditionalOrderRelationshipsById.remove(conditionalOrderRelationshipId);
            if (removed != null) {
                removed.dispose();
                // Purging a relationship also purges its orders: purging relationship R holding
                // orders 1 and 2, plus order 3, removes orders 1, 2 and 3.
                conditionalOrderIdsToPurge.addAll(removed.getConditionalOrderIds());
            }
        }

        // Ids not currently held are ignored.
        for (String conditionalOrderId : conditionalOrderIdsToPurge) {
            final ClientConditionalOrder removed = conditionalOrdersById.remove(conditionalOrderId);
            if (removed != null) {
                conditionalOrders.remove(removed);
                removed.dispose();
            }
        }
    }

    private void processConditionalOrderClear() {
        // Both maps are disposed entry by entry before being cleared, so every held object is
        // disposed.
        conditionalOrders.clear();
        for (Map.Entry<String, ClientConditionalOrderRelationship> entry : conditionalOrderRelationshipsById.entrySet()) {
            entry.getValue().dispose();
        }

        for (Map.Entry<String, ClientConditionalOrder> entry : conditionalOrdersById.entrySet()) {
            entry.getValue().dispose();
        }

        conditionalOrderRelationshipsById.clear();
        conditionalOrdersById.clear();
    }

    /**
     * Operators and authorisers only see events whose user id equals their own, and an event with
     * no user id is hidden from them. For example, with current user 42, an event by 42 shows and
     * one by 17 does not. All other users see every event.
     */
    private boolean shouldNotifyEvent(ClientConditionalOrderEvent conditionalOrderEvent) {
        if (appContext.isOperator() || appContext.isAuthoriser()) {
            final int currentUserId = appContext.getUserId().getId();
            final Integer eventUserId = conditionalOrderEvent.getEventUserId();
            // The null check must come first, because comparing the Integer with an int unboxes
            // it.
            if (eventUserId != null && eventUserId == currentUserId) {
                return true;
            } else {
                // NOTE: If the event user id does not match the current user, do not show the message
                // to an operator or authoriser.
                return false;
            }
        } else {
            return true;
        }
    }
}
