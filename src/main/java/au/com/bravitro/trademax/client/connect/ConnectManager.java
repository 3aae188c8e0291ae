/*
 * Opens Netty client channels to a TradeMax server in one of three ways: a direct socket, an HTTP
 * tunnel, or an HTTP tunnel through a proxy. The choice comes from the httpTunnel and useProxy
 * flags. All channels run on the one event loop group owned by the instance, and shutdown stops
 * that group. For both HTTP routes, connect returns its own promise. That promise succeeds only
 * after the TCP connect and then the initializer's handshake have both succeeded, and it fails
 * with the first cause seen. The direct route returns the plain connect future.
 */
package au.com.bravitro.trademax.client.connect;

import au.com.bravitro.trademax.client.connect.ssl.ClientSSLEngineFactory;
import au.com.bravitro.trademax.client.settings.ClientSettings;

import com.dionglobal.trademax.common.netty.NamedNioEventLoopGroup;
import com.dionglobal.trademax.common.settings.IntegerSetting;
import com.google.inject.Inject;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;
import io.netty.channel.DefaultChannelPromise;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.InetSocketAddress;
import java.util.logging.Logger;

/**
 * Establishes connections to TradeMax.
 *
 */
public class ConnectManager {

    /**
     * Read each time an instance is built and passed unchanged as the thread count of its event
     * loop group; the default is 0.
     */
    private static final IntegerSetting WORKER_COUNT = new IntegerSetting(ConnectManager.class, "workerCount", 0);

    /**
     * 131072 bytes (128 KiB) is requested as SO_RCVBUF on every channel, whichever route is used.
     */
    private static final int RECEIVE_BUFFER_SIZE = 131072;

    private final Logger logger = Logger.getLogger(getClass().getName());

    private final ClientHandler clientHandler;

    private final ClientSSLEngineFactory clientSSLEngineFactory;

    /**
     * Created once per ConnectManager and shared by every channel it opens; it is released only by
     * shutdown.
     */
    private final EventLoopGroup eventLoopGroup = new NamedNioEventLoopGroup(WORKER_COUNT.getValue(), "ClientEventExecutor");

    /**
     * Construct a new ConnectManager with the supplied arguments.
     *
     * @param clientHandler the ClientHandler to be used for processing messages, cannot be null.
     * @param clientSSLEngineFactory a security factory, cannot be null.
     * @param clientSettings the client settings passed to the http initializers.
     */
    @Inject
    public ConnectManager(ClientHandler clientHandler, ClientSSLEngineFactory clientSSLEngineFactory, ClientSettings clientSettings) {
        this.clientHandler = clientHandler;
        this.clientSSLEngineFactory = clientSSLEngineFactory;
        this.clientSettings = clientSettings;
    }

    /**
     * Declared after the constructor but still final, so it must be assigned there.
     */
    private final ClientSettings clientSettings;

