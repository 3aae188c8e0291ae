/*
 * Runs a login dialog. It reads up to two server specifications from the client settings and tries
 * to connect to each in order. Once a channel is open, it authenticates the user through the Shiro
 * subject on a background executor. Netty callbacks and results from the worker are passed back to
 * the JavaFX thread with Platform.runLater before the view is touched. On failure it closes the
 * channel, then re-enables input and shows an error or switches to the MFA code pane; on success
 * it sets a flag and dismisses. The callback given to start must be set before the dialog stops,
 * because onStop passes the success flag to it.
 */
package au.com.bravitro.trademax.client.widget.login;

import au.com.bravitro.trademax.client.connect.ConnectManager;
import au.com.bravitro.trademax.client.security.ClientIncorrectCredentialsException;
import au.com.bravitro.trademax.client.security.ClientIncorrectMFACredentialsException;
import au.com.bravitro.trademax.client.security.ClientSecurityToken;
import au.com.bravitro.trademax.client.security.ClientVersionIncompatibleException;
import au.com.bravitro.trademax.client.settings.ClientSetting;
import au.com.bravitro.trademax.client.settings.ClientSettings;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.widget.resetpassword.ResetPasswordPresenter;

import com.dionglobal.trademax.common.version.Version;
import com.google.inject.Inject;
import com.google.inject.Provider;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import java.nio.channels.UnresolvedAddressException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.concurrent.SubjectAwareExecutor;

/**
 * The Class LoginPresenter.
 */
public class LoginPresenter extends AbstractDialogFXPresenter<LoginView> {

    /** The Constant logger. */
    private static final Logger logger = Logger.getLogger(LoginPresenter.class.getName());

    /** The connect settings presenter. */
    private final Provider<ConnectSettingsPresenter> connectSettingsPresenter;

    /** The reset password presenter. */
    private final Provider<ResetPasswordPresenter> resetPasswordPresenter;

    /** The client settings. */
    private final ClientSettings clientSettings;

    /** The connect manager. */
    private final ConnectManager connectManager;

    /** The executor service. */
    private final ExecutorService executorService;

    /** The callback. */
    private Callback<Boolean, Void> callback;

    /**
     * Instantiates a new login presenter.
     *
     * @param view
     *            the view
     * @param sceneFactory
     *            the scene factory
     * @param connectManager
     *            the connect manager
     * @param connectSettingsPresenter
     *            the connect settings presenter
     * @param resetPasswordPresenter
     *            the reset password presenter
     * @param clientSettings
     *            the client settings
     * @param executorService
     *            the executor service
     */
    @Inject
    public LoginPresenter(final LoginView view, final SceneFactory sceneFactory, final ConnectManager connectManager,
        final Provider<ConnectSettingsPresenter> connectSettingsPresenter,
        final Provider<ResetPasswordPresenter> resetPasswordPresenter, final ClientSettings clientSettings,
        final ExecutorService executorService) {
        super(view, sceneFactory);
        this.connectManager = connectManager;
        this.connectSettingsPresenter = connectSettingsPresenter;
        this.resetPasswordPresenter = resetPasswordPresenter;
        this.clientSettings = clientSettings;
        this.executorService = executorService;
    }

    /**
     * Start.
     *
     * @param callback
     *            the callback
     */
    public void start(final Callback<Boolean, Void> callback) {
        // The callback has to be stored before the dialog can stop, because onStop calls it with
        // the success flag.
        this.callback = callback;
        // The cast selects the Node overload of start, so this call does not recurse into the
        // Callback overload; no owner node is given.
        start((Node) null);
        this.getView().focusInput();
    }

    /**
     * Configure dialog stage.
     *
     * @param stage
     *            the stage
     */
    @Override
    protected void configureDialogStage(final Stage stage) {
        stage.setResizable(false);
        // The title embeds the build version returned by Version.getVersion().
        stage.setTitle(String.format("TradeCentre %s Login", Version.getVersion()));
        // Icons at several sizes are added so the platform can pick the closest match for each
        // place it draws the window icon.
        stage.getIcons().add(new Image(getClass().getResourceAsStream("/icons/16px.png")));
        stage.getIcons().add(new Image(getClass().getResourceAsStream("/icons/32px.png")));
        stage.getIcons().add(new Image(getClass().getResourceAsStream("/icons/48px.png")));
        stage.getIcons().add(new Image(getClass().getResourceAsStream("/icons/64px.png")));
        stage.getIcons().add(new Image(getClass().getResourceAsStream("/icons/128px.png")));
        stage.getIcons().add(new Image(getClass().getResourceAsStream("/icons/512px.png")));
    }

