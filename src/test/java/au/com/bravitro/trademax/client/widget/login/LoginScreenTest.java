/*
 * Runs the login screen as the client starts it, against a StubServer on a free port. Set-up
 * builds the Guice injector, installs its Shiro security manager and points the connection
 * settings at localhost on that port. It saves the user's values first, and tear-down restores and
 * saves them. The login helper opens LoginPresenter, fills in the name and password and presses
 * login; the presenter's callback reports the result through a future. Three tests cover a failed
 * login, Enter on the code step, and Enter on the MFA set-up code. The test thread polls with
 * sleeps, and all UI work goes through onFx.
 */
package au.com.bravitro.trademax.client.widget.login;

import static au.com.bravitro.trademax.client.SignedInClient.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.SignedInClient;
import au.com.bravitro.trademax.client.aop.time.TimeProvider;
import au.com.bravitro.trademax.client.connect.ConnectManager;
import au.com.bravitro.trademax.client.inject.ClientModule;
import au.com.bravitro.trademax.client.inject.CommonModule;
import au.com.bravitro.trademax.client.settings.ClientSetting;
import au.com.bravitro.trademax.client.settings.ClientSettings;
import au.com.bravitro.trademax.client.widget.mfa.MFASetupPresenter;
import au.com.bravitro.trademax.stubserver.StubServer;
import au.com.fincleartech.trademax.client.inject.JXBrowserModule;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.event.Event;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.text.TextFlow;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.mgt.AuthorizingSecurityManager;
import org.apache.shiro.util.ThreadContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The login screen as the client starts it, against the stand-in server on a free port.
 */
class LoginScreenTest {

    /**
     * The only settings this test overwrites, and so the only ones saved and put back.
     */
    private static final ClientSetting[] SETTINGS = {ClientSetting.CONNECT_SERVER, ClientSetting.CONNECT_PORT, ClientSetting.CONNECT_MODE};
    private static final Map<ClientSetting, String> saved = new EnumMap<>(ClientSetting.class);
    private static StubServer server;
    private static ClientSettings clientSettings;
    private static Injector injector;

    @BeforeAll
    static void startServer() throws Exception {
        SignedInClient.startFx();
        server = new StubServer(Path.of("stubs/au/com/bravitro/trademax/stubserver/server-data.json"));
        // Port 0 lets the server pick a free port; start returns the one it chose.
        final int port = server.start(0);
        injector = Guice.createInjector(new CommonModule(), new ClientModule(), new JXBrowserModule());
        // SecurityUtils holds the manager globally, so it must be set before any presenter signs
        // in.
        SecurityUtils.setSecurityManager(injector.getInstance(AuthorizingSecurityManager.class));
        // The login screen reads the server from the settings; the user's own are put back afterwards.
        clientSettings = injector.getInstance(ClientSettings.class);
        for (final ClientSetting setting : SETTINGS)
            saved.put(setting, clientSettings.get(setting));
        clientSettings.set(ClientSetting.CONNECT_SERVER, "localhost");
        clientSettings.set(ClientSetting.CONNECT_PORT, String.valueOf(port));
        clientSettings.set(ClientSetting.CONNECT_MODE, "direct");
    }

    @AfterAll
    static void stop() {
        for (final ClientSetting setting : SETTINGS)
            clientSettings.set(setting, saved.get(setting));
        // Saves the restored values so the overwritten connection settings are not what stays on
        // disk.
        clientSettings.save();
        // Shuts down the client's connection before the server stops.
        injector.getInstance(ConnectManager.class).shutdown();
        server.stop();
    }

    /** Opens the login screen, signs in with the name and password given, and gives its scene. */
    private static Scene login(final String username, final String password, final CompletableFuture<Boolean> signedIn) throws Exception {
        final Scene scene = onFx(() -> {
            // Shiro's ThreadContext is per thread. Unbinding clears any subject an earlier test
            // left on the JavaFX thread, so each login starts signed out.
            ThreadContext.unbindSubject();
            final LoginPresenter presenter = injector.getInstance(LoginPresenter.class);
            presenter.start(success -> {
                signedIn.complete(success);
                return null;
            });
            return presenter.getDialogStage().getScene();
        });
        // The screen shows, and is laid out, before the user signs in.
        Thread.sleep(300);
        // Fills both fields and presses login in one JavaFX task, after the screen has been laid
        // out.
        return onFx(() -> {
            ((TextField) scene.lookup("#username")).setText(username);
            ((TextField) scene.lookup("#password")).setText(password);
            ((Button) scene.lookup("#loginButton")).fire();
            return scene;
        });
    }

    private static String message(final Scene scene, final String flow) throws Exception {
        return onFx(() -> {
            final TextFlow message = (TextFlow) scene.lookup(flow);
            // Gives an empty string for an empty flow; otherwise it gives the text of its first
            // child, which must be a Label.
            return message.getChildren().isEmpty() ? "" : ((Label) message.getChildren().get(0)).getText();
        });
    }

