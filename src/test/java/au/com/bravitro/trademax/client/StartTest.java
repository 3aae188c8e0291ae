/*
 * Runs the client's real start-up end to end against a StubServer on a port the OS picks. Before
 * any test, the shared settings are pointed at that server and at a temporary folder, and after
 * all tests they are put back. Each test builds its own injector from the same three modules and
 * installs that injector's security manager. It then drives TradeMaxClient.go on the FX thread and
 * passes results back through CompletableFutures, so the JUnit thread waits with timeouts.
 * MethodName ordering sorts "signs..." before "starts...", which fixes the order of the two tests.
 */
package au.com.bravitro.trademax.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.bravitro.trademax.client.desktop.DesktopType;
import au.com.bravitro.trademax.client.events.SystemReadyEvent;
import au.com.bravitro.trademax.client.inject.ClientModule;
import au.com.bravitro.trademax.client.inject.CommonModule;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.settings.ClientSetting;
import au.com.bravitro.trademax.client.settings.ClientSettings;
import au.com.bravitro.trademax.stubserver.StubServer;
import au.com.fincleartech.trademax.client.inject.JXBrowserModule;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.mgt.AuthorizingSecurityManager;
import org.apache.shiro.util.ThreadContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start as Start joins it: the client's injector and security manager, TradeMaxClient on a stage,
 * the login screen filled in and submitted against the stand-in server on a free port, and the main
 * window that opens once the start-up data is in. The password reset runs after the sign-in, whose
 * login window it would otherwise leave showing.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class StartTest {

    /**
     * Only these four settings are copied into saved and written back in stop.
     */
    private static final ClientSetting[] SETTINGS = {ClientSetting.CONNECT_SERVER, ClientSetting.CONNECT_PORT, ClientSetting.CONNECT_MODE,
            ClientSetting.TRADEMAX_DIRECTORY};
    /**
     * An EnumMap allows null values, so a setting that had no value before the run is put back as
     * null.
     */
    private static final Map<ClientSetting, String> saved = new EnumMap<>(ClientSetting.class);
    private static StubServer server;
    private static ClientSettings clientSettings;

    /**
     * JUnit creates this folder before startServer runs, so the directory setting names a folder
     * that exists for the whole class.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void startServer() throws Exception {
        // Platform.runLater fails unless the FX toolkit has been started, so the toolkit is
        // started before anything else.
        SignedInClient.startFx();
        server = new StubServer(Path.of("stubs/au/com/bravitro/trademax/stubserver/server-data.json"));
        // The port returned for the OS-picked port 0 is the one written to CONNECT_PORT below.
        final int port = server.start(0);
        // The login screen reads the server from the settings; the user's own are put back afterwards.
        clientSettings = Guice.createInjector(new CommonModule()).getInstance(ClientSettings.class);
        // The old values are copied before any set, so the loop in stop can restore them.
        for (final ClientSetting setting : SETTINGS)
            saved.put(setting, clientSettings.get(setting));
        // Points the login screen at the StubServer on this machine and the port it bound.
        clientSettings.set(ClientSetting.CONNECT_SERVER, "localhost");
        clientSettings.set(ClientSetting.CONNECT_PORT, String.valueOf(port));
        clientSettings.set(ClientSetting.CONNECT_MODE, "direct");
        // The client's files go to the temporary folder for this run.
        clientSettings.set(ClientSetting.TRADEMAX_DIRECTORY, dir.toString());
    }

    @AfterAll
    static void stop() {
        // The values are restored before save, so save writes the values from before the run.
        for (final ClientSetting setting : SETTINGS)
            clientSettings.set(setting, saved.get(setting));
        clientSettings.save();
        // The server stops only after the settings are restored.
        server.stop();
    }

    @Test
    void signsInAndOpensTheMainWindow() throws Exception {
        // A fresh injector per test, so no bindings carry over between the two tests.
        final Injector injector = Guice.createInjector(new CommonModule(), new ClientModule(), new JXBrowserModule());
        // SecurityUtils holds the manager statically, and later subject lookups on any thread use
        // this one.
        SecurityUtils.setSecurityManager(injector.getInstance(AuthorizingSecurityManager.class));
        final CompletableFuture<Void> ready = new CompletableFuture<>();
        // Registered before go, so a SystemReadyEvent posted during the sign-in is not missed.
        injector.getInstance(EventBus.class).register(new Object() {
            @Subscribe
            public void onSystemReady(final SystemReadyEvent event) {
                ready.complete(null);
            }
        });
        final TradeMaxClient client = injector.getInstance(TradeMaxClient.class);
        final CompletableFuture<Scene> login = new CompletableFuture<>();
        Platform.runLater(() -> {
            // Drops any subject already bound to the FX thread, so the next getSubject there is
            // built from the manager just installed.
            ThreadContext.unbindSubject();
            client.go(new Stage());
            // The login window is the one whose scene holds #loginButton. If none is found, get
            // throws inside this task, login never completes, and the wait below times out after
            // 20 s.
            login.complete(Window.getWindows().stream().filter(w -> w.getScene().lookup("#loginButton") != null).findFirst().get().getScene());
        });
        final Scene loginScene = login.get(20, TimeUnit.SECONDS);
        // Controls are filled and the button fired on the FX thread, as JavaFX requires.
        Platform.runLater(() -> {
            ((TextField) loginScene.lookup("#username")).setText("demo");
            ((TextField) loginScene.lookup("#password")).setText("demo1234");
            ((Button) loginScene.lookup("#loginButton")).fire();
        });
        // Waits up to 60 s for the sign-in and the start-up data; a TimeoutException fails the
        // test.
        ready.get(60, TimeUnit.SECONDS);

        final CompletableFuture<TradeMaxWindow> shown = new CompletableFuture<>();
        // The main window is the showing window whose StackPane root has a TradeMaxWindow as its
        // first child. orElse(null) lets a missing window reach the assertNotNull with its
        // message.
        Platform.runLater(() -> shown.complete(Window.getWindows().stream().filter(Window::isShowing)
                .map(w -> w.getScene().getRoot()).filter(r -> r instanceof StackPane && ((StackPane) r).getChildren().get(0) instanceof TradeMaxWindow)
                .map(r -> (TradeMaxWindow) ((StackPane) r).getChildren().get(0)).findFirst().orElse(null)));
        final TradeMaxWindow window = shown.get(10, TimeUnit.SECONDS);
        assertNotNull(window, "no main window");
        final CompletableFuture<Boolean> permitted = new CompletableFuture<>();
        // The login ran for the FX thread's subject, as the login screen's own does.
        Platform.runLater(() -> permitted.complete(SecurityUtils.getSubject().isPermitted(ClientPermission.MARKET_DATA_ACCESS)));
        assertTrue(permitted.get(10, TimeUnit.SECONDS));
        // The AppContext from the same injector carries the name typed into the login screen.
        assertEquals("demo", injector.getInstance(AppContext.class).getUserName());
        // config-default.xml's six desktops, the first one showing, and the main menu ending in Exit.
        assertEquals(6, window.getAccessibleDesktops().stream().filter(d -> d.getDesktopType() == DesktopType.STANDARD).count());
        assertNotNull(window.getCurrentDesktop());
        final MenuBar menuBar = (MenuBar) window.lookup(".main-menu-bar");
        final var items = menuBar.getMenus().get(0).getItems();
        // reduce((a, b) -> b) keeps the last item, and get throws on an empty menu.
        assertEquals("Exit", items.stream().map(MenuItem::getText).reduce((a, b) -> b).get());
    }

    @Test
    void startsAPasswordResetThatAsksForTheCodeSent() throws Exception {
        // This test neither unbinds the FX thread's subject nor waits for SystemReadyEvent,
        // because it never signs in.
        final Injector injector = Guice.createInjector(new CommonModule(), new ClientModule(), new JXBrowserModule());
        SecurityUtils.setSecurityManager(injector.getInstance(AuthorizingSecurityManager.class));
        final TradeMaxClient client = injector.getInstance(TradeMaxClient.class);
        final CompletableFuture<Scene> reset = new CompletableFuture<>();
        Platform.runLater(() -> {
            client.go(new Stage());
            // All steps run in one FX task, so the reset dialog must already be open when the
            // link's fire returns. Any failed get leaves reset incomplete until the 20 s timeout.
            final Scene login = Window.getWindows().stream().filter(w -> w.getScene().lookup("#loginButton") != null).findFirst().get().getScene();
            ((Hyperlink) login.getRoot().lookupAll(".hyperlink").stream().filter(l -> "Forgot password".equals(((Hyperlink) l).getText())).findFirst().get()).fire();
            // The reset dialog is the window whose scene holds #emailTxt.
            final Scene dialog = Window.getWindows().stream().filter(w -> w.getScene().lookup("#emailTxt") != null).findFirst().get().getScene();
            ((TextField) dialog.lookup("#emailTxt")).setText("demo");
            ((Button) dialog.getRoot().lookupAll(".button").stream().filter(b -> "Submit".equals(((Button) b).getText())).findFirst().get()).fire();
            // The same dialog scene is handed back, so the poll below looks in the window where
            // the code field should appear.
            reset.complete(dialog);
        });
        final Scene dialog = reset.get(20, TimeUnit.SECONDS);
        boolean askedForCode = false;
        // Polls up to 100 times at 100 ms, about 10 s, and stops as soon as the field is found.
        for (int i = 0; i < 100 && !askedForCode; i++) {
            Thread.sleep(100);
            final CompletableFuture<Boolean> shown = new CompletableFuture<>();
            // The lookup runs on the FX thread, where the dialog's scene graph changes.
            Platform.runLater(() -> shown.complete(dialog.lookup("#securityCodeTxt") != null));
            askedForCode = shown.get(10, TimeUnit.SECONDS);
        }
        assertTrue(askedForCode);
    }
}
