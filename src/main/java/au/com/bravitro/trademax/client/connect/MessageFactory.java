/*
 * Wraps ClientSession.prepareMessage once per subscription message type, so callers get a started
 * builder without naming the MessageType themselves. Every call goes back to the session for the
 * builder it returns; this class keeps none of them and sends nothing.
 */
package au.com.bravitro.trademax.client.connect;

import com.dionglobal.trademax.client.protocol.TCMessage;
import com.dionglobal.trademax.client.protocol.TCMessage.MessageType;
import com.google.inject.Inject;

/**
 * Starts the market data subscription requests: each method gives a message of its type with a new
 * request id (see {@link ClientSession#prepareMessage}), for the caller to fill in and send.
 */
public class MessageFactory {

    /**
     * The only state; each method delegates to it, so any request id or other setup on the builder
     * comes from the session.
     */
    private final ClientSession clientSession;

    @Inject
    public MessageFactory(final ClientSession clientSession) {
        this.clientSession = clientSession;
    }

    public TCMessage.Builder asxOrdersSubscribeRequest() {
        return clientSession.prepareMessage(MessageType.ASX_ORDERS_SUBSCRIBE_REQUEST);
    }

    public TCMessage.Builder corporateActionsSubscribeRequest() {
        return clientSession.prepareMessage(MessageType.CORPORATE_ACTIONS_SUBSCRIBE_REQUEST);
    }

    public TCMessage.Builder dealDataSubscribeRequest() {
        return clientSession.prepareMessage(MessageType.DEAL_DATA_SUBSCRIBE_REQUEST);
    }

    /**
     * Unsubscribe builders are offered here only for deal data, depth data and market movers; the
     * other three types have a subscribe builder alone.
     */
    public TCMessage.Builder dealDataUnsubscribeRequest() {
        return clientSession.prepareMessage(MessageType.DEAL_DATA_UNSUBSCRIBE_REQUEST);
    }

    public TCMessage.Builder depthDataSubscribeRequest() {
        return clientSession.prepareMessage(MessageType.DEPTH_DATA_SUBSCRIBE_REQUEST);
    }

    public TCMessage.Builder depthDataUnsubscribeRequest() {
        return clientSession.prepareMessage(MessageType.DEPTH_DATA_UNSUBSCRIBE_REQUEST);
    }

    public TCMessage.Builder equilibriumPricesSubscribeRequest() {
        return clientSession.prepareMessage(MessageType.EQUILIBRIUM_PRICES_SUBSCRIBE_REQUEST);
    }

    public TCMessage.Builder marketMoversSubscribeRequest() {
        return clientSession.prepareMessage(MessageType.MARKET_MOVERS_SUBSCRIBE_REQUEST);
    }

    public TCMessage.Builder marketMoversUnsubscribeRequest() {
        return clientSession.prepareMessage(MessageType.MARKET_MOVERS_UNSUBSCRIBE_REQUEST);
    }
}
