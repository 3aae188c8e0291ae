/*
 * Builds fresh lists of JavaFX menu items for one window: the main menu, the trading menu and the
 * accounts trading menu. Each item gets its action from ActionFactory, bound to that window, and
 * most items are built through createMenuItem, which adds an optional accelerator and a fixed-size
 * icon styled by CSS classes. Permission-gated items are checked against the current Shiro subject
 * only when a list is built, so a permission change shows up only in lists built after it. When
 * the "livewire" system property is set, the main menu also gets three toggle items. Each toggle
 * starts or stops a repeating Timeline that randomly pushes instrument codes into desktop widgets,
 * sets broker accounts, or posts PIMS account selection events.
 */
package au.com.bravitro.trademax.client.menus;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.TradeMaxClient;
import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.actions.ActionFactory;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.desktop.DesktopWidgetNode;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.AccountTypeIdProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeIdProxy;
import au.com.bravitro.trademax.client.domain.BranchIdProxy;
import au.com.bravitro.trademax.client.domain.InstrumentCodeSearchResultProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;
import au.com.bravitro.trademax.client.domain.types.InstrumentType;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.widget.WidgetTypeMapper;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;
import au.com.bravitro.trademax.client.widget.pims.PimsSelectAccountEvent;
import au.com.bravitro.trademax.client.widget.settings.ClientSettingsPresenter;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;
import com.sun.javafx.PlatformUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.Region;
import javafx.util.Duration;

import org.apache.shiro.SecurityUtils;

import static au.com.bravitro.trademax.client.support.SizingUtil.setFixedWidthHeight;
import static au.com.bravitro.trademax.client.widget.WidgetType.WIDGET_ORDER_PAD_WHOLESALE;
import static javafx.beans.binding.Bindings.not;
import static javafx.scene.input.KeyCombination.CONTROL_DOWN;

/** The MenuItems class creates menu items for menus across the application. */
public class MenuItems {
    // Major dependencies
    private final TradeMaxClient tradeMaxClient;
    /**
     * The window every action, dialog and icon-bearing item is bound to; it is the one constructor
     * argument supplied per call rather than by the injector.
     */
    private final TradeMaxWindow tradeMaxWindow;
    private final AppContext appContext;
    // service objects
    private final ActionFactory actionFactory;
    private final BrokerContext brokerContext;
    /**
     * Held as a Provider so a ClientContext is fetched through get() each time an instrument
     * search runs, not once at construction.
     */
    private final Provider<ClientContext> clientContextProvider;
    /**
     * get() is called on every Settings click, so each click asks the provider afresh before
     * starting the presenter on this window.
     */
    private final Provider<ClientSettingsPresenter> clientSettingsPresenterProvider;
    private final WidgetTypeMapper widgetTypeMapper;
    private final MenuItemFactory menuItemFactory;
    /**
     * Used only by the PIMS account cycle, which posts selection events here for any subscribers.
     */
    private final EventBus eventBus;

    @Inject
    public MenuItems(
            TradeMaxClient tradeMaxClient,
            @Assisted TradeMaxWindow tradeMaxWindow,
            AppContext appContext,
            ActionFactory actionFactory,
            BrokerContext brokerContext,
            Provider<ClientContext> clientContextProvider,
            Provider<ClientSettingsPresenter> clientSettingsPresenterProvider,
            WidgetTypeMapper widgetTypeMapper,
            MenuItemFactory menuItemFactory,
            EventBus eventBus
    ) {
        this.tradeMaxClient = tradeMaxClient;
        this.tradeMaxWindow = tradeMaxWindow;
        this.appContext = appContext;
        this.actionFactory = actionFactory;
        this.brokerContext = brokerContext;
        this.clientContextProvider = clientContextProvider;
        this.clientSettingsPresenterProvider = clientSettingsPresenterProvider;
        this.widgetTypeMapper = widgetTypeMapper;
        this.menuItemFactory = menuItemFactory;
        this.eventBus = eventBus;
    }

