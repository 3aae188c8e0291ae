package au.com.bravitro.trademax.client.connect;

import au.com.bravitro.trademax.client.settings.ClientSetting;
import au.com.bravitro.trademax.client.settings.ClientSettings;
import au.com.bravitro.trademax.client.widget.login.ConnectSpec;
import au.com.bravitro.trademax.client.widget.login.ConnectionMode;

import com.google.inject.Inject;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

/**
 * Anonymous TradeMax client create for non-authenticated operations.
 *
 */
public class AnonymousClient {

    private static final Logger logger = Logger.getLogger(AnonymousClient.class.getName());

    private final ConnectManager connectManager;

    private final ClientSettings clientSettings;

    private final ClientSession clientSession;

    private ChannelFuture channelFuture;

    private final ExecutorService executorService;
    
    /**
     * Construct a new AnonymousClient with the supplied arguments.
     * 
     * @param connectManager    The ConnectManager to use to establish connections to TradeMax.
     * @param clientSettings    Used to retrieve system connection settings.
     * @param clientSession     The ClientSession to pass to any responseHandler on successfully connection.
     * @param executorService   User to execute reponse handlers on a separate thread.
     */
    @Inject
    public AnonymousClient(ConnectManager connectManager, ClientSettings clientSettings, ClientSession clientSession, ExecutorService executorService) {
        this.connectManager = connectManager;
        this.clientSettings = clientSettings;
        this.clientSession = clientSession;
        this.executorService = executorService;
    }

    /**
     * Connect to a server.
     * 
     * @param responseHandler   handle the response of the connection attempt.
     */
    public void doConnect(ResponseHandler responseHandler) {
        doConnect(getConnectionSpecs().iterator(), responseHandler);
    }

    
    /**
     * Internal connection method; falls back to the next connection spec on failure.
     * @param it                The remaining connection specs to attempt.
     * @param responseHandler   handle the response of the connection attempt.
     */
    private void doConnect(Iterator<ConnectSpec> it, ResponseHandler responseHandler) {

        // With no usable spec, no attempt is made and the handler's onFailure is called on the
        // JavaFX thread.
        if (!it.hasNext()) {
            Platform.runLater(() -> responseHandler.onFailure(new IllegalStateException("No valid connection settings")));
            return;
        }
        ConnectSpec connectSpec = it.next();
        String serverName = connectSpec.getServerName();
        boolean useProxy = connectSpec.isUseProxy();
        Integer serverPort = connectSpec.getServerPort();
        ConnectionMode connectMode = connectSpec.getConnectionMode();

        // Replaced on each attempt, so closeChannel() only ever reaches the latest attempt.
        channelFuture = connectManager.connect(serverName, serverPort, connectMode == ConnectionMode.HTTP, useProxy);

        channelFuture.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(final ChannelFuture future) {
                // The listener runs on a Netty event loop thread, so the outcome goes to the
                // JavaFX thread first. onFailure and the next fallback attempt both start from the
                // JavaFX thread.
                Platform.runLater(() -> {
                    if (future.isSuccess()) {
                        // onSuccess runs on the executor, away from the JavaFX thread. If it
                        // throws, the error is logged and the new channel is closed. onFailure is
                        // not called in that case.
                        executorService.execute(() -> {
                            try {
                                responseHandler.onSuccess(clientSession);
                            } catch (Exception ex) {
                                logger.log(Level.SEVERE, "Unexpected error", ex);
                                closeChannel(future.channel());
                            }
                        });
                    } else {
                        // Each failed channel is closed before the next spec is tried, so at most
                        // one attempt is open at a time.
                        closeChannel(future.channel());
                        if (it.hasNext()) {
                            doConnect(it, responseHandler);
                        } else {
    
                            // Only the cause of the last failed spec is reported. Earlier failures
                            // are dropped after their channels are closed.
                            responseHandler.onFailure(future.cause());
                        }
                    }
                });
            }
        });
    }

    
    /**
     * Close the associated channel.
     */
    public void closeChannel() {
        if (channelFuture != null) {
            closeChannel(channelFuture.channel());    
        } 
    }
    
    /**
     * Close the supplied channel.
     * @param channel   The channel to close.
     */
    private void closeChannel(Channel channel) {
        // Close failures are only logged, so the callers always carry on with their fallback or
        // cleanup.
        logger.info("Closing channel " + channel);
        try {
            channel.close();
        } catch (Exception ex) {
            logger.log(Level.INFO, "Failed to close channel " + channel, ex);
        }
    }
    
    
    /**
     * Build a list of connection specs to attempt.
     * @return  a list of connection specs to attempt.
     */
    private List<ConnectSpec> getConnectionSpecs() {

        List<ConnectSpec> connectSpecs = new ArrayList<ConnectSpec>();

        String serverName = clientSettings.get(ClientSetting.CONNECT_SERVER);
        boolean useProxy = Boolean.parseBoolean(clientSettings.get(ClientSetting.CONNECT_USE_PROXY));
        String serverPort = clientSettings.get(ClientSetting.CONNECT_PORT);
        String connectMode = clientSettings.get(ClientSetting.CONNECT_MODE);
        // The primary spec is added first, so it is always tried before the secondary.
        checkSpecValidAndAdd(connectSpecs, serverName, useProxy, serverPort, connectMode);

        serverName = clientSettings.get(ClientSetting.CONNECT_SERVER_SECONDARY);
        useProxy = Boolean.parseBoolean(clientSettings.get(ClientSetting.CONNECT_USE_PROXY_SECONDARY));
        serverPort = clientSettings.get(ClientSetting.CONNECT_PORT_SECONDARY);
        connectMode = clientSettings.get(ClientSetting.CONNECT_MODE_SECONDARY);
        checkSpecValidAndAdd(connectSpecs, serverName, useProxy, serverPort, connectMode);

        return connectSpecs;
    }

    /**
     * Check the supplied settings are valid and add a ConnectSpec to the supplied List is they are. 
     * @param result            The result List to add a valid ConnectSpec to.
     * @param serverName        The server name
     * @param useProxy          whether to use a proxy server.
     * @param serverPort        The server port to connect to.
     * @param connectMode       The connection mode (SOCKET or HTTP).
     */
    private void checkSpecValidAndAdd(List<ConnectSpec> result, String serverName, boolean useProxy, String serverPort, String connectMode) {

        // A spec is used only if its server, port and mode are all set. If neither spec is usable
        // the list is empty, and doConnect fails (see above).
        if (serverName != null && serverPort != null && connectMode != null) {

            try {
                // NumberFormatException is an IllegalArgumentException, so a non-numeric port is
                // caught here, and so is a mode that matches no ConnectionMode name. The mode is
                // upper-cased first, so "http" gives HTTP. The port range is not checked here.
                result.add(new ConnectSpec(serverName, useProxy, Integer.valueOf(Integer.parseInt(serverPort)), ConnectionMode.valueOf(connectMode.toUpperCase())));
            } catch (IllegalArgumentException ex) {
                // Invalid port or connection mode: skip this spec.
            }
        }
    }

    /**
     * Decaration for interface that can be used to deal with the results of a connection attempt.
     */
    public interface ResponseHandler {

        /**
         * Called if a connection can be established successfully.
         * @param clientSession     The ClientSession for communicating with the server.
         */
        void onSuccess(ClientSession clientSession);

        /**
         * Called if a connection could not be established.
         * @param throwable         The cause of the failure.   
         */
        void onFailure(Throwable throwable);

    }

}
