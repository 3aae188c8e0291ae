/*
 * Builds a tabbed back-office account view whose tab contents are created lazily on first
 * selection, with order-entry buttons and an account search box overlaid at the top right. The
 * selected account lives in one field, and setAccount is the only place it is assigned: that
 * method refreshes the title node and posts a GbstAccountSelectedEvent on the GBST event bus for
 * subscribers. The search box, the context search and select-account events all end in setAccount.
 * The widget registers itself on that bus to receive select-account, place-order and progress
 * events. Tabs are added only for users with the GBST account-access permission, and each trading
 * button depends on its own order-entry permission.
 */
package au.com.bravitro.trademax.client.gbst;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.trading.Exchange;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.events.HideProgressEvent;
import au.com.bravitro.trademax.client.events.ShowNotificationEvent;
import au.com.bravitro.trademax.client.events.ShowProgressEvent;
import au.com.bravitro.trademax.client.gbst.cnotes.GbstContractNotesWidget;
import au.com.bravitro.trademax.client.gbst.crm.GbstCRMWidget;
import au.com.bravitro.trademax.client.gbst.details.GbstAccountDetailsWidget;
import au.com.bravitro.trademax.client.gbst.event.GbstAccountSelectedEvent;
import au.com.bravitro.trademax.client.gbst.event.GbstPlaceOrderEvent;
import au.com.bravitro.trademax.client.gbst.event.GbstSelectAccountEvent;
import au.com.bravitro.trademax.client.gbst.extholdings.GbstExternalHoldingsWidget;
import au.com.bravitro.trademax.client.gbst.holdings.GbstHoldingsWidget;
import au.com.bravitro.trademax.client.gbst.orders.GbstOrdersWidget;
import au.com.bravitro.trademax.client.gbst.performance.GbstPerformanceWidget;
import au.com.bravitro.trademax.client.gbst.scan.GbstScanWidget;
import au.com.bravitro.trademax.client.gbst.transactions.GbstTransactionsWidget;
import au.com.bravitro.trademax.client.search.BackOfficeAccountSuggestBoxSearch;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.BackOfficeAccountContext;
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

import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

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

/**
 * Root GBST widget that contains a tab strip for different GBST functionality.
 */
public class GbstMainWidget extends AbstractWidget
{
	/**
	 * Anchored to all four sides of the centre pane, so it fills the whole widget underneath the
	 * search bar.
	 */
	private final TabPane tabPane = new TabPane();
	/**
	 * A tab's widget is put here only the first time that tab is selected, so tabs that were never
	 * opened have no entry and are skipped by destroy.
	 */
	private final Map<Tab, GbstWidget> tabWidgets = new IdentityHashMap<>();
	private final HBox additionalTitleNode;
	private final EventBus gbstEventBus;
	private final Provider<BackOfficeAccountContext> backOfficeAccountContextProvider;
	private final Provider<GbstContext> gbstContextProvider;
	private final OrderPadPresenterFactory orderPadPresenterFactory;
	private final EventBus systemEventBus;
	/**
	 * Keyed by the text field handed to addContextSearch, so that contextSearchCleanup can remove
	 * the matching listener.
	 */
	private final HashMap<TextField, RemoveHandler> searchHandlerCache = new HashMap<>();

	/**
	 * Null until the first selection, and passed on as null in events and order pad parameters
	 * until then.
	 */
	private AccountProxy account;