    /**
     * Builds a new list on each call, in this fixed order: window item, workspace items, dark
     * mode, password and two-factor items, separator, permitted dialogs, tools, optional livewire
     * items, then Exit.
     */
    public List<MenuItem> getMainMenuItems() {
        List<MenuItem> items = new ArrayList<>();

        // Exactly one of New Window or Close Window appears: the primary window can open others,
        // and secondary windows can only close themselves.
        if (tradeMaxWindow.isPrimaryWindow()) {
            MenuItem newWindow = createMenuItem("New Window", actionFactory.windowNewAction(tradeMaxWindow),
                    null, "new-window-icon");
            // Binding to the negated property greys the item out whenever no new windows are
            // available and re-enables it automatically, without rebuilding the menu.
            newWindow.disableProperty().bind(not(tradeMaxClient.newWindowsAvailableProperty()));
            items.add(newWindow);
        } else {
            items.add(createMenuItem("Close Window", actionFactory.windowCloseAction(tradeMaxWindow),
                    null, "close-window-icon"));
        }

        items.add(createMenuItem("Save Workspace", actionFactory.windowSaveAction(tradeMaxWindow), null, "save-workspace-icon"));

        items.add(createMenuItem("Restore Workspace", actionFactory.windowRestoreAction(tradeMaxWindow), null, "restore-workspace-icon"));

        // This item is not built by createMenuItem, so its text, icon and action come entirely
        // from that factory.
        items.add(menuItemFactory.darkModeLightModeMenuItem());

        MenuItem menuItem;
        menuItem = createMenuItem("Change Password", actionFactory.changePasswordAction(tradeMaxWindow));
        // The icon is built by hand because the two-argument createMenuItem attaches none, and
        // this one needs a 16x8 size instead of the default 16x16.
        Region icon = new Region();
        icon.getStyleClass().addAll("menu-icon", "password-icon");
        setFixedWidthHeight(icon, 16, 8);
        menuItem.setGraphic(icon);
        items.add(menuItem);

        menuItem = createMenuItem("Configure Two-Factor Authentication", actionFactory.mfaSetupAction(tradeMaxWindow));
        icon = new Region();
        icon.getStyleClass().addAll("menu-icon", "mobile-lock-icon");
        // The icon is only 10 wide, so the 3px shift below centres it in the usual 16px icon
        // column: (16 - 10) / 2 = 3.
        setFixedWidthHeight(icon, 10, 16);
        icon.setStyle("-fx-translate-x: 3px;");
        menuItem.setGraphic(icon);
        items.add(menuItem);

        items.add(new SeparatorMenuItem());

        // Adds nothing when the user holds neither dialog permission; otherwise the dialog items
        // come followed by their own separator.
        items.addAll(getDialogMenuItems());

        items.add(createMenuItem("Settings", event -> clientSettingsPresenterProvider.get().start(tradeMaxWindow), null, "settings-icon"));

        // Only the label varies by platform: macOS gets the Finder wording, Windows the Explorer
        // wording, anything else plain "Show Logs". All three run the same action.
        String showLogsText = (PlatformUtil.isMac()
                ? "Reveal Logs in Finder"
                : (PlatformUtil.isWindows()
                ? "Show Logs in Explorer"
                : "Show Logs"
        ));
        items.add(createMenuItem(showLogsText, actionFactory.showLogFilesAction(), null, "show-log-icon"));

        items.add(createMenuItem("Save Screen Shot", actionFactory.screenShotAction(tradeMaxWindow), null, "image-icon"));

        items.add(createMenuItem("Help", actionFactory.helpAction(tradeMaxWindow),
                new KeyCodeCombination(KeyCode.F1),
                "circle-question-icon"));

        items.add(createMenuItem("Shortcut Keys", actionFactory.showShortcutKeysAction(tradeMaxWindow),
                null, "shortcut-keys-icon"));

        // Only the property's presence is tested, so any value enables the extra items. It is read
        // each time the menu is built.
        if (System.getProperty("livewire") != null) {
            items.add(new SeparatorMenuItem());
            appendLivewireMenuItems(items);
            items.add(new SeparatorMenuItem());
        }

        items.add(createMenuItem("Exit", actionFactory.windowExitAction(tradeMaxWindow), null, "logout-icon"));

        return items;
    }

    /**
     * The trailing separator is added only when at least one item was permitted. With neither
     * permission this returns an empty list, and the main menu runs from its separator straight to
     * Settings without a doubled separator.
     */
    private List<MenuItem> getDialogMenuItems() {
        List<MenuItem> items = new ArrayList<>();

        if (permitted(ClientPermission.TRADE_ACCESS_ORDER_BOOKS)) {
            // Ctrl+R opens the DayBook only when the subject may access order books.
            items.add(createMenuItem("DayBook", actionFactory.recordAdviceAction(tradeMaxWindow),
                    new KeyCodeCombination(KeyCode.R, CONTROL_DOWN), "menu-book-icon"));
        }

        if (permitted(ClientPermission.MARKET_DATA_ACCESS)) {
            items.add(createMenuItem("Market Alerts", actionFactory.alertsAction(tradeMaxWindow), null, "info-icon"));
        }

        if (!items.isEmpty()) {
            items.add(new SeparatorMenuItem());
        }

        return items;
    }

