/*
 * Maintains, for each underlying instrument, a DerivativesChain of the derivative instrument ids
 * the server reports for it. When the base class calls doSubscribeAsync, a chain subscribe request
 * goes out for the underlying, and its response is turned into a DerivativesChain passed to the
 * inherited subscribed. Three push handlers, registered once in the constructor, then add or
 * remove ids on the chain held for an underlying; the update push picks add or remove from its
 * active flag. Unsubscribe sends its request and reports unsubscribed only when the server
 * answers, and the base class is given the TEN_SECONDS unsubscribe delay.
 */
package au.com.bravitro.trademax.client.marketdata.subscriptions;

import au.com.bravitro.trademax.client.connect.ClientSession;
import au.com.bravitro.trademax.client.connect.MessageHandler;
import au.com.bravitro.trademax.client.connect.RequestResponseHandler;
import au.com.bravitro.trademax.client.marketdata.DerivativesChain;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.support.subscription.DelayedUnsubscribeManager;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionManagerImpl;
import au.com.bravitro.trademax.client.support.subscription.UnsubscribeDelay;

import com.dionglobal.trademax.client.protocol.TCDerivativesChainInstrumentRemove;
import com.dionglobal.trademax.client.protocol.TCDerivativesChainInstrumentSet;
import com.dionglobal.trademax.client.protocol.TCDerivativesChainInstrumentUpdate;
import com.dionglobal.trademax.client.protocol.TCMessage;
import com.dionglobal.trademax.client.protocol.TCMessage.MessageType;
import com.dionglobal.trademax.mdp.protocol.MDPInstrumentId;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;

import org.softee.management.annotation.MBean;

@Singleton
@MBean
public class DerivativesChainSubscriptionManager extends SubscriptionManagerImpl<InstrumentId, DerivativesChain> {

    private ClientSession clientSession;

    @Inject
    public DerivativesChainSubscriptionManager(ClientSession clientSession, DelayedUnsubscribeManager delayedUnsubscribeManager) {
        super(delayedUnsubscribeManager);
        // The handlers live as long as the singleton and route each push by its underlying id to
        // the chain getData holds for it.
        this.clientSession = clientSession;

        /*
         * Set the handlers for the push messages
         */

        // TCDerivativesChainInstrumentSet
        clientSession.subscribe(MessageType.DERIVATIVE_CHAIN_SET_INSTRUMENT, new MessageHandler() {
            @Override
            public void onMessage(TCMessage message) {
                TCDerivativesChainInstrumentSet setMessage = message.getDerivativesChainInstrumentSet();
                InstrumentId underlyingInstrumentId = InstrumentId.fromPush(setMessage.getUnderlyingInstrumentId());
                // Both ids are converted with InstrumentId.fromPush, the same conversion used for
                // the subscribe response, so pushed ids and the chain's ids share one form.
                InstrumentId addedInstrumentId = InstrumentId.fromPush(setMessage.getInstrumentId());
                getData(underlyingInstrumentId).addInstrumentId(addedInstrumentId);
            }
        });

        // TCDerivativesChainInstrumentRemove
        clientSession.subscribe(MessageType.DERIVATIVE_CHAIN_REMOVE_INSTRUMENT, new MessageHandler() {
            @Override
            public void onMessage(TCMessage message) {
                TCDerivativesChainInstrumentRemove removeMessage = message.getDerivativesChainInstrumentRemove();
                InstrumentId underlyingInstrumentId = InstrumentId.fromPush(removeMessage.getUnderlyingInstrumentId());
                InstrumentId removedInstrumentId = InstrumentId.fromPush(removeMessage.getInstrumentId());
                // Same lookup as the set handler, but drops the id from the underlying's chain.
                getData(underlyingInstrumentId).removeInstrumentId(removedInstrumentId);
            }
        });

        // TCDerivativesChainInstrumentUpdate
        clientSession.subscribe(MessageType.DERIVATIVE_CHAIN_UPDATE_INSTRUMENT, new MessageHandler() {
            @Override
            public void onMessage(TCMessage message) {
                TCDerivativesChainInstrumentUpdate updateMessage = message.getDerivativesChainInstrumentUpdate();
                InstrumentId underlyingInstrumentId = InstrumentId.fromPush(updateMessage.getUnderlyingInstrumentId());
                InstrumentId updatedInstrumentId = InstrumentId.fromPush(updateMessage.getInstrumentId());
                // The active flag selects the action: true adds the id as a set push would, false
                // removes it as a remove push would.
                boolean newActive = updateMessage.getActive();

                if (newActive) {
                    getData(underlyingInstrumentId).addInstrumentId(updatedInstrumentId);
                } else {
                    getData(underlyingInstrumentId).removeInstrumentId(updatedInstrumentId);
                }
            }
        });
    }

    @Override
    protected UnsubscribeDelay getUnsubscribeDelay(InstrumentId key) {
        // The same delay for every underlying; the key is not consulted.
        return UnsubscribeDelay.TEN_SECONDS;
    }

    @Override
    protected void doSubscribeAsync(final InstrumentId key) {
        TCMessage.Builder subscribeRequest = clientSession.prepareMessage(MessageType.DERIVATIVES_CHAIN_SUBSCRIBE_REQUEST);
        // Only the underlying is sent, converted back to its push form with toPush.
        subscribeRequest.getDerivativesChainSubscribeRequestBuilder().setUnderlyingInstrumentId(key.toPush());
        clientSession.sendRequest(subscribeRequest.build(), new RequestResponseHandler() {
            @Override
            public void handleResponse(TCMessage message) {
                List<MDPInstrumentId> mdpInstrumentIds = message.getDerivativesChainSubscribeResponse().getDerivativeInstrumentIdsList();
                // Guava's Lists.transform returns a lazy view: each InstrumentId is made from its
                // MDP id when read, and made again on every read, and that view is what gets
                // passed on.
                List<InstrumentId> instrumentIds = Lists.transform(mdpInstrumentIds, new Function<MDPInstrumentId, InstrumentId>() {
                    @Override
                    public InstrumentId apply(MDPInstrumentId mdpInstrumentId) {
                        return InstrumentId.fromPush(mdpInstrumentId);
                    }
                });
                // The qualified this is needed because inside the anonymous handler a plain this
                // is the RequestResponseHandler.
                DerivativesChainSubscriptionManager.this.subscribed(key, new DerivativesChain(instrumentIds));
            }
        });
    }

    @Override
    protected void doUnsubscribeAsync(final InstrumentId key) {
        // Built the same way as the subscribe request, with only the message type and the
        // sub-builder changed.
        TCMessage.Builder subscribeRequest = clientSession.prepareMessage(MessageType.DERIVATIVES_CHAIN_UNSUBSCRIBE_REQUEST);
        subscribeRequest.getDerivativesChainUnsubscribeRequestBuilder().setUnderlyingInstrumentId(key.toPush());
        clientSession.sendRequest(subscribeRequest.build(), new RequestResponseHandler() {
            @Override
            public void handleResponse(TCMessage message) {
                // Reported only once the server replies to the unsubscribe; until then the base
                // class is not told.
                DerivativesChainSubscriptionManager.this.unsubscribed(key);
            }
        });
    }
}
