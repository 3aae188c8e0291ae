/*
 * Subscribes to instruments on the Trade Max platform by instrument id, batching subscribe and
 * unsubscribe requests and applying pushed instrument changes to the Instrument objects already
 * held. doSubscribeAsync and doUnsubscribeAsync only queue ids into batch sets and hand a runner
 * to RunLater. Each runner drains its set into one request and, when the response arrives, reports
 * each id to the base class through subscribed or unsubscribed. INSTRUMENT_SUBSCRIPTION_UPDATE
 * pushes, registered for in the constructor, then update those held instances in place through
 * getData.
 */
package au.com.bravitro.trademax.client.marketdata.subscriptions;

import au.com.bravitro.trademax.client.connect.ClientSession;
import au.com.bravitro.trademax.client.connect.MessageHandler;
import au.com.bravitro.trademax.client.connect.RequestResponseHandler;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.support.RunLater;
import au.com.bravitro.trademax.client.support.subscription.DelayedUnsubscribeManager;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionManagerImpl;
import au.com.bravitro.trademax.client.support.subscription.UnsubscribeDelay;

import com.dionglobal.trademax.client.protocol.TCInstrumentSubscribeRequest;
import com.dionglobal.trademax.client.protocol.TCInstrumentUnsubscribeRequest;
import com.dionglobal.trademax.client.protocol.TCInstruments;
import com.dionglobal.trademax.client.protocol.TCMessage;
import com.dionglobal.trademax.mdp.protocol.MDPInstrument;
import com.google.common.base.Stopwatch;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.softee.management.annotation.MBean;

/**
 * Subscribes for Instruments on the Trade Max platform
 */
@Singleton
@MBean
public class InstrumentSubscriptionManager extends SubscriptionManagerImpl<InstrumentId, Instrument> {

    private final Logger logger = Logger.getLogger(getClass().getName());

    private final ClientSession clientSession;
    private final MarketData marketData;
    /**
     * Ids waiting for the next subscribe request; the set is emptied each time the subscribe
     * runner sends them.
     */
    private final Set<InstrumentId> batchSubscribe = new HashSet<>();
    private final Set<InstrumentId> batchUnsubscribe = new HashSet<>();

    private final Runnable batchSubscribeRunner = new Runnable() {
        @Override
        public void run() {
            // When an earlier run has already drained the set, this run sends nothing.
            if (batchSubscribe.size() > 0) {
                // Copying and then clearing means ids queued after this point go into the next
                // batch, while this batch's ids stay reachable from the response handler.
                final Set<InstrumentId> work = new HashSet<>();
                work.addAll(batchSubscribe);
                batchSubscribe.clear();

                TCMessage.Builder request = clientSession.prepareMessage(TCMessage.MessageType.INSTRUMENT_SUBSCRIBE_REQUEST);
                TCInstrumentSubscribeRequest.Builder subscribeBuilder = request.getInstrumentSubscribeRequestBuilder();
                for (InstrumentId instrumentId : work) {
                    subscribeBuilder.addInstrumentIdBuilder().setId(instrumentId.getId());
                }
                // Started just before sending, so the FINE log reports the round-trip time of this
                // batch only.
                final Stopwatch stopwatch = Stopwatch.createStarted();
                clientSession.sendRequest(request.build(), new RequestResponseHandler() {
                    @Override
                    public void handleResponse(TCMessage message) {
                        long durationMillis = stopwatch.stop().elapsed(TimeUnit.MILLISECONDS);
                        if (logger.isLoggable(Level.FINE)) {
                            logger.fine("Subscribe of " + work.size() + " instruments took [" + durationMillis + "] ms");
                        }
                        List<MDPInstrument> instrumentsList = message.getInstrumentSubscribeResponse().getInstrumentsList();
                        for (MDPInstrument pushInstrument : instrumentsList) {
                            InstrumentId instrumentId = InstrumentId.fromPush(pushInstrument.getInstrumentId());
                            subscribed(instrumentId, new Instrument(pushInstrument, marketData));
                            // Removing each returned id leaves only the requested ids that the
                            // response did not include. The removal depends on fromPush producing
                            // an id equal to the queued one.
                            work.remove(instrumentId);
                        }
                        if (!work.isEmpty()) {
                            logger.warning("Did not receive all instruments requested:");
                            for (InstrumentId instrumentId : work) {
                                logger.warning("No instrument received for instrumentId=" + instrumentId);
                                // Each missing id still completes its subscription with an
                                // Instrument built from the id alone, so every requested id is
                                // reported to the base class.
                                subscribed(instrumentId, new Instrument(instrumentId, marketData));
                            }
                        }
                    }
                });
            }
        }
    };

