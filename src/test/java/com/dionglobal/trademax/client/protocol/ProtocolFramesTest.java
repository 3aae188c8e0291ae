/*
 * These tests exercise the client's message framing without a socket. An EmbeddedChannel places
 * the varint length and protobuf codecs in front of ClientHandler, so a request the handler sends
 * comes out as an outbound ByteBuf, and bytes written inbound reach the handler as decoded
 * TCMessages. serverReads and serverWrites play the server's side by parsing and writing the
 * delimited form directly. One test matches a reply to its request by id and decodes the dates,
 * enum and decimal through the client's consumer classes. The other checks that a push with no
 * response id reaches the subscriber for its message type.
 */
package com.dionglobal.trademax.client.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import au.com.bravitro.trademax.client.conditional.ClientAttributeValue;
import au.com.bravitro.trademax.client.conditional.ClientConditionalOrderEvent;
import au.com.bravitro.trademax.client.connect.ClientHandler;
import au.com.bravitro.trademax.client.orders.RegulatoryData;

import com.dionglobal.trademax.client.protocol.TCMessage.MessageType;
import com.dionglobal.trademax.client.protocol.TCMessage.ResponseStatus;
import com.dionglobal.trademax.mdp.protocol.DTCapacityOfParticipantType;
import com.dionglobal.trademax.mdp.protocol.DTRegulatoryData;
import com.dionglobal.trademax.mdp.protocol.DTSide;
import com.dionglobal.trademax.mdp.protocol.MDPASXMarketOrder;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;

/**
 * TCMessage frames built as the client builds them travel as length-prefixed bytes through the
 * client's ClientHandler, and the replies are read back by the client's own consumers.
 */
class ProtocolFramesTest {

    /**
     * The test reads the callback's reference right after writeInbound returns, which relies on
     * this executor running each task at once on the calling thread.
     */
    private final ClientHandler handler = new ClientHandler(Runnable::run);

    /**
     * Inbound bytes pass the frame decoder and then the protobuf decoder before reaching the
     * handler. Outbound messages run through the pipeline in reverse, so they are encoded first
     * and then prefixed with a varint length, the same form as writeDelimitedTo.
     */
    private final EmbeddedChannel channel = new EmbeddedChannel(new ProtobufVarint32FrameDecoder(),
            new ProtobufDecoder(TCMessage.getDefaultInstance()), new ProtobufVarint32LengthFieldPrepender(),
            new ProtobufEncoder(), handler);

    /** What the server reads: the frame the client wrote. */
    private TCMessage serverReads() throws IOException {
        // readOutbound gives the next frame the handler wrote, or null if it wrote nothing.
        final ByteBuf frame = channel.readOutbound();
        try {
            // parseDelimitedFrom reads the varint length and then exactly that many bytes as the
            // message.
            return TCMessage.parseDelimitedFrom(new ByteBufInputStream(frame));
        } finally {
            // The frame is a reference-counted buffer, so it is released here even when parsing
            // throws.
            frame.release();
        }
    }

