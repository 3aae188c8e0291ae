/*
 * Signs in once for the whole class through SignedInClient, with the client directory pointed at a
 * temporary folder, then fires ActionFactory handlers on the FX thread against the main window.
 * fire and opened compare the window list before and after an action to find what it opened. Tests
 * that open main windows first register the TradeMaxClient on the EventBus, so window requests get
 * answers. Several checks poll the FX thread in 100 ms steps, because the server's replies and
 * later layouts arrive after the action returns. The static fields are shared by every test, and
 * windows a test leaves open are still there for the later ones.
 */
package au.com.bravitro.trademax.client.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.SignedInClient;
import au.com.bravitro.trademax.client.TradeMaxClient;
import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.connect.ClientHandler;
import au.com.bravitro.trademax.client.connect.ConnectManager;
import au.com.bravitro.trademax.client.connect.ssl.ClientSSLEngineFactory;
import au.com.bravitro.trademax.client.darkmode.DarkModeLightModeStyleChanger;
import au.com.bravitro.trademax.client.desktop.DesktopWidgetNode;
import au.com.bravitro.trademax.client.inject.CommonModule;
import au.com.bravitro.trademax.client.menus.MenuItemsFactory;
import au.com.bravitro.trademax.client.security.ClientCredentialsMatcher;
import au.com.bravitro.trademax.client.security.ClientSecurityRealm;
import au.com.bravitro.trademax.client.security.ClientSecurityToken;
import au.com.bravitro.trademax.client.security.ClientUserPrincipal;
import au.com.bravitro.trademax.client.settings.ClientSetting;
import au.com.bravitro.trademax.client.settings.ClientSettings;
import au.com.bravitro.trademax.client.widget.Widget;
import au.com.bravitro.trademax.client.widget.WidgetType;
import au.com.bravitro.trademax.client.widget.widgetexplorer.WidgetCategory;
import au.com.bravitro.trademax.client.widget.widgetexplorer.WidgetItem;
import au.com.bravitro.trademax.client.widget.widgetexplorer.WidgetItems;
import au.com.bravitro.trademax.client.widget.widgetexplorer.WidgetMenuItemsFactory;

import com.google.common.eventbus.EventBus;
import com.sun.javafx.scene.SceneHelper;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The menu actions as the program joins them: the injector from Start's modules, signed in to the
 * stand-in server in stubs/, each action taken from the ActionFactory and fired on the FX thread.
 */
class ActionFactoryTest {

    /**
     * Holds the sign-in for the whole class; its injector and port are used by the tests.
     */
    private static SignedInClient client;
    private static Injector injector;
    private static ActionFactory actions;
    private static TradeMaxWindow window;
    private static ClientSettings settings;
    private static String savedDirectory;

    @TempDir
    static Path dir;

    /**
     * The directory setting is changed before signIn, so the signed-in client already uses the
     * temporary folder.
     */
    @BeforeAll
    static void signIn() throws Exception {
        // The saved workspaces go to a folder of the test's own; the user's setting is put back afterwards.
        settings = Guice.createInjector(new CommonModule()).getInstance(ClientSettings.class);
        // The previous value is kept so stop can write it back.
        savedDirectory = settings.get(ClientSetting.TRADEMAX_DIRECTORY);
        settings.set(ClientSetting.TRADEMAX_DIRECTORY, dir.toString());
        client = SignedInClient.signIn();
        injector = client.injector;
        actions = injector.getInstance(ActionFactory.class);
        // The main window is a JavaFX node, so it is taken from the injector on the FX thread;
        // onFx returns the callable's result to this thread.
        window = SignedInClient.onFx(() -> injector.getInstance(TradeMaxWindow.class));
    }

    @AfterAll
    static void stop() {
        // The directory is put back before the client stops.
        settings.set(ClientSetting.TRADEMAX_DIRECTORY, savedDirectory);
        client.stop();
    }

    /** Fires the action and answers the titles of the windows it opened. */
    private static List<String> fire(final EventHandler<ActionEvent> action) throws Exception {
        // The before-snapshot, the action and the comparison all run in one FX task, so windows
        // opened later by other tasks are not counted. Every new window is cast to Stage to read
        // its title.
        return SignedInClient.onFx(() -> {
            final Set<Window> before = new HashSet<>(Window.getWindows());
            action.handle(new ActionEvent());
            return Window.getWindows().stream().filter(w -> !before.contains(w))
                    .map(w -> ((Stage) w).getTitle()).collect(Collectors.toList());
        });
    }

