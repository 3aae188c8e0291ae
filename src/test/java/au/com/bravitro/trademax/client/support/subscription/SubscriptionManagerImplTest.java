/*
 * Checks that subscribers to one key share one server subscription that outlives a quick leave and
 * return. IndicesSubscriptionManager runs over a RecordingSession, which sends nothing and only
 * records each request's type and response handler in order. The test answers the first recorded
 * handler itself to deliver data. It then counts what reached each subscriber's list and how many
 * requests the session saw.
 */
package au.com.bravitro.trademax.client.support.subscription;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import au.com.bravitro.trademax.client.connect.ClientSession;
import au.com.bravitro.trademax.client.connect.MessageHandler;
import au.com.bravitro.trademax.client.connect.MessageProcessor;
import au.com.bravitro.trademax.client.connect.RequestResponseHandler;
import au.com.bravitro.trademax.client.marketdata.data.IndexDataCollection;
import au.com.bravitro.trademax.client.marketdata.subscriptions.IndicesSubscriptionManager;

import com.dionglobal.trademax.client.protocol.TCMessage;
import com.dionglobal.trademax.client.protocol.TCMessage.MessageType;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Subscribers of one key share one server subscription, which outlives a quick leave and return.
 */
class SubscriptionManagerImplTest {

    /** Records the requests sent, keeping their response handlers for the test to answer. */
    private static final class RecordingSession implements ClientSession {
        /**
         * Both lists grow together in sendRequest, so handlers.get(i) answers the request recorded
         * at sent.get(i).
         */
        final List<MessageType> sent = new ArrayList<>();
        final List<RequestResponseHandler> handlers = new ArrayList<>();

        @Override
        public TCMessage.Builder prepareMessage(MessageType messageType) {
            // Only the message type is set on a new builder; the manager fills in anything else it
            // needs.
            return TCMessage.newBuilder().setMessageType(messageType);
        }

        @Override
        public void sendRequest(TCMessage tcMessage, RequestResponseHandler responseHandler) {
            sent.add(tcMessage.getMessageType());
            handlers.add(responseHandler);
        }

        /**
         * Push messages never arrive in this test, so subscribing and unsubscribing to them
         * records nothing.
         */
        @Override
        public void subscribe(MessageType messageType, MessageHandler messageHandler) {
        }

        @Override
        public void unsubscribe(MessageType messageType, MessageHandler messageHandler) {
        }

        /**
         * Throws so that a manager sending through this overload fails the test instead of leaving
         * no handler to answer.
         */
        @Override
        public void sendRequest(TCMessage tcMessage, MessageProcessor responseHandler) {
            throw new UnsupportedOperationException();
        }
    }

    @Test
    void subscribersShareOneSubscriptionThatSurvivesAQuickReturn() {
        RecordingSession session = new RecordingSession();
        // The DelayedUnsubscribeManager is what is expected to keep the server subscription alive
        // after the last subscriber leaves, which the final steps rely on.
        IndicesSubscriptionManager manager = new IndicesSubscriptionManager(session, new DelayedUnsubscribeManager());
        List<IndexDataCollection> first = new ArrayList<>();
        List<IndexDataCollection> second = new ArrayList<>();

        SubscriptionHandle a = manager.subscribe(null, (key, data) -> first.add(data));
        SubscriptionHandle b = manager.subscribe(null, (key, data) -> second.add(data));
        // Only one request, though two subscribed: the second subscriber joins the subscription
        // the first one opened.
        assertEquals(List.of(MessageType.INDICES_SUBSCRIBE_REQUEST), session.sent);

        // Until this response is handled, neither list holds anything.
        session.handlers.get(0).handleResponse(TCMessage.newBuilder().setMessageType(MessageType.INDICES_SUBSCRIBE_REQUEST).build());
        assertEquals(1, first.size());
        // assertSame shows that both subscribers got the very same data object, not two equal
        // copies.
        assertSame(first.get(0), second.get(0));

        // Both leave; within the unsubscribe delay a new subscriber gets the data at once, and
        // nothing more goes to the server.
        a.unsubscribe();
        b.unsubscribe();
        List<IndexDataCollection> third = new ArrayList<>();
        manager.subscribe(null, (key, data) -> third.add(data));
        // The third subscriber is served at once, inside subscribe, from the data already held,
        // with no response to wait for.
        assertSame(first.get(0), third.get(0));
        assertEquals(List.of(MessageType.INDICES_SUBSCRIBE_REQUEST), session.sent);
    }
}
