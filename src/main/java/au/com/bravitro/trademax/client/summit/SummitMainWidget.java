/*
 * Hosts a tabbed account workspace. An account chosen from the built-in search box, from an
 * external context search field or through a SummitSelectAccountEvent becomes the current account
 * and is stored in the shared account context. It then triggers an adviser lookup, whose answer
 * fills the title bar and is broadcast as a SummitAccountSelectedEvent on the summit event bus.
 * Tabs are added in onInit only when the user holds the summit account permission, and each tab's
 * widget is built lazily on its first selection and then gets that same event. The widget also
 * listens on the summit bus for progress show/hide and for order placement, which checks trade
 * permission remotely before opening the order pad.
 */
package au.com.bravitro.trademax.client.summit;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.TableColumnOrderManager;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitAdviserCodeProxy;
import au.com.bravitro.trademax.client.domain.trading.Exchange;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;
import au.com.bravitro.trademax.client.events.HideProgressEvent;
import au.com.bravitro.trademax.client.events.ShowNotificationEvent;
import au.com.bravitro.trademax.client.events.ShowProgressEvent;
import au.com.bravitro.trademax.client.search.BackOfficeAccountSuggestBoxSearch;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.BackOfficeAccountContext;
import au.com.bravitro.trademax.client.summit.account.SummitAccountDetailsWidget;
import au.com.bravitro.trademax.client.summit.contract.SummitContractNotesWidget;
import au.com.bravitro.trademax.client.summit.crm.SummitCRMWidget;
import au.com.bravitro.trademax.client.summit.event.SummitAccountSelectedEvent;
import au.com.bravitro.trademax.client.summit.event.SummitPlaceOrderEvent;
import au.com.bravitro.trademax.client.summit.event.SummitSelectAccountEvent;
import au.com.bravitro.trademax.client.summit.external.SummitExternalHoldingsWidget;
import au.com.bravitro.trademax.client.summit.fiancial.SummitFinancialWidget;
import au.com.bravitro.trademax.client.summit.holdings.SummitHoldingsWidget;
import au.com.bravitro.trademax.client.summit.orders.SummitOrdersWidget;
import au.com.bravitro.trademax.client.summit.performance.SummitPerformanceWidget;
import au.com.bravitro.trademax.client.summit.scan.SummitScanWidget;
import au.com.bravitro.trademax.client.support.listener.ListenerUtils;
import au.com.bravitro.trademax.client.support.listener.RemoveHandler;
import au.com.bravitro.trademax.client.support.searchbox.SearchBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.widget.AbstractWidget;
import au.com.bravitro.trademax.client.widget.Widget;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadPresenterFactory;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadParameters;

import com.dionglobal.trademax.shared.InvocationFailure;
import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

import org.apache.shiro.SecurityUtils;

public class SummitMainWidget extends AbstractWidget {
    private final TabPane tabPane = new TabPane();
    /**
     * Keyed by tab identity and holding only tabs whose widget has already been created, so a
     * missing entry means the tab has never been selected; destroy walks these values.
     */
    private final Map<Tab, SummitWidget> tabWidgets = new IdentityHashMap<>();
    private final Provider<BackOfficeAccountContext> backOfficeAccountContextProvider;
    private final Provider<SummitContext> summitContextProvider;
    private final HBox additionalTitleNode;
    private final OrderPadPresenterFactory orderPadPresenterFactory;
    private final Provider<SummitContractNotesWidget> summitContractNotesTabWidgetProvider;
    private final Provider<SummitOrdersWidget> summitOrdersTabWidgetProvider;
    private final Provider<SummitPerformanceWidget> summitPerformanceTabWidgetProvider;
    private final Provider<SummitExternalHoldingsWidget> summitExternalHoldingTabProvider;
    private final Provider<SummitCRMWidget> summitCRMTabWidgetProvider;
    private final Provider<SummitAccountDetailsWidget> summitAccountDetailsTabWidgetProvider;
    private final Provider<SummitScanWidget> summitScanTabWidgetProvider;
    private final Provider<SummitFinancialWidget> summitFinancialTabWidgetProvider;
    private final AppContext appContext;
    private final EventBus summitEventBus;
    private final EventBus systemEventBus;
    private final SummitAccountContext summitAccountContext;

    private final TableColumnOrderManager summitTableColumnOrderManager;
    /**
     * Maps each field passed to addContextSearch to the handle of its selection listener, so
     * contextSearchCleanup can detach it later; a second call with the same field replaces the
     * stored handle.
     */
    private final HashMap<TextField, RemoveHandler> searchHandlerCache = new HashMap<>();