    /**
     * Maps each CSV action name to its ActionFactory method, for example "crossings" to
     * crossingsAction. actions is read when the function is applied, after signIn has set it. An
     * unknown name throws IllegalArgumentException.
     */
    private static final BiFunction<String, TradeMaxWindow, EventHandler<ActionEvent>> BY_NAME = (name, w) -> {
        switch (name) {
        case "orderPad": return actions.orderPadAction(w);
        case "conditionalOrderPad": return actions.conditionalOrderPadAction(w);
        case "quickSubmit": return actions.quickSubmitAction(w);
        case "tmcOrderPad": return actions.TMCOrderPadAction(w);
        case "marketDirectOrderPad": return actions.marketDirectOrderPadAction(w);
        case "recordAdvice": return actions.recordAdviceAction(w);
        case "quoteRequest": return actions.quoteRequestAction(w);
        case "enterTrades": return actions.enterTradesAction(w);
        case "crossings": return actions.crossingsAction(w);
        case "crossWithBook": return actions.crossWithBookAction(w);
        case "alerts": return actions.alertsAction(w);
        case "mfaSetup": return actions.mfaSetupAction(w);
        case "optionValuationTool": return actions.optionValuationToolAction(w);
        default: throw new IllegalArgumentException(name);
        }
    };

    /**
     * Each row is an action name and the title of the one window it should open; neither column
     * contains a comma.
     */
    @ParameterizedTest
    @CsvSource({ "orderPad, Create Order", "conditionalOrderPad, Create Conditional Order",
            "quickSubmit, Submit Line", "tmcOrderPad, Create TMC Order", "marketDirectOrderPad, Direct Market Order",
            "recordAdvice, DayBook", "quoteRequest, Price Quotation", "enterTrades, Create Trade Report",
            "crossings, Derivative Crossing", "crossWithBook, Derivative Cross With Book", "alerts, Market Alerts",
            "mfaSetup, Configure Two-Factor Authentication", "optionValuationTool, Option Valuation" })
    void eachDialogActionOpensAndClosesItsDialog(final String action, final String title) throws Exception {
        // Comparing with List.of(title) also fails if the action opened a second window or none.
        final List<String> opened = fire(BY_NAME.apply(action, window));
        assertEquals(List.of(title), opened);
        SignedInClient.onFx(() -> {
            // Hides the dialog by its title so the next row starts without it. get fails if the
            // dialog has already closed itself.
            Window.getWindows().stream().filter(w -> title.equals(((Stage) w).getTitle())).findFirst().get().hide();
            return null;
        });
    }

    /** The main windows that the action opened. */
    private static List<TradeMaxWindow> opened(final EventHandler<ActionEvent> action) throws Exception {
        // The snapshot is taken in its own FX task before fire, so main windows opened by tasks
        // that the action queues after it returns are also counted.
        final Set<Window> before = SignedInClient.onFx(() -> new HashSet<>(Window.getWindows()));
        fire(action);
        // Only new windows whose StackPane root starts with a TradeMaxWindow are kept; dialogs are
        // dropped.
        return SignedInClient.onFx(() -> Window.getWindows().stream().filter(w -> !before.contains(w) && w.getScene().getRoot() instanceof StackPane)
                .map(w -> ((StackPane) w.getScene().getRoot()).getChildren().get(0)).filter(n -> n instanceof TradeMaxWindow)
                .map(n -> (TradeMaxWindow) n).collect(Collectors.toList()));
    }

    @Test
    void windowActionsOpenSaveRestoreAndCloseWindows() throws Exception {
        // The client answers the window requests once registered, as its go() does.
        injector.getInstance(EventBus.class).register(injector.getInstance(TradeMaxClient.class));
        // With no saved workspace, restore opens the default one.
        final TradeMaxWindow first = opened(actions.windowRestoreAction(window)).get(0);
        final TradeMaxWindow second = opened(actions.windowNewAction(first)).get(0);
        // The new window is placed 20 px right of the one it came from: a first window at x = 100
        // gives a second at x = 120.
        assertEquals(first.getStage().getX() + 20, second.getStage().getX());
        fire(actions.windowSaveAction(first));
        // config-user.xml in the temporary folder is split on "<Window ": two tags give three
        // parts, and minus one gives 2, one per open window.
        assertEquals(2, Files.readString(dir.resolve("config-user.xml")).split("<Window ").length - 1);
        fire(actions.windowCloseAction(second));
        assertFalse(second.getStage().isShowing());
        // Restoring from first reopens the two saved windows, and the next line checks that first
        // itself was closed.
        assertEquals(2, opened(actions.windowRestoreAction(first)).size());
        assertFalse(first.getStage().isShowing());
    }

