/*
 * Runs ConnectManager against a Netty server inside the test on localhost. The server speaks TLS
 * with a key generated for each test and answers the client's HTTP upgrade request. Each test gets
 * a new server, port and ConnectManager from start, and stop shuts both down. UpgradeHandler
 * records the compression list the client offered and answers with upgradeAnswer. On 101 it
 * rebuilds its pipeline for gzip and the message codec and answers every message with a
 * PING_RESPONSE. On any other status it leaves the connection as HTTP.
 */
package au.com.bravitro.trademax.client.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.bravitro.trademax.client.connect.ssl.ClientSSLEngineFactory;
import au.com.bravitro.trademax.client.context.ContextInvocationHandler;
import au.com.bravitro.trademax.client.context.FutureReceiver;
import au.com.bravitro.trademax.client.domain.MarketParticipantProxy;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.settings.ClientSetting;
import au.com.bravitro.trademax.client.settings.ClientSettings;
import au.com.bravitro.trademax.client.streaming.ClientByteStringSerializer;

import com.dionglobal.trademax.client.protocol.TCMessage;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.compression.JdkZlibDecoder;
import io.netty.handler.codec.compression.JdkZlibEncoder;
import io.netty.handler.codec.compression.ZlibWrapper;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The HTTP tunnel: TLS, the upgrade request with the accepted compressions, the server's 101 naming
 * one, then messages through that compression; and a server that refuses the upgrade.
 */
class ConnectManagerTest {

    /**
     * One thread serves both the accepting socket and the accepted connections.
     */
    private final EventLoopGroup serverGroup = new NioEventLoopGroup(1);
    /**
     * Completed by the first upgrade request; later calls to complete are ignored.
     */
    private final CompletableFuture<String> acceptedCompression = new CompletableFuture<>();
    private ConnectManager connectManager;
    private ClientHandler clientHandler;
    /**
     * Volatile because the test thread sets it and the server's event-loop thread reads it.
     */
    private volatile HttpResponseStatus upgradeAnswer = HttpResponseStatus.SWITCHING_PROTOCOLS;
    private int port;

