/*
 * Shows one selected account across a set of tabs, each filled in by its own tab widget, with a
 * search box and trading buttons laid over the tab strip. The tabs that appear depend on the
 * user's permissions, and each tab's widget is only built the first time that tab is selected. The
 * current account lives in one shared property. The header search box, a context search field and
 * PimsSelectAccountEvent messages from the event bus all write to it, while the tab widgets, the
 * title node and the trading buttons read it. destroy tears down only the tab widgets that were
 * actually built.
 */
package au.com.bravitro.trademax.client.widget.pims;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.search.BackOfficeAccountSuggestBoxSearch;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.BackOfficeAccountContext;
import au.com.bravitro.trademax.client.service.PimsContext;
import au.com.bravitro.trademax.client.support.listener.ListenerUtils;
import au.com.bravitro.trademax.client.support.listener.RemoveHandler;
import au.com.bravitro.trademax.client.support.searchbox.SearchBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.widget.AbstractWidget;
import au.com.bravitro.trademax.client.widget.Widget;
import au.com.bravitro.trademax.client.widget.WidgetType;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadPresenterFactory;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadParameters;
import au.com.bravitro.trademax.client.widget.orderpad.tmc.TMCOrderPadPresenter;
import au.com.bravitro.trademax.client.widget.pims.cnotes.PimsCnotesTabWidget;
import au.com.bravitro.trademax.client.widget.pims.crm.PimsCRMTabWidget;
import au.com.bravitro.trademax.client.widget.pims.details.PimsAccountDetailsTabWidget;
import au.com.bravitro.trademax.client.widget.pims.external.PimsExternalHoldingTab;
import au.com.bravitro.trademax.client.widget.pims.holdings.PimsHoldingsTabWidget;
import au.com.bravitro.trademax.client.widget.pims.orders.PimsOrdersTabWidget;
import au.com.bravitro.trademax.client.widget.pims.performance.PimsPerformanceTabWidget;
import au.com.bravitro.trademax.client.widget.pims.scan.PimsScanTabWidget;
import au.com.bravitro.trademax.client.widget.pims.txns.PimsTransactionsTabWidget;

import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

import org.apache.shiro.SecurityUtils;

public class PimsWidget extends AbstractWidget {

	/**
	 * Holds one non-closable tab per permitted section. It is anchored to all four edges of the
	 * center pane, so it fills the widget.
	 */
	private final TabPane tabPane = new TabPane();
	/**
	 * The shared selected account, null until one is chosen. Each tab widget receives it in init,
	 * and the title node rebuilds its labels whenever it changes.
	 */
	private final Property<AccountProxy> accountProperty = new SimpleObjectProperty<>();
	/**
	 * Only the tab widgets already built from their providers, meaning those whose tab has been
	 * selected at least once. destroy works through this list.
	 */
	private final List<PimsTabWidget> tabWidgets = new ArrayList<>();
	private final Provider<PimsContext> pimsContextProvider;
	private final Provider<BackOfficeAccountContext> backOfficeAccountContextProvider;
	private final Node additionalTitleNode;
	private final OrderPadPresenterFactory orderPadPresenterFactory;
	/**
	 * Keyed by the text field passed to addContextSearch, so contextSearchCleanup can detach the
	 * listener added for that field.
	 */
	private HashMap<TextField, RemoveHandler> searchHandlerCache = new HashMap<>();