    /**
     * Asks the Shiro subject bound to the calling thread, so the answer reflects whoever is logged
     * in when the menu is built.
     */
    private boolean permitted(ClientPermission permission) {
        return SecurityUtils.getSubject().isPermitted(permission);
    }

    /**
     * Each item is gated on its own permission, so any subset can appear and the result may be
     * empty.
     */
    public List<MenuItem> getTradingMenu() {
        List<MenuItem> items = new ArrayList<>();

        if (permitted(ClientPermission.TRADE_ACCESS_ORDER_ENTRY)) {
            // Ctrl+N here matches the accelerator used by the Create Order item in the accounts
            // trading menu.
            items.add(createMenuItem("Create Order", actionFactory.orderPadAction(tradeMaxWindow), ctrlKeyCombo(KeyCode.N), "notepad-icon"));
        }

        if (permitted(ClientPermission.TRADE_ACCESS_MARKET_DIRECT_ORDER_ENTRY)) {
            // The label comes from the widget type's title, so the menu text matches the title of
            // the window it opens.
            items.add(createMenuItem(WIDGET_ORDER_PAD_WHOLESALE.getWidgetTitle(), actionFactory.marketDirectOrderPadAction(tradeMaxWindow), ctrlKeyCombo(KeyCode.K), "move-stock-icon"));
        }

        if (permitted(ClientPermission.DIRECT_MARKET_ACCESS_ACCESS_TRADE_REPORTING)) {
            items.add(createMenuItem("Trade Report", actionFactory.enterTradesAction(tradeMaxWindow), null, "enter-trades-icon"));
        }

        // Conditional orders need ordinary order entry as well as their own permission; either one
        // alone hides the item.
        if (permitted(ClientPermission.TRADE_ACCESS_ORDER_ENTRY) && permitted(ClientPermission.TRADE_ACCESS_CONDITIONAL_ORDER_ENTRY)) {
            items.add(createMenuItem("Conditional Order", actionFactory.conditionalOrderPadAction(tradeMaxWindow), null, "term-icon"));
        }

        if (permitted(ClientPermission.TRADE_ACCESS_TMC_ORDER_ENTRY)) {
            items.add(createMenuItem("TMC Order", actionFactory.TMCOrderPadAction(tradeMaxWindow), ctrlKeyCombo(KeyCode.L), "product-document-icon"));
        }

        if (permitted(ClientPermission.MARKET_DATA_ACCESS_PRICE_QUOTATION)) {
            items.add(createMenuItem("Price Quotation", actionFactory.quoteRequestAction(tradeMaxWindow), null, "request-quote-icon"));
        }

        // One permission yields two items, plain crossing and crossing with book.
        if (permitted(ClientPermission.DIRECT_MARKET_ACCESS_ACCESS_CROSSINGS)) {
            items.add(createMenuItem("Derivative Crossing", actionFactory.crossingsAction(tradeMaxWindow), null, "derivative-crossing-icon"));
            items.add(createMenuItem("Derivative Crossing (With Book)", actionFactory.crossWithBookAction(tradeMaxWindow), null, "derivative-crossing-book-icon"));
        }

        return items;
    }

