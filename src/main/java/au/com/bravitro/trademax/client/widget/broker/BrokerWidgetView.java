/*
 * Builds a JavaFX pane holding a tab pane of broker tabs, adding each tab only if the current
 * Shiro subject holds its permission, plus an account search box when an account-based tab group
 * is granted. A tab's presenter is made from its provider only on first selection; later
 * selections reactivate and refresh it, and deselection marks it inactive. Each selection also
 * updates the widget's title node, context search and the currentTab field.
 * BrokerDesktopShowTabEvent posts on the event bus select a tab by its enum tag. destroy
 * unregisters from the bus, stops every presenter created so far and tears down child tables.
 */
package au.com.bravitro.trademax.client.widget.broker;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.events.BrokerDesktopShowTabEvent;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.support.fxmvp.PaneViewDisplay;
import au.com.bravitro.trademax.client.support.table.TableViewUtil;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.broker.account.crm.AccountCRMPresenter;
import au.com.bravitro.trademax.client.widget.broker.cnotes.CnotesPresenter;
import au.com.bravitro.trademax.client.widget.broker.external.BrokerExternalHoldingsPresenter;
import au.com.bravitro.trademax.client.widget.broker.financials.BrokerFinancialsPresenter;
import au.com.bravitro.trademax.client.widget.broker.holdings.HoldingsPresenter;
import au.com.bravitro.trademax.client.widget.broker.maintenance.BrokerDBCallMode;
import au.com.bravitro.trademax.client.widget.broker.maintenance.DataMaintenancePresenter;
import au.com.bravitro.trademax.client.widget.broker.maintenance.bulkorders.BrokerBulkOrdersPresenter;
import au.com.bravitro.trademax.client.widget.broker.orders.BrokerOrdersPresenter;
import au.com.bravitro.trademax.client.widget.broker.performance.BrokerPerformancePresenter;
import au.com.bravitro.trademax.client.widget.broker.scan.BrokerScanPresenter;
import au.com.bravitro.trademax.client.widget.broker.search.AccountSearchPresenter;
import au.com.bravitro.trademax.client.widget.broker.settlement.BrokerSettlementPresenter;
import au.com.bravitro.trademax.client.widget.broker.statements.BrokerStatementPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.tmc.TMCOrderPadPresenter;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.HashSet;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.apache.shiro.SecurityUtils;

public class BrokerWidgetView extends AnchorPane {

    private final BrokerWidget brokerWidget;
    private final AccountSearchPresenter accountSearchPresenter;
    private EventBus eventBus;
    private final Provider<OrderPadPresenter> orderPadPresenterProvider;
    private final TabPane tabPane = new TabPane();

    /**
     * Filled by the tab selection listeners as presenters are created, so tabs never selected have
     * no entry; destroy stops each member and empties it.
     */
    private Set<BrokerPresenter> createdPresenters = new HashSet<>();
    /**
     * Enum tag of the most recently selected tab; stays null until some tab is first selected.
     */
    private BrokerWidget.BrokerTab currentTab;