	@Inject
	public PimsWidget(Provider<PimsCRMTabWidget> pimsAccountTabWidgetProvider,
			Provider<PimsAccountDetailsTabWidget> pimsAccountDetailsTabWidgetProvider,
			Provider<PimsHoldingsTabWidget> pimsHoldingsTabWidgetProvider,
			Provider<PimsCnotesTabWidget> pimsCnotesTabWidgetProvider,
			Provider<PimsOrdersTabWidget> pimsOrdersTabWidgetProvider,
			Provider<PimsTransactionsTabWidget> pimsTransactionsTabWidgetProvider,
			Provider<PimsScanTabWidget> pimsScanTabWidgetProvider,
			Provider<PimsExternalHoldingTab> pimsExternalHoldingTabProvider,
			Provider<PimsPerformanceTabWidget> pimsBrokerageTabWidgetProvider, Provider<PimsContext> pimsContextProvider,
			EventBus eventBus, AppContext appContext, Provider<BackOfficeAccountContext> backOfficeAccountContextProvider,
			OrderPadPresenterFactory orderPadPresenterFactory) {
		super(WidgetType.WIDGET_PIMS);
		this.pimsContextProvider = pimsContextProvider;
		this.backOfficeAccountContextProvider = backOfficeAccountContextProvider;
		this.orderPadPresenterFactory = orderPadPresenterFactory;
		// Built before any tab or search box exists, so its listener on accountProperty is in
		// place before the account can first be set.
		this.additionalTitleNode = createAdditionalTitleNode(accountProperty);

		// Tab order comes from the call order: the PIMS tabs first, then external holdings, then
		// Scan My Database. The PIMS permission is checked a second time so that Scan lands after
		// the external tab. With only the external-holdings permission, the pane has a single tab.
		if (SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_ACCESS_PIMS)) {
			addTab("CRM", pimsAccountTabWidgetProvider);
			addTab("Account Details", pimsAccountDetailsTabWidgetProvider);
			addTab("Holdings", pimsHoldingsTabWidgetProvider);
			addTab("Cnotes", pimsCnotesTabWidgetProvider);
			addTab("Orders", pimsOrdersTabWidgetProvider);
			addTab("Transactions", pimsTransactionsTabWidgetProvider);
			addTab("Performance", pimsBrokerageTabWidgetProvider);
		}

