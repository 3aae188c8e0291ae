/*
 * Builds and runs one JavaFX application window. A top bar holds a logo, an instrument search, an
 * order-pad launcher, order counters, a notification bell and the main menu. The centre shows the
 * current desktop under a column of notifications, and the footer holds desktop buttons, status
 * indicators and legal links. init must run before show: it registers on the Guava event bus,
 * builds desktops from the WindowConfig, lays out every region, creates the Scene and Stage, and
 * installs key handlers. show then picks the active desktop and swaps it in through showDesktop,
 * whose currentDesktop property drives the stage title and the overlay style class. Event-bus
 * subscribers handle notifications, alerts, ticker, memory and theme changes and taskbar flashing,
 * and destroy tears all of this down.
 */
package au.com.bravitro.trademax.client;

import au.com.bravitro.trademax.client.attention.UserAttentionEvent;
import au.com.bravitro.trademax.client.config.ConfigElement;
import au.com.bravitro.trademax.client.config.ConfigVisitor;
import au.com.bravitro.trademax.client.config.data.DesktopConfig;
import au.com.bravitro.trademax.client.config.data.WindowConfig;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.darkmode.DarkModeLightModeChangeEvent;
import au.com.bravitro.trademax.client.darkmode.DarkModeLightModeStyleChanger;
import au.com.bravitro.trademax.client.desktop.Desktop;
import au.com.bravitro.trademax.client.desktop.DesktopButton;
import au.com.bravitro.trademax.client.desktop.DesktopNode;
import au.com.bravitro.trademax.client.desktop.DesktopSearch;
import au.com.bravitro.trademax.client.desktop.ShowWidgetAsPopupEvent;
import au.com.bravitro.trademax.client.domain.TermsAndConditionsProxy;
import au.com.bravitro.trademax.client.events.CancelAlertEvent;
import au.com.bravitro.trademax.client.events.MemorySettingsUpdateEvent;
import au.com.bravitro.trademax.client.events.ShowAlertEvent;
import au.com.bravitro.trademax.client.events.ShowNotificationEvent;
import au.com.bravitro.trademax.client.events.TickerSettingsUpdatedEvent;
import au.com.bravitro.trademax.client.events.WindowCloseRequestEvent;
import au.com.bravitro.trademax.client.events.WindowExitRequestEvent;
import au.com.bravitro.trademax.client.events.WindowSaveRequestEvent;
import au.com.bravitro.trademax.client.marketdata.data.IndexData;
import au.com.bravitro.trademax.client.marketdata.data.IndexDataCollection;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.subscriptions.IndicesSubscriptionManager;
import au.com.bravitro.trademax.client.menus.MenuItems;
import au.com.bravitro.trademax.client.menus.MenuItemsFactory;
import au.com.bravitro.trademax.client.orders.OrdersData;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.UserTermsAndConditionsContext;
import au.com.bravitro.trademax.client.settings.ClientSetting;
import au.com.bravitro.trademax.client.settings.ClientSettings;
import au.com.bravitro.trademax.client.support.DesktopIntegration;
import au.com.bravitro.trademax.client.support.NotificationsFlowPane;
import au.com.bravitro.trademax.client.support.SizingUtil;
import au.com.bravitro.trademax.client.support.StyleClassUtils;
import au.com.bravitro.trademax.client.support.accellerator.AcceleratorUtils;
import au.com.bravitro.trademax.client.support.scene.MyScene;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;
import au.com.bravitro.trademax.client.telemetry.Span;
import au.com.bravitro.trademax.client.ticker.Ticker;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.Widget;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetContextFactory;
import au.com.bravitro.trademax.client.widget.WidgetType;
import au.com.bravitro.trademax.client.widget.broker.BrokerWidget;
import au.com.bravitro.trademax.client.widget.counters.MenuBarCounterWidget;
import au.com.bravitro.trademax.client.widget.mem.MemoryWidget;
import au.com.bravitro.trademax.client.widget.messages.UserMessages;
import au.com.bravitro.trademax.client.widget.messages.UserMessagesWidget;
import au.com.bravitro.trademax.client.widget.mkttime.MarketTimeWidget;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadLauncher;
import au.com.bravitro.trademax.client.widget.status.StatusWidget;
import au.com.bravitro.trademax.client.widget.status.StatusWidgetFactory;
import au.com.bravitro.trademax.client.widget.widgetexplorer.WidgetExplorerViewPresenter;
import au.com.bravitro.trademax.client.widget.widgetexplorer.WidgetItems;
import au.com.bravitro.trademax.client.widget.widgetexplorer.WidgetMenuItemsFactory;

import com.dionglobal.trademax.common.version.Version;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.sun.javafx.PlatformUtil;
import com.sun.javafx.stage.WindowHelper;
import com.sun.javafx.tk.TKStage;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;
import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import org.apache.shiro.SecurityUtils;

/**
 * The window is a BorderPane and also a ConfigElement, so a config visitor can walk its desktops
 * and then the window itself.
 */
public class TradeMaxWindow extends BorderPane implements ConfigElement {
    private final Logger logger = Logger.getLogger(getClass().getName());
    private final ClientSettings clientSettings;
    private final EventBus eventBus;
    private final Provider<Ticker> tickerProvider;
    private final AppContext appContext;
    private final Provider<MemoryWidget> memoryWidgetProvider;
    private final Provider<MarketTimeWidget> marketTimeWidgetProvider;
    private final Provider<UserMessagesWidget> userMessagesWidgetProvider;
    private final Provider<Desktop> desktopProvider;
    private final Provider<OrderPadLauncher> orderPadLauncherProvider;
    private final WidgetContextFactory widgetContextFactory;
    private final SceneFactory sceneFactory;
    private final OrdersData ordersData;
    private final IndicesSubscriptionManager indicesSubscriptionManager;
    private final PresenterFactory presenterFactory;
    private WidgetExplorerViewPresenter widgetExplorerPresenter;
    private final WidgetItems widgetItems;
    private final DesktopIntegration desktopIntegration;
    private final UserMessages userMessages;
    private final UserTermsAndConditionsContext termsAndConditionsContext;
    /**
     * Desktops in the order of the window config; entries whose desktop type is null are never
     * added.
     */
    private final List<Desktop> desktops = new ArrayList<>();
    /**
     * Notification boxes keyed by event id, so repeated events with one id update a single box;
     * each entry leaves the map through the callback passed to NotificationBox.show.
     */
    private final Map<String, NotificationBox> activeNotifications = new ConcurrentHashMap<>();
    /**
     * The desktop shown in the centre. Listeners on it refresh the overlay style class and rebind
     * the stage title, and DesktopButtons receive it so they can follow and change the selection.
     */
    private final SimpleObjectProperty<Desktop> currentDesktop = new SimpleObjectProperty<>();
    /**
     * Decides whether closing the stage posts an exit or a close request, whether legacy ticker
     * flags are migrated, and whether attention events flash the taskbar.
     */
    private boolean primaryWindow;
    private Stage stage;
    private MyScene scene;
    private static final String NOTIFICATIONS_CONTAINER_ID = "NotificationsContainer";
    private static final String OVERLAY_OPEN_STYLE = "overlay-open";
    /**
     * Holds actualCenter and, while the messages panel is open, the user messages widget at index
     * 0 behind it.
     */
    private final StackPane centerStack = new StackPane();
    /**
     * Desktops are inserted here at index 0, below the notifications scroll pane. Its translateX
     * slides to -250 to reveal the messages panel.
     */
    private StackPane actualCenter;
    private final VBox top = new VBox();
    private final DesktopSearch desktopSearch;
    private OrderPadLauncher orderPadLauncher;
    /**
     * Its last child is the group of bell and menu buttons, and attachIndexNode inserts the index
     * node just before that group.
     */
    private final HBox menuBarContainer = new HBox();
    private final MenuItems menuItems;
    private MenuBarCounterWidget authCounter;
    private MenuBarCounterWidget operatorCounter;
    private MenuBarCounterWidget operatorChangedWorkingCounter;
    private MenuBarCounterWidget operatorUnclaimedWorkingCounter;
    private SubscriptionHandle indicesSubscription;