    /**
     * Create a new Channel to the requested server.
     * @param serverName    The server name to connect to.
     * @param port          The server port to connect to.
     * @param httpTunnel    Whether to use an http tunnel.
     * @param useProxy      Whether to use a proxy.
     * @return              A ChannelFuture to use to access the new channel when ready.
     */
    public ChannelFuture connect(String serverName, Integer port, boolean httpTunnel, boolean useProxy) {

        // httpTunnel=false ignores useProxy entirely and takes the direct route.
        if (httpTunnel) {

            if (useProxy) {

                logger.info("Connecting via http through proxy");

                // Kept in a final local so the listener below can read its handshake future once
                // the socket connects.
                final ProxyClientInitializer proxyClientInitializer = new ProxyClientInitializer(clientSSLEngineFactory, clientHandler, serverName, port, clientSettings);

                ChannelFuture channelFuture = new Bootstrap()
                        .group(eventLoopGroup)
                        .channel(NioSocketChannel.class)
                        .option(ChannelOption.SO_RCVBUF, RECEIVE_BUFFER_SIZE)
                        .handler(proxyClientInitializer)
                        .connect(new InetSocketAddress(serverName, port));

                // Completes only once both the connection and the handshake have completed.
                final DefaultChannelPromise defaultChannelPromise = new DefaultChannelPromise(channelFuture.channel());

                // If the connect fails, the promise fails at once with that cause; if it succeeds,
                // the outcome is deferred to the handshake future.
                channelFuture.addListener(new ChannelFutureListener() {
                    @Override
                    public void operationComplete(ChannelFuture future) throws Exception {

                        if (future.isSuccess()) {

                            // Fetched only after the TCP connect has succeeded, inside the connect
                            // listener.
                            ChannelFuture handshakeFuture = proxyClientInitializer.getHandshakeFuture();
                            handshakeFuture.addListener(new ChannelFutureListener() {
                                @Override
                                public void operationComplete(ChannelFuture future) throws Exception {
                                    if (future.isSuccess()) {
                                        // The promise is completed exactly once, either here or in
                                        // one of the two failure branches.
                                        defaultChannelPromise.setSuccess();
                                    } else {
                                        defaultChannelPromise.setFailure(future.cause());
                                    }
                                }
                            });

                        } else {
                            defaultChannelPromise.setFailure(future.cause());
                        }
                    }
                });

                // The caller gets the promise rather than the connect future. So a listener such
                // as the one in AnonymousClient sees success only after the handshake. Its
                // channel() is the same channel, so closing it closes the socket.
                return defaultChannelPromise;

            } else {

                logger.info("Connecting via http");

                // Same structure as the proxy route; only the initializer differs.
                final HttpClientInitializer httpClientInitializer = new HttpClientInitializer(clientSSLEngineFactory, clientHandler, serverName, port, clientSettings);

                ChannelFuture channelFuture = new Bootstrap()
                        .group(eventLoopGroup)
                        .channel(NioSocketChannel.class)
                        .option(ChannelOption.SO_RCVBUF, RECEIVE_BUFFER_SIZE)
                        .handler(httpClientInitializer)
                        .connect(new InetSocketAddress(serverName, port));

                // Bound to the same channel as the connect future, so callers can close the
                // underlying socket through it.
                final DefaultChannelPromise defaultChannelPromise = new DefaultChannelPromise(channelFuture.channel());

                channelFuture.addListener(new ChannelFutureListener() {
                    @Override
                    public void operationComplete(ChannelFuture future) throws Exception {

                        if (future.isSuccess()) {

                            ChannelFuture handshakeFuture = httpClientInitializer.getHandshakeFuture();
                            handshakeFuture.addListener(new ChannelFutureListener() {
                                @Override
                                public void operationComplete(ChannelFuture future) throws Exception {
                                    if (future.isSuccess()) {
                                        defaultChannelPromise.setSuccess();
                                    } else {
                                        defaultChannelPromise.setFailure(future.cause());
                                    }
                                }
                            });

                        } else {
                            // A failed TCP connect skips the handshake entirely, so the caller
                            // sees the connect error itself.
                            defaultChannelPromise.setFailure(future.cause());
                        }
                    }
                });

                return defaultChannelPromise;
            }

        } else {

            logger.info("Connecting directly");

            // Success here means only that the TCP connection is up; no handshake is awaited on
            // this route.
            return new Bootstrap()
                    .group(eventLoopGroup)
                    .channel(NioSocketChannel.class)
                    .option(ChannelOption.SO_RCVBUF, RECEIVE_BUFFER_SIZE)
                    .handler(new DirectClientInitializer(clientHandler))
                    .connect(new InetSocketAddress(serverName, port));
        }
    }

    /**
     * Shut down connection manager. Generally only called on application shutdown.
     */
    public void shutdown() {
        // Stops the group shared by every channel from this manager, so those channels lose their
        // event loop; connect should not be called afterwards.
        eventLoopGroup.shutdownGracefully();
    }

}
