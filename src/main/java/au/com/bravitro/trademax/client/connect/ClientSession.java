package au.com.bravitro.trademax.client.connect;

import com.dionglobal.trademax.client.protocol.TCMessage;

/**
 * A ClientSession represents an interaction between a TradeMax client and TradeMax server instance. 
 *
 */
public interface ClientSession {

    /**
     * Prepare the TCMessageBuilder for the supplied MessageType.
     * @param messageType   The MessageType to prepare a TCMessageBuilder for.
     * @return              A TCMessageBuilder.
     */
    TCMessage.Builder prepareMessage(TCMessage.MessageType messageType);

    /**
     * Send the request TCMessage to TradeMax and attach the supplied responseHandler to any responses.
     * @param tcMessage         The TCMessage request to send to TradeMax.
     * @param responseHandler   The RequestResponseHandler to use to handle the response(s) if required.
     */
    void sendRequest(TCMessage tcMessage, RequestResponseHandler responseHandler);

    /**
     * Subscribe to periodic messages from TradeMax of the supplied messageType.
     * @param messageType   The TCMessage.MessageType to subscribe to.
     * @param messageHandler The MessageHandler to use to process the subscription responses.
     */
    void subscribe(TCMessage.MessageType messageType, MessageHandler messageHandler);

    /**
     * Unsubscribe to periodic messages from TradeMax of the supplied messageType.
     * @param messageType   The TCMessage.MessageType to unsubscribe.
     * @param messageHandler The MessageHandler to unsubscribe.
     */
    void unsubscribe(TCMessage.MessageType messageType, MessageHandler messageHandler);

    /**
     * Send the request TCMessage to TradeMax and attach the supplied responseHandler to any responses.
     * @param tcMessage         The TCMessage request to send to TradeMax.
     * @param responseHandler   The MessageProcessor to use to handle the response(s) if required.
     */
    void sendRequest(TCMessage tcMessage, MessageProcessor responseHandler);
}
