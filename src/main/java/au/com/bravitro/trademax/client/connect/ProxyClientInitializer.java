package au.com.bravitro.trademax.client.connect;

import au.com.bravitro.trademax.client.connect.ssl.ClientSSLEngineFactory;
import au.com.bravitro.trademax.client.settings.ClientSettings;

import io.netty.channel.socket.SocketChannel;
import io.netty.handler.proxy.HttpProxyHandler;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.logging.Logger;

/**
 * The HTTPS connection of {@link HttpClientInitializer}, through the HTTP proxy that the system's
 * proxy settings name for the server (java.net ProxySelector: -Dhttps.proxyHost/-Dhttps.proxyPort,
 * or the desktop's settings with -Djava.net.useSystemProxies=true). The proxy is asked to CONNECT to
 * the server; with no proxy configured the connection goes direct.
 */
public class ProxyClientInitializer extends HttpClientInitializer {

    private static final Logger logger = Logger.getLogger(ProxyClientInitializer.class.getName());

    private final String serverName;
    private final int port;

    public ProxyClientInitializer(final ClientSSLEngineFactory clientSSLEngineFactory, final ClientHandler clientHandler, final String serverName,
            final int port, final ClientSettings clientSettings) {
        super(clientSSLEngineFactory, clientHandler, serverName, port, clientSettings);
        this.serverName = serverName;
        this.port = port;
    }

    @Override
    protected void initChannel(final SocketChannel channel) throws Exception {
        for (final Proxy proxy : ProxySelector.getDefault().select(new URI("https", null, serverName, port, "/", null, null))) {
            if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
                logger.info("Using proxy " + proxy.address());
                channel.pipeline().addLast("proxy", new HttpProxyHandler(proxy.address()));
                break;
            }
        }
        super.initChannel(channel);
    }
}
