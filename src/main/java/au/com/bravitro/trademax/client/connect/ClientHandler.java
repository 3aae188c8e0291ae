/*
 * Acts as a Netty inbound handler and client session: it stamps outgoing messages with increasing
 * request ids and registers a processor under each id. It routes each incoming message either to
 * the processor matching its response id or to the subscribers of its message type. Handler
 * callbacks run on the injected platform executor, wrapped so their exceptions are logged.
 * Subscriber work for most message types is queued on a single-thread scheduler and flushed as one
 * serial batch every hold-back period, while order-data types bypass the queue. The channel field
 * is set when the handler is added or activated and cleared when the channel goes inactive, and it
 * decides both isConnected and whether sendRequest may proceed.
 */
package au.com.bravitro.trademax.client.connect;

import static com.dionglobal.trademax.client.protocol.TCMessage.MessageType.PING_REQUEST;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.google.common.base.Stopwatch.createUnstarted;
import static com.google.common.collect.Multimaps.synchronizedListMultimap;
import static java.util.concurrent.Executors.newSingleThreadScheduledExecutor;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.logging.Level.FINE;
import static java.util.logging.Level.INFO;
import static java.util.logging.Level.WARNING;

import com.dionglobal.trademax.client.protocol.TCMessage;
import com.dionglobal.trademax.client.protocol.TCMessage.MessageType;
import com.dionglobal.trademax.common.settings.BooleanSetting;
import com.dionglobal.trademax.common.settings.IntegerSetting;
import com.dionglobal.trademax.common.threads.CustomThreadFactory;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.inject.Inject;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * Marked sharable, but the connection is a single field, so the last channel added or activated is
 * the one requests are written to.
 */
@Sharable
public class ClientHandler extends ChannelInboundHandlerAdapter implements ClientSession {

    private static final Logger logger = Logger.getLogger(ClientHandler.class.getName());

    /**
     * Ids start at 1 and are handed out by getAndIncrement, so they wrap into negative values
     * after Integer.MAX_VALUE.
     */
    private final AtomicInteger currentRequestId = new AtomicInteger(1);

    private static final IntegerSetting holdbackMillis = new IntegerSetting(ClientHandler.class, "holdbackMillis", 200);

    private static final BooleanSetting useFixedDelay = new BooleanSetting(ClientHandler.class, "useFixedDelay", false);

    /**
     * Read once when the class loads, so with the default of 200 a held-back message waits up to
     * about 200 ms; later changes to the setting do not alter the schedule.
     */
    public static final int HOLDBACK_DELAY_MILLIS = holdbackMillis.getValue();

    /**
     * Keyed by request id; an entry is removed as soon as the first response carrying that id has
     * been scheduled, and responses with an unregistered id are only logged.
     */
    private final Map<Integer, MessageProcessor<?>> responseHandlers = new ConcurrentHashMap<>();

    /**
     * A list multimap allows duplicates, so a handler subscribed twice for a type is called twice
     * per message; iterating it requires holding its lock, as channelRead does when copying.
     */
    private final Multimap<MessageType, MessageHandler> subscribers = synchronizedListMultimap(ArrayListMultimap
            .create());

    private volatile Channel channel;

    private final Executor platformExecutor;

    /**
     * Catches Exception but not Error, so a failing handler is logged and never propagates into
     * the platform executor.
     */
    private final Executor executor = new Executor() {
        @Override
        public void execute(@Nonnull final Runnable command) {
            platformExecutor.execute(() -> {
                try {
                    command.run();
                } catch (Exception e) {
                    logger.log(WARNING, "MessageHandler failure", e);
                }
            });
        }
    };

    /**
     * One thread both appends to workQueue and flushes it, so the plain list below is never
     * touched by two threads at once.
     */
    private final ScheduledExecutorService holdBackExecutorService = newSingleThreadScheduledExecutor(new CustomThreadFactory("HoldBackExecutorService", true));

    /**
     * Accessed only from the hold-back thread; see channelRead, which posts each add to that
     * thread instead of adding directly.
     */
    private final List<Runnable> workQueue = new ArrayList<>();

    /**
     * Optional; while null, a disconnect is only logged.
     */
    private DisconnectHandler disconnectHandler;

