/*
 * Checks that calls queued on a request-context proxy travel together to a loopback netty server,
 * and that each call's receiver gets its own result or failure back. Setup binds the server on a
 * free port, with its pipeline built from the client's own message codec. It then connects a
 * ConnectManager to that port and builds the PricingContext proxy over the client handler. The
 * server's answer method decodes the batched invocations with the shared serializer and replies
 * using the request id as the response id. A test that sets requestFailure before firing switches
 * the server from per-call results to failing the whole request.
 */
package au.com.bravitro.trademax.client.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import au.com.bravitro.trademax.client.connect.ClientHandler;
import au.com.bravitro.trademax.client.connect.ConnectManager;
import au.com.bravitro.trademax.client.connect.DirectClientInitializer;
import au.com.bravitro.trademax.client.connect.ssl.ClientSSLEngineFactory;
import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import au.com.bravitro.trademax.client.streaming.ClientByteStringSerializer;

import com.dionglobal.trademax.client.protocol.TCInvocationResponse;
import com.dionglobal.trademax.client.protocol.TCMessage;
import com.dionglobal.trademax.shared.EntityDescriptor;
import com.dionglobal.trademax.shared.Invocation;
import com.dionglobal.trademax.shared.InvocationFailure;
import com.dionglobal.trademax.shared.InvocationResult;
import com.dionglobal.trademax.shared.OrderStatusFailure;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Requests go through a context proxy and the client's netty pipeline to a small server on loopback,
 * which decodes them with the same serializer and answers by request id.
 */
class ContextInvocationHandlerTest {

    /**
     * The service name the server asserts on every invocation it decodes.
     */
    @ServiceMapping("PricingService")
    interface PricingContext extends RequestContext {
        /**
         * Each method returns a Request that holds the call until fire; the server picks its
         * branch in answer by method name alone.
         */
        Request<BigDecimal> add(BigDecimal a, BigDecimal b);

        Request<PriceProxy> doubled(PriceProxy price);

        /**
         * Any method name other than add or doubled lands in the server's failure branch, so
         * cancel always comes back as an OrderStatusFailure.
         */
        Request<Void> cancel(String reason);
    }

    /**
     * Argument and result type of doubled; on the wire its value travels as the "value" property
     * of an EntityDescriptor.
     */
    interface PriceProxy extends BaseEntityProxy {
        BigDecimal getValue();

        void setValue(BigDecimal value);
    }

    /**
     * Used by both the client proxy and the server handler, so the two sides encode and decode
     * with the same rules.
     */
    private final ClientByteStringSerializer serializer = new ClientByteStringSerializer();
    /**
     * One thread is enough for the single test connection; it is shut down in disconnect.
     */
    private final EventLoopGroup serverGroup = new NioEventLoopGroup(1);
    private ConnectManager connectManager;
    private PricingContext context;
    /** When set, the server fails the whole request with this message. */
    private volatile String requestFailure;

