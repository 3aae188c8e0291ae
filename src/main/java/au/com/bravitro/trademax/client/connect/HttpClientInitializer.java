package au.com.bravitro.trademax.client.connect;

import au.com.bravitro.trademax.client.connect.ssl.ClientSSLEngineFactory;
import au.com.bravitro.trademax.client.settings.ClientSettings;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.ReferenceCountUtil;

/**
 * Sets up a channel that reaches the server over HTTPS, for networks that pass only web traffic.
 * <p>
 * After the TLS handshake the client sends {@code GET /} with {@code Connection: Upgrade} and
 * {@code Upgrade: }{@value #UPGRADE_PROTOCOL}, and {@link ClientCompressionNegotiationHandler} adds
 * the compression types it accepts. The server answers {@code 101 Switching Protocols}, naming the
 * compression it chose; from then on the connection carries the frames of
 * {@link DirectClientInitializer} through that compression, and the HTTP codec leaves the pipeline.
 * {@link #getHandshakeFuture()} completes when the switch is done.
 */
public class HttpClientInitializer extends ChannelInitializer<SocketChannel> {

    public static final String UPGRADE_PROTOCOL = "trademax-tcmessage";

    private static final String HTTP_CODEC = "http";

    private final ClientSSLEngineFactory clientSSLEngineFactory;
    private final ClientHandler clientHandler;
    private final String serverName;
    private final int port;
    private final ClientSettings clientSettings;

    private volatile ChannelPromise handshakeFuture;

    public HttpClientInitializer(final ClientSSLEngineFactory clientSSLEngineFactory, final ClientHandler clientHandler, final String serverName,
            final int port, final ClientSettings clientSettings) {
        this.clientSSLEngineFactory = clientSSLEngineFactory;
        this.clientHandler = clientHandler;
        this.serverName = serverName;
        this.port = port;
        this.clientSettings = clientSettings;
    }

    /** Completes when the server has switched the connection to the message protocol. */
    public ChannelFuture getHandshakeFuture() {
        return handshakeFuture;
    }

    @Override
    protected void initChannel(final SocketChannel channel) throws Exception {
        handshakeFuture = channel.newPromise();
        final ChannelPipeline pipeline = channel.pipeline();
        pipeline.addLast("ssl", new SslHandler(clientSSLEngineFactory.createSSLEngine(serverName, port)))
                .addLast(HTTP_CODEC, new HttpClientCodec())
                .addLast("compression", new ClientCompressionNegotiationHandler(HTTP_CODEC, clientSettings))
                .addLast("upgrade", new UpgradeHandler());
    }

    private final class UpgradeHandler extends ChannelInboundHandlerAdapter {

        private boolean switching;

        @Override
        public void channelActive(final ChannelHandlerContext ctx) throws Exception {
            final HttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/");
            request.headers().set(HttpHeaderNames.HOST, serverName + ":" + port)
                    .set(HttpHeaderNames.CONNECTION, HttpHeaderValues.UPGRADE)
                    .set(HttpHeaderNames.UPGRADE, UPGRADE_PROTOCOL);
            ctx.writeAndFlush(request);
            super.channelActive(ctx);
        }

        @Override
        public void channelRead(final ChannelHandlerContext ctx, final Object msg) {
            try {
                if (msg instanceof HttpResponse) {
                    final HttpResponseStatus status = ((HttpResponse) msg).status();
                    switching = HttpResponseStatus.SWITCHING_PROTOCOLS.equals(status);
                    if (!switching) {
                        handshakeFuture.tryFailure(new IllegalStateException("Server refused the protocol upgrade: " + status));
                        ctx.close();
                    }
                }
                if (msg instanceof LastHttpContent && switching) {
                    // The frame handlers go in before the HTTP codec leaves, so bytes it still
                    // holds reach them.
                    final ChannelPipeline pipeline = ctx.pipeline();
                    DirectClientInitializer.addMessageCodec(pipeline);
                    pipeline.addLast("handler", clientHandler);
                    pipeline.remove(this);
                    pipeline.remove(HTTP_CODEC);
                    handshakeFuture.trySuccess();
                }
            } finally {
                ReferenceCountUtil.release(msg);
            }
        }

        @Override
        public void channelInactive(final ChannelHandlerContext ctx) throws Exception {
            handshakeFuture.tryFailure(new IllegalStateException("Connection closed before the protocol upgrade"));
            super.channelInactive(ctx);
        }

        @Override
        public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable cause) {
            handshakeFuture.tryFailure(cause);
            ctx.close();
        }
    }
}