	@Inject
	public GbstMainWidget
	(
		@Named("GbstEventBus") EventBus gbstEventBus,
		Provider<BackOfficeAccountContext> backOfficeAccountContextProvider,
		OrderPadPresenterFactory orderPadPresenterFactory,
		EventBus systemEventBus,
		Provider<GbstCRMWidget> gbstCRMWidgetProvider,
		Provider<GbstAccountDetailsWidget> accountDetailsWidgetProvider,
		Provider<GbstHoldingsWidget> holdingsWidgetProvider,
		Provider<GbstContractNotesWidget> contractNotesWidgetProvider,
		Provider<GbstOrdersWidget> ordersWidgetProvider,
		Provider<GbstTransactionsWidget> transactionsWidgetProvider,
		Provider<GbstExternalHoldingsWidget> externalHoldingsWidgetProvider,
		Provider<GbstPerformanceWidget> performanceWidgetProvider,
		Provider<GbstScanWidget> scanWidgetProvider,
		AppContext appContext,
		Provider<GbstContext> gbstContextProvider
	)
	{
		super(WidgetType.WIDGET_GBST);

		this.gbstEventBus = gbstEventBus;
		this.backOfficeAccountContextProvider = backOfficeAccountContextProvider;
		this.orderPadPresenterFactory = orderPadPresenterFactory;
		this.systemEventBus = systemEventBus;
		this.gbstContextProvider = gbstContextProvider;

		additionalTitleNode = createAdditionalTitleNode();

		// Without this permission no tabs are added at all, but the trading panel and search box
		// below are still built.
		if(SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_ACCESS_GBST))
		{
			addTab("CRM", gbstCRMWidgetProvider);
			addTab("Account Details", accountDetailsWidgetProvider);
			addTab("Holdings", holdingsWidgetProvider);
			addTab("Cnotes", contractNotesWidgetProvider);
			addTab("Orders", ordersWidgetProvider);
			addTab("Transactions", transactionsWidgetProvider);
			addTab("Performance", performanceWidgetProvider);
			if(SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_ACCESS_EXTERNAL_HOLDINGS))
			{
				// The tab title comes from the app context, and the tab is placed between
				// Performance and Scan Database.
				addTab(appContext.getExternalHoldingsTabName(), externalHoldingsWidgetProvider);
			}
			addTab("Scan Database", scanWidgetProvider);
		}

		//
		// Create a root search bar and place it on top of the tab pane.
		//
		AnchorPane centerPane = new AnchorPane();
		AnchorPane.setTopAnchor(tabPane, 0D);
		AnchorPane.setLeftAnchor(tabPane, 0D);
		AnchorPane.setBottomAnchor(tabPane, 0D);
		AnchorPane.setRightAnchor(tabPane, 0D);
		centerPane.getChildren().add(tabPane);

		Node tradingPanel = createTradingPanel();
		Node accountSearchBox = createAccountSearchBox();
		// The container is added after the tab pane and anchored 5 pixels from the top and right,
		// so it is drawn over the right end of the tab strip.
		HBox container = new HBox(20D);
		container.getChildren().addAll(tradingPanel, accountSearchBox);
		centerPane.getChildren().add(container);
		AnchorPane.setTopAnchor(container, 5D);
		AnchorPane.setRightAnchor(container, 5D);

		initWidget(centerPane);

		// Registration comes last, after every field is assigned, so the @Subscribe handlers can
		// rely on a fully built widget.
		gbstEventBus.register(this);
	}

	@Override
	public void addContextSearch(TextField textField, Widget.SearchCompleteCallback searchCompleteCallback)
	{
		// Same search setup as the built-in search box: only SHARES and DCA accounts, filtered by
		// the user's account-access permission.
		BackOfficeAccountSuggestBoxSearch search = new BackOfficeAccountSuggestBoxSearch(backOfficeAccountContextProvider);
		search.setUseAccountAccessPermission(true);
		search.setRestrictedToAccountSources(Arrays.asList(AccountSourceProxy.SHARES, AccountSourceProxy.DCA));
		SuggestBox<AccountProxy> accountSuggest = new SuggestBoxBuilder(textField)
			.search("Accounts", search, 15)
			.build();

		// place handler in cache to clean up registrations
		RemoveHandler	searchHandler = ListenerUtils.addListener(accountSuggest.selectedObjectProperty(), (observable, oldValue, newValue) -> {
			// A selection cleared to null leaves the current account unchanged and does not signal
			// completion.
			if (newValue != null)
			{
				setAccount(newValue);
				searchCompleteCallback.searchComplete();
			}
		});
		// If the same field is registered again, the new handler replaces the old entry.
		searchHandlerCache.put(textField, searchHandler);
	}

	private void setAccount(AccountProxy account)
	{
		// The field is assigned before the event is posted, so a tab created later re-posts this
		// same account when it is first shown.
		this.account = account;
		updateAdditionalTitle(account);

		gbstEventBus.post(new GbstAccountSelectedEvent(account));
	}

	@Override
	public void contextSearchCleanup(TextField textField)
	{
		// Finds the handler that addContextSearch stored for this field and detaches its listener
		// from the suggest box.
		RemoveHandler searchHandler = searchHandlerCache.getOrDefault(textField, null);
		searchHandler.remove();
	}

	@Override
	public String getSearchLabel()
	{
		return "Accounts search";
	}

	@Override
	public Node getAdditionalTitleNode()
	{
		return additionalTitleNode;
	}

	/**
	 * This widget and the three methods after it report that it cannot be closed, split or
	 * changed, and has no header search of its own.
	 */
	@Override
	public boolean canClose()
	{
		return false;
	}

	@Override
	public boolean canSplit()
	{
		return false;
	}

	@Override
	public boolean canChange()
	{
		return false;
	}

	@Override
	public boolean hasHeaderSearch()
	{
		return false;
	}

	@Subscribe
	public void onSelectAccount(GbstSelectAccountEvent event)
	{
		// A DCA account is first mapped to its matching equities account. If the server returns
		// none, the DCA id itself is looked up instead.
		if(event.getAccountId().getAccountSource() == AccountSourceProxy.DCA)
		{
			gbstContextProvider.get().getMatchingEquitiesAccount(event.getAccountId())
				.fire(AbstractReceiver.create(sharesAccount -> {
					if(sharesAccount != null)
					{
						selectAccount(sharesAccount);
					}
					else
					{
						lookupAndSelectAccount(event.getAccountId());
					}
				}));
		}
		else
		{
			lookupAndSelectAccount(event.getAccountId());
		}
	}

	private void lookupAndSelectAccount(AccountIdProxy accountId)
	{
		// The lookup honours the user's account-access permission, and selectAccount ignores a
		// null response.
		backOfficeAccountContextProvider.get().findAccountWithAccessPermission(accountId)
			.fire(new AbstractReceiver<AccountProxy>()
			{
				@Override
				public void onSuccess(AccountProxy response)
				{
					selectAccount(response);
				}
			});
	}

	private void selectAccount(AccountProxy account)
	{
		AccountProxy selectedAccount = this.account;
		// The check compares references, so selecting the same proxy instance again posts nothing
		// and leaves the current tab alone. A different instance of the same account still
		// triggers a selection.
		if(account != null && account != selectedAccount)
		{
			//
			// Select this account in the main GBST widget and select the CRM tab
			//
			setAccount(account);
			// Jumps to the first tab, which is CRM whenever tabs exist. With no tabs this does
			// nothing.
			tabPane.getSelectionModel().selectFirst();
		}
	}

	private void addTab(String title, Provider<? extends GbstWidget> tabWidgetProvider)
	{
		Tab tab = new Tab(title);
		tab.closableProperty().set(false);
		// This listener is where each tab's widget gets created on first display and receives its
		// show and hide notifications.
		tab.selectedProperty().addListener((observable, wasSelected, selected) -> {
			if(selected)
			{
				GbstWidget widget = tabWidgets.get(tab);
				if(widget == null)
				{
					// The provider is asked only once per tab; later selections reuse the widget
					// stored in tabWidgets.
					widget = tabWidgetProvider.get();
					widget.setMainWidget(GbstMainWidget.this);

					tab.setContent(widget.getNode());
					tabWidgets.put(tab, widget);

					// Replays the current account so the new widget starts in step. Every
					// subscriber on the bus receives this event, not just the new widget.
					gbstEventBus.post(new GbstAccountSelectedEvent(account));
				}

				// Called on every selection, including the first, and always after the widget has
				// been created and placed in the tab.
				widget.onViewWillShow();
			}
			else if(wasSelected)
			{
				// A widget is looked up only on deselection; a tab that was never created has
				// nothing to hide.
				GbstWidget widget = tabWidgets.get(tab);
				if(widget != null)
				{
					widget.onViewWillHide();
				}
			}
		});

		tabPane.getTabs().add(tab);
	}

	@Subscribe
	public void onHideProgressEvent(HideProgressEvent event)
	{
		// Progress events on the GBST bus drive this widget's own progress display; tab widgets
		// report through the bus rather than calling this widget directly.
		hideProgress();
	}

	@Subscribe
	public void onShowProgressEvent(ShowProgressEvent event)
	{
		showProgress();
	}

	@Override
	public void destroy()
	{
		super.destroy();

		//
		// Tell sub widgets to clean up their things
		//
		for(GbstWidget tabWidget : tabWidgets.values())
		{
			// Each tab widget unregisters itself from its event bus. The map is then cleared so no
			// widget is destroyed twice.
			tabWidget.destroy();
		}
		tabWidgets.clear();
	}

	@Subscribe
	public void onPlaceOrderEvent(GbstPlaceOrderEvent event)
	{
		backOfficeAccountContextProvider.get().isTradePermitted(event.getAccountId())
			.fire(new AbstractReceiver<Boolean>(getNode())
			{
				@Override
				public void onSuccess(Boolean response)
				{
					// Both the server-side trade permission for the event's account and the user's
					// order-entry permission are required; otherwise a notification is shown
					// instead.
					if(response && SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_ACCESS_ORDER_ENTRY))
					{
						Exchange exchange;
						try
						{
							// The code is upper-cased and matched to an Exchange constant. Any
							// failure falls back to ASX: for example "asx" gives ASX, and an
							// unknown code or a null code also gives ASX.
							exchange = Exchange.valueOf(event.getExchangeCode().toUpperCase());
						}
						catch(Exception e)
						{
							exchange = Exchange.ASX;
						}

						// Opens the order pad pre-filled from the event, with focus on the order
						// placer and positioned relative to the event's parent.
						orderPadPresenterFactory.getOrderPadPresenter()
							.start(
								OrderPadParameters.newBuilder()
									.instrument(exchange, event.getSecurityCode())
									.accountId(event.getAccountId())
									.units(event.getUnits())
									.side(event.getSide())
									.initialFocus(OrderPadParameters.InitialFocus.ORDER_PLACER)
									.build(),
								event.getParent());
					}
					else
					{
						systemEventBus.post(new ShowNotificationEvent("Trade permission denied."));
					}
				}
			});
	}

	private Node createTradingPanel()
	{
		// The container may stay empty if the user holds neither order-entry permission.
		HBox container = new HBox();
		container.setAlignment(Pos.CENTER_RIGHT);
		container.setSpacing(3);
		
		if (SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_ACCESS_ORDER_ENTRY))
		{
			Button buyButton = new Button("Buy");
			buyButton.setOnAction(actionEvent ->
			{
				OrderPadPresenter orderPadPresenter = orderPadPresenterFactory.getOrderPadPresenter();
				// With no account selected, focus goes to the account number field so the user can
				// enter one. The Sell button below follows the same rule.
				orderPadPresenter.start(OrderPadParameters.newBuilder()
					.account(account)
					.side(SideTypeProxy.BUY)
					.initialFocus(account != null ?
						OrderPadParameters.InitialFocus.ORDER_PLACER : OrderPadParameters.InitialFocus.ACCOUNT_NUMBER)
					.build(), getNode());
			});
			
			Button sellButton = new Button("Sell");
			sellButton.setOnAction(actionEvent ->
			{
				OrderPadPresenter orderPadPresenter = orderPadPresenterFactory.getOrderPadPresenter();
				orderPadPresenter.start(OrderPadParameters.newBuilder()
					.account(account)
					.side(SideTypeProxy.SELL)
					.initialFocus(account != null ?
						OrderPadParameters.InitialFocus.ORDER_PLACER : OrderPadParameters.InitialFocus.ACCOUNT_NUMBER)
					.build(), getNode());
			});
			container.getChildren().addAll(buyButton, sellButton);
		}
		
		if (SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_ACCESS_TMC_ORDER_ENTRY))
		{
			Button tmcButton = new Button("TMC");
			tmcButton.setOnAction(actionEvent ->
			{
				// The TMC pad gets only the account and focus rule; no side is set.
				TMCOrderPadPresenter orderPadPresenter = orderPadPresenterFactory.getTMCOrderPadPresenter();
				orderPadPresenter.start(OrderPadParameters.newBuilder()
					.account(account)
					.initialFocus(account != null ?
						OrderPadParameters.InitialFocus.ORDER_PLACER : OrderPadParameters.InitialFocus.ACCOUNT_NUMBER)
					.build(), getNode());
			});
			container.getChildren().addAll(tmcButton);
		}
		
		return container;
	}
	
	private Node createAccountSearchBox()
	{
		double searchBoxWidth = 180;
		double popupWidth = 700D;
		// Together with the two values above, this gives an X offset of -700 + 180 - 18 = -538
		// below, moving the 700-wide popup left of its anchor.
		double fudgeFactorWidth = 18D;

		SearchBox searchBox = new SearchBox(searchBoxWidth, 22D);

		BackOfficeAccountSuggestBoxSearch search = new BackOfficeAccountSuggestBoxSearch(backOfficeAccountContextProvider);
		search.setUseAccountAccessPermission(true);
		search.setRestrictedToAccountSources(Arrays.asList(AccountSourceProxy.SHARES, AccountSourceProxy.DCA));
		SuggestBox<AccountProxy> accountSuggest = new SuggestBoxBuilder(searchBox.getTextField())
			.search("Accounts", search, 15)
			.popupSuggestionsDisplay()
			.offsetToAnchorX(-popupWidth + searchBoxWidth - fudgeFactorWidth)
			.offsetToAnchorY(0D)
			.preferredListViewWidth(popupWidth)
			.buildDisplay()
			.build();

		// This listener lives as long as the widget, so unlike the context search it is not
		// tracked for removal, and it has no completion callback.
		accountSuggest.selectedObjectProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue != null)
			{
				setAccount(newValue);
			}
		});

		return searchBox;
	}

	/**
	 * Joins source display name, account number and account name with single spaces, skipping null
	 * or empty parts. For example, no source, number "12345" and name "Example Fund" give "12345
	 * Example Fund".
	 */
	private static String createTitleForAccount(AccountProxy account)
	{
		StringBuilder sb = new StringBuilder();

		AccountSourceProxy accountSource = account.getAccountId().getAccountSource();
		if(accountSource != null)
		{
			sb.append(accountSource.getDisplayName());
		}
		
		String accountNumber = account.getAccountId().getAccountNumber();
		if(!Strings.isNullOrEmpty(accountNumber))
		{
			// A space is added only when something precedes it, so the title never starts with a
			// space.
			if(sb.length() > 0)
			{
				sb.append(' ');
			}
			sb.append(accountNumber);
		}

		if(!Strings.isNullOrEmpty(account.accountNameProperty().get()))
		{
			if(sb.length() > 0)
			{
				sb.append(' ');
			}
			sb.append(account.accountNameProperty().get());
		}

		return sb.toString();
	}

	private static HBox createAdditionalTitleNode()
	{
		HBox additionalTitleNode = new HBox(15);
		additionalTitleNode.setPadding(new Insets(0, 15, 0, 15));
		additionalTitleNode.setAlignment(Pos.CENTER_LEFT);
		return additionalTitleNode;
	}

	private void updateAdditionalTitle(AccountProxy account)
	{
		// Old labels are removed first, so each call rebuilds the title from scratch.
		additionalTitleNode.getChildren().clear();
		if(account != null)
		{
			Label accountLabel = new Label("Account:");
			accountLabel.styleProperty().setValue("-fx-font-weight: bold;");
			Label adviserLabel = new Label("Adviser:");
			adviserLabel.styleProperty().setValue("-fx-font-weight: bold;");
			String accountTitle = createTitleForAccount(account);
			HBox accountLabelBox = new HBox(5, accountLabel, new Label(accountTitle));
			accountLabelBox.setAlignment(Pos.CENTER_LEFT);
			// The adviser code is read straight from the account's adviser code id.
			HBox adviserLabelBox = new HBox(5, adviserLabel, new Label(account.getAdviserCodeId().getAdviserCode()));
			adviserLabelBox.setAlignment(Pos.CENTER_LEFT);
			additionalTitleNode.getChildren().add(accountLabelBox);
			additionalTitleNode.getChildren().add(adviserLabelBox);
		}
	}
}