    @Inject
    public ClientHandler(Executor platformExecutor) {
        this.platformExecutor = platformExecutor;

        Runnable holdbackRunnable = new Runnable() {

            @Override
            public void run() {
                if (!workQueue.isEmpty()) {
                    // Copy then clear, so items added after this point go into the next batch
                    // rather than being lost or run twice.
                    final List<Runnable> chunk = new ArrayList<>(workQueue);
                    workQueue.clear();

                    // Execute the work items in serial
                    executor.execute(new Runnable() {
                        public void run() {
                            // The whole batch runs as one task on one executor thread, so
                            // held-back items run in arrival order, and an exception in one item
                            // does not stop the rest.
                            for (Runnable work : chunk) {
                                try {
                                    work.run();
                                } catch (Exception e) {
                                    logger.log(WARNING, "Failure while handling message", e);
                                }
                            }
                        };
                    });

                }
            }
        };

        // Fixed delay waits the period after each flush ends, while fixed rate starts a flush
        // every period regardless of how long the last took.
        if (useFixedDelay.getValue()) {
            holdBackExecutorService.scheduleWithFixedDelay(holdbackRunnable, HOLDBACK_DELAY_MILLIS,
                    HOLDBACK_DELAY_MILLIS, MILLISECONDS);
        } else {
            holdBackExecutorService.scheduleAtFixedRate(holdbackRunnable, HOLDBACK_DELAY_MILLIS, HOLDBACK_DELAY_MILLIS,
                    MILLISECONDS);
        }

    }

    @Override
    public void channelActive(final ChannelHandlerContext ctx)
            throws Exception {
        logger.info("ClientHandler.channelActive");
        channel = ctx.channel();
        super.channelActive(ctx);

    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx)
            throws Exception {
        // Capturing the channel here as well lets sendRequest see it; its isActive check still
        // rejects sends until the channel is active.
        channel = ctx.channel();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx)
            throws Exception {
        logger.log(INFO, "Channel Disconnected");
        // Clearing the channel makes isConnected false at once, and sendRequest fails from then on.
        channel = null;
        // The callback runs on the platform executor, not on the Netty event loop thread.
        if (disconnectHandler != null) {
            executor.execute(new Runnable() {
                public void run() {
                    disconnectHandler.disconnected();
                }
            });
        }
        super.channelInactive(ctx);
    }