    /**
     * Login.
     *
     * @param username
     *            the username
     * @param password
     *            the password
     * @param mfaVerificationCode
     *            the mfa verification code
     */
    public void login(final String username, final String password, final String mfaVerificationCode) {
        // Input stays disabled for the whole attempt. Each failure path below re-enables it, while
        // a successful login dismisses the dialog instead.
        getView().setMessage("Connecting...", false);
        getView().disableUserInput(true);
        getView().hideClientDownloadLink();

        // The list is empty when neither the primary nor the secondary settings make a valid spec,
        // for example when the port is "abc" or the mode is missing.
        final List<ConnectSpec> connectionSpecs = getConnectionSpecs();
        if (connectionSpecs.size() == 0) {
            getView().disableUserInput(false);
            getView().setMessage("Invalid Server Settings", true);
        } else {
            // The iterator is passed along so that a failed connection can move on to the next
            // spec; the list holds at most two entries.
            doConnect(username, password, mfaVerificationCode, connectionSpecs.iterator());
        }
    }

    /**
     * Do connect.
     *
     * @param username
     *            the username
     * @param password
     *            the password
     * @param mfaVerificationCode
     *            the mfa verification code
     * @param iterator
     *            the iterator
     */
    private void doConnect(final String username, final String password, final String mfaVerificationCode,
        final Iterator<ConnectSpec> iterator) {
        // next() is only reached while a spec remains, because login checks that the list is not
        // empty and the retry below checks hasNext first.
        final ConnectSpec connectSpec = iterator.next();

        final String serverName = connectSpec.getServerName();
        final boolean useProxy = connectSpec.isUseProxy();
        final Integer serverPort = connectSpec.getServerPort();
        final ConnectionMode connectMode = connectSpec.getConnectionMode();
        // Only ConnectionMode.HTTP turns the HTTP flag on; any other mode passes false.
        final ChannelFuture channelFuture = connectManager.connect(serverName, serverPort,
            connectMode == ConnectionMode.HTTP, useProxy);
        channelFuture.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(final ChannelFuture future) throws Exception {
                // Netty completes the future on its own thread, so the handling is moved to the
                // JavaFX application thread, where the view may be changed.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        if (future.isSuccess()) {
                            getView().setMessage("Connected, authorizing...", false);

                            // SubjectAwareExecutor binds the current Shiro subject to the task,
                            // which SecurityUtils.getSubject() inside it relies on. It also keeps
                            // the authentication call off the FX thread.
                            final SubjectAwareExecutor executor = new SubjectAwareExecutor(executorService);
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Failures arrive as AuthenticationException subtypes, and
                                        // the catch below tells them apart with instanceof.
                                        SecurityUtils.getSubject().login(
                                            new ClientSecurityToken(username, password, mfaVerificationCode));
                                        Platform.runLater(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The flag is read by onStop and passed to the
                                                // callback given to start.
                                                success = true;
                                                dismiss();
                                            }
                                        });
                                    } catch (AuthenticationException e) {
                                        //
                                        // Close the channel after the failed login
                                        //
                                        closeChannel(future);

                                        Platform.runLater(new Runnable() {
                                            @Override
                                            public void run() {
                                                getView().disableUserInput(false);
                                                // A version mismatch also reveals the client
                                                // download link. The link was hidden at the start of
                                                // login.
                                                if (e instanceof ClientVersionIncompatibleException) {
                                                    getView().setMessage(String.format("Failed: %s", e.getMessage()),
                                                        true);
                                                    getView().showClientDownloadLink();
                                                }
                                                if (e instanceof ClientIncorrectCredentialsException) {
                                                    getView().setMessage(String.format("Failed: %s", e.getMessage()),
                                                        true);
                                                }
                                                if (e instanceof ClientIncorrectMFACredentialsException) {
                                                    // An MFA failure with no code entered is treated as
                                                    // a request for the second factor, so the code pane
                                                    // is shown instead of an error. When a code was
                                                    // entered, the message is shown and the code field
                                                    // is cleared for another try.
                                                    if ((mfaVerificationCode == null) || mfaVerificationCode.isEmpty()) {
                                                        getView().showMfaPane();
                                                    } else {
                                                        getView().setMessage(String.format("Failed: %s", e.getMessage()),
                                                            true);
                                                        getView().resetFields();
                                                    }
                                                }

                                                // The flag is set to false so that a dialog closed
                                                // after this failure reports false to the callback.
                                                success = false;
                                            }
                                        });
                                    }
                                }
                            });
                        } else {
                            //
                            // Close the channel of the failed connection
                            //
                            closeChannel(future);

                            //
                            // Try the next server
                            //
                            if (iterator.hasNext()) {
                                // The next spec is tried with the same credentials and iterator.
                                // With two specs, the secondary is tried only after the primary
                                // fails, so there is at most one nested attempt.
                                doConnect(username, password, mfaVerificationCode, iterator);
                            } else {
                                // Only the cause of the last failure is shown. An unresolved host
                                // is reported with the server name of the last spec tried rather
                                // than the raw exception text.
                                if (future.cause() instanceof UnresolvedAddressException) {
                                    getView().disableUserInput(false);
                                    getView().setMessage(
                                        String.format("Failed: %s", "Unknown host " + connectSpec.getServerName()),
                                        true);
                                } else {
                                    getView().disableUserInput(false);
                                    // Other causes, such as a refused connection, show the
                                    // exception's own message.
                                    getView()
                                    .setMessage(String.format("Failed: %s", future.cause().getMessage()), true);
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Close channel.
     *
     * @param future
     *            the future
     */
    private void closeChannel(final ChannelFuture future) {
        // An error while closing is only logged, so the failure handling that follows still
        // updates the view.
        try {
            logger.info("Closing channel " + future.channel());
            future.channel().close();
        } catch (Exception ignore) {
            logger.log(Level.INFO, "Failed to close channel " + future.channel(), ignore);
        }
    }

    /**
     * Gets the connection specs.
     *
     * @return the connection specs
     */
    private List<ConnectSpec> getConnectionSpecs() {
        // The primary spec is added first and is therefore tried first; the secondary spec serves
        // as the fallback.
        final List<ConnectSpec> result = new ArrayList<ConnectSpec>();
        String serverName = clientSettings.get(ClientSetting.CONNECT_SERVER);
        // parseBoolean returns false for null or for any text other than "true" (ignoring case),
        // so a missing proxy setting means no proxy.
        boolean useProxy = Boolean.parseBoolean(clientSettings.get(ClientSetting.CONNECT_USE_PROXY));
        String serverPort = clientSettings.get(ClientSetting.CONNECT_PORT);
        String connectMode = clientSettings.get(ClientSetting.CONNECT_MODE);
        checkSpecValidAndAdd(result, serverName, useProxy, serverPort, connectMode);

        serverName = clientSettings.get(ClientSetting.CONNECT_SERVER_SECONDARY);
        useProxy = Boolean.parseBoolean(clientSettings.get(ClientSetting.CONNECT_USE_PROXY_SECONDARY));
        serverPort = clientSettings.get(ClientSetting.CONNECT_PORT_SECONDARY);
        connectMode = clientSettings.get(ClientSetting.CONNECT_MODE_SECONDARY);
        checkSpecValidAndAdd(result, serverName, useProxy, serverPort, connectMode);
        return result;
    }

    /**
     * Check spec valid and add.
     *
     * @param result
     *            the result
     * @param serverName
     *            the server name
     * @param useProxy
     *            the use proxy
     * @param serverPort
     *            the server port
     * @param connectMode
     *            the connect mode
     */
    private void checkSpecValidAndAdd(final List<ConnectSpec> result, final String serverName, final boolean useProxy,
        final String serverPort, final String connectMode) {
        // When any of these settings is null, the spec is skipped silently and never reaches the
        // list.
        if ((serverName != null) && (serverPort != null) && (connectMode != null)) {
            try {
                // Both a bad port and an unknown mode are caught here, because
                // NumberFormatException extends IllegalArgumentException and valueOf throws
                // IllegalArgumentException. The mode is upper-cased so that "http" matches HTTP.
                result.add(new ConnectSpec(serverName, useProxy, Integer.parseInt(serverPort),
                    ConnectionMode.valueOf(connectMode.toUpperCase())));
            } catch (IllegalArgumentException e) {
                // invalid port or connection mode: the spec is skipped
            }
        }
    }

    /**
     * Login cancelled.
     */
    public void loginCancelled() {
        // Cancelling does not touch the success flag, so unless a login has already succeeded the
        // callback receives false.
        dismiss();
    }

    /** The success. */
    private boolean success = false;

    /**
     * On stop.
     */
    @Override
    public void onStop() {
        // The superclass's stop handling runs first, and then the caller learns the outcome
        // through the callback stored by start.
        super.onStop();
        callback.call(success);
    }

    /**
     * Show connection settings.
     */
    public void showConnectionSettings() {
        // The settings presenter is fetched from its Provider only when requested and is started
        // with the login view's node.
        connectSettingsPresenter.get().start(getView().asNode());
    }

    /**
     * Show reset password.
     */
    public void showResetPassword() {
        // The reset password presenter is obtained the same way, on demand, and started with the
        // login view's node.
        resetPasswordPresenter.get().start(getView().asNode());
    }
}