    private final Runnable batchUnsubscribeRunner = new Runnable() {
        @Override
        public void run() {
            if (batchUnsubscribe.size() > 0) {
                final Set<InstrumentId> work = new HashSet<>();
                work.addAll(batchUnsubscribe);
                batchUnsubscribe.clear();

                TCMessage.Builder request = clientSession.prepareMessage(TCMessage.MessageType.INSTRUMENT_UNSUBSCRIBE_REQUEST);
                TCInstrumentUnsubscribeRequest.Builder unsubscribeBuilder = request.getInstrumentUnsubscribeRequestBuilder();
                for (InstrumentId instrumentId : work) {
                    unsubscribeBuilder.addInstrumentIdBuilder().setId(instrumentId.getId());
                }
                clientSession.sendRequest(request.build(), new RequestResponseHandler() {
                    @Override
                    public void handleResponse(TCMessage message) {
                        // The response content is not read; every id in the batch is reported
                        // unsubscribed once any response arrives.
                        for (InstrumentId instrumentId : work) {
                            unsubscribed(instrumentId);
                        }
                    }
                });
            }
        }
    };

    @Inject
    public InstrumentSubscriptionManager(ClientSession clientSession, MarketData marketData, DelayedUnsubscribeManager delayedUnsubscribeManager) {
        super(delayedUnsubscribeManager);
        this.clientSession = clientSession;
        this.marketData = marketData;
        this.clientSession.subscribe(TCMessage.MessageType.INSTRUMENT_SUBSCRIPTION_UPDATE, new MessageHandler() {
            @Override
            public void onMessage(TCMessage message) {
                TCInstruments instruments = message.getInstruments();
                // SET and UPDATE are handled the same way, by updating held instances in place;
                // every other change type is ignored.
                switch (instruments.getChangeType()) {
                    case SET:
                    case UPDATE:
                        updateInstruments(instruments);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    protected UnsubscribeDelay getUnsubscribeDelay(InstrumentId key) {
        return UnsubscribeDelay.THIRTY_SECONDS;
    }

    private void updateInstruments(TCInstruments instruments) {
        for (MDPInstrument pushInstrument : instruments.getInstrumentsList()) {
            InstrumentId instrumentId = InstrumentId.fromPush(pushInstrument.getInstrumentId());
            // The instance held for this id is updated in place rather than replaced, so anyone
            // holding that Instrument sees the change. An id with no held Instrument, for example
            // one not yet subscribed, is logged and its update is dropped.
            Instrument instrument = getData(instrumentId);
            if (instrument != null) {
                instrument.updateFromPush(pushInstrument);
            } else {
                logger.warning("There is no instrument to update");
            }
        }
    }

    @Override
    public void doSubscribeAsync(InstrumentId key) {
        // Ids queued before the runner next runs go out together in one request; because this is a
        // set, queuing the same id again adds nothing.
        batchSubscribe.add(key);
        RunLater.runLater(batchSubscribeRunner);
    }

    @Override
    public void doUnsubscribeAsync(InstrumentId key) {
        // Unsubscribes are batched the same way, through their own set and runner, separately from
        // subscribes.
        batchUnsubscribe.add(key);
        RunLater.runLater(batchUnsubscribeRunner);
    }
}