    @Override
    public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable cause)
            throws Exception {
        logger.log(WARNING, "Unexpected exception", cause);
        // Closing the channel leads to channelInactive, which clears the channel and notifies the
        // disconnect handler.
        ctx.channel().close();
    }

    @Override
    public void channelRead(final ChannelHandlerContext ctx, final Object msg)
            throws Exception {

        // Assumes an earlier pipeline stage has already decoded the bytes into a TCMessage;
        // anything else throws here and reaches exceptionCaught.
        final TCMessage message = (TCMessage) msg;
        final MessageType messageType = message.getMessageType();
        if (logger.isLoggable(FINE)) {
            logger.log(FINE, String.format("Received messageType=%s", messageType));
        }
        // Messages without a response id are unsolicited and go to every subscriber of their type.
        if (!message.hasResponseId()) {
            final Collection<MessageHandler> messageHandlers;
            synchronized (subscribers) {
                // Copying under the lock lets subscribe and unsubscribe run during dispatch; a
                // handler added after the copy misses this message.
                messageHandlers = new ArrayList<>(subscribers.get(messageType));
            }

            for (final MessageHandler messageHandler : messageHandlers) {

                final Runnable work = new Runnable() {
                    @Override
                    public void run() {
                        messageHandler.onMessage(message);
                    }
                };

                // Each subscriber gets its own work item, so for held-back types one message adds
                // one queue entry per subscriber.
                if (isHoldBack(messageType)) {

                    holdBackExecutorService.execute(new Runnable() {

                        @Override
                        public void run() {
                            workQueue.add(work);

                        }
                    });

                } else {

                    // just schedule it now
                    executor.execute(work);
                }
            }
        } else {
            final int responseId = message.getResponseId();
            final MessageProcessor messageProcessor = responseHandlers.get(responseId);
            if (messageProcessor != null) {

                @SuppressWarnings("unchecked")
                final Object converted = messageProcessor.convertMessage(message);

                executor.execute(new Runnable() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void run() {
                        messageProcessor.processMessage(converted);
                    }
                });
                // Removal happens after the first response, so a second response with the same id
                // falls to the warning branch below.
                responseHandlers.remove(responseId);
            } else {
                logger.warning(String.format("No response handler for request %d", responseId));
            }
        }
    }

    // Order messages are dispatched immediately; all other types are batched by the hold-back executor
    private boolean isHoldBack(MessageType messageType) {
        // No default branch: every type not listed here, including any added to MessageType later,
        // is held back.
        switch (messageType) {
            case ASX_MARKET_ORDERS_DATA:
            case PURGE_ORDER:
            case STREAMING_ORDERS_DATA:
                return false;
        }
        return true;
    }

    public boolean isConnected() {
        if (channel != null && channel.isActive()) {
            return true;
        }
        return false;
    }

    @Override
    public TCMessage.Builder prepareMessage(MessageType messageType) {
        // Each call consumes a fresh id even if the message is never sent.
        return TCMessage.newBuilder().setMessageType(messageType).setRequestId(currentRequestId.getAndIncrement());
    }

    @Override
    public void sendRequest(final TCMessage message, final RequestResponseHandler responseHandler) {
        checkNotNull(message.getRequestId(), "Message %s has null requestId. Call prepareMessage first", message);
        // Read once, as channelInactive may clear the field meanwhile. A request that can't go out
        // fails here, before its handler is registered, so no handler waits for a reply that never
        // comes.
        final Channel channel = this.channel;
        // The local copy is checked and then used for writing, so both steps see the same channel.
        checkState(channel != null && channel.isActive(), "Not connected, %s not sent", message.getMessageType());
        // The wrapper starts timing at registration, before the write, and logs the round trip
        // when the response is processed.
        responseHandlers.put(message.getRequestId(), new PassThroughMessageProcessor(responseHandler, message
                .getMessageType()));
        // Ping requests skip the info log here and in the wrapper's timing log.
        if (message.getMessageType() != PING_REQUEST) {
            logger.info(String.format("Sending messageType=%s", message.getMessageType()));
        }
        channel.writeAndFlush(message);
    }

    @Override
    public void sendRequest(final TCMessage message, final MessageProcessor messageProcessor) {
        checkNotNull(message.getRequestId(), "Message %s has null requestId. Call prepareMessage first", message);
        final Channel channel = this.channel;
        checkState(channel != null && channel.isActive(), "Not connected, %s not sent", message.getMessageType());
        responseHandlers.put(message.getRequestId(), messageProcessor);
        channel.writeAndFlush(message);
    }

    @Override
    public void subscribe(MessageType messageType, MessageHandler handler) {
        subscribers.put(messageType, handler);
        logger.info(String.format("Added subscriber %s for messageType %s", handler, messageType));
    }

    @Override
    public void unsubscribe(MessageType messageType, MessageHandler handler) {
        // Removes only one matching entry, so a handler subscribed twice stays subscribed once.
        final boolean removed = subscribers.remove(messageType, handler);
        if (removed) {
            logger.info(String.format("Removed subscriber %s for messageType %s", handler, messageType));
        } else {
            logger.warning(String.format("No subscriber exists for handler %s for messageType %s", handler, messageType));
        }
    }

    public void setDisconnectHandler(DisconnectHandler disconnectHandler) {
        // Plain field, set independently of connection state; it is read when the channel goes
        // inactive.
        this.disconnectHandler = disconnectHandler;
    }

    public interface DisconnectHandler {
        void disconnected();
    }

    /**
     * Adapts a RequestResponseHandler to the processor interface: it leaves the message
     * unconverted and records elapsed time.
     */
    private static class PassThroughMessageProcessor implements MessageProcessor<TCMessage> {

        private final RequestResponseHandler handler;
        private final Stopwatch stopwatch = createUnstarted();
        private final MessageType messageType;

        private PassThroughMessageProcessor(RequestResponseHandler handler, MessageType messageType) {
            this.messageType = messageType;
            this.handler = handler;
            stopwatch.start();
        }

        @Override
        public TCMessage convertMessage(final TCMessage message) {
            return message;
        }

        @Override
        public void processMessage(final TCMessage message) {
            // Stopped on the executor thread, so the elapsed time includes time spent waiting in
            // the platform executor's queue.
            stopwatch.stop();
            if (messageType != PING_REQUEST) {
                logger.info("[" + stopwatch.elapsed(MILLISECONDS) + "] ms for - " + messageType);
            }
            handler.handleResponse(message);
        }
    }
}