    /** What the server writes: a length-prefixed frame arriving at the client. */
    private void serverWrites(final TCMessage message) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // writeDelimitedTo puts the varint length before the body, which is the form the frame
        // decoder expects.
        message.writeDelimitedTo(bytes);
        channel.writeInbound(Unpooled.wrappedBuffer(bytes.toByteArray()));
    }

    @Test
    void requestAndResponseMeetByRequestIdAndDecodeThroughTheConsumers() throws IOException {
        // The 123 milliseconds check that encodeDate and decodeDate keep millisecond precision.
        final Date from = new Date(1_700_000_000_123L);
        final AtomicReference<TCMessage> answered = new AtomicReference<>();
        // prepareMessage gives the message a request id, and sendRequest keeps answered::set as
        // the callback for that id.
        handler.sendRequest(handler.prepareMessage(MessageType.CONDITIONAL_ORDER_HISTORY_REQUEST)
                .setConditionalOrderHistoryRequest(TCConditionalOrderHistoryRequest.newBuilder()
                        .setSide(DTSide.BUY)
                        .setFromDate(DataTypeUtils.encodeDate(from))
                        .setToDate(DataTypeUtils.encodeDate(null))
                        .setMaxResults(500))
                .build(), answered::set);

        final TCMessage request = serverReads();
        assertEquals(MessageType.CONDITIONAL_ORDER_HISTORY_REQUEST, request.getMessageType());
        final TCConditionalOrderHistoryRequest history = request.getConditionalOrderHistoryRequest();
        assertEquals(DTSide.BUY, history.getSide());
        assertEquals(from, DataTypeUtils.decodeDate(history.getFromDate()));
        assertNull(DataTypeUtils.decodeDate(history.getToDate()));

        final Date triggered = new Date(1_700_000_500_000L);
        serverWrites(TCMessage.newBuilder()
                .setMessageType(request.getMessageType())
                .setResponseId(request.getRequestId())
                .setResponseStatus(ResponseStatus.SUCCESS)
                .setConditionalOrderHistoryResponse(TCConditionalOrderHistoryResponse.newBuilder()
                        .addConditionalOrder(TCConditionalOrderData.newBuilder()
                                .setId("co-1")
                                .addEvent(TCConditionalOrderEventData.newBuilder()
                                        .setId("ev-1")
                                        .setEventType(TCConditionalOrderEventType.COE_EVENT_TYPE_TRIGGER)
                                        .setEventTimestamp(DataTypeUtils.encodeDate(triggered))
                                        .setEventUserId(7))
                                .setOrderInstructionNewParams(TCOrderInstructionNewParamsData.newBuilder()
                                        .addInstructionAttributeValue(TCAttributeValue.newBuilder()
                                                .setAttributeKeyName("INSTINET_I_WOULD_PRICE")
                                                .setNumberValue(DataTypeUtils.encodeBigDecimal(new BigDecimal("-1234.5600")))))))
                .build());

        // The callback has already run, so the reference holds the reply without any waiting.
        final TCMessage response = answered.get();
        assertEquals(ResponseStatus.SUCCESS, response.getResponseStatus());
        final TCConditionalOrderData order = response.getConditionalOrderHistoryResponse().getConditionalOrder(0);
        final ClientConditionalOrderEvent event = new ClientConditionalOrderEvent(order.getEvent(0));
        assertEquals(ClientConditionalOrderEvent.ConditionalOrderEventType.TRIGGER, event.getEventType());
        assertEquals(triggered, event.getEventTimestamp());
        assertEquals(Integer.valueOf(7), event.getEventUserId());
        // The event sent no description, and the consumer gives null rather than an empty string.
        assertNull(event.getDescription());
        final ClientAttributeValue attribute = new ClientAttributeValue(
                order.getOrderInstructionNewParams().getInstructionAttributeValue(0));
        assertEquals(new BigDecimal("-1234.5600"), attribute.getNumberValue());
        // Timestamp and boolean values that were never set come back as null rather than as
        // defaults.
        assertNull(attribute.getTimestampValue());
        assertNull(attribute.getBooleanValue());
    }

    @Test
    void pushWithoutResponseIdGoesToTheSubscribersOfItsType() throws IOException {
        final AtomicReference<TCMessage> pushed = new AtomicReference<>();
        // Subscribers are keyed by message type.
        handler.subscribe(MessageType.ASX_MARKET_ORDERS_DATA, pushed::set);

        // No response id is set, so the handler treats the message as a push rather than as a
        // reply.
        serverWrites(TCMessage.newBuilder()
                .setMessageType(MessageType.ASX_MARKET_ORDERS_DATA)
                .setMarketOrders(TCASXMarketOrders.newBuilder()
                        .setChangeType(TCASXMarketOrders.ChangeType.SET)
                        .addMarketOrders(MDPASXMarketOrder.newBuilder()
                                .setOrderNumber("A1")
                                .setSide(DTSide.SELL)
                                .setRegulatoryData(DTRegulatoryData.newBuilder()
                                        .setCapacityOfParticipant(DTCapacityOfParticipantType.MIXED_AGENCY_AND_PRINCIPAL)
                                        .setDirectedWholesale(true))))
                .build());

        final MDPASXMarketOrder order = pushed.get().getMarketOrders().getMarketOrders(0);
        assertEquals(DTSide.SELL, order.getSide());
        // fromPush maps MIXED_AGENCY_AND_PRINCIPAL to MIXED, and the order origin, which was never
        // set, comes back null.
        final RegulatoryData regulatory = RegulatoryData.fromPush(order.getRegulatoryData());
        assertEquals(RegulatoryData.CapacityOfParticipantType.MIXED, regulatory.capacityOfParticipantProperty().get());
        assertTrue(regulatory.directedWholesaleProperty().get());
        assertNull(regulatory.orderOriginProperty().get());
    }
}