    @BeforeEach
    void connect() throws Exception {
        // Port 0 lets the system choose a free port, and sync waits for the bind so the port can
        // be read when connecting below.
        final Channel server = new ServerBootstrap().group(serverGroup).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(final SocketChannel channel) {
                        // The client's codec on the server side, so each inbound frame arrives
                        // here as a whole TCMessage.
                        DirectClientInitializer.addMessageCodec(channel.pipeline());
                        channel.pipeline().addLast(new SimpleChannelInboundHandler<TCMessage>() {
                            @Override
                            protected void channelRead0(final ChannelHandlerContext ctx, final TCMessage request) {
                                ctx.writeAndFlush(answer(request));
                            }
                        });
                    }
                }).bind("localhost", 0).sync().channel();

        final ClientHandler clientHandler = new ClientHandler(Runnable::run);
        connectManager = new ConnectManager(clientHandler, new ClientSSLEngineFactory(null), null);
        // Waits for the connection to complete before the proxy is built, so a test's fire always
        // has a live channel.
        connectManager.connect("localhost", ((InetSocketAddress) server.localAddress()).getPort(), false, false).sync();
        context = ContextInvocationHandler.createProxy(PricingContext.class, clientHandler, serializer);
    }

    @AfterEach
    void disconnect() {
        // The client is shut down before the server group, so its connection closes first.
        connectManager.shutdown();
        serverGroup.shutdownGracefully();
    }

    /**
     * Builds the reply for one request. It holds either one request-wide failure, or one result
     * per decoded invocation in the order they were sent.
     */
    private TCMessage answer(final TCMessage request) {
        final TCInvocationResponse.Builder response = TCInvocationResponse.newBuilder();
        // Read on the netty event loop but set on the test thread, which is why the field is
        // volatile.
        if (requestFailure != null) {
            // A single InvocationFailure stands for the whole request, however many calls it
            // carried.
            response.setResultType(TCInvocationResponse.ResultType.FAILURE).setResults(serializer.encode(new InvocationFailure(requestFailure)));
        } else {
            final List<InvocationResult> results = new ArrayList<>();
            // The request's invocations field decodes to a list of Invocation objects, one per
            // queued call.
            for (final Object item : (List<?>) serializer.decode(request.getInvocationRequest().getInvocations())) {
                final Invocation invocation = (Invocation) item;
                final Object[] parameters = invocation.getParameters();
                assertEquals("PricingService", invocation.getService());
                if ("add".equals(invocation.getMethod())) {
                    // With 2.5 and 0.75 this yields 3.25.
                    results.add(InvocationResult.success(((BigDecimal) parameters[0]).add((BigDecimal) parameters[1])));
                } else if ("doubled".equals(invocation.getMethod())) {
                    // An entity argument reaches the server as a descriptor, not as a proxy.
                    final EntityDescriptor price = (EntityDescriptor) parameters[0];
                    // A new descriptor of the same type, so the client builds a new proxy.
                    // Multiplying 1.25 by 2 gives 2.50, keeping the scale of two.
                    final EntityDescriptor doubled = new EntityDescriptor(price.getType());
                    doubled.getProperties().put("value", ((BigDecimal) price.getProperties().get("value")).multiply(BigDecimal.valueOf(2)));
                    results.add(InvocationResult.success(doubled));
                } else {
                    // For the cancel("filled") call this gives the message "cannot cancel:
                    // filled".
                    results.add(InvocationResult.failure(new OrderStatusFailure("cannot cancel: " + parameters[0])));
                }
            }
            response.setResultType(TCInvocationResponse.ResultType.RESULTS).setResults(serializer.encode(results));
        }
        // The response id echoes the request id so the client can match the reply. Status is
        // SUCCESS even on a failed request, because the failure travels inside the invocation
        // response.
        return TCMessage.newBuilder().setMessageType(request.getMessageType()).setResponseId(request.getRequestId())
                .setResponseStatus(TCMessage.ResponseStatus.SUCCESS).setInvocationResponse(response).build();
    }

    @Test
    void eachInvocationGetsItsResultOrFailure() throws Exception {
        final FutureReceiver<BigDecimal> sum = new FutureReceiver<>();
        final FutureReceiver<PriceProxy> doubled = new FutureReceiver<>();
        final FutureReceiver<Void> cancel = new FutureReceiver<>();
        // The argument proxy is made through the context itself and given value 1.25.
        final PriceProxy price = context.create(PriceProxy.class);
        price.setValue(new BigDecimal("1.25"));

        context.add(new BigDecimal("2.5"), new BigDecimal("0.75")).to(sum);
        context.doubled(price).to(doubled);
        context.cancel("filled").to(cancel);
        // Sends the three queued calls; the receivers hear nothing before this.
        context.fire();

        // Each wait is capped at five seconds, so a lost reply fails the test instead of hanging
        // it.
        assertEquals(new BigDecimal("3.25"), sum.result.get(5, TimeUnit.SECONDS));
        final PriceProxy result = doubled.result.get(5, TimeUnit.SECONDS);
        // The result is a new proxy decoded from the returned descriptor, not the argument sent.
        assertNotSame(price, result);
        // BigDecimal equals also compares scale, so 2.5 would not match 2.50 here.
        assertEquals(new BigDecimal("2.50"), result.getValue());
        final InvocationFailure failure = cancel.failure.get(5, TimeUnit.SECONDS);
        // Compares the exact class, so the failure subtype must survive encoding and decoding.
        assertEquals(OrderStatusFailure.class, failure.getClass());
        assertEquals("cannot cancel: filled", failure.getMessage());
    }

    @Test
    void aFailedRequestFailsEveryReceiver() throws Exception {
        // Set before fire so the server already sees it when it answers.
        requestFailure = "service unavailable";
        final FutureReceiver<BigDecimal> first = new FutureReceiver<>();
        final FutureReceiver<BigDecimal> second = new FutureReceiver<>();

        context.add(BigDecimal.ONE, BigDecimal.ONE).to(first);
        context.add(BigDecimal.TEN, BigDecimal.TEN).to(second);
        context.fire();

        // Both calls share the one request-wide failure message.
        assertEquals("service unavailable", first.failure.get(5, TimeUnit.SECONDS).getMessage());
        assertEquals("service unavailable", second.failure.get(5, TimeUnit.SECONDS).getMessage());
    }

    @Test
    void aFailedRequestFailsEachCallAlsoWhenTheWholeRequestHasAReceiver() throws Exception {
        requestFailure = "service unavailable";
        final FutureReceiver<BigDecimal> sum = new FutureReceiver<>();
        final FutureReceiver<Void> whole = new FutureReceiver<>();

        context.add(BigDecimal.ONE, BigDecimal.ONE).to(sum);
        // Fires with a receiver for the request as a whole, as well as the per-call receiver
        // registered above.
        context.fire(whole);

        assertEquals("service unavailable", whole.failure.get(5, TimeUnit.SECONDS).getMessage());
        // The per-call receiver must fail too, not only the whole-request one.
        assertEquals("service unavailable", sum.failure.get(5, TimeUnit.SECONDS).getMessage());
    }
}
