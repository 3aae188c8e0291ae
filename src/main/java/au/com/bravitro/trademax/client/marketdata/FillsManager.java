/*
 * Shares one server-side fills subscription among many SubscriptionHandler objects and keeps the
 * latest fill for each fill id in fillsMap. The first subscribe sends a FILLS_REQUEST snapshot and
 * starts listening for FILLS_UPDATE pushes; handlers arriving before the response wait in
 * pendingHandlers. Pushes are split into new and updated fills by whether their id is already
 * stored, then passed to every registered handler. When the last registered handler leaves, the
 * manager sends FILLS_UNSUBSCRIBE_REQUEST, stops listening and clears the map, so a later
 * subscribe starts from a fresh snapshot.
 */
package au.com.bravitro.trademax.client.marketdata;

import au.com.bravitro.trademax.client.connect.ClientSession;
import au.com.bravitro.trademax.client.connect.MessageHandler;
import au.com.bravitro.trademax.client.connect.RequestResponseHandler;

import com.dionglobal.trademax.client.protocol.TCMessage;
import com.dionglobal.trademax.mdp.protocol.MDPExecutionReportFill;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;

@Singleton
public class FillsManager {

    private static final Logger logger = Logger.getLogger(FillsManager.class.getName());

    /**
     * The manager sets itself on a handler only when registering it, so remove() does nothing for
     * a handler still waiting for the snapshot or dropped after a failed one.
     */
    public abstract static class SubscriptionHandler {

        private FillsManager manager;

        void setManager(FillsManager manager) {
            this.manager = manager;
        }

        public abstract void onSubscribe(List<MDPExecutionReportFill> fills);
        public abstract void onNewFills(List<MDPExecutionReportFill> fills);
        public abstract void onFillsUpdated(List<MDPExecutionReportFill> fills);

        public void remove() {
            if (manager != null) {
                manager.unsubscribe(this);
            }
        }
    }

    /**
     * True from the first subscribe until a failed snapshot or the last unsubscribe; while true no
     * further snapshot request is sent.
     */
    private boolean subscribed = false;
    private final ClientSession clientSession;
    private final List<SubscriptionHandler> subscriptions = new ArrayList<SubscriptionHandler>();
    /**
     * Non-empty only while a snapshot request is outstanding, which is how subscribe tells
     * "waiting" apart from "snapshot already loaded".
     */
    private final List<SubscriptionHandler> pendingHandlers = new ArrayList<SubscriptionHandler>();
    private final ObservableMap<String,MDPExecutionReportFill> fillsMap = FXCollections.observableHashMap();

    private final MessageHandler fillsUpdateHandler = new MessageHandler() {
        @Override
        public void onMessage(TCMessage message) {
            List<MDPExecutionReportFill> pushedFills = message.getFillsUpdate().getFillsList();
            List<MDPExecutionReportFill> newFills = new ArrayList<MDPExecutionReportFill>();
            List<MDPExecutionReportFill> updatedFills = new ArrayList<MDPExecutionReportFill>();
            // Example: map holds A, push is [A, B]: updatedFills gets A, newFills gets B. A push
            // of [C, C] with C unknown puts the first C in newFills and the second in
            // updatedFills, because the put happens inside the loop.
            for (MDPExecutionReportFill pushedFill : pushedFills) {
                if (fillsMap.containsKey(pushedFill.getId())) {
                    updatedFills.add(pushedFill);
                } else {
                    newFills.add(pushedFill);
                }
                // The put comes after the containsKey check so each fill is classified by the map
                // as it stood before that fill.
                fillsMap.put(pushedFill.getId(), pushedFill);
            }
            // Every handler receives the same list instances, and empty lists are not delivered.
            if (!newFills.isEmpty()) {
                for (SubscriptionHandler subscription : subscriptions) {
                    subscription.onNewFills(newFills);
                }
            }
            if (!updatedFills.isEmpty()) {
                for (SubscriptionHandler subscription : subscriptions) {
                    subscription.onFillsUpdated(updatedFills);
                }
            }
        }
    };