    /**
     * Adds three toggle items, each an anonymous handler that owns its own Random, Timeline and
     * fixed data, so the three cycles run independently.
     */
    private void appendLivewireMenuItems(List<MenuItem> items) {
        // The handler must rename its own menu item, but the item exists only after createMenuItem
        // returns. The reference is filled right after creation and read at click time, which a
        // captured local variable could not do because it must be effectively final.
        AtomicReference<MenuItem> instrumentCycle = new AtomicReference<>();
        instrumentCycle.set(createMenuItem("Instrument Cycle Start", new EventHandler<ActionEvent>() {
            final Random random = new Random();
            // A null timeline means the cycle is stopped; this field is the toggle's only state.
            Timeline timeline;

            final String[] codes = "AGK.ASX AIO.ASX AMC.ASX AMP.ASX ANZ.ASX ASX.ASX AWC.ASX AZJ.ASX BHP.ASX BXB.ASX CBA.ASX CCL.ASX CFX.ASX CPU.ASX CSL.ASX CWN.ASX FMG.ASX GMG.ASX GPT.ASX IAG.ASX ILU.ASX IPL.ASX LEI.ASX LLC.ASX MGR.ASX MQG.ASX NAB.ASX NCM.ASX NWS.ASX ORG.ASX ORI.ASX OSH.ASX QAN.ASX QBE.ASX RIO.ASX SGP.ASX SHL.ASX STO.ASX SUN.ASX SYD.ASX TCL.ASX TLS.ASX TOL.ASX WBC.ASX WDC.ASX WES.ASX WOR.ASX WOW.ASX WPL.ASX WRT.ASX".split(" ");

            @Override
            public void handle(ActionEvent actionEvent) {
                // The first click creates and starts the timeline and relabels the item to Stop.
                // The next click stops it, drops it and restores the Start label, so the clicks
                // alternate.
                if (timeline == null) {
                    timeline = new Timeline();
                    // Every 1.5 seconds a random index in 0..codes.length-1 picks a code to search
                    // for and apply.
                    timeline.getKeyFrames().add(new KeyFrame(Duration.seconds(1.5), event -> {
                        selectInstrumentCode(codes[random.nextInt(codes.length)]);
                    }));
                    // The timeline repeats until the Stop click, because INDEFINITE never ends on
                    // its own.
                    timeline.setCycleCount(Timeline.INDEFINITE);
                    instrumentCycle.get().setText("Instrument Cycle Stop");
                    timeline.play();
                } else {
                    timeline.stop();
                    timeline = null;
                    instrumentCycle.get().setText("Instrument Cycle Start");
                }
            }
        }));
        AtomicReference<MenuItem> accountCycle = new AtomicReference<>();
        accountCycle.set(createMenuItem("Account Cycle Start", new EventHandler<ActionEvent>() {

            final Random random = new Random();
            Timeline timeline;
            final String[] accounts = "11307 307415 10076 307513 11146 70050 10726".split(" ");

            @Override
            public void handle(ActionEvent actionEvent) {
                if (timeline == null) {
                    timeline = new Timeline();
                    timeline.getKeyFrames().add(new KeyFrame(Duration.seconds(3), event -> {
                        // The id and the display name are drawn independently from the same list,
                        // so an account's name can differ from its id number.
                        AccountIdProxy accountId = AccountIdProxy.Util.create(AccountSourceProxy.BROKER, "1", accounts[random.nextInt(accounts.length)]);
                        AccountTypeIdProxy accountTypeId = AccountTypeIdProxy.Util.create(AccountSourceProxy.BROKER, "1", "CP");
                        BranchIdProxy branchId = BranchIdProxy.Util.create(AccountSourceProxy.BROKER, "1", "PERTH");
                        AdviserCodeIdProxy adviserCodeId = AdviserCodeIdProxy.Util.create(AccountSourceProxy.BROKER, "1", "XXX");

                        // A fresh account object is built every 3 seconds with fixed type, branch
                        // and adviser ids, then handed to brokerContext, replacing whichever
                        // account was set before.
                        AccountProxy account = EntityProxy.createProxy(AccountProxy.class);
                        account.accountIdProperty().setValue(accountId);
                        account.accountNameProperty().setValue(accounts[random.nextInt(accounts.length)]);
                        account.accountTypeIdProperty().setValue(accountTypeId);
                        account.branchIdProperty().setValue(branchId);
                        account.adviserCodeIdProperty().setValue(adviserCodeId);

                        brokerContext.setAccount(account);
                    }));
                    timeline.setCycleCount(Timeline.INDEFINITE);
                    accountCycle.get().setText("Account Cycle Stop");
                    timeline.play();
                } else {
                    timeline.stop();
                    timeline = null;
                    accountCycle.get().setText("Account Cycle Start");
                }
            }
        }));
        AtomicReference<MenuItem> pimsAccountCycle = new AtomicReference<>();
        pimsAccountCycle.set(createMenuItem("PIMS Account Cycle Start", new EventHandler<ActionEvent>() {

            final Random random = new Random();
            Timeline timeline;
            // These ids are created once, when the handler is built, and reused on every tick.
            final AccountIdProxy[] accounts = {
                    AccountIdProxy.Util.create(AccountSourceProxy.PIMS_SHARES, "1", "2205743"),
                    AccountIdProxy.Util.create(AccountSourceProxy.PIMS_SHARES, "1", "2200085"),
                    AccountIdProxy.Util.create(AccountSourceProxy.PIMS_SHARES, "1", "2200151"),
                    AccountIdProxy.Util.create(AccountSourceProxy.PIMS_DCA, "1", "550136"),
                    AccountIdProxy.Util.create(AccountSourceProxy.PIMS_DCA, "1", "552064"),
                    AccountIdProxy.Util.create(AccountSourceProxy.PIMS_DCA, "1", "553409"),
                    AccountIdProxy.Util.create(AccountSourceProxy.PIMS_DCA, "1", "552203"),
            };

            @Override
            public void handle(ActionEvent actionEvent) {
                if (timeline == null) {
                    timeline = new Timeline();
                    // Every 10 seconds one of the prepared ids is posted as a
                    // PimsSelectAccountEvent on the shared event bus; the selection reaches only
                    // components subscribed to that event.
                    timeline.getKeyFrames().add(new KeyFrame(Duration.seconds(10), event -> {
                        AccountIdProxy accountId = accounts[random.nextInt(accounts.length)];
                        PimsSelectAccountEvent selectAccountEvent = new PimsSelectAccountEvent(accountId);
                        eventBus.post(selectAccountEvent);
                    }));
                    timeline.setCycleCount(Timeline.INDEFINITE);
                    pimsAccountCycle.get().setText("PIMS Account Cycle Stop");
                    timeline.play();
                } else {
                    timeline.stop();
                    timeline = null;
                    pimsAccountCycle.get().setText("PIMS Account Cycle Start");
                }
            }
        }));

        // The three toggles appear in the menu in this order, between the separators the caller
        // adds.
        items.add(instrumentCycle.get());
        items.add(accountCycle.get());
        items.add(pimsAccountCycle.get());
    }