		if (SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_ACCESS_EXTERNAL_HOLDINGS)) {
			addTab(appContext.getExternalHoldingsTabName(), pimsExternalHoldingTabProvider);
		}

		if (SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_ACCESS_PIMS)) {
			addTab("Scan My Database", pimsScanTabWidgetProvider);
		}

		// The tab pane fills the pane. The button and search row is added afterwards and pinned
		// 5px from the top-right, so it sits above the tab strip.
		AnchorPane centerPane = new AnchorPane();
		centerPane.getChildren().add(tabPane);
		AnchorPane.setTopAnchor(tabPane, 0.0);
		AnchorPane.setLeftAnchor(tabPane, 0.0);
		AnchorPane.setBottomAnchor(tabPane, 0.0);
		AnchorPane.setRightAnchor(tabPane, 0.0);
		Node tradingPanel = createTradingPanel();
		Node accountSearchBox = createAccountSearchBox(backOfficeAccountContextProvider, accountProperty);
		HBox container = new HBox(20);
		container.getChildren().addAll(tradingPanel, accountSearchBox);
		centerPane.getChildren().add(container);
		AnchorPane.setTopAnchor(container, 5.0);
		AnchorPane.setRightAnchor(container, 5.0);
		initWidget(centerPane);

		// Registering last lets onSelectAccount receive events only once every field and tab has
		// been set up.
		eventBus.register(this);
	}

	@Override
	public void destroy() {
		super.destroy();
		// Tabs never selected have no widget, so nothing is destroyed for them.
		for (PimsTabWidget tabWidget : tabWidgets) {
			tabWidget.destroy();
		}
		tabWidgets.clear();
	}

	@Override
	public void addContextSearch(TextField textField, Widget.SearchCompleteCallback searchCompleteCallback) {
		// Attaches a second account lookup to a field supplied by the caller. It uses the same
		// source restriction and account-access check as the header search box. Only a non-null
		// selection sets the account and fires the callback, so clearing the field does not clear
		// the current account.
		textField.setPromptText("Account");
		BackOfficeAccountSuggestBoxSearch search = new BackOfficeAccountSuggestBoxSearch(backOfficeAccountContextProvider);
		search.setUseAccountAccessPermission(true);
		search.setRestrictedToAccountSources(Arrays.asList(AccountSourceProxy.PIMS_SHARES, AccountSourceProxy.PIMS_DCA));
		SuggestBox<AccountProxy> accountSuggest = new SuggestBoxBuilder(textField).search("Accounts", search, 15).build();
		RemoveHandler searchHandler = ListenerUtils.addListener(accountSuggest.selectedObjectProperty(), new ChangeListener<AccountProxy>() {
			@Override
			public void changed(ObservableValue<? extends AccountProxy> observableValue, AccountProxy oldValue, AccountProxy newValue) {
				if (newValue != null) {
					accountProperty.setValue(newValue);
					searchCompleteCallback.searchComplete();
				}
			}
		});
		// A later call with the same field replaces the stored handle.
		searchHandlerCache.put(textField, searchHandler);
	}

	@Override
	public void contextSearchCleanup(TextField textField) {
		// getOrDefault with null behaves like get here. The handle detaches the listener, but the
		// map entry stays.
		RemoveHandler searchHandler = searchHandlerCache.getOrDefault(textField, null);
		if (searchHandler != null)
			searchHandler.remove();
	}

	@Override
	public Node getAdditionalTitleNode() {
		return additionalTitleNode;
	}

	/**
	 * The widget cannot be closed, split or changed, so these three flags are fixed.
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

	@Subscribe
	public void onSelectAccount(PimsSelectAccountEvent event) {
		// Takes the account selected at the moment the event arrives, before the asynchronous
		// lookup starts.
		final AccountProxy selectedAccount = accountProperty.getValue();
		pimsContextProvider.get().findAccount(event.getAccountId()).fire(new AbstractReceiver<AccountProxy>() {
			@Override
			public void onSuccess(AccountProxy response) {
				if (response != null) {
					//check the account property has not changed since we started the request
					if (selectedAccount == null || accountProperty.getValue() == selectedAccount) {
						accountProperty.setValue(response);
						// Returns the view to the first tab after the account is switched.
						tabPane.getSelectionModel().selectFirst();
					}
				}
			}
		});
	}

	/**
	 * Adds the tab with no content. Its widget is obtained from the provider and set up on first
	 * selection, which avoids building tabs the user never opens.
	 */
	private void addTab(String title, final Provider<? extends PimsTabWidget> tabWidgetProvider) {
		final Tab tab = new Tab(title);
		tab.closableProperty().set(false);
		tab.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observableValue, Boolean wasSelected, Boolean selected) {
				// selected can be false here when the tab is deselected before it ever became
				// selected; nothing happens in that case.
				if (selected) {
					final PimsTabWidget widget = tabWidgetProvider.get();
					tab.setContent(widget.getNode());
					// Passes the shared account and the tab's own selected property, so the widget
					// can follow both which account is current and whether its tab is visible.
					widget.init(accountProperty, tab.selectedProperty(), PimsWidget.this, PimsWidget.this);
					// Removing the listener inside its own callback makes setup a one-time step;
					// later selections reuse the same content and widget.
					tab.selectedProperty().removeListener(this);
					tabWidgets.add(widget);
				}
			}
		});
		tabPane.getTabs().add(tab);
	}

	private Node createTradingPanel() {
		HBox container = new HBox();
		container.setAlignment(Pos.CENTER_RIGHT);
		container.setSpacing(3);

		// Without either trading permission the row holds no buttons, but it is still added to the
		// layout.
		if (SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_ACCESS_ORDER_ENTRY)) {
			Button buyButton = new Button("Buy");
			buyButton.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent actionEvent) {
					AccountProxy account = accountProperty.getValue();
					OrderPadPresenter orderPadPresenter = orderPadPresenterFactory.getOrderPadPresenter();
					// With an account selected, focus starts on the order placer. With none, it
					// starts on the account number field so the user can enter one. getNode() is
					// passed as the pad's owner.
					orderPadPresenter.start(OrderPadParameters.newBuilder().account(account).side(SideTypeProxy.BUY)
							.initialFocus(account != null ? OrderPadParameters.InitialFocus.ORDER_PLACER
									: OrderPadParameters.InitialFocus.ACCOUNT_NUMBER)
							.build(), getNode());
				}
			});
			Button sellButton = new Button("Sell");
			sellButton.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent actionEvent) {
					AccountProxy account = accountProperty.getValue();
					OrderPadPresenter orderPadPresenter = orderPadPresenterFactory.getOrderPadPresenter();
					orderPadPresenter.start(OrderPadParameters.newBuilder().account(account).side(SideTypeProxy.SELL)
							.initialFocus(account != null ? OrderPadParameters.InitialFocus.ORDER_PLACER
									: OrderPadParameters.InitialFocus.ACCOUNT_NUMBER)
							.build(), getNode());
				}
			});
			container.getChildren().addAll(buyButton, sellButton);
		}

		if (SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_ACCESS_TMC_ORDER_ENTRY)) {
			Button tmcButton = new Button("TMC");
			tmcButton.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent actionEvent) {
					AccountProxy account = accountProperty.getValue();
					TMCOrderPadPresenter orderPadPresenter = orderPadPresenterFactory.getTMCOrderPadPresenter();
					// The TMC pad is given no side, unlike the Buy and Sell pads.
					orderPadPresenter.start(OrderPadParameters.newBuilder().account(account)
							.initialFocus(account != null ? OrderPadParameters.InitialFocus.ORDER_PLACER
									: OrderPadParameters.InitialFocus.ACCOUNT_NUMBER)
							.build(), getNode());
				}
			});
			container.getChildren().addAll(tmcButton);
		}
		return container;
	}

	private static Node createAccountSearchBox(Provider<BackOfficeAccountContext> backOfficeAccountContextProvider, Property<AccountProxy> accountProperty) {
		double searchBoxWidth = 180;
		double popupWidth = 700;
		// The horizontal offset is -700 + 180 - 18 = -538. The 700px popup therefore opens 538px
		// left of the anchor, so it ends near the box's right edge instead of overhanging to the
		// right.
		double fudgeFactorWidth = 18; // move the popup further left

		SearchBox searchBox = new SearchBox(searchBoxWidth, 22);
		BackOfficeAccountSuggestBoxSearch search = new BackOfficeAccountSuggestBoxSearch(backOfficeAccountContextProvider);
		search.setUseAccountAccessPermission(true);
		search.setRestrictedToAccountSources(Arrays.asList(AccountSourceProxy.PIMS_SHARES, AccountSourceProxy.PIMS_DCA));
		SuggestBox<AccountProxy> accountSuggest = new SuggestBoxBuilder(searchBox.getTextField())
				.search("Accounts", search, 15).popupSuggestionsDisplay().offsetToAnchorX(-popupWidth + searchBoxWidth - fudgeFactorWidth)
				.offsetToAnchorY(0).preferredListViewWidth(popupWidth).buildDisplay().build();
		// A null selection is ignored, so emptying the box keeps the current account. This
		// listener is not tracked and stays attached for the life of the box.
		accountSuggest.selectedObjectProperty().addListener(new ChangeListener<AccountProxy>() {
			@Override
			public void changed(ObservableValue<? extends AccountProxy> observableValue, AccountProxy oldValue, AccountProxy newValue) {
				if (newValue != null) {
					accountProperty.setValue(newValue);
				}
			}
		});
		return searchBox;
	}

	/**
	 * Joins the account source display name, the account number and the account name, skipping
	 * parts that are null or empty and using one space between the parts that remain. For example,
	 * a source with display name S, number 123 and an empty name gives "S 123". getAccountId()
	 * must be non-null.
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

	private static Node createAdditionalTitleNode(ObservableValue<AccountProxy> account) {
		final HBox additionalTitleNode = new HBox(15);
		account.addListener(new ChangeListener<AccountProxy>() {
			@Override
			public void changed(ObservableValue<? extends AccountProxy> observableValue, AccountProxy oldValue, AccountProxy newValue) {
				// Clearing first means the labels for the previous account are replaced rather
				// than added to, and a null account leaves the node empty.
				additionalTitleNode.getChildren().clear();
				if (newValue != null) {
					Label accountLabel = new Label("Account:");
					accountLabel.styleProperty().setValue("-fx-font-weight: bold;");
					Label adviserLabel = new Label("Adviser:");
					adviserLabel.styleProperty().setValue("-fx-font-weight: bold;");
					String account = createTitleForAccount(newValue);
					HBox accountLabelBox = new HBox(5, accountLabel, new Label(account));
					accountLabelBox.setAlignment(Pos.CENTER_LEFT);
					// Reads the adviser code through getAdviserCodeId(), which must be non-null
					// for any account that is set.
					HBox adviserLabelBox = new HBox(5, adviserLabel, new Label(newValue.getAdviserCodeId().getAdviserCode()));
					adviserLabelBox.setAlignment(Pos.CENTER_LEFT);
					additionalTitleNode.getChildren().add(accountLabelBox);
					additionalTitleNode.getChildren().add(adviserLabelBox);
				}
			}
		});
		// Adds 15px of space on the left and right, matching the 15px gap between the account and
		// adviser boxes.
		additionalTitleNode.setPadding(new Insets(0, 15, 0, 15));
		additionalTitleNode.setAlignment(Pos.CENTER_LEFT);
		return additionalTitleNode;
	}

	@Override
	public String getSearchLabel() {
		// Label shown for the context search provided by addContextSearch.
		return "Accounts Search";
	}
}