    @Test
    void connectionSettingsLinkStaysInTheWindowAfterAFailedLogin() throws Exception {
        final Scene scene = login("demo", "wrong", new CompletableFuture<>());
        // Polls for up to 200 × 50 ms, about 10 seconds, until the message reports the failure.
        for (int i = 0; i < 200 && !message(scene, "#message").startsWith("Failed"); i++)
            Thread.sleep(50);
        assertEquals("Failed: Invalid username or password", message(scene, "#message"));
        // A few pulses lay the screen out as it shows.
        Thread.sleep(300);
        final Bounds[] bounds = onFx(() -> {
            final Node link = scene.getRoot().lookupAll(".hyperlink").stream()
                    .filter(l -> "Connection settings".equals(((Hyperlink) l).getText())).findFirst().get();
            // Both bounds are in scene coordinates, so the link's bottom can be compared with the
            // tab pane's bottom and the scene height.
            return new Bounds[] {link.localToScene(link.getBoundsInLocal()), scene.lookup("#tabPane").localToScene(scene.lookup("#tabPane").getBoundsInLocal())};
        });
        assertTrue(bounds[0].getMaxY() <= bounds[1].getMaxY() && bounds[0].getMaxY() <= scene.getHeight(),
                "the link at " + bounds[0] + " is outside the login pane " + bounds[1]);
        // Only the code step offers the code tab.
        assertEquals(1, (int) onFx(() -> ((TabPane) scene.lookup("#tabPane")).getTabs().size()));
        onFx(() -> {
            // Hides the login window so it does not stay open after the test.
            scene.getWindow().hide();
            return null;
        });
    }

    @Test
    void enterOnTheCodeStepVerifiesTheCode() throws Exception {
        final CompletableFuture<Boolean> signedIn = new CompletableFuture<>();
        final Scene scene = login("mfauser", "secure1234", signedIn);
        final TabPane tabs = (TabPane) scene.lookup("#tabPane");
        // The code step shows, and its field takes keys once it has its skin.
        for (int i = 0; i < 200 && !onFx(() -> tabs.getSelectionModel().getSelectedIndex() == 1
                && scene.lookup("#mfaCode") instanceof TextField field && field.getSkin() != null); i++)
            Thread.sleep(50);
        assertEquals("Verification code", onFx(() -> tabs.getSelectionModel().getSelectedItem().getText()));
        onFx(() -> {
            final TextField code = (TextField) scene.lookup("#mfaCode");
            code.setText("246810");
            // Enter is sent as a KEY_PRESSED event directly to the field instead of pressing a
            // button.
            Event.fireEvent(code, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            return null;
        });
        // The future completes only through the login callback. get throws after 20 seconds if it
        // never does, and assertTrue fails if the callback reported false.
        assertTrue(signedIn.get(20, TimeUnit.SECONDS));
    }

    @Test
    void enterOnTheMfaSetUpCodeVerifiesIt() throws Exception {
        final CompletableFuture<Boolean> signedIn = new CompletableFuture<>();
        login("newuser", "change1234", signedIn);
        // The login must succeed before the enrolment dialog is opened on the same signed-in
        // injector.
        assertTrue(signedIn.get(20, TimeUnit.SECONDS));
        // The set-up step as the client opens it for a user who must enrol; the user sets it up now.
        final Scene scene = onFx(() -> {
            final MFASetupPresenter presenter = injector.getInstance(MFASetupPresenter.class);
            // The enrolment window runs from the current server time to the expiry that AppContext
            // holds.
            presenter.startEnrol(TimeProvider.now(), injector.getInstance(AppContext.class).getMfaEnrolmentExpiry());
            ((Button) presenter.getDialogStage().getScene().getRoot().lookupAll(".button").stream()
                    .filter(button -> "Set up now".equals(((Button) button).getText())).findFirst().orElseThrow()).fire();
            return presenter.getDialogStage().getScene();
        });
        // The code step shows the secret, and its code field takes keys once it has its skin.
        for (int i = 0; i < 200 && !onFx(() -> scene.lookup("#verificationCodeTextField") instanceof TextField field && field.getSkin() != null); i++)
            Thread.sleep(50);
        onFx(() -> {
            final TextField code = (TextField) scene.lookup("#verificationCodeTextField");
            // Types the text shown in the secret field into the verification code field, then
            // presses Enter there.
            code.setText(((TextField) scene.lookup("#secretCodeTextField")).getText());
            Event.fireEvent(code, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            return null;
        });
        boolean enabled = false;
        // Polls for up to 10 seconds for the label that confirms two-factor authentication is on.
        for (int i = 0; i < 200 && !enabled; i++) {
            Thread.sleep(50);
            enabled = onFx(() -> scene.getRoot().lookupAll(".label").stream().anyMatch(label -> "Two-factor authentication is enabled.".equals(((Label) label).getText())));
        }
        onFx(() -> {
            // Hides the window before the assertion, so it closes whether or not the label
            // appeared.
            scene.getWindow().hide();
            return null;
        });
        assertTrue(enabled);
    }
}