    /**
     * Searches for an exact code across every instrument type and exchange market. On a non-null
     * result it sets the resulting InstrumentCode on the context of every widget node in the
     * window's current desktop; a null result changes nothing.
     */
    private void selectInstrumentCode(String securityCode) {
        clientContextProvider.get().findInstrumentCodeWithExactCode(securityCode, false, EnumSet.allOf(InstrumentType.class), EnumSet.allOf(ExchangeMarket.class))
                .fire(new AbstractReceiver<InstrumentCodeSearchResultProxy>() {
                    @Override
                    public void onSuccess(InstrumentCodeSearchResultProxy response) {
                        if (response != null) {
                            // The desktop is read when the response arrives, not when the search
                            // started, so the widgets updated are those of whichever desktop is
                            // current at that moment.
                            List<DesktopWidgetNode> desktopNodes = tradeMaxWindow.getCurrentDesktop().enumerateWidgetNodes();
                            for (DesktopWidgetNode desktopNode : desktopNodes) {
                                {
                                    InstrumentCode instrumentCode = new InstrumentCode(InstrumentId.forId(response.getInstrumentId()),
                                            response.getExchangeMarket(),
                                            response.getCurrencyCode()
                                    );
                                    desktopNode.getContext().setInstrumentCode(instrumentCode);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Offers only Create Order, passing null as the second action argument and attaching no icon;
     * without order-entry permission the list is empty.
     */
    public List<MenuItem> getAccountsTradingMenu() {
        List<MenuItem> items = new ArrayList<>();
        if (permitted(ClientPermission.TRADE_ACCESS_ORDER_ENTRY)) {
            items.add(createMenuItem("Create Order", actionFactory.accountsOrderPadAction(tradeMaxWindow, null), ctrlKeyCombo(KeyCode.N), null));
        }
        return items;
    }

    /**
     * Central builder for menu items. A null accelerator leaves the item without a shortcut, and a
     * null iconClass leaves it without a graphic. Otherwise the icon is an empty Region drawn by
     * the CSS classes "menu-icon" plus iconClass, fixed at 16x16.
     */
    private MenuItem createMenuItem(String text, EventHandler<ActionEvent> action, KeyCodeCombination keyCodeCombination, String iconClass) {
        MenuItem menuItem = new MenuItem(text);
        menuItem.setOnAction(action);
        menuItem.setAccelerator(keyCodeCombination);
        if (iconClass != null) {
            Region icon = new Region();
            icon.getStyleClass().addAll("menu-icon", iconClass);
            setFixedWidthHeight(icon, 16, 16);
            menuItem.setGraphic(icon);
        }
        return menuItem;
    }

    /**
     * Gives no accelerator and no icon, so callers that want a differently sized icon, such as
     * Change Password, attach their own.
     */
    private MenuItem createMenuItem(String text, EventHandler<ActionEvent> action) {
        return createMenuItem(text, action, null, null);
    }

    /**
     * Uses CONTROL_DOWN rather than the platform shortcut modifier; for example KeyCode.N becomes
     * Ctrl+N, which is the Control key on every platform, including macOS.
     */
    private KeyCodeCombination ctrlKeyCombo(KeyCode keyCode) {
        return new KeyCodeCombination(keyCode, CONTROL_DOWN);
    }
}