    @Inject
    public BrokerWidgetView(final BrokerWidget brokerWidget,
                            final Provider<BrokerSettlementPresenter> brokerSettlementPresenterProvider,
                            final Provider<BrokerStatementPresenter> brokerStatementPresenterProvider,
                            final Provider<AccountCRMPresenter> accountCRMPresenterProvider,
                            final Provider<HoldingsPresenter> holdingsPresenterProvider,
                            final Provider<CnotesPresenter> cnotesPresenterProvider,
                            final Provider<BrokerOrdersPresenter> brokerOrdersPresenterProvider,
                            final Provider<BrokerFinancialsPresenter> brokerFinancialsPresenterProvider,
                            final Provider<DataMaintenancePresenter> brokerDataMaintenanceProvider,
                            final Provider<BrokerScanPresenter> brokerScanPresenterProvider,
                            final AccountSearchPresenter accountSearchPresenter,
                            final Provider<BrokerBulkOrdersPresenter> brokerBulkOrdersPresenterProvider,
                            final Provider<BrokerExternalHoldingsPresenter> brokerExternalHoldingsPresenterProvider,
                            final Provider<BrokerPerformancePresenter> brokerPerformancePresenterProvider,
                            final PresenterFactory presenterFactory,
                            final EventBus eventBus,
                            final AppContext appContext,
                            final Provider<OrderPadPresenter> orderPadPresenterProvider,
                            final Provider<TMCOrderPadPresenter> tmcOrderPadPresenterProvider) {
        this.brokerWidget = brokerWidget;
        this.accountSearchPresenter = accountSearchPresenter;
        this.eventBus = eventBus;
        this.orderPadPresenterProvider = orderPadPresenterProvider;

        // Registering here lets the bus deliver BrokerDesktopShowTabEvent to the @Subscribe method
        // below; destroy unregisters it again.
        this.eventBus.register(this);

        // Set only by the two permission groups whose tabs work on a chosen account; granting only
        // bulk order, new account or external holdings adds no search box.
        boolean requiresAccountSearch = false;

        // Tabs appear in the order they are added, so the order of these permission checks also
        // fixes the tab order.
        if (SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_ACCESS_IBROKER)) {
            requiresAccountSearch = true;
            addTab(BrokerWidget.BrokerTab.CRM, "CRM", accountCRMPresenterProvider);
            addTab(BrokerWidget.BrokerTab.HOLDINGS, "Holdings", holdingsPresenterProvider);
            addTab(BrokerWidget.BrokerTab.CNOTES, "Cnotes", cnotesPresenterProvider);
            addTab(BrokerWidget.BrokerTab.PERFORMANCE, "Performance", brokerPerformancePresenterProvider);
            addTab(BrokerWidget.BrokerTab.ORDERS, "Orders", brokerOrdersPresenterProvider);
            addTab(BrokerWidget.BrokerTab.FINANCIALS, "Financial", brokerFinancialsPresenterProvider);
            addTab(BrokerWidget.BrokerTab.SETTLEMENTS, "Settlement", brokerSettlementPresenterProvider);
            addTab(BrokerWidget.BrokerTab.STATEMENTS, "Statement", brokerStatementPresenterProvider);
            addTab(BrokerWidget.BrokerTab.SCAN_DATABASE, "Scan", brokerScanPresenterProvider);

        }
        if (SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_ACCESS_IBROKER_ACCOUNT_DATA)) {
            requiresAccountSearch = true;
            addTab(BrokerWidget.BrokerTab.DATA_MAINTENANCE, "Account Data", brokerDataMaintenanceProvider);
        }
        if (SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_ACCESS_IBROKER_BULK_ORDER)) {
            addTab(BrokerWidget.BrokerTab.BULK_ORDER, "Bulk Order", brokerBulkOrdersPresenterProvider);
        }
        if (SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_ACCESS_IBROKER_CREATE_NEW_ACCOUNT)) {
            // This tab has no injected provider; the inline one asks the factory for an account
            // maintenance presenter in NEW mode, and like the others it is called only on the
            // tab's first selection.
            addTab(BrokerWidget.BrokerTab.NEW_ACCOUNT, "New Account", new Provider<BrokerPresenter<?>>() {
                @Override
                public BrokerPresenter<?> get() {
                    return presenterFactory.getAccountMaintenancePresenter(BrokerDBCallMode.NEW);
                }
            });
        }
        if (SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_ACCESS_EXTERNAL_HOLDINGS)) {
            // The title of this tab comes from the app context rather than a fixed string.
            addTab(BrokerWidget.BrokerTab.EXTERNAL_HOLDINGS, appContext.getExternalHoldingsTabName(), brokerExternalHoldingsPresenterProvider);
        }

        tabPane.setMaxWidth(Double.MAX_VALUE);

        getChildren().add(tabPane);
        // Anchoring all four edges at 0 makes the tab pane fill this pane.
        setTopAnchor(tabPane, 0d);
        setLeftAnchor(tabPane, 0d);
        setBottomAnchor(tabPane, 0d);
        setRightAnchor(tabPane, 0d);

        if (requiresAccountSearch) {
            final HBox accountSearchBox = new HBox();
            // Added after the tab pane, so the search box is drawn over it, 3 px from the top and
            // 6 px from the right.
            getChildren().add(accountSearchBox);

            // The search presenter is started once here; each tab's presenter later receives it
            // through configureAccountView.
            accountSearchPresenter.start(new PaneViewDisplay(accountSearchBox));

            setTopAnchor(accountSearchBox, 3d);
            setRightAnchor(accountSearchBox, 6d);
        }
    }

    @Subscribe
    public void onBrokerDesktopShowTabEvent(final BrokerDesktopShowTabEvent event) {
        // Selecting the matching tab fires that tab's selection listener, which creates or
        // refreshes its presenter.
        setCurrentTab(event.getTab());
    }

    /**
     * The enum tag stored as user data is what setCurrentTab matches on; tabs are not closable, so
     * a presenter is only released by destroy.
     */
    private void addTab(final BrokerWidget.BrokerTab brokerTab,
                        final String title,
                        final Provider<? extends BrokerPresenter<?>> provider) {
        final Tab tab = new Tab(title);
        final StackPane contentPane = new StackPane();
        final ScrollPane contentScroll = new ScrollPane();
        contentScroll.setContent(contentPane);
        contentScroll.setFitToHeight(true);
        contentScroll.setFitToWidth(true);

        tab.setUserData(brokerTab);
        tab.closableProperty().set(false);
        tab.setContent(contentPane);

        // Presenter is created lazily on first selection
        tab.selectedProperty().addListener(new ChangeListener<Boolean>() {
            // One field per tab listener; null until the first selection, so the provider is
            // called at most once per tab.
            BrokerPresenter presenter = null;

            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean wasSelected, Boolean selected) {
                // Taken before the branch so that a first selection never also runs setActive and
                // refresh.
                boolean presenterAlreadyCreated = (null != presenter);
                if (selected) {
                    if (!presenterAlreadyCreated) {
                        // First selection: create the presenter, give it the widget for progress
                        // display, start it inside this tab's content pane and record it so
                        // destroy can stop it.
                        presenter = provider.get();
                        presenter.setWidgetProgress(brokerWidget);
                        presenter.start(new PaneViewDisplay(contentPane));
                        createdPresenters.add(presenter);
                    } else {
                        presenter.setActive(true);
                        presenter.refresh();
                    }
                    // Runs on every selection, new or not: whether the presenter is a
                    // single-account view is passed to both widget switches, and the shared search
                    // presenter is reconfigured for this presenter.
                    brokerWidget.showAdditionalTitleNode(presenter.isSingleAccountView());
                    presenter.configureAccountView(accountSearchPresenter);
                    brokerWidget.showContextSearch(presenter.isSingleAccountView());

                    currentTab = brokerTab;
                } else if (presenterAlreadyCreated) {
                    presenter.setActive(false);
                }
            }
        });

        tabPane.getTabs().add(tab);
    }

    public BrokerWidget.BrokerTab getCurrentTab() {
        return currentTab;
    }

    public void setCurrentTab(final BrokerWidget.BrokerTab tabToSelect) {
        for (final Tab tab : tabPane.getTabs()) {
            // Identity comparison on the enum tag; if no tab carries the value, for example
            // because its permission was not granted, the selection stays as it is. Selecting the
            // tab that is already selected changes no property, so its listener does not run
            // again.
            if (tab.getUserData() == tabToSelect) {
                tabPane.getSelectionModel().select(tab);
                break;
            }
        }
    }

    public void destroy() {
        // Unregistering first stops show-tab events from selecting tabs while presenters are being
        // stopped.
        eventBus.unregister(this);

        for (final BrokerPresenter createdPresenter : createdPresenters) {
            createdPresenter.onStop();
        }

        // Cleared so a second destroy call does not stop the same presenters twice.
        createdPresenters.clear();

        TableViewUtil.destroyChildTables(this);
    }
}