    private Button notificationIndicator;
    private Circle notificationBadge;
    private boolean userMessagesWidgetShowing = false;
    private UserMessagesWidget userMessagesWidget;

    private Ticker ticker;
    private MemoryWidget memoryWidget;
    private StatusWidget statusWidget;
    private MarketTimeWidget marketTimeWidget;
    private DesktopButton[] desktopButtons;
    private IndexNode indexNode;
    private String indexCode;
    /**
     * Emptied and refilled with one item per index on every indices callback.
     */
    ContextMenu indexContextMenu = new ContextMenu();
    private HBox bottomRightIndicators;
    /**
     * Kept off the scene graph until showOverlayPane adds it to root, where it lies above the
     * whole window.
     */
    private Node overlayPane;
    /**
     * Scene root that wraps this pane, so the overlay pane can be stacked over it.
     */
    private StackPane root;
    /**
     * Both listeners only recompute the overlay style class. This one follows the current
     * desktop's overlay flag, and the next follows a change of desktop.
     */
    private final ChangeListener<Boolean> overlayWidgetListener = (observable, oldValue, newValue) -> refreshOverlayStyle();
    private final ChangeListener<Desktop> desktopChangeListener = (observable, oldValue, newValue) -> refreshOverlayStyle();

    /**
     * Scene-level mouse-press filter, installed only while the messages panel is open. It treats
     * the event's x and y as scene coordinates, converts them into the bell's and the panel's
     * local space, and closes the panel when the press lands outside both. A press on the bell is
     * left to the bell's own click handler, so the panel does not toggle twice.
     */
    private final EventHandler<MouseEvent> hideMessagesHandler = new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent mouseEvent) {
            Point2D counterClick = notificationIndicator.sceneToLocal(mouseEvent.getX(), mouseEvent.getY());
            Point2D userMessagesClick = userMessagesWidget.sceneToLocal(mouseEvent.getX(), mouseEvent.getY());

            boolean clickedInsideUserMessages = userMessagesWidget.contains(userMessagesClick);
            boolean clickedInsideCounter = notificationIndicator.contains(counterClick);

            if (!clickedInsideUserMessages && !clickedInsideCounter) {
                showHideUserMessages();
            }
        }
    };

    /**
     * Stores the injected collaborators. Widget items, the status widget, the search box and the
     * menu items are created here because their factories take this window. No UI is built until
     * init. The desktop listener is added now so the overlay style follows every later change of
     * desktop.
     */
    @Inject
    public TradeMaxWindow(ClientSettings clientSettings, EventBus eventBus, Provider<Ticker> tickerProvider,
                          AppContext appContext, Provider<MemoryWidget> memoryWidgetProvider, Provider<MarketTimeWidget> marketTimeWidgetProvider, Provider<UserMessagesWidget> userMessagesWidgetProvider,
                          Provider<Desktop> desktopProvider, Provider<OrderPadLauncher> orderPadLauncherProvider, Provider<DesktopSearch> desktopSearchProvider,
                          WidgetContextFactory widgetContextFactory, SceneFactory sceneFactory, OrdersData ordersData, MenuItemsFactory menuItemFactory, IndicesSubscriptionManager indicesSubscriptionManager,
                          PresenterFactory presenterFactory, WidgetMenuItemsFactory widgetMenuItemsFactory, StatusWidgetFactory statusWidgetFactory, DesktopIntegration desktopIntegration, UserMessages userMessages, UserTermsAndConditionsContext termsAndConditionsContext) {
        this.clientSettings = clientSettings;
        this.eventBus = eventBus;
        this.tickerProvider = tickerProvider;
        this.appContext = appContext;
        this.memoryWidgetProvider = memoryWidgetProvider;
        this.marketTimeWidgetProvider = marketTimeWidgetProvider;
        this.userMessagesWidgetProvider = userMessagesWidgetProvider;
        this.desktopProvider = desktopProvider;
        this.orderPadLauncherProvider = orderPadLauncherProvider;
        this.widgetContextFactory = widgetContextFactory;
        this.sceneFactory = sceneFactory;
        this.ordersData = ordersData;
        this.indicesSubscriptionManager = indicesSubscriptionManager;
        this.presenterFactory = presenterFactory;
        widgetItems = widgetMenuItemsFactory.widgetItems(this);
        statusWidget = statusWidgetFactory.statusWidget(this, widgetContextFactory);
        this.desktopIntegration = desktopIntegration;
        this.userMessages = userMessages;
        this.termsAndConditionsContext = termsAndConditionsContext;
        this.desktopSearch = desktopSearchProvider.get();
        this.menuItems = menuItemFactory.menuItems(this);
        this.currentDesktop.addListener(desktopChangeListener);

        this.getStyleClass().add("mainPane");
    }
    @Span
    public void init(WindowConfig windowConfig, final boolean primaryWindow, Stage owner) {
        this.primaryWindow = primaryWindow;

        registerOnEventBus();

        buildDesktops(windowConfig.getDesktops());

        setTop(buildTop());

        actualCenter = buildCenter();
        centerStack.getChildren().add(actualCenter);
        setCenter(centerStack);

        BorderPane bottom = new BorderPane();
        bottom.setPadding(new Insets(0, 5, 5, 0));
        bottom.setLeft(buildDesktopButtons());
        bottom.setRight(buildBottomRight());
        // The desktop buttons take the width the footer leaves at its own minimum (its copyright cut short first), so none
        // of them lies under it and their width does not depend on the sizes the window had before. The footer's layout
        // state is read with the limit, as a property left unread reports one change only: so each change of the footer
        // (the terms link that comes with the server's reply among them) takes the limit again.
        final Region footer = (Region) bottom.getRight();
        ((Region) bottom.getLeft()).maxWidthProperty().bind(Bindings.createDoubleBinding(() -> {
            footer.needsLayoutProperty().get();
            // The 5 matches the right inset set on the bottom pane above. For example, a 1200 px
            // bottom pane with a footer whose minimum width is 700 px gives the buttons at most
            // 1200 - 700 - 5 = 495 px.
            return bottom.getWidth() - footer.minWidth(-1) - 5;
        }, bottom.widthProperty(), footer.needsLayoutProperty()));
        // A zero minimum lets the footer row shrink with a narrow window instead of forcing the
        // window wider than its children's minimums.
        bottom.setMinSize(0, 0);
        setBottom(bottom);

        convertLegacyTickerSettings(windowConfig);
        // The memory widget defaults to shown; any stored value other than exactly "true" hides
        // it.
        showMemoryWidget(clientSettings.get(ClientSetting.SHOW_MEMORY, "true").equals("true"));
        initIndices(windowConfig.getIndexCode());

        // The scene is built on this wrapper rather than on the window pane, so the overlay can be
        // layered over everything.
        root = new StackPane(this);
        scene = sceneFactory.getScene(root);
        StackPane overlayPane = new StackPane();
        overlayPane.getStyleClass().add("window-overlay-pane");
        this.overlayPane = overlayPane;

        addDesktopSearchHandler();
        addDesktopSwitchingHandler();
        addHeapDumpHandler();
        addStandardShortcuts();

        stage = new Stage();
        stage.setScene(scene);
        // A negative saved origin is clamped to 0, so for example an x of -30 opens the window at
        // x 0.
        stage.setX(Math.max(0, windowConfig.getOriginX().doubleValue()));
        stage.setY(Math.max(0, windowConfig.getOriginY().doubleValue()));

        stage.setWidth(windowConfig.getWidth());
        stage.setHeight(windowConfig.getHeight());
        // The owner must be set before the stage is first shown.
        stage.initOwner(owner);

        installIcons();

        bindStageTitle();
        bindCloseHandler();
    }

    /**
     * For the primary window, per-window ticker flags from an older config are moved into client
     * settings and cleared from the config, so a later save omits them. If anything moved, the
     * settings are saved, a window save is requested, and a ticker event is posted with any
     * missing flag taken as true. For example, a config holding only tickerVisible=false posts
     * (false, true). Otherwise the ticker is shown from settings, where visibility defaults to
     * false and prices default to true.
     */
    private void convertLegacyTickerSettings(WindowConfig windowConfig) {
        boolean settingsChanged = false;

        Boolean tickerVisible = null;
        Boolean tickerPricesVisible = null;
        if (primaryWindow) {
            tickerVisible = windowConfig.getTickerVisible();
            if (tickerVisible != null) {
                windowConfig.setTickerVisible(null);
                settingsChanged = true;
                clientSettings.set(ClientSetting.TICKER_VISIBLE, tickerVisible ? "true" : "false");
            }
            tickerPricesVisible = windowConfig.getTickerPricesVisible();
            if (tickerPricesVisible != null) {
                windowConfig.setTickerPricesVisible(null);
                settingsChanged = true;
                clientSettings.set(ClientSetting.TICKER_PRICES_VISIBLE, tickerPricesVisible ? "true" : "false");
            }
        }

        if (settingsChanged) {
            if (tickerVisible == null) {
                tickerVisible = true;
            }
            if (tickerPricesVisible == null) {
                tickerPricesVisible = true;
            }
            clientSettings.save();
            eventBus.post(new WindowSaveRequestEvent(this));
            eventBus.post(new TickerSettingsUpdatedEvent(tickerVisible, tickerPricesVisible));
        } else {
            showTicker(clientSettings.get(ClientSetting.TICKER_VISIBLE, "false").equals("true"),
                       clientSettings.get(ClientSetting.TICKER_PRICES_VISIBLE, "true").equals("true"));
        }
    }

    /**
     * Subscribes to index data for this window's lifetime; destroy releases the handle.
     */
    private void initIndices(String indexCode) {

        // A null code from the config falls back to a fixed default code.
        setIndexCode(indexCode != null ? indexCode : "XAO");

        // Each callback sorts the indices by security code, refills the menu with one item per index, and
        // then shows the index matching the current code. If that code is absent from the
        // collection, no index node is attached.
        indicesSubscription = indicesSubscriptionManager.subscribe(null, (aVoid, indexDataCollection) -> {
            // Copied into a list because the map's entry set cannot be sorted in place.
            List<Map.Entry<InstrumentId, IndexData>> instrumentIds = new ArrayList<>(indexDataCollection.getIndexData().entrySet());

            // Order the indices based on index code.
            instrumentIds.sort(Comparator.comparing(o -> o.getValue().getSecurityCode()));
            // Add a menu item for each index to the index context menu.
            indexContextMenu.getItems().clear();
            for (Map.Entry<InstrumentId, IndexData> entry : instrumentIds) {

                HBox item = new HBox();

                String securityCode = entry.getValue().getSecurityCode();
                String description = entry.getValue().getDescription();
                Label indexLabel = new Label(securityCode);
                indexLabel.setMinWidth(50);
                item.getChildren().add(indexLabel);
                item.getChildren().add(new Label(description));

                MenuItem menuItem = new MenuItem();
                menuItem.setGraphic(item);

                // Switch the displayed index to the selected one.
                menuItem.setOnAction(event -> {
                    // Looks the index up in the collection captured by this callback when the item
                    // is clicked; a code missing from it leaves the display unchanged.
                    IndexData indexData = indexDataCollection.getIndexData(securityCode);
                    if (indexData != null) {
                        attachIndexNode(indexData);
                        setIndexCode(securityCode);
                    }
                });
                indexContextMenu.getItems().add(menuItem);
            }

            // The code is read at callback time, so a user's menu choice, stored by setIndexCode,
            // survives later updates of the data.
            IndexData indexData = indexDataCollection.getIndexData(getIndexCode());
            if (indexData != null) {
                attachIndexNode(indexData);
            }

        });
    }

    /**
     * Swaps in a fresh index node for the given data and disposes the old one, so only one node
     * and one set of its resources exist at a time.
     */
    private void attachIndexNode(IndexData indexData) {
        if (indexNode != null) {
            menuBarContainer.getChildren().remove(indexNode);
            indexNode.dispose();
        }
        indexNode = new IndexNode(indexData);
        indexNode.setAlignment(Pos.CENTER_LEFT);
        indexNode.setOnContextMenuRequested(event -> {
            indexContextMenu.show(scene.getWindow(), event.getScreenX(), event.getScreenY());
        });
        // Inserting at size-1 relies on buildTop having filled the container first; the node lands
        // just left of the bell and menu group.
        menuBarContainer.getChildren().add(menuBarContainer.getChildren().size() - 1, indexNode);

    }

    /**
     * Adds the same icon in several pixel sizes; the platform chooses the size that fits each
     * place it draws the icon.
     */
    private void installIcons() {
        this.stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/icons/16px.png")));
        this.stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/icons/32px.png")));
        this.stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/icons/48px.png")));
        this.stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/icons/64px.png")));
        this.stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/icons/128px.png")));
        this.stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/icons/512px.png")));
    }

    /**
     * Creates and initialises one Desktop per config entry and skips entries without a type. It
     * then sets each desktop's access from its type: market-data permissions for STANDARD, the
     * active widget for ACCOUNTS, and the risk permission plus feature flag for RISK. Types
     * outside the switch keep the access the desktop already has.
     */
    private void buildDesktops(List<DesktopConfig> desktops) {
        for (DesktopConfig desktopConfig : desktops) {
            if (desktopConfig.getDesktopType() == null) {
                logger.warning("Found undefined desktop config");
                continue;
            }
            Desktop desktop = desktopProvider.get();
            desktop.initWithRoot(desktopConfig);
            this.desktops.add(desktop);
            switch (desktopConfig.getDesktopType()) {
                case STANDARD:
                    desktop.setAccessibleToUser(userHasAccessToMarketData());
                    break;
                case ACCOUNTS:
                    desktop.setAccessibleToUser(userHasAccessToAccountDesktop(desktop));
                    break;
                case RISK:
                    desktop.setAccessibleToUser(userHasAccessToRiskDesktop());
                    break;
            }
        }
    }

    /**
     * The close request is consumed so the stage never closes by itself. Event-bus listeners
     * decide what happens: the primary window asks to exit, and any other window asks to be
     * closed.
     */
    private void bindCloseHandler() {
        stage.setOnCloseRequest(windowEvent -> {
            windowEvent.consume();
            if (!isPrimaryWindow()) {
                eventBus.post(new WindowCloseRequestEvent(this));
            } else {
                eventBus.post(new WindowExitRequestEvent(this));
            }
        });
    }

    /**
     * The stage is shown before the desktop is swapped in. When no desktop is accessible,
     * getActiveDesktop returns null, which equals the still-null current desktop, so showDesktop
     * returns at once.
     */
    public void show() {
        stage.show();
        showDesktop(getActiveDesktop());
    }

    /**
     * Returns the last accessible desktop still flagged active and clears the flag on desktops
     * that are inaccessible or inactive. If none qualifies, it falls back to the first accessible
     * desktop.
     */
    private Desktop getActiveDesktop() {
        Desktop activeDesktop = null;
        for (Desktop desktop : desktops) {
            if (desktop.isAccessibleToUser() && desktop.isActive()) {
                activeDesktop = desktop;
            } else {
                desktop.setActive(false);
            }
        }

        if (activeDesktop == null) {
            activeDesktop = makeFirstDesktopActive();
        }

        return activeDesktop;
    }

    /**
     * Marks and returns the first accessible desktop in config order, or null when there is none.
     */
    private Desktop makeFirstDesktopActive() {
        for (Desktop desktop : desktops) {
            if (desktop.isAccessibleToUser()) {
                desktop.setActive(true);
                return desktop;
            }
        }

        return null;
    }

    /**
     * Each widget is null-checked because widgets are created only on some paths. Counters depend
     * on the user's roles, the ticker and memory widget on settings, desktop buttons need more
     * than one desktop, and the messages widget exists only once the panel has opened. The window
     * leaves the event bus before its desktops are destroyed, so no subscriber runs against
     * torn-down state.
     */
    public void destroy() {
        if (ticker != null) {
            ticker.destroy();
        }

        if (memoryWidget != null) {
            memoryWidget.destroy();
        }

        if (statusWidget != null) {
            statusWidget.destroy();
        }

        if (marketTimeWidget != null) {
            marketTimeWidget.destroy();
        }

        if (authCounter != null) {
            authCounter.destroy();
        }
        if (operatorCounter != null) {
            operatorCounter.destroy();
        }
        if (operatorChangedWorkingCounter != null) {
            operatorChangedWorkingCounter.destroy();
        }
        if (operatorUnclaimedWorkingCounter != null) {
            operatorUnclaimedWorkingCounter.destroy();
        }
        if (this.desktopButtons != null) {
            for (DesktopButton desktopButton : this.desktopButtons) {
                desktopButton.destroy();
            }
        }
        if ( this.indexNode != null ){
            this.indexNode.dispose();
        }
        if (this.indicesSubscription != null) {
            this.indicesSubscription.unsubscribe();
        }
        if (this.userMessagesWidget != null) {
            this.userMessagesWidget.destroy();
        }
        eventBus.unregister(this);

        for (Desktop desktop : desktops) {
            desktop.destroy();
        }

        // Remove all accelerators.
        Set<KeyCombination> accelerators = new HashSet<>(getScene().getAccelerators().keySet());
        for (KeyCombination acc : accelerators) {
            AcceleratorUtils.removeAccelerator(scene, acc);
        }

        if (getCurrentDesktop() != null) {
            getCurrentDesktop().getHasAnOverlayWidgetProperty().removeListener(overlayWidgetListener);
        }
        this.currentDesktop.removeListener(desktopChangeListener);

        this.stage.hide();
    }

    /**
     * Lays the top row out as a three-column grid with minimum widths of 120, 120 and 500 px,
     * where only the third column grows. The logo goes in column 0, the search in column 1, and
     * the right-aligned menu container in column 2. Ticker nodes added later go below this row in
     * the same VBox.
     */
    private VBox buildTop() {
        GridPane topRow = new GridPane();
        topRow.setPadding(new Insets(0, 5, 0, 5));
        ColumnConstraints col0 = new ColumnConstraints(120, -1, -1);
        ColumnConstraints col1 = new ColumnConstraints(120, -1, -1);
        ColumnConstraints col2 = new ColumnConstraints(500, -1, -1);
        col2.setHgrow(Priority.ALWAYS);
        topRow.getColumnConstraints().addAll(col0, col1, col2);

        ImageView logo = new ImageView();
        logo.setFitWidth(100);
        logo.setFitHeight(40);
        logo.setImage(new Image(this.getClass().getResourceAsStream("/images/tc-logo.png")));
        topRow.add(logo, 0, 0);

        // A chosen instrument becomes the current desktop's instrument context and the box is
        // cleared; null selections are ignored.
        desktopSearch.onSelect((observable, oldValue, newValue) -> {
            if (newValue != null) {
                getCurrentDesktop().setInstrumentContext(newValue);
                desktopSearch.clear();
            }
        });

        topRow.add(desktopSearch, 1, 0);

        List<Node> menuBarWidgets = new ArrayList<>();
        orderPadLauncher = orderPadLauncherProvider.get();
        orderPadLauncher.init(this);
        menuBarWidgets.add(orderPadLauncher);
        menuBarWidgets.add(buildOrderCounters());

        /*
        Group all the menu buttons in a horizontal box.
        */
        HBox groupedMenuButtons = new HBox(6);
        groupedMenuButtons.setAlignment(Pos.CENTER);
        menuBarWidgets.add(groupedMenuButtons);

        MenuBar menuBar = new MenuBar();
        menuBar.getStyleClass().add("main-menu-bar");
        menuBar.getMenus().addAll(buildMainMenuButton());
        groupedMenuButtons.getChildren().addAll(buildNotificationIndicator(), menuBar);

        menuBarContainer.setSpacing(20);

        HBox.setHgrow(menuBarContainer, Priority.ALWAYS);
        menuBarContainer.setAlignment(Pos.CENTER_RIGHT);
        menuBarContainer.getChildren().addAll(menuBarWidgets);

        topRow.add(menuBarContainer, 2, 0);
        top.getChildren().add(topRow);
        return top;
    }

    /**
     * Builds an icon-only menu. Its first entry is a disabled heading showing the signed-in user
     * name, followed by a separator and then the shared main menu items.
     */
    private Menu buildMainMenuButton() {
        Region icon = new Region();
        icon.getStyleClass().addAll("top-menu-icon", "ellipsis-vertical-icon");
        SizingUtil.setFixedWidthHeight(icon, 5, 18);
        Menu mainMenuButton = new Menu(null, icon);
        mainMenuButton.setStyle("-fx-padding: 5px 11px");

        Label userLabel = new Label("USER");
        userLabel.getStyleClass().add("user-menu-username-label");
        Label username = new Label(appContext.getUserName());
        username.getStyleClass().add("user-menu-username-value");
        VBox userVbox = new VBox();
        userVbox.getChildren().addAll(userLabel, username);
        CustomMenuItem userItem = new CustomMenuItem(userVbox);
        userItem.getStyleClass().add("menu-heading");
        userItem.setDisable(true);
        mainMenuButton.getItems().add(userItem);

        mainMenuButton.getItems().add(new SeparatorMenuItem());

        mainMenuButton.getItems().addAll(menuItems.getMainMenuItems());
        return mainMenuButton;
    }

    /**
     * Builds the bell button and keeps references to it and its badge for the click-outside test
     * and for the "open" style class.
     */
    private Button buildNotificationIndicator() {
        notificationIndicator = new Button();
        notificationIndicator.getStyleClass().add("top-menu-button");

        StackPane pane = new StackPane();
        Region icon = new Region();
        icon.getStyleClass().addAll("top-menu-icon", "bell-icon");
        SizingUtil.setFixedWidthHeight(icon, 20, 20);

        notificationBadge = new Circle(0, 0, 4);
        notificationBadge.getStyleClass().add("notification-badge");
        // The badge is bound to the message list, so it shows whenever at least one message exists
        // and hides when the list empties.
        notificationBadge.visibleProperty().bind(Bindings.isNotEmpty(this.userMessages.getMessages()));
        pane.getChildren().addAll(icon, notificationBadge);

        notificationIndicator.setGraphic(pane);
        notificationIndicator.setOnMouseClicked(mouseEvent -> showHideUserMessages());

        return notificationIndicator;
    }

    private VBox buildBottomRight() {
        bottomRightIndicators = new HBox(10);
        bottomRightIndicators.setAlignment(Pos.CENTER_RIGHT);

        if (appContext.getEnvironment() != null) {
            Label environmentLabel = new Label(appContext.getEnvironment());
            environmentLabel.getStyleClass().add("environmentLabel");
            bottomRightIndicators.getChildren().add(environmentLabel);
        }
        bottomRightIndicators.getChildren().add(statusWidget);
        marketTimeWidget = marketTimeWidgetProvider.get();
        bottomRightIndicators.getChildren().add(marketTimeWidget);

        HBox infoRow = new HBox();
        infoRow.setAlignment(Pos.CENTER_RIGHT);
        infoRow.getStyleClass().add("footer-info");

        Hyperlink privacyLink = new Hyperlink("Privacy");
        privacyLink.setOnAction(event -> desktopIntegration.browse("https://brokerage.example/privacy-policy/"));
        privacyLink.setMinWidth(Hyperlink.USE_PREF_SIZE);

        Label morningStar = new Label("Company Data powered by Morningstar\u00AE");
        morningStar.setMinWidth(Hyperlink.USE_PREF_SIZE);

        infoRow.getChildren().addAll(
                new Label("© " + LocalDate.now().getYear() + " Example Brokerage All rights reserved"),
                separator("footer-separator"),
                privacyLink,
                separator("footer-separator"),
                morningStar
        );

        // The terms request answers asynchronously, so the link appears only after the reply
        // arrives, and an empty reply adds nothing.
        termsAndConditionsContext.getCurrentTermsAndConditions().fire(new AbstractReceiver<List<TermsAndConditionsProxy>>() {
            @Override
            public void onSuccess(List<TermsAndConditionsProxy> response) {
                if (!response.isEmpty()) {
                    Hyperlink hype = new Hyperlink("Terms & Conditions");
                    hype.setMinWidth(Hyperlink.USE_PREF_SIZE);
                    infoRow.getChildren().addAll(2, Arrays.asList(hype, separator("footer-separator")));
                    // A single document opens directly on click; several documents are offered by
                    // name in a context menu shown above the link.
                    if (response.size() == 1) {
                        TermsAndConditionsProxy tc = response.get(0);
                        hype.setOnAction(event -> desktopIntegration.browse(tc.getUrl()));
                    } else {
                        ContextMenu contextMenu = new ContextMenu();
                        response.forEach(tc -> {
                            MenuItem menuItem = new MenuItem(tc.getName());
                            menuItem.setOnAction(event -> desktopIntegration.browse(tc.getUrl()));
                            contextMenu.getItems().add(menuItem);
                        });
                        hype.setOnAction(event -> contextMenu.show(infoRow, Side.TOP, hype.getLayoutX(), hype.getLayoutY()));
                    }
                }
            }
        });

        final VBox container = new VBox();
        container.setSpacing(3);
        container.getChildren().addAll(bottomRightIndicators, infoRow);

        return container;
    }

    /**
     * Removing the class before conditionally adding it keeps it on the pane at most once. This
     * runs only from listeners that fire once a desktop is current.
     */
    private void refreshOverlayStyle() {
        getStyleClass().remove(OVERLAY_OPEN_STYLE);
        if (getCurrentDesktop().getHasAnOverlayWidgetProperty().get()) {
            getStyleClass().add(OVERLAY_OPEN_STYLE);
        }
    }

    /**
     * Toggles the messages panel. Opening creates a new widget, puts it behind the centre content,
     * adds the click-outside filter and slides the centre 250 px left over 200 ms to reveal it.
     * Closing slides the centre back to 0 and removes the filter at once.
     */
    private void showHideUserMessages() {
        StyleClassUtils.removeStyleClass(notificationIndicator, "open");

        Timeline timeline = new Timeline();
        int translation = 0;

        if (userMessagesWidgetShowing) {
            // The widget is captured now because the field may already hold a newly opened widget
            // when the 200 ms close animation finishes; the old panel is the one removed and
            // destroyed.
            final UserMessagesWidget copy = userMessagesWidget;
            scene.removeEventFilter(MouseEvent.MOUSE_PRESSED, hideMessagesHandler);
            timeline.setOnFinished(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent actionEvent) {
                    centerStack.getChildren().remove(copy);
                    copy.destroy();
                }
            });
        } else {
            translation = -250;
            userMessagesWidget = userMessagesWidgetProvider.get();
            userMessagesWidget.setDesktop(getCurrentDesktop());
            StackPane.setAlignment(userMessagesWidget, Pos.CENTER_RIGHT);
            StackPane.setMargin(userMessagesWidget, new Insets(2, 5, 5, 5));
            // Index 0 puts the panel under actualCenter, so it shows only where the centre has
            // slid away.
            centerStack.getChildren().add(0, userMessagesWidget);
            scene.addEventFilter(MouseEvent.MOUSE_PRESSED, hideMessagesHandler);
            StyleClassUtils.addStyleClass(notificationIndicator, "open");
        }

        KeyValue kv = new KeyValue(actualCenter.translateXProperty(), translation, Interpolator.EASE_IN);
        KeyFrame kf = new KeyFrame(Duration.millis(200), kv);
        timeline.getKeyFrames().add(kf);
        timeline.play();
        // The flag flips when the call is made, not when the animation ends, so a second toggle
        // during the slide reverses direction straight away.
        userMessagesWidgetShowing = !userMessagesWidgetShowing;
    }


    /**
     * Buttons are built only when more than one desktop is accessible. Otherwise the box stays
     * empty and desktopButtons stays null. Each pair of neighbouring buttons gets a separator, so
     * three desktops give button, separator, button, separator, button.
     */
    private Pane buildDesktopButtons() {
        HBox buttons = new HBox(0);
        buttons.setPadding(new Insets(0, 0, 0, 5));
        buttons.getStyleClass().add("footer");
        buttons.setAlignment(Pos.CENTER);

        List<Desktop> accessibleDesktops = getAccessibleDesktops();

        if (accessibleDesktops.size() > 1) {

            desktopButtons = new DesktopButton[accessibleDesktops.size()];

            for (int i = 0; i < accessibleDesktops.size(); i++) {
                Desktop desktop = accessibleDesktops.get(i);

                desktopButtons[i] = new DesktopButton(desktop, currentDesktop, this);

                buttons.getChildren().add(desktopButtons[i]);
                if (i < accessibleDesktops.size() - 1) {
                    buttons.getChildren().add(separator("desktop-button-separator"));
                }
            }
        }

        return buttons;
    }

    /**
     * Creates a Separator tagged with the given style class.
     */
    private Separator separator(String className) {
        Separator sep = new Separator();
        sep.getStyleClass().add(className);
        return sep;
    }

    /**
     * Builds the centre stack with a notifications column at its top right, capped at 290 px wide.
     * The scroll pane is mouse-transparent and does not pick on its bounds, so clicks pass through
     * to the desktop beneath. The container's id is how getNotificationsContainer finds it later.
     */
    private StackPane buildCenter() {
        ScrollPane scrollPane = new ScrollPane();
        scrollPane.setMaxWidth(290);
        scrollPane.setMouseTransparent(true);
        scrollPane.setPickOnBounds(false);
        scrollPane.setStyle(
                "-fx-background: transparent; " +
                        "-fx-background-color: transparent; ");
        NotificationsFlowPane notificationsContainer = new NotificationsFlowPane(scrollPane);
        notificationsContainer.setId(NOTIFICATIONS_CONTAINER_ID);

        StackPane centerPane = new StackPane();

        scrollPane.setContent(notificationsContainer);
        StackPane.setAlignment(scrollPane, Pos.TOP_RIGHT);
        StackPane.setMargin(scrollPane, new Insets(0, 0, 5, 0));

        centerPane.getChildren().add(scrollPane);
        return centerPane;
    }

    /**
     * Adds order counters by role: Auth for authorisers, and Oper, Work and Uncl for operators.
     * Each counter's number is bound to the size of its order list. A click posts a popup of the
     * orders widget with a view flag, unless the current desktop already shows an overlay widget.
     */
    private HBox buildOrderCounters() {
        HBox container = new HBox(10);
        container.setAlignment(Pos.CENTER);

        if (appContext.isAuthoriser()) {
            authCounter = new MenuBarCounterWidget("Auth", Bindings.size(ordersData.getAuthoriserOrders()));
            authCounter.setOnMouseClicked(mouseEvent -> {
                if (!getCurrentDesktop().getHasAnOverlayWidgetProperty().get()) {
                    WidgetContext widgetContext = widgetContextFactory.getWidgetContext();
                    widgetContext.setFlag("ORDERS_WIDGET_SHOW_MANAGER");
                    eventBus.post(new ShowWidgetAsPopupEvent(getCurrentDesktop(), WidgetType.WIDGET_ORDERS, widgetContext, mouseEvent));
                }
            });
            container.getChildren().add(authCounter);
        }

        if (appContext.isOperator()) {
            operatorCounter = new MenuBarCounterWidget("Oper", Bindings.size(ordersData.getOperatorOrders()));
            operatorCounter.setOnMouseClicked(mouseEvent -> {
                if (!getCurrentDesktop().getHasAnOverlayWidgetProperty().get()) {
                    WidgetContext widgetContext = widgetContextFactory.getWidgetContext();
                    widgetContext.setFlag("ORDERS_WIDGET_SHOW_OPERATOR");
                    eventBus.post(new ShowWidgetAsPopupEvent(getCurrentDesktop(), WidgetType.WIDGET_ORDERS, widgetContext, mouseEvent));
                }
            });
            container.getChildren().add(operatorCounter);

            operatorChangedWorkingCounter = new MenuBarCounterWidget("Work",
                                                                     Bindings.size(ordersData.getOperatorClaimedWorkingOrdersForCount()));
            operatorChangedWorkingCounter.setOnMouseClicked(mouseEvent -> {
                if (!getCurrentDesktop().getHasAnOverlayWidgetProperty().get()) {
                    WidgetContext widgetContext = widgetContextFactory.getWidgetContext();
                    widgetContext.setFlag("ORDERS_WIDGET_SHOW_OPERATOR_WORKING");
                    eventBus.post(new ShowWidgetAsPopupEvent(getCurrentDesktop(), WidgetType.WIDGET_ORDERS, widgetContext, mouseEvent));
                }
            });
            container.getChildren().add(operatorChangedWorkingCounter);

            operatorUnclaimedWorkingCounter = new MenuBarCounterWidget("Uncl",
                                                                       Bindings.size(ordersData.getOperatorUnclaimedWorkingOrders()));
            operatorUnclaimedWorkingCounter.setOnMouseClicked(mouseEvent -> {
                if (!getCurrentDesktop().getHasAnOverlayWidgetProperty().get()) {
                    WidgetContext widgetContext = widgetContextFactory.getWidgetContext();
                    widgetContext.setFlag("ORDERS_WIDGET_SHOW_OPERATOR_WORKING");
                    eventBus.post(new ShowWidgetAsPopupEvent(getCurrentDesktop(), WidgetType.WIDGET_ORDERS, widgetContext, mouseEvent));
                }
            });
            container.getChildren().add(operatorUnclaimedWorkingCounter);
        }

        return container;
    }

    /**
     * Returns a new list of the accessible desktops in config order; callers may change it freely.
     */
    public List<Desktop> getAccessibleDesktops() {
        List<Desktop> result = new ArrayList<>();
        for (Desktop desktop : desktops) {
            if (desktop.isAccessibleToUser()) {
                result.add(desktop);
            }
        }
        return result;
    }

    /**
     * Access is decided by the desktop's active widget. No widget or the welcome widget denies
     * access, the broker widget defers to BrokerWidget's own check, and any other widget allows
     * it.
     */
    private boolean userHasAccessToAccountDesktop(Desktop desktop) {
        if (desktop.getActiveWidgetType() == null
                || desktop.getActiveWidgetType() == WidgetType.WIDGET_WELCOME) {
            return false;
        }

        if (desktop.getActiveWidgetType() == WidgetType.WIDGET_BROKER) {
            return BrokerWidget.isAccessibleToUser();
        }

        return true;
    }

    /**
     * Any one of the three permissions is enough to reach the standard desktop.
     */
    private boolean userHasAccessToMarketData() {
        if (!SecurityUtils.getSubject().isPermitted(ClientPermission.MARKET_DATA_ACCESS)
                && !SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_ACCESS_ORDER_BOOKS)
                && !SecurityUtils.getSubject().isPermitted(ClientPermission.MARKET_DATA_ACCESS_COMPANY_DATA)) {
            return false;
        }
        return true;
    }

    /**
     * Both the risk permission and the risk feature flag from the app context are required.
     */
    private boolean userHasAccessToRiskDesktop() {
        if (!SecurityUtils.getSubject().isPermitted(ClientPermission.RISK_ACCESS)
                || !appContext.isTcRiskEnabled()) {
            return false;
        }
        return true;
    }

    /**
     * Each desktop change rebinds the title to a new binding. That binding declares no
     * dependencies, so it is computed once, from the version, the desktop name and the user name
     * as they are then. A null desktop unbinds first, because a bound property cannot be set, and
     * then shows a title with only the version.
     */
    private void bindStageTitle() {
        this.currentDesktop.addListener(new ChangeListener<Desktop>() {
            @Override
            public void changed(ObservableValue<? extends Desktop> observableValue, Desktop desktop, Desktop newDesktop) {
                if (newDesktop != null) {
                    stage.titleProperty().bind(new StringBinding() {
                        @Override
                        protected String computeValue() {
                            return String.format("TradeCentre [%s] %s (%s)", Version.getVersion(), newDesktop.getDesktopName(), appContext.getUserName());
                        }
                    });
                } else {
                    stage.titleProperty().unbind();
                    stage.setTitle(String.format("TradeCentre [%s]", Version.getVersion()));
                }
            }
        });
    }


    /**
     * Switches the centre to the given desktop; asking for the current desktop again does nothing.
     * The argument must be non-null unless the current desktop is also null. The search box's
     * visible and managed flags follow the new desktop, so a desktop without search frees the
     * box's space. The old desktop runs its hide hooks around its removal and the new one its show
     * hooks around its insertion. setCurrentDesktop comes first, so listeners and hooks see the
     * new desktop as current.
     */
    public void showDesktop(final Desktop newDesktop) {

        final Desktop currentDesktop = getCurrentDesktop();
        if (newDesktop == currentDesktop) {
            return;
        }

        desktopSearch.visibleProperty().unbind();
        desktopSearch.visibleProperty().bind(newDesktop.supportsDesktopSearch);
        desktopSearch.managedProperty().unbind();
        desktopSearch.managedProperty().bind(newDesktop.supportsDesktopSearch);

        installMenus(currentDesktop, newDesktop);

        if (currentDesktop != null) {
            currentDesktop.setActive(false);

            currentDesktop.viewWillHide();

            removeFromCenter(currentDesktop);

            currentDesktop.viewDidHide();
            // The current desktop is still the old one here, so its overlay listener is removed
            // before the switch.
            getCurrentDesktop().getHasAnOverlayWidgetProperty().removeListener(overlayWidgetListener);
        }

        newDesktop.setActive(true);

        setCurrentDesktop(newDesktop);
        newDesktop.viewWillShow();
        addToCenter(newDesktop);
        newDesktop.viewDidShow();
        getCurrentDesktop().getHasAnOverlayWidgetProperty().addListener(overlayWidgetListener);
    }

    /**
     * Menus and trading shortcuts change only on the first switch or when the desktop type
     * changes. STANDARD installs the trading shortcuts and trading menu, and ACCOUNTS removes
     * those shortcuts and sets the accounts menu. Any other type only clears the menu and leaves
     * the shortcuts as they were.
     */
    private void installMenus(final Desktop currentDesktop, final Desktop newDesktop) {
        boolean menuSwitchRequired = (currentDesktop == null)
                || (currentDesktop.getDesktopType() != newDesktop.getDesktopType());

        // If the desktop changed and we need to change the menu.
        if (menuSwitchRequired) {
            // Replace the order pad menu and the trading shortcuts for the new desktop type.
            orderPadLauncher.clearMenu();
            switch (newDesktop.getDesktopType()) {
                case STANDARD:
                    addTradingShortcuts();
                    orderPadLauncher.setMenu(menuItems.getTradingMenu());
                    break;
                case ACCOUNTS:
                    removeTradingShortcuts();
                    orderPadLauncher.setMenu(menuItems.getAccountsTradingMenu());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Listens for typed keys on the scene. A plain tab counts only while Control is up, so Control
     * with Tab is left to other handlers, while the other character test applies whatever
     * modifiers are held. Shift chooses the previous node instead of the next one.
     */
    private void addDesktopSwitchingHandler() {
        scene.addEventHandler(javafx.scene.input.KeyEvent.KEY_TYPED,
                new EventHandler<javafx.scene.input.KeyEvent>() {
                    @Override
                    public void handle(javafx.scene.input.KeyEvent keyEvent) {
                        // Move between the desktop nodes with Tab and Shift-Tab.
                        if (keyEvent.getCharacter().equals("\u0019") ||
                                (!keyEvent.isControlDown() && keyEvent.getCharacter().equals("\t"))) {
                            if (getCurrentDesktop() != null) {
                                if (keyEvent.isShiftDown()) {
                                    getCurrentDesktop().previousNode();
                                } else {
                                    getCurrentDesktop().nextNode();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Control+Alt+F10 writes a heap dump of live objects to a fixed file in a folder under the
     * user's home, creating the folder when needed. Any old dump is deleted first because dumpHeap
     * refuses to overwrite an existing file. Failures are logged and not rethrown. The dump runs
     * inside the key handler, so the UI waits for it to finish.
     */
    private void addHeapDumpHandler() {
        scene.addEventHandler(javafx.scene.input.KeyEvent.KEY_PRESSED, new EventHandler<javafx.scene.input.KeyEvent>() {
            @Override
            public void handle(javafx.scene.input.KeyEvent keyEvent) {
                if (keyEvent.isControlDown() && keyEvent.isAltDown() && keyEvent.getCode().equals(KeyCode.F10)) {
                    try {
                        HotSpotDiagnosticMXBean hotSpotDiagnosticMXBean = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
                        File home = new File(System.getProperty("user.home"));
                        File trademax = new File(home, ".trademax");
                        trademax.mkdirs();
                        File heapDump = new File(trademax, "tc-client-heap.hprof");
                        if (heapDump.exists()) {
                            heapDump.delete();
                        }
                        hotSpotDiagnosticMXBean.dumpHeap(heapDump.getAbsolutePath(), true);
                        Logger.getLogger("HeapDump").info("Performed heap dump");
                    } catch (Exception e) {
                        Logger.getLogger("HeapDump").log(Level.WARNING, "Failed to perform heap dump", e);
                    }
                }
            }
        });
    }

    /**
     * Listens for key releases on the scene and ignores events already consumed elsewhere. F3
     * opens the current desktop's search and F4 its desktop search; nothing happens while no
     * desktop is current.
     */
    private void addDesktopSearchHandler() {
        scene.addEventHandler(javafx.scene.input.KeyEvent.KEY_RELEASED, (keyEvent) -> {
            if (keyEvent.isConsumed()) {
                return;
            }

            Desktop currentDesktop = getCurrentDesktop();
            if (currentDesktop != null) {
                if (keyEvent.getCode() == KeyCode.F3) {
                    currentDesktop.showSearch();
                } else if (keyEvent.getCode() == KeyCode.F4) {
                    currentDesktop.showDesktopSearch();
                }
            }
        });
    }

    /**
     * Showing creates, starts and appends a ticker under the top row only when none exists. Hiding
     * destroys and removes it and clears the field, so the next show builds a fresh one. The
     * prices flag is applied whenever a ticker exists after that.
     */
    private void showTicker(boolean showTicker, boolean showPrices) {
        if (showTicker && ticker == null) {
            ticker = tickerProvider.get();
            ticker.start();
            top.getChildren().add(ticker);
        } else if (!showTicker && (ticker != null && top.getChildren().contains(ticker))) {
            ticker.destroy();
            top.getChildren().remove(ticker);
            ticker = null;
        }
        if (ticker != null) {
            ticker.setDisplayPrices(showPrices);
        }
    }

    /**
     * Gives each accessible desktop a Control-digit shortcut by stepping from DIGIT1 through the
     * KeyCode ordinals. For example, with three desktops the shortcuts are Control+1, Control+2
     * and Control+3, in config order.
     */
    private void addStandardShortcuts() {
        List<Desktop> accessibleDesktops = desktops.stream().filter(Desktop::isAccessibleToUser).collect(Collectors.toList());
        for (int i = 0; i < accessibleDesktops.size(); i++) {
            final Desktop d = accessibleDesktops.get(i);
            AcceleratorUtils.addAccelerator(scene, new KeyCodeCombination(KeyCode.values()[KeyCode.DIGIT1.ordinal() + i], KeyCombination.CONTROL_DOWN), () -> showDesktop(d));
        }
    }

    /**
     * Installs the widget shortcuts plus split and close keys. Each action looks up the current
     * desktop when the key is pressed, so the shortcuts follow desktop switches.
     */
    private void addTradingShortcuts() {
        addWidgetShortCuts(scene);
        AcceleratorUtils.addAccelerator(scene, new KeyCodeCombination(KeyCode.S, KeyCombination.CONTROL_DOWN), () -> getCurrentDesktop().splitActiveNode(DesktopNode.SplitDirection.VERTICAL));
        AcceleratorUtils.addAccelerator(scene, new KeyCodeCombination(KeyCode.H, KeyCombination.CONTROL_DOWN), () -> getCurrentDesktop().splitActiveNode(DesktopNode.SplitDirection.HORIZONTAL));
        AcceleratorUtils.addAccelerator(scene, new KeyCodeCombination(KeyCode.F4, KeyCombination.CONTROL_DOWN), () -> getCurrentDesktop().closeActiveNode());
    }

    /**
     * Takes the scene as a parameter so the same widget shortcuts can be installed on another
     * scene; each action's handler receives a null event.
     */
    public void addWidgetShortCuts(Scene scene) {
        widgetItems.getWidgetItemsWithShortCut().forEach(o ->
                                                                 AcceleratorUtils.addAccelerator(scene, o.getKeyCodeCombination(), () -> o.getAction().handle(null))
        );
    }

    /**
     * Removes the same key combinations that addTradingShortcuts installs.
     */
    private void removeTradingShortcuts() {
        removeWidgetShortCuts(scene);
        AcceleratorUtils.removeAccelerator(scene, new KeyCodeCombination(KeyCode.S, KeyCombination.CONTROL_DOWN));
        AcceleratorUtils.removeAccelerator(scene, new KeyCodeCombination(KeyCode.H, KeyCombination.CONTROL_DOWN));
        AcceleratorUtils.removeAccelerator(scene, new KeyCodeCombination(KeyCode.F4, KeyCombination.CONTROL_DOWN));
    }

    public void removeWidgetShortCuts(Scene scene) {
        widgetItems.getWidgetItemsWithShortCut().forEach(
                o -> {
                    AcceleratorUtils.removeAccelerator(scene, o.getKeyCodeCombination());
                });
    }

    /**
     * Forwards the widget to the current desktop and does nothing when no desktop is current.
     */
    public void displayWidgetInActive(Widget widget) {
        if (getCurrentDesktop() != null) {
            getCurrentDesktop().displayWidgetInActive(widget);
        }
    }

    /**
     * Index 0 keeps the desktop below the notifications scroll pane that buildCenter added first.
     */
    private void addToCenter(Node node) {
        getContent().getChildren().add(0, node);
    }

    private void removeFromCenter(Node node) {
        getContent().getChildren().remove(node);
    }

    /**
     * Returns the stack that desktops are added to and removed from.
     */
    private StackPane getContent() {
        return actualCenter;
    }

    /**
     * Every method marked with Subscribe starts receiving matching events from here until destroy
     * unregisters this window.
     */
    private void registerOnEventBus() {
        this.eventBus.register(this);
    }

    /**
     * Without an event id, each event shows a separate new box. With an id, a box still in the map
     * is reused and updated with the new heading and message. For example, two events with the
     * same id arriving before the first box ends produce one box showing the second event's text.
     */
    @Subscribe
    public void showNotification(final ShowNotificationEvent e) {
        String eventId = e.getEventId();
        if (eventId == null) {
            new NotificationBox(
                    e.getHeading(),
                    e.getMessage(),
                    "notification-box",
                    getNotificationsContainer()
            ).show();
            return;
        }

        NotificationBox notificationBox = activeNotifications.get(eventId);
        if (notificationBox == null) {
            notificationBox = new NotificationBox(
                    e.getHeading(),
                    e.getMessage(),
                    "notification-box",
                    getNotificationsContainer()
            );
            activeNotifications.put(eventId, notificationBox);
        }
        notificationBox.show(
                e.getHeading(),
                e.getMessage(),
                () -> activeNotifications.remove(eventId)
                            );
    }

    /**
     * Alerts use the alert style, carry their event and a display time, and may add an extra style
     * class. They are stored by event ID so cancelAlert can find them.
     */
    @Subscribe
    public void showAlert(final ShowAlertEvent e) {
        NotificationBox notificationBox = new NotificationBox(
                e.getHeading(),
                e.getMessage(),
                "alert-box",
                getNotificationsContainer(),
                e,
                e.getSecondsToShow());
        if (e.getStyle() != null) {
            notificationBox.getStyleClass().add(e.getStyle());
        }
        notificationBox.show();
        notifications.put(e.getEventID(), notificationBox);
    }

    /**
     * Alerts that cancelAlert can still reach, keyed by event ID.
     */
    private final Map<String, NotificationBox> notifications = new HashMap<>();

    /**
     * Hides and forgets the alert with the event's ID; an unknown ID is ignored.
     */
    @Subscribe
    public void cancelAlert(CancelAlertEvent e) {
        NotificationBox notificationBox = notifications.get(e.getEventID());
        if (notificationBox != null) {
            notificationBox.hide();
            notifications.remove(e.getEventID());
        }
    }

    /**
     * Any popup widget request closes the messages panel if it is open.
     */
    @Subscribe
    public void onShowWidgetAsPopupEvent(ShowWidgetAsPopupEvent event) {
        if (userMessagesWidgetShowing) {
            showHideUserMessages();
        }
    }

    /**
     * Only the primary window on Windows flashes the taskbar, so one attention event gives one
     * flash.
     */
    @Subscribe
    public void onUserAttentionEvent(UserAttentionEvent event) {
        if (PlatformUtil.isWindows() && isPrimaryWindow()) {
            startTaskBarFlash();
        }
    }

    @Subscribe
    public void onTickerSettingsUpdated(TickerSettingsUpdatedEvent event) {
        showTicker(event.isTickerVisible(), event.isTickerPricesVisible());
    }

    @Subscribe
    public void onMemorySettingsUpdated(MemorySettingsUpdateEvent event) {
        showMemoryWidget(event.isShowMemoryUsage());
    }

    /**
     * The presenter is created on first use and reused by both show and hide.
     */
    public void showWidgetExplorer() {
        if (widgetExplorerPresenter == null) {
            widgetExplorerPresenter = presenterFactory.getWidgetExplorerViewPresenter(this, widgetItems);
        }
        widgetExplorerPresenter.start(this);
    }

    public void hideWidgetExplorer() {
        if (widgetExplorerPresenter == null) {
            widgetExplorerPresenter = presenterFactory.getWidgetExplorerViewPresenter(this, widgetItems);
        }
        widgetExplorerPresenter.stop();
    }

    /**
     * Removing the pane first avoids adding the same node twice, which JavaFX rejects. Adding it
     * last puts it on top of the window.
     */
    public void showOverlayPane() {
        removeOverlayPane();
        root.getChildren().add(overlayPane);
    }

    public void removeOverlayPane() {
        if (root.getChildren().contains(overlayPane)) {
            root.getChildren().remove(overlayPane);
        }
    }

    /**
     * The memory widget is created on first show and kept while hidden. It is inserted at index 0,
     * so it sits left of the other indicators, and the contains check prevents a duplicate add.
     * This method depends on buildBottomRight having created the indicator row.
     */
    private void showMemoryWidget(boolean showMem) {
        if (showMem) {
            if (memoryWidget == null) {
                memoryWidget = memoryWidgetProvider.get();
            }
            if (!bottomRightIndicators.getChildren().contains(memoryWidget)) {
                bottomRightIndicators.getChildren().add(0, memoryWidget);
            }
        } else {
            bottomRightIndicators.getChildren().remove(memoryWidget);
        }
    }

    /**
     * Applies the chosen theme to this pane's scene; any mode the switch does not list changes
     * nothing.
     */
    @Subscribe
    public void onDarkModeLightModeChange(DarkModeLightModeChangeEvent event) {
        switch (event.getMode()) {
            case LIGHT_MODE:
                DarkModeLightModeStyleChanger.setLightMode(getScene());
                break;
            case DARK_MODE:
                DarkModeLightModeStyleChanger.setDarkMode(getScene());
                break;
        }
    }

    /**
     * Looks the container up by id within this pane's subtree on each call instead of holding a
     * reference to it.
     */
    private Pane getNotificationsContainer() {
        return (Pane) this.lookup(String.format("#%s", NOTIFICATIONS_CONTAINER_ID));
    }

    public Stage getStage() {
        return stage;
    }

    public Desktop getCurrentDesktop() {
        return this.currentDesktop.get();
    }

    private void setCurrentDesktop(Desktop desktop) {
        this.currentDesktop.set(desktop);
    }

    /**
     * Visits accessible desktops in config order before the window itself, so the visitor sees the
     * children before their parent. Inaccessible desktops are not visited.
     */
    @Override
    public void accept(ConfigVisitor visitor) {
        for (Desktop tradingDesktop : desktops) {
            if (tradingDesktop.isAccessibleToUser()) {
                tradingDesktop.accept(visitor);
            }
        }
        visitor.visit(this);
    }

    public String getIndexCode() {
        return indexCode;
    }

    public void setIndexCode(String indexCode) {
        this.indexCode = indexCode;
    }

    public boolean isPrimaryWindow() {
        return primaryWindow;
    }

    /**
     * Walks up the parent chain from the node; returns null when no ancestor is a TradeMaxWindow.
     */
    public static TradeMaxWindow getWindowContainingChild(Node child) {
        while (child != null && !(child instanceof TradeMaxWindow)) {
            child = child.getParent();
        }
        return (TradeMaxWindow) child;
    }

    /**
     * Fills a FLASHWINFO for this stage's native handle. cbSize must hold the structure's own
     * size, uCount is as large as possible, and a dwTimeout of 0 uses the default blink rate. Any
     * Throwable, including failures to reach the native handle or library, is logged and not
     * thrown.
     */
    public void startTaskBarFlash() {
        try {
            WinUser.FLASHWINFO pfwi = new WinUser.FLASHWINFO();
            pfwi.cbSize = pfwi.size();
            pfwi.hWnd = new WinDef.HWND(getWindowPointer(stage));
            pfwi.dwFlags = 0x00000003 | 0x00000004 | 0x00000008;  // Flash caption, taskbar and continuously
            pfwi.uCount = Integer.MAX_VALUE;
            pfwi.dwTimeout = 0;
            User32.INSTANCE.FlashWindowEx(pfwi);
            getLastError();
        } catch (Throwable e) {
            logger.log(Level.WARNING, "TaskBarFlash problem", e);
        }
    }


    /**
     * Gets the stage's toolkit peer, calls its non-public getPlatformWindow through reflection,
     * then reads that window's native handle as a long and wraps it in a JNA Pointer. The stage
     * needs a peer, which it has once shown.
     */
    private Pointer getWindowPointer(Stage stage) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // Reflection to obtain the native handle from a JavaFX stage.
        TKStage tkStage = WindowHelper.getPeer(stage);
        Method getPlatformWindow = tkStage.getClass().getDeclaredMethod("getPlatformWindow");
        getPlatformWindow.setAccessible(true);
        Object platformWindow = getPlatformWindow.invoke(tkStage);
        Method getNativeHandle = platformWindow.getClass().getMethod("getNativeHandle");
        getNativeHandle.setAccessible(true);
        Object nativeHandle = getNativeHandle.invoke(platformWindow);

        return new Pointer((long) nativeHandle);
    }

    /**
     * Reads the Win32 last-error code for the calling thread, logs it when it is non-zero, and
     * returns it.
     */
    public int getLastError() {
        int rc = Kernel32.INSTANCE.GetLastError();
        if (rc != 0) {
            logger.log(Level.WARNING, "GetLastError:" + rc);
        }
        return rc;
    }
}
