/*
 * Shares one ASX futures feed among any number of callers. Each subscribe call returns a handle
 * onto the same observable list; the first live handle sends the subscribe request and releasing
 * the last sends the unsubscribe request, both with empty response callbacks. Update pushes are
 * merged into the list by symbol, updating a matching row or appending a new one. A failure push
 * schedules a resubscribe ten seconds later, run on the platform executor and skipped if no
 * handles remain by then.
 */
package au.com.bravitro.trademax.client.marketdata.subscriptions;

import au.com.bravitro.trademax.client.connect.ClientSession;
import au.com.bravitro.trademax.client.marketdata.data.AsxFutureData;

import com.dionglobal.trademax.client.protocol.TCFutureData;
import com.dionglobal.trademax.client.protocol.TCMessage;
import com.dionglobal.trademax.client.protocol.TCMessage.MessageType;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

@Singleton
public class AsxFuturesSubscriptionManager {
    private static final Logger logger = Logger.getLogger(AsxFuturesSubscriptionManager.class.getName());

    private final ClientSession clientSession;
    private final ScheduledExecutorService scheduledExecutorService;
    /**
     * The one list returned by every handle; rows are added or updated here but never removed, so
     * rows stay after the last unsubscribe.
     */
    private final ObservableList<AsxFutureData> futuresData = FXCollections.observableArrayList();
    /**
     * Live handles; the count drives the requests: going from zero to one sends subscribe,
     * dropping back to zero sends unsubscribe.
     */
    private final List<SubscriptionHandle> subscriptions = new ArrayList<>();
    private final Executor platformExecutor;

    @Inject
    protected AsxFuturesSubscriptionManager(final ClientSession clientSession, final ScheduledExecutorService scheduledExecutorService, final Executor platformExecutor) {
        this.clientSession = clientSession;
        this.scheduledExecutorService = scheduledExecutorService;
        this.platformExecutor = platformExecutor;

        // Registered once at construction, so pushes are handled for the singleton's whole life
        // whether or not anyone has subscribed.
        this.clientSession.subscribe(MessageType.FUTURES_SUBSCRIPTION_UPDATE, this::handleUpdate);
        this.clientSession.subscribe(MessageType.FUTURES_SUBSCRIPTION_FAILURE, this::handleFailure);
    }

    private void handleUpdate(final TCMessage message) {
        final List<TCFutureData> updates = message.getFuturesDataUpdate().getFutureDataList();
        for (final TCFutureData update : updates) {
            // An AtomicBoolean because the lambda below cannot assign a local variable; it only
            // records whether a row with this symbol already exists.
            final AtomicBoolean found = new AtomicBoolean(false);

            // Find the existing value or create a new one
            futuresData.stream()
                    .filter(asxFutureData -> asxFutureData.getSymbol().equals(update.getSymbol()))
                    .findFirst().ifPresent(asxFutureData -> {
                asxFutureData.updateFromTCFutureData(update);
                found.set(true);
            });

            // New symbol: the row is created from symbol and description, then gets the same
            // update so its fields match those of an updated existing row.
            if (!found.get()) {
                final AsxFutureData newItem = new AsxFutureData(update.getSymbol(), update.getDescription());
                newItem.updateFromTCFutureData(update);
                futuresData.add(newItem);
            }
        }
    }

    private void handleFailure(final TCMessage message) {
        logger.info("Subscription failed, scheduling retry in 10 seconds");
        scheduledExecutorService.schedule(new Runnable() {
            @Override
            public void run() {
                // The scheduler thread only hands the retry to platformExecutor; the handle count
                // check and the request both run there.
                platformExecutor.execute(() -> {
                    // Resubscribes only if some handle is still live; if all were released during
                    // the wait, nothing is sent. A further failure push schedules another retry.
                    if (subscriptions.size() > 0) {
                        clientSession.sendRequest(clientSession.prepareMessage(MessageType.FUTURES_SUBSCRIBE_REQUEST).build(), (message) -> {
                        });
                    }
                });
            }
        }, 10, TimeUnit.SECONDS);
    }

    public SubscriptionHandle subscribe() {
        final SubscriptionHandle subscriptionHandle = new SubscriptionHandle() {
            @Override
            public ObservableList<AsxFutureData> getData() {
                return futuresData;
            }

            @Override
            public void unsubscribe() {
                // Removal is by identity, since the anonymous handle keeps Object's equals; a
                // second call finds nothing to remove, and if the list is then empty the
                // unsubscribe request is sent again.
                subscriptions.remove(this);

                if (subscriptions.size() == 0) {
                    clientSession.sendRequest(clientSession.prepareMessage(MessageType.FUTURES_UNSUBSCRIBE_REQUEST).build(), (message) -> {
                    });
                }
            }
        };
        subscriptions.add(subscriptionHandle);
        // Only the step from zero to one handle sends the request; later subscribers share the
        // running feed and the rows already in futuresData.
        if (subscriptions.size() == 1) {
            clientSession.sendRequest(clientSession.prepareMessage(MessageType.FUTURES_SUBSCRIBE_REQUEST).build(), (message) -> {
            });
        }

        return subscriptionHandle;
    }

    /**
     * What a caller holds: getData gives the shared list and unsubscribe gives back this caller's
     * share of the feed.
     */
    public interface SubscriptionHandle {
        ObservableList<AsxFutureData> getData();

        void unsubscribe();
    }
}