    /**
     * Null until the first selection. Async replies compare against this field by reference to
     * tell whether they still belong to the current account.
     */
    private AccountProxy account;
    /**
     * The current account's adviser once its lookup answers, handed to a tab widget created later.
     */
    private SummitAdviserCodeProxy accountAdviserCode;
    private final Provider<SummitHoldingsWidget> summitHoldingsTabWidgetProvider;

    @Inject
    public SummitMainWidget(
            @Named("SummitEventBus") EventBus summitEventBus,
            EventBus systemEventBus, Provider<BackOfficeAccountContext> backOfficeAccountContextProvider,
            Provider<SummitContext> summitContextProvider,
            OrderPadPresenterFactory orderPadPresenterFactory,
            Provider<SummitHoldingsWidget> summitHoldingsTabWidgetProvider,
            Provider<SummitContractNotesWidget> summitContractNotesTabWidgetProvider,
            Provider<SummitOrdersWidget> summitOrdersTabWidgetProvider,
            Provider<SummitPerformanceWidget> summitPerformanceTabWidgetProvider,
            Provider<SummitExternalHoldingsWidget> summitExternalHoldingTabProvider,
            Provider<SummitCRMWidget> summitCRMTabWidgetProvider,
            Provider<SummitAccountDetailsWidget> summitAccountDetailsTabWidgetProvider,
            Provider<SummitScanWidget> summitScanTabWidgetProvider,
            Provider<SummitFinancialWidget> summitFinancialTabWidgetProvider,
            AppContext appContext,
            SummitAccountContext summitAccountContext,
            @Named("SummitTableColumnOrderManager") TableColumnOrderManager summitTableColumnOrderManager) {
        super(WidgetType.WIDGET_SUMMIT);

        this.summitEventBus = summitEventBus;
        this.systemEventBus = systemEventBus;
        this.backOfficeAccountContextProvider = backOfficeAccountContextProvider;
        this.summitContextProvider = summitContextProvider;
        this.orderPadPresenterFactory = orderPadPresenterFactory;
        this.summitContractNotesTabWidgetProvider = summitContractNotesTabWidgetProvider;
        this.summitOrdersTabWidgetProvider = summitOrdersTabWidgetProvider;
        this.summitPerformanceTabWidgetProvider = summitPerformanceTabWidgetProvider;
        this.summitExternalHoldingTabProvider = summitExternalHoldingTabProvider;
        this.summitCRMTabWidgetProvider = summitCRMTabWidgetProvider;
        this.summitAccountDetailsTabWidgetProvider = summitAccountDetailsTabWidgetProvider;
        this.summitScanTabWidgetProvider = summitScanTabWidgetProvider;
        this.summitFinancialTabWidgetProvider = summitFinancialTabWidgetProvider;
        this.appContext = appContext;
        this.summitHoldingsTabWidgetProvider = summitHoldingsTabWidgetProvider;
        // Starts empty and is refilled by updateAdditionalTitle once an adviser lookup answers.
        this.additionalTitleNode = createAdditionalTitleNode();
        this.summitAccountContext = summitAccountContext;
        this.summitTableColumnOrderManager = summitTableColumnOrderManager;

        AnchorPane centerPane = new AnchorPane();

        centerPane.getChildren().add(tabPane);
        // The tab pane is pinned to all four edges so it fills the widget.
        AnchorPane.setTopAnchor(tabPane, 0d);
        AnchorPane.setLeftAnchor(tabPane, 0d);
        AnchorPane.setBottomAnchor(tabPane, 0d);
        AnchorPane.setRightAnchor(tabPane, 0d);

        Node accountSearchBox = createAccountSearchBox();

        // Added after the tab pane, so JavaFX draws the search box on top of it, 3 px from the top
        // and 6 px from the right, over the tab header row.
        centerPane.getChildren().add(accountSearchBox);
        AnchorPane.setTopAnchor(accountSearchBox, 3d);
        AnchorPane.setRightAnchor(accountSearchBox, 6d);

        initWidget(centerPane);
        // Registration makes the @Subscribe methods receive events posted by this widget and by
        // the tab widgets created later on the same bus.
        summitEventBus.register(this);
    }

