/*
 * Manages subscriptions to quotes keyed by RIC string, batching requests so that many subscribe or
 * unsubscribe calls become one server request. Each doSubscribeAsync or doUnsubscribeAsync call
 * adds the RIC to a pending set and schedules the matching runner through RunLater. A runner
 * drains its whole set into one request, and the response handler reports each RIC back to the
 * base manager. Pushed quote updates, received through a listener registered in the constructor,
 * are applied to the stored TRQuote for each RIC.
 */
package au.com.bravitro.trademax.client.marketdata.subscriptions;

import au.com.bravitro.trademax.client.connect.ClientSession;
import au.com.bravitro.trademax.client.connect.MessageHandler;
import au.com.bravitro.trademax.client.connect.RequestResponseHandler;
import au.com.bravitro.trademax.client.marketdata.data.TRQuote;
import au.com.bravitro.trademax.client.support.RunLater;
import au.com.bravitro.trademax.client.support.subscription.DelayedUnsubscribeManager;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionManagerImpl;
import au.com.bravitro.trademax.client.support.subscription.UnsubscribeDelay;

import com.dionglobal.trademax.client.protocol.TCMessage;
import com.dionglobal.trademax.client.protocol.TCTRQuoteSubscribeRequest;
import com.dionglobal.trademax.mdp.protocol.MDPTRQuote;
import com.google.common.base.Stopwatch;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.softee.management.annotation.MBean;

@Singleton
@MBean
public class TRQuotesSubscriptionManager extends SubscriptionManagerImpl<String, TRQuote> {

    private final Logger logger = Logger.getLogger(getClass().getName());
    private final ClientSession clientSession;
    /**
     * Pending RICs not yet sent; a set, so a RIC added twice before a flush is requested once.
     */
    private final Set<String> batchSubscribe = new HashSet<String>();
    private final Set<String> batchUnsubscribe = new HashSet<String>();

    /**
     * The first scheduled run sends everything queued so far; later runs from the same burst find
     * the set empty and send nothing.
     */
    private Runnable batchSubscribeRunner = new Runnable() {
        @Override
        public void run() {
            if (batchSubscribe.size() > 0) {
                // The pending set is copied then cleared, so RICs added while this request is in
                // flight go into the next batch instead.
                final Set<String> work = new HashSet<String>();
                work.addAll(batchSubscribe);
                batchSubscribe.clear();
                final TCMessage.Builder request = clientSession.prepareMessage(TCMessage.MessageType.TR_QUOTE_SUBSCRIBE_REQUEST);
                final TCTRQuoteSubscribeRequest.Builder subscribeBuilder = request.getTrQuoteSubscribeRequestBuilder();
                subscribeBuilder.addAllRics(work);
                final Stopwatch stopwatch = Stopwatch.createStarted();
                clientSession.sendRequest(request.build(), new RequestResponseHandler() {
                    @Override
                    public void handleResponse(final TCMessage message) {
                        long durationMillis = stopwatch.stop().elapsed(TimeUnit.MILLISECONDS);
                        if (logger.isLoggable(Level.FINE)) {
                            logger.fine("Subscribe of " + work.size() + " quotes took [" + durationMillis + "] ms");
                        }


                        // Each returned RIC is removed from the work set, leaving only the RICs
                        // the server did not answer.
                        for (MDPTRQuote mdptrQuote : message.getTrQuoteSubscribeResponse().getQuotesList()) {
                            TRQuote quote = new TRQuote(mdptrQuote.getRic());
                            quote.updateFromPush(mdptrQuote);
                            subscribed(mdptrQuote.getRic(), quote);
                            work.remove(mdptrQuote.getRic());
                        }
                        // Example: requesting A, B and C with quotes returned for A and C leaves
                        // B, which is logged and subscribed with a bare TRQuote so every requested
                        // RIC still gets a subscribed call.
                        if (!work.isEmpty()) {
                            logger.warning("Did not receive ALL TRQuotes requested:");
                            for (String ric : work) {
                                logger.warning(("No priceData received for RIC=" + ric));
                                TRQuote doaQuote = new TRQuote(ric);
                                subscribed(ric, doaQuote);
                            }

                            return;
                        }
                    }
                });
            }

        }
    };

    /**
     * Same drain-and-clear batching as subscribing, for RICs whose release is due.
     */
    private Runnable batchUnsubscribeRunner = new Runnable() {

        @Override
        public void run() {
            if (batchUnsubscribe.size() > 0) {
                final Set<String> work = new HashSet<String>();
                work.addAll(batchUnsubscribe);
                batchUnsubscribe.clear();
                final TCMessage.Builder request = clientSession.prepareMessage(TCMessage.MessageType.TR_QUOTE_UNSUBSCRIBE_REQUEST);
                request.getTrQuoteUnsubscribeRequestBuilder().addAllRics(work);
                clientSession.sendRequest(request.build(), new RequestResponseHandler() {
                    @Override
                    public void handleResponse(final TCMessage message) {
                        // Each RIC in the batch is released only after the server acknowledges the
                        // whole unsubscribe request.
                        for (String ric : work) {
                            unsubscribed(ric);
                        }
                    }
                });
            }
        }
    };

    @Inject
    public TRQuotesSubscriptionManager(final ClientSession clientSession, final DelayedUnsubscribeManager delayedUnsubscribeManager) {
        super(delayedUnsubscribeManager);
        this.clientSession = clientSession;

        this.clientSession.subscribe(TCMessage.MessageType.TR_QUOTE_UPDATE, new MessageHandler() {

            @Override
            public void onMessage(final TCMessage message) {
                for (MDPTRQuote mdptrQuote : message.getTrQuoteUpdate().getQuotesList()) {
                    updateQuote(mdptrQuote);
                }
            }
        });
    }

    @Override
    protected UnsubscribeDelay getUnsubscribeDelay(final String ric) {
        // A released RIC stays subscribed for ten seconds, so a quick resubscribe avoids a new
        // server round trip.
        return UnsubscribeDelay.TEN_SECONDS;
    }

    private void updateQuote(MDPTRQuote update) {
        // Applies the push to the TRQuote stored for that RIC, so holders of that object see the
        // change.
        getData(update.getRic()).updateFromPush(update);
    }

    @Override
    public void doSubscribeAsync(final String ric) {
        batchSubscribe.add(ric);
        RunLater.runLater(batchSubscribeRunner);
    }

    @Override
    public void doUnsubscribeAsync(final String ric) {
        batchUnsubscribe.add(ric);
        RunLater.runLater(batchUnsubscribeRunner);
    }

}