    @Inject
    public FillsManager(ClientSession clientSession) {
        this.clientSession = clientSession;
    }

    public void subscribe(final SubscriptionHandler handler) {
        // Only the first handler sends the snapshot request. Handlers that subscribe before the
        // response arrives wait with it; they are registered only when a SUCCESS response arrives,
        // and on any other status they are never added.
        if (!subscribed) {
            // Set before sending so a subscribe made while the request is outstanding takes the
            // pending branch instead of sending a second request.
            subscribed = true;
            pendingHandlers.add(handler);
            TCMessage.Builder fillsRequest = clientSession.prepareMessage(TCMessage.MessageType.FILLS_REQUEST);
            clientSession.sendRequest(fillsRequest.build(), new RequestResponseHandler() {
                @Override
                public void handleResponse(TCMessage message) {
                    // Copying and clearing before any callback runs lets a subscribe made from
                    // inside onSubscribe go straight to registration instead of touching the list
                    // being iterated.
                    List<SubscriptionHandler> waiting = new ArrayList<SubscriptionHandler>(pendingHandlers);
                    pendingHandlers.clear();
                    if (message.getResponseStatus() == TCMessage.ResponseStatus.SUCCESS) {
                        // The snapshot is loaded before any waiting handler is told, so each sees
                        // the full set.
                        for (MDPExecutionReportFill mdpExecutionReportFill : message.getFillsResponse().getFillsList()) {
                            fillsMap.put(mdpExecutionReportFill.getId(), mdpExecutionReportFill);
                        }
                        for (SubscriptionHandler waitingHandler : waiting) {
                            onSubscribe(waitingHandler);
                        }
                    } else {
                        // Resetting the flag lets the next subscribe send a new snapshot request.
                        subscribed = false;
                        clientSession.unsubscribe(TCMessage.MessageType.FILLS_UPDATE, fillsUpdateHandler);
                        fillsMap.clear();
                    }
                }
            });
            // Pushes that arrive before the response are stored in fillsMap; snapshot entries with
            // the same id are then put over them.
            clientSession.subscribe(TCMessage.MessageType.FILLS_UPDATE, fillsUpdateHandler);
        } else if (!pendingHandlers.isEmpty()) {
            pendingHandlers.add(handler);
        } else {
            // Snapshot already loaded: register at once with the current contents.
            onSubscribe(handler);
        }
    }

    /**
     * Only registered handlers count; removing a pending or unknown handler returns false and
     * changes nothing.
     */
    public void unsubscribe(SubscriptionHandler handler) {
        boolean removed = subscriptions.remove(handler);
        if (removed && subscriptions.isEmpty()) {
            // The server request is sent only while subscribed; the local reset below happens
            // either way, and a failed response is only logged.
            if (subscribed) {
                TCMessage.Builder fillsUnsubscribe = clientSession.prepareMessage(TCMessage.MessageType.FILLS_UNSUBSCRIBE_REQUEST);
                clientSession.sendRequest(fillsUnsubscribe.build(), new RequestResponseHandler() {
                    @Override
                    public void handleResponse(TCMessage message) {
                        if (message.getResponseStatus() != TCMessage.ResponseStatus.SUCCESS) {
                            logger.log(Level.WARNING, new StringBuilder("Failed to unsubscribe from fills: ").append(message.getResponseStatusMessage()).toString());
                        }
                    }
                });
            }
            // Reset immediately rather than on the response, so a subscribe right after sends a
            // new snapshot request.
            subscribed = false;
            clientSession.unsubscribe(TCMessage.MessageType.FILLS_UPDATE, fillsUpdateHandler);
            fillsMap.clear();
        }
    }

    /**
     * The handler is added to subscriptions before its callback runs, so it can call remove() from
     * onSubscribe; it gets a copy of the values, unaffected by later map changes.
     */
    private void onSubscribe(SubscriptionHandler handler) {
        handler.setManager(this);
        subscriptions.add(handler);
        handler.onSubscribe(new ArrayList<MDPExecutionReportFill>(fillsMap.values()));
    }

}