    @Test
    void changePasswordChangesTheSignIn() throws Exception {
        // fire returns the titles of the new windows, so this checks that exactly the password
        // dialog opened.
        assertEquals(List.of("Change Password"), fire(actions.changePasswordAction(window)));
        final Button change = SignedInClient.onFx(() -> {
            final Stage dialog = (Stage) Window.getWindows().stream()
                    .filter(w -> "Change Password".equals(((Stage) w).getTitle())).findFirst().get();
            ((TextField) dialog.getScene().lookup("#currentPasswordTextField")).setText("demo1234");
            ((TextField) dialog.getScene().lookup("#confirmPasswordTextField")).setText("Changed99");
            final TextField newPassword = (TextField) dialog.getScene().lookup("#newPasswordTextField");
            newPassword.setText("Changed99");
            // A key-released event follows the setText, and the wait below relies on the change
            // button being enabled after it.
            newPassword.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.DIGIT9, false, false, false, false));
            return (Button) dialog.getScene().lookup("#changeButton");
        });
        // Waits up to about 10 s for the button to enable, then goes on whether or not it did.
        for (int i = 0; i < 100 && change.isDisabled(); i++)
            Thread.sleep(100);
        // The snapshot is taken before the press so the confirmation window can be found as a new
        // one.
        final Set<Window> before = SignedInClient.onFx(() -> new HashSet<>(Window.getWindows()));
        SignedInClient.onFx(() -> {
            change.fire();
            return null;
        });
        String confirmed = null;
        // Polls up to 100 times at 100 ms for the title of the first new window; confirmed stays
        // null until one appears.
        for (int i = 0; i < 100 && confirmed == null; i++) {
            Thread.sleep(100);
            confirmed = SignedInClient.onFx(() -> Window.getWindows().stream().filter(w -> !before.contains(w)).map(w -> ((Stage) w).getTitle())
                    .findFirst().orElse(null));
        }
        // The confirmation title is in lower case after the first word, unlike the dialog's
        // "Change Password".
        assertEquals("Change password", confirmed);

        // A second, separate connection checks the new password against the server. Runnable::run
        // runs the handler's callbacks on the calling thread.
        final ClientHandler handler = new ClientHandler(Runnable::run);
        final ConnectManager second = new ConnectManager(handler, new ClientSSLEngineFactory(null), null);
        second.connect("localhost", client.port, false, false).sync();
        try {
            // A fresh realm with its own AppContext and EventBus, so the check leaves the
            // signed-in client's state alone.
            final ClientSecurityRealm realm = new ClientSecurityRealm(handler, new ClientCredentialsMatcher(), new AppContext(), new EventBus());
            assertTrue(realm.getAuthenticationInfo(new ClientSecurityToken("demo", "Changed99", null))
                    .getPrincipals().getPrimaryPrincipal() instanceof ClientUserPrincipal);
        } finally {
            // Shut down in finally, so the connection closes even when the assertion fails.
            second.shutdown();
        }
    }

    @Test
    void settingsOkAppliesAndClosesTheSettingsDialog() throws Exception {
        // The Settings action is taken from the main menu items, not from ActionFactory, and the
        // items are built on the FX thread.
        final EventHandler<ActionEvent> settings = SignedInClient.onFx(() -> injector.getInstance(MenuItemsFactory.class).menuItems(window)
                .getMainMenuItems().stream().filter(item -> "Settings".equals(item.getText())).findFirst().get().getOnAction());
        assertEquals(List.of("Settings"), fire(settings));
        assertFalse(SignedInClient.onFx(() -> {
            final Stage dialog = (Stage) Window.getWindows().stream()
                    .filter(w -> "Settings".equals(((Stage) w).getTitle())).findFirst().get();
            ((Button) dialog.getScene().lookup("#okButton")).fire();
            // isShowing is read in the same task as the OK press, so the dialog must close during
            // fire.
            return dialog.isShowing();
        }));
    }

    /** The main menu's user heading reads in the menu items' colour: dark in the light theme, light in the dark one. */
    @Test
    void theMainMenusUserHeadingReadsInTheLightAndTheDarkTheme() throws Exception {
        injector.getInstance(EventBus.class).register(injector.getInstance(TradeMaxClient.class));
        final TradeMaxWindow shown = opened(actions.windowRestoreAction(window)).get(0);
        // The first menu of the main menu bar, whose first item holds the user heading.
        final Menu menu = SignedInClient.onFx(() -> ((MenuBar) shown.lookup(".main-menu-bar")).getMenus().get(0));
        // The Label is looked up once and reused for both themes.
        final Label user = (Label) ((VBox) ((CustomMenuItem) menu.getItems().get(0)).getContent()).getChildren().get(0);
        // The menu opened on the window in the light theme, then in the dark one.
        final Callable<Double> brightness = () -> {
            // The menu is shown, then applyCss applies the current styles to the label before its
            // fill is read. The menu is hidden again so each try starts closed.
            menu.show();
            user.applyCss();
            // getBrightness runs from 0 to 1, and the cast expects the label's fill to be a plain
            // Color.
            final double shownBrightness = ((Color) user.getTextFill()).getBrightness();
            menu.hide();
            return shownBrightness;
        };
        final Callable<Boolean> readsInTheLight = () -> {
            DarkModeLightModeStyleChanger.setLightMode(shown.getScene());
            // Below 0.5 counts as dark text: black at 0.0 passes and white at 1.0 fails.
            return brightness.call() < 0.5;
        };
        final Callable<Boolean> readsInTheDark = () -> {
            DarkModeLightModeStyleChanger.setDarkMode(shown.getScene());
            return brightness.call() > 0.5;
        };
        // A menu shown while the toolkit is busy may read before the theme reaches it, so each theme is given a few openings.
        for (final Callable<Boolean> reads : List.of(readsInTheLight, readsInTheDark)) {
            // Up to 20 tries 100 ms apart, each run on the FX thread through onFx.
            for (int tries = 0; tries < 20 && !SignedInClient.onFx(reads); tries++)
                Thread.sleep(100);
            // The last check counts even if every retry above failed.
            assertTrue(SignedInClient.onFx(reads));
        }
        // Closes the window so later tests do not find it.
        fire(actions.windowCloseAction(shown));
    }

    /** On a window opened at 1024 px, too narrow for the desktop buttons and the footer beside them, the buttons take the width the footer leaves once its terms link has come, the same after the window was wide and narrow: a press on the last one shows its desktop. */
    @Test
    void theLastDesktopButtonBesideTheFooterShowsItsDesktop() throws Exception {
        injector.getInstance(EventBus.class).register(injector.getInstance(TradeMaxClient.class));
        // A workspace saved at 1024 px opens its window at that width; the footer's terms link comes with the server's reply, after the first layout.
        for (final TradeMaxWindow saved : opened(actions.windowRestoreAction(window)))
            SignedInClient.onFx(() -> { saved.getStage().setWidth(1024); return null; });
        fire(actions.windowSaveAction(window));
        final TradeMaxWindow shown = SignedInClient.onFx(() -> {
            final Set<Window> before = new HashSet<>(Window.getWindows());
            // Restore and the first layout run in one FX task, so the window is laid out before
            // any reply queued behind this task.
            actions.windowRestoreAction(window).handle(new ActionEvent());
            final Window opened = Window.getWindows().stream().filter(w -> !before.contains(w)).findFirst().get();
            // Laid out before the server's reply, which this thread takes after this task.
            opened.getScene().getRoot().layout();
            return (TradeMaxWindow) ((StackPane) opened.getScene().getRoot()).getChildren().get(0);
        });
        // The last node with the desktopButtonPanel class. lookupAll is called twice, and the set
        // is copied into a list so it can be indexed.
        final Callable<Node> lastButton = () -> new ArrayList<>(shown.lookupAll(".desktopButtonPanel")).get(shown.lookupAll(".desktopButtonPanel").size() - 1);
        // Compares scene coordinates: the last button's right edge must not pass the left edge of
        // the bottom BorderPane's right node. A button ending at 700 beside a footer starting at
        // 720 passes.
        final Callable<Boolean> besideTheFooter = () -> lastButton.call().localToScene(lastButton.call().getLayoutBounds()).getMaxX()
                <= ((BorderPane) shown.getBottom()).getRight().localToScene(((BorderPane) shown.getBottom()).getRight().getLayoutBounds()).getMinX();
        // Holds only once a "Terms & Conditions" link has a non-zero width and the buttons still
        // clear the footer.
        final Callable<Boolean> termsLaidOutBesideTheFooter = () -> shown.lookupAll(".hyperlink").stream()
                .anyMatch(link -> "Terms & Conditions".equals(((Hyperlink) link).getText()) && link.getLayoutBounds().getWidth() > 0) && besideTheFooter.call();
        // Waits up to 50 tries at 100 ms, about 5 s, for the terms link to be laid out.
        for (int tries = 0; tries < 50 && !SignedInClient.onFx(termsLaidOutBesideTheFooter); tries++)
            Thread.sleep(100);
        // The narrow width and the button width are recorded after the link has come, to compare
        // with after the resizes.
        final double width = SignedInClient.onFx(() -> shown.getStage().getWidth());
        final double buttonWidth = SignedInClient.onFx(() -> lastButton.call().getLayoutBounds().getWidth());
        // Widens to 1920, narrows to 1024, then returns to the recorded width, with one second
        // each for layout to settle.
        for (final double to : new double[] { 1920, 1024, width }) {
            SignedInClient.onFx(() -> { shown.getStage().setWidth(to); return null; });
            Thread.sleep(1000);
        }
        // The last button must end within 0.5 px of its earlier width.
        assertEquals(buttonWidth, SignedInClient.onFx(() -> lastButton.call().getLayoutBounds().getWidth()), 0.5);
        assertTrue(SignedInClient.onFx(besideTheFooter));
        final List<String> lastAndShown = SignedInClient.onFx(() -> {
            final Bounds last = lastButton.call().localToScene(lastButton.call().getLayoutBounds());
            // The press goes through SceneHelper at the button's centre, so the scene's own hit
            // test picks the node there, as for a real click.
            SceneHelper.processMouseEvent(shown.getScene(), new MouseEvent(MouseEvent.MOUSE_PRESSED, last.getCenterX(), last.getCenterY(), last.getCenterX(),
                    last.getCenterY(), MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, false, null));
            // Returns the button's label text and the name of the desktop now shown, so the test
            // compares them.
            return List.of(((Label) lastButton.call().lookup(".label")).getText(), shown.getCurrentDesktop().getDesktopNameProperty().get());
        });
        assertEquals(lastAndShown.get(0), lastAndShown.get(1));
        fire(actions.windowCloseAction(shown));
    }

    /** The company menu the sign-in enables: its item opens the company menu widget on the page the server serves for it. */
    @Test
    void companyMenuItemOpensItsPage() throws Exception {
        injector.getInstance(EventBus.class).register(injector.getInstance(TradeMaxClient.class));
        final TradeMaxWindow shown = opened(actions.windowRestoreAction(window)).get(0);
        // The widget items are built on the FX thread from the restored window.
        final WidgetItems items = SignedInClient.onFx(() -> injector.getInstance(WidgetMenuItemsFactory.class).widgetItems(shown));
        WidgetItem page = null;
        // Polls up to about 10 s for an item in the company menu category. If none comes, page
        // stays null and the next line fails.
        for (int i = 0; i < 100 && page == null; i++) {
            Thread.sleep(100);
            page = SignedInClient.onFx(() -> items.getWidgetItemList().stream().filter(item -> item.getWidgetCategory() == WidgetCategory.CUSTOM_COMPANY_MENU)
                    .findFirst().orElse(null));
        }
        assertEquals("Online help", page.getWidgetName());
        // An effectively final copy, so the lambda below can use it.
        final WidgetItem item = page;
        final Widget widget = SignedInClient.onFx(() -> {
            item.getAction().handle(null);
            // Finds the company menu widget on the current desktop; get fails if the action added
            // none.
            return shown.getCurrentDesktop().enumerateWidgetNodes().stream().map(DesktopWidgetNode::getWidget)
                    .filter(w -> w != null && w.getWidgetType() == WidgetType.WIDGET_COMPANY_MENU).findFirst().get();
        });
        // Polls up to about 10 s until the widget's title becomes the page's title.
        for (int i = 0; i < 100 && !"TradeMax Help".equals(widget.getTitleProperty().get()); i++)
            Thread.sleep(100);
        assertEquals("TradeMax Help", widget.getTitleProperty().get());
        fire(actions.windowCloseAction(shown));
    }
}