    @Override
    public void onInit(WidgetContext context) {
        super.onInit(context);

        // Column orders are loaded from the saved context before any tab, and so before any tab
        // widget, exists.
        summitTableColumnOrderManager.loadColumnOrdering(context);

        // Without this permission no tab is added; the pane stays empty while the search box is
        // still shown.
        if (SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_ACCESS_SUMMIT)) {
            addTab("CRM", summitCRMTabWidgetProvider);
            addTab("Account Details", summitAccountDetailsTabWidgetProvider);
            addTab("Holdings", summitHoldingsTabWidgetProvider);
            addTab("Cnotes", summitContractNotesTabWidgetProvider);
            addTab("Orders", summitOrdersTabWidgetProvider);
            addTab("Financial", summitFinancialTabWidgetProvider);
            // This tab needs a second permission, and its title comes from the application context
            // instead of a fixed string.
            if (SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_ACCESS_EXTERNAL_HOLDINGS)) {
                addTab(appContext.getExternalHoldingsTabName(), summitExternalHoldingTabProvider);
            }
            addTab("Performance", summitPerformanceTabWidgetProvider);
            addTab("Scan", summitScanTabWidgetProvider);
        }
    }

    @Override
    public void destroy() {
        super.destroy();

        // Only widgets that were actually created are destroyed; clearing the map drops the
        // references afterwards.
        for (SummitWidget tabWidget : tabWidgets.values()) {
            tabWidget.destroy();
        }
        tabWidgets.clear();
    }

    @Override
    public void addContextSearch(TextField textField, Widget.SearchCompleteCallback searchCompleteCallback) {
        // Applies the same account-source and access restrictions as the built-in search box, but
        // without the leftward popup offset.
        BackOfficeAccountSuggestBoxSearch search = new BackOfficeAccountSuggestBoxSearch(backOfficeAccountContextProvider);
        search.setUseAccountAccessPermission(true);
        search.setRestrictedToAccountSources(
                Collections.singletonList(AccountSourceProxy.SUMMIT));

        SuggestBox<AccountProxy> accountSuggest = new SuggestBoxBuilder(textField)
                .search("Accounts", search, 15)
                .popupSuggestionsDisplay()
                .preferredListViewWidth(700d)
                .buildDisplay()
                .build();

        // The returned handle is what lets the listener be detached when the caller cleans up the
        // field.
        RemoveHandler searchHandler = ListenerUtils.addListener(
                accountSuggest.selectedObjectProperty(),
                new ChangeListener<AccountProxy>() {
                    @Override
                    public void changed(ObservableValue<? extends AccountProxy> observableValue, AccountProxy oldValue, AccountProxy newValue) {
                        // A null value, such as a cleared selection, is ignored, so the callback
                        // fires only after a real account is picked.
                        if (newValue != null) {
                            setAccount(newValue);
                            searchCompleteCallback.searchComplete();
                        }
                    }
                });

        this.searchHandlerCache.put(textField, searchHandler);
    }

    /**
     * The field and account context update at once, but the selected event is posted only after
     * the adviser lookup answers. On failure the event carries no adviser and the title shows only
     * the adviser code. A reply for an account that is no longer selected is ignored.
     */
    private void setAccount(final AccountProxy account) {
        this.account = account;
        this.accountAdviserCode = null;
        // The context is updated before the lookup is sent, so anything reading it sees the new
        // account even while the adviser is still unknown.
        summitAccountContext.setAccount(account);

        summitContextProvider.get().findAdviser(
                account.getAdviserCodeId().getOrganisationCode(),
                account.getAdviserCodeId().getAdviserCode())
                .fire(new AbstractReceiver<SummitAdviserCodeProxy>() {
                    @Override
                    public void onSuccess(SummitAdviserCodeProxy adviserCode) {
                        // Example: account A is picked, then B before A's lookup returns; A's
                        // reply finds B current and is dropped, so it cannot overwrite B's title
                        // or post an event for A.
                        if (SummitMainWidget.this.account != account) {
                            return;
                        }
                        accountAdviserCode = adviserCode;
                        updateAdditionalTitle(account, adviserCode);
                        summitEventBus.post(new SummitAccountSelectedEvent(account, adviserCode));
                    }

                    @Override
                    public void onFailure(InvocationFailure failure) {
                        // The base failure handling runs first, even when the reply turns out to
                        // be stale.
                        super.onFailure(failure);
                        if (SummitMainWidget.this.account != account) {
                            return;
                        }
                        updateAdditionalTitle(account, null);
                        summitEventBus.post(new SummitAccountSelectedEvent(account));
                    }
                });
    }

    @Override
    public void contextSearchCleanup(TextField textField) {
        // Looks up the handle stored by addContextSearch for this same field.
        RemoveHandler searchHandler = this.searchHandlerCache.getOrDefault(textField, null);
        searchHandler.remove();
    }

    @Override
    public Node getAdditionalTitleNode() {
        return additionalTitleNode;
    }

    /**
     * This widget is fixed in place: the four overrides below deny closing, splitting and changing
     * it, and turn off the header search.
     */
    @Override
    public boolean canClose() {
        return false;
    }

    @Override
    public boolean canSplit() {
        return false;
    }

    @Override
    public boolean canChange() {
        return false;
    }

    @Override
    public boolean hasHeaderSearch() {
        return false;
    }

    @Override
    public void widgetContextWillSave() {
        // Only keys that currently have an order are written, so a key with none leaves any
        // earlier user data under that key untouched.
        for (String orderKey : summitTableColumnOrderManager.getColumnOrderKeys()) {
            String orderSpec = summitTableColumnOrderManager.getColumnOrder(orderKey);
            if (orderSpec != null) {
                getContext().setUserData(orderKey, orderSpec);
            }
        }
    }

    @Subscribe
    public void onSelectAccount(final SummitSelectAccountEvent event) {
        // Snapshot of the current account when the request is sent, used to detect a selection
        // change before the reply arrives.
        final AccountProxy selectedAccount = account;
        backOfficeAccountContextProvider.get().findAccountWithAccessPermission(event.getAccountId())
                .fire(new AbstractReceiver<AccountProxy>() {
                    @Override
                    public void onSuccess(AccountProxy response) {
                        // The reply is applied only if no account was selected at request time or
                        // the selection has not changed since. Example: with A current, a request
                        // starts; if the user picks B before it answers, account is B, not A, and
                        // the reply is dropped.
                        if (response != null && (selectedAccount == null || account == selectedAccount)) {
                            setAccount(response);

                            // After the switch the first tab, CRM when the permission holds, is
                            // brought to the front.
                            tabPane.getSelectionModel().selectFirst();
                        }
                    }
                });
    }

    @Subscribe
    public void onHideProgressEvent(HideProgressEvent event) {
        hideProgress();
    }

    @Subscribe
    public void onShowProgressEvent(ShowProgressEvent event) {
        showProgress();
    }

    @Subscribe
    public void onPlaceOrderEvent(SummitPlaceOrderEvent event) {
        backOfficeAccountContextProvider.get().isTradePermitted(event.getAccountId()).fire(new AbstractReceiver<Boolean>(getNode()) {
            @Override
            public void onSuccess(Boolean response) {
                // Both the server's per-account answer and the local order-entry permission must
                // allow trading; otherwise a notification is shown.
                if (response && SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_ACCESS_ORDER_ENTRY)) {
                    Exchange exchange;
                    try {
                        // The code is upper-cased before lookup, so "asx" matches ASX. Any
                        // failure, such as an unknown code or a null one, falls back to the ASX
                        // constant.
                        exchange = Exchange.valueOf(event.getExchangeCode().toUpperCase());
                    } catch (Exception ex) {
                        exchange = Exchange.ASX;
                    }
                    // Opens the order pad preloaded with the event's instrument, account, units
                    // and side, focused on the order placer and parented to the event's parent.
                    orderPadPresenterFactory.getOrderPadPresenter().start(
                            OrderPadParameters.newBuilder()
                                    .instrument(exchange, event.getSecurityCode())
                                    .accountId(event.getAccountId())
                                    .units(event.getUnits())
                                    .side(event.getSide())
                                    .initialFocus(OrderPadParameters.InitialFocus.ORDER_PLACER)
                                    .build(),
                            event.getParent());
                } else {
                    // Posted on the system bus, not the summit bus.
                    systemEventBus.post(new ShowNotificationEvent("Trade permission denied."));
                }
            }
        });
    }

    /**
     * The selection listener is attached before the tab joins the pane, so an automatic selection
     * on insertion is also seen. On first selection the widget is created and an account-selected
     * event with the current account (possibly null) and its adviser, once known, is posted so it can
     * load. onViewWillShow runs on every selection, and onViewWillHide runs only for a widget that
     * exists.
     */
    private void addTab(String title, Provider<? extends SummitWidget> tabWidgetProvider) {
        final Tab tab = new Tab(title);
        // Tabs cannot be closed, so a tab and its widget last for the life of this widget.
        tab.closableProperty().set(false);
        tab.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean wasSelected, Boolean selected) {
                if (selected) {
                    SummitWidget widget = tabWidgets.get(tab);
                    if (widget == null) {
                        widget = tabWidgetProvider.get();
                        tab.setContent(widget.getNode());
                        tabWidgets.put(tab, widget);
                        // Posted on the shared bus, so every subscriber receives it, not only the
                        // widget just created.
                        summitEventBus.post(new SummitAccountSelectedEvent(account, accountAdviserCode));
                    }
                    widget.onViewWillShow();
                } else if (wasSelected) {
                    SummitWidget widget = tabWidgets.get(tab);
                    if (widget != null) {
                        widget.onViewWillHide();
                    }
                }
            }
        });
        tabPane.getTabs().add(tab);
    }

    private Node createAccountSearchBox() {
        double searchBoxWidth = 180d;
        double popupWidth = 700d;
        // The X offset is -700 + 180 - 18 = -538, which moves the 700-wide popup to the left of
        // its anchor instead of letting it extend to the right.
        double fudgeFactorWidth = 18d;

        SearchBox searchBox = new SearchBox(searchBoxWidth, 22d);

        BackOfficeAccountSuggestBoxSearch search = new BackOfficeAccountSuggestBoxSearch(backOfficeAccountContextProvider);
        search.setRestrictedToAccountSources(
                Collections.singletonList(AccountSourceProxy.SUMMIT));
        search.setUseAccountAccessPermission(true);

        SuggestBox<AccountProxy> accountSuggest = new SuggestBoxBuilder(searchBox.getTextField())
                .search("Accounts", search, 15)
                .popupSuggestionsDisplay()
                .offsetToAnchorX(-popupWidth + searchBoxWidth - fudgeFactorWidth)
                .offsetToAnchorY(0d)
                .preferredListViewWidth(popupWidth)
                .buildDisplay()
                .build();

        // Unlike the context search, this listener is never detached and calls no completion
        // callback; it lives as long as the widget.
        accountSuggest.selectedObjectProperty().addListener(new ChangeListener<AccountProxy>() {
            @Override
            public void changed(ObservableValue<? extends AccountProxy> observableValue, AccountProxy oldValue, AccountProxy newValue) {
                if (newValue != null) {
                    setAccount(newValue);
                }
            }
        });

        return searchBox;
    }

    /**
     * Joins source display name, account number and account name with single spaces, skipping any
     * missing part. Example: source "Src", number "123" and an empty name give "Src 123"; if all
     * three are missing the result is "".
     */
    private static String createTitleForAccount(AccountProxy account) {
        StringBuilder sb = new StringBuilder();

        AccountSourceProxy accountSource = account.getAccountId().getAccountSource();
        if (accountSource != null) {
            sb.append(accountSource.getDisplayName());
        }

        String accountNumber = account.getAccountId().getAccountNumber();
        if (!Strings.isNullOrEmpty(accountNumber)) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(accountNumber);
        }

        if (!Strings.isNullOrEmpty(account.accountNameProperty().get())) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(account.accountNameProperty().get());
        }

        return sb.toString();
    }

    private static HBox createAdditionalTitleNode() {
        // Children are spaced 15 px apart, with 15 px padding on the left and right only.
        final HBox additionalTitleNode = new HBox(15d);
        additionalTitleNode.setPadding(new Insets(0d, 15d, 0d, 15d));
        additionalTitleNode.setAlignment(Pos.CENTER_LEFT);
        return additionalTitleNode;
    }

    @Override
    public String getSearchLabel() {
        return "Accounts search";
    }

    private void updateAdditionalTitle(AccountProxy account, SummitAdviserCodeProxy adviserCode) {
        // The old labels are always removed first, so a null account leaves the title area empty.
        additionalTitleNode.getChildren().clear();

        if (account != null) {
            Label accountLabel = new Label("Account:");
            accountLabel.styleProperty().setValue("-fx-font-weight: bold;");
            Label adviserLabel = new Label("Adviser:");
            adviserLabel.styleProperty().setValue("-fx-font-weight: bold;");

            String accountTitle = createTitleForAccount(account);

            HBox accountLabelBox = new HBox(5d, accountLabel, new Label(accountTitle));
            accountLabelBox.setAlignment(Pos.CENTER_LEFT);

            // The adviser code is shown alone, or as "code - name" when the lookup returned a
            // non-empty name; for example "AB1" becomes "AB1 - Name".
            String adviserText = account.getAdviserCodeId().getAdviserCode();
            if (adviserCode != null && !Strings.isNullOrEmpty(adviserCode.getAdviserName())) {
                adviserText += " - " + adviserCode.getAdviserName();
            }
            HBox adviserLabelBox = new HBox(5d, adviserLabel, new Label(adviserText));
            adviserLabelBox.setAlignment(Pos.CENTER_LEFT);

            additionalTitleNode.getChildren().add(accountLabelBox);
            additionalTitleNode.getChildren().add(adviserLabelBox);
        }
    }
}