    @BeforeEach
    void start(@TempDir final Path dir) throws Exception {
        final Path keyStore = dir.resolve("server.p12");
        // keytool comes from the running JDK's java.home, and CN=localhost matches the host the
        // client connects to.
        final Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias",
                "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass",
                "secret", "-keypass", "secret").redirectErrorStream(true).start();
        // Reads the merged output to the end, so the process cannot stall on a full pipe before
        // waitFor.
        keytool.getInputStream().readAllBytes();
        // Fails unless keytool finished within 60 s and the keystore file exists.
        assertTrue(keytool.waitFor(60, TimeUnit.SECONDS) && Files.exists(keyStore));
        final KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore.toFile())) {
            keys.load(in, "secret".toCharArray());
        }
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "secret".toCharArray());
        final SslContext ssl = SslContextBuilder.forServer(keyManagers).build();

        final Channel server = new ServerBootstrap().group(serverGroup).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(final SocketChannel channel) {
                        // The order is TLS, the HTTP codec, then an aggregator with an 8192-byte
                        // limit, so the request arrives as one FullHttpRequest. The names "http"
                        // and "aggregator" are the ones UpgradeHandler removes.
                        channel.pipeline().addLast(ssl.newHandler(channel.alloc())).addLast("http", new HttpServerCodec())
                                .addLast("aggregator", new HttpObjectAggregator(8192)).addLast("upgrade", new UpgradeHandler());
                    }
                }).bind("localhost", 0).sync().channel();
        // The OS picks the port on bind to port 0, and it is read back here for the connect calls.
        port = ((InetSocketAddress) server.localAddress()).getPort();

        // save and set do nothing. get answers "true" only for the two TLS-verification settings
        // and null for every other setting.
        final ClientSettings settings = new ClientSettings() {
            @Override
            public void save() {
            }

            @Override
            public String get(final ClientSetting setting) {
                return setting == ClientSetting.DISABLE_TLS_CERTIFICATE_VERIFICATION || setting == ClientSetting.DISABLE_TLS_HOST_VERIFICATION ? "true" : null;
            }

            @Override
            public String get(final ClientSetting setting, final String defaultValue) {
                // Falls back to the default when get returns null.
                return get(setting) != null ? get(setting) : defaultValue;
            }

            @Override
            public void set(final ClientSetting setting, final String value) {
            }
        };
        // Runnable::run delivers the handler's callbacks on whatever thread calls them.
        clientHandler = new ClientHandler(Runnable::run);
        connectManager = new ConnectManager(clientHandler, new ClientSSLEngineFactory(settings), settings);
    }

    @AfterEach
    void stop() {
        // The client shuts down before the server group.
        connectManager.shutdown();
        serverGroup.shutdownGracefully();
    }

    /** Answers the upgrade request; after a 101 the connection carries gzip-compressed frames, and pings are answered. */
    private final class UpgradeHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(final ChannelHandlerContext ctx, final FullHttpRequest request) {
            // Records the client's offered list, or null if the header is absent.
            acceptedCompression.complete(request.headers().get("X-TC-Accept-Compression"));
            final FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, upgradeAnswer);
            // The headers are set on every answer, but the gzip_9 choice only takes effect on 101.
            response.headers().set("Upgrade", HttpClientInitializer.UPGRADE_PROTOCOL).set("X-TC-Compression", "gzip_9");
            ctx.writeAndFlush(response);
            // On a refusal the response is still written and the pipeline stays HTTP.
            if (upgradeAnswer != HttpResponseStatus.SWITCHING_PROTOCOLS)
                return;
            final ChannelPipeline pipeline = ctx.pipeline();
            // The HTTP handlers are removed after the 101 is written, so the bytes that follow are
            // not parsed as HTTP.
            pipeline.remove("aggregator");
            pipeline.remove("http");
            pipeline.remove(this);
            // gzip in both directions, matching the gzip_9 named in the response.
            pipeline.addLast(new JdkZlibEncoder(ZlibWrapper.GZIP), new JdkZlibDecoder(ZlibWrapper.GZIP));
            // Adds the same message codec the client's direct path uses.
            DirectClientInitializer.addMessageCodec(pipeline);
            pipeline.addLast(new SimpleChannelInboundHandler<TCMessage>() {
                @Override
                protected void channelRead0(final ChannelHandlerContext context, final TCMessage ping) {
                    // The responseId is copied from the requestId, so the client can match the
                    // answer to its request.
                    context.writeAndFlush(TCMessage.newBuilder().setMessageType(TCMessage.MessageType.PING_RESPONSE).setResponseId(ping.getRequestId())
                            .setResponseStatus(TCMessage.ResponseStatus.SUCCESS).build());
                }
            });
        }
    }

    @Test
    void messagesFlowThroughTheNegotiatedCompressionAfterTheUpgrade() throws Exception {
        // await instead of sync, so a failure is left to the assertion with its cause.
        final ChannelFuture connected = connectManager.connect("localhost", port, true, false).await();
        assertTrue(connected.isSuccess(), String.valueOf(connected.cause()));
        // The exact list, in order, that the client offered in its upgrade request.
        assertEquals("none, gzip, gzip_1, gzip_3, gzip_9, deflate, snappy", acceptedCompression.get(5, TimeUnit.SECONDS));
        // The client installed a zlib decoder under "decompress" after the server named gzip_9.
        assertTrue(connected.channel().pipeline().get("decompress") instanceof JdkZlibDecoder);

        final CompletableFuture<TCMessage> pong = new CompletableFuture<>();
        // The ping goes out and back through both compressors and codecs; pong::complete serves as
        // the response handler.
        clientHandler.sendRequest(clientHandler.prepareMessage(TCMessage.MessageType.PING_REQUEST).build(), (RequestResponseHandler) pong::complete);
        assertEquals(TCMessage.MessageType.PING_RESPONSE, pong.get(5, TimeUnit.SECONDS).getMessageType());
    }

    /** A request made once the connection has closed fails at once in its receiver, each time its context fires. */
    @Test
    void aRequestAfterTheConnectionClosedFailsInItsReceiver() throws Exception {
        // Connects, then closes the channel and waits for the close to finish before any request
        // is made.
        connectManager.connect("localhost", port, true, false).sync().channel().close().sync();
        // A ClientContext proxy that sends its invocations through the closed handler.
        final ClientContext context = ContextInvocationHandler.createProxy(ClientContext.class, clientHandler, new ClientByteStringSerializer());
        // Run twice, so the second request must fail the same way as the first.
        for (int i = 0; i < 2; i++) {
            final FutureReceiver<List<MarketParticipantProxy>> receiver = new FutureReceiver<>();
            context.getMarketParticipants().fire(receiver);
            // The failure is delivered to the receiver's future within 5 s, with the message
            // naming the unsent INVOCATION_REQUEST.
            assertEquals("Not connected, INVOCATION_REQUEST not sent", receiver.failure.get(5, TimeUnit.SECONDS).getMessage());
        }
    }

    @Test
    void aRefusedUpgradeFailsTheConnect() throws Exception {
        // Set before connect, so the server's first answer is a refusal.
        upgradeAnswer = HttpResponseStatus.FORBIDDEN;
        final ChannelFuture connected = connectManager.connect("localhost", port, true, false).await();
        assertFalse(connected.isSuccess());
        // The cause's message carries the 403 status code of FORBIDDEN.
        assertTrue(connected.cause().getMessage().contains("403"), connected.cause().getMessage());
    }
}
