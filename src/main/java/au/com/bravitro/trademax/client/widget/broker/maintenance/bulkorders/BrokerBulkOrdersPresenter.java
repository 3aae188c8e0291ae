/*
 * Drives a JavaFX screen that builds and sends a batch of new broker orders, one table row per
 * order. start shows the view, loads the exchange and short-sell type choices, sets up the
 * account, security and adviser suggest searches, and restores any rows that onStop saved in the
 * broker context. Back-office calls are queued on a context with to() and sent together with
 * fire(). The receiver passed to fire reads what the queued receivers wrote, so it expects them to
 * have run first. onSendOrders saves every row and leaves only the failed rows in the table, each
 * marked with its error.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.bulkorders;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAdviserCodeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCallStatusProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerExchangeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerOrderNewProxy;
import au.com.bravitro.trademax.client.domain.broker.SecurityCodeInfoProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadBrokerageScaleProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.search.BrokerAccountSuggestBoxSearch;
import au.com.bravitro.trademax.client.search.BrokerAdviserCodeSuggestBoxSearch;
import au.com.bravitro.trademax.client.search.SecurityCodeSuggestBoxSearch;
import au.com.bravitro.trademax.client.service.BackOfficeAccountContext;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.service.OrderPadContext;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.fxmvp.ViewDisplay;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.widget.broker.BrokerPresenter;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;
import au.com.bravitro.trademax.client.widget.broker.util.CodeTableFieldTypeProxy;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.collections.ObservableList;

public class BrokerBulkOrdersPresenter
		extends BrokerPresenter<BrokerBulkOrdersView>
{
	/**
	 * Providers are held rather than contexts, so each batch of requests obtains its context
	 * through get().
	 */
	private final Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider;
	private final Provider<OrderPadContext>         orderPadContextProvider;
	private final Provider<BackOfficeAccountContext> backOfficeAccountContextProvider;

	@Inject
	public BrokerBulkOrdersPresenter(BrokerBulkOrdersView view,
			BrokerContext brokerContext,
			Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider,
			Provider<BackOfficeAccountContext> backOfficeAccountContextProvider,
			Provider<OrderPadContext> orderPadContextProvider)
	{
		super(view, brokerContext, brokerBackOfficeContextProvider, false);
		this.brokerBackOfficeContextProvider = brokerBackOfficeContextProvider;
		this.backOfficeAccountContextProvider = backOfficeAccountContextProvider;
		this.orderPadContextProvider = orderPadContextProvider;
	}

	@Override
	public void start(ViewDisplay viewDisplay)
	{
		// The view is displayed before the inputs are loaded, so the asynchronous responses fill
		// controls that are already shown.
		viewDisplay.display(getView());

		initInputs();

		// Restore BulkOrderRows if we have been here before.
		@SuppressWarnings("unchecked")
		ObservableList<BulkOrderRow> orders = (ObservableList<BulkOrderRow>) brokerContext.getState(BrokerContext.SaveStateKey.BULK_ORDERS_PRESENTER_ORDERS);
		// The value is null on a first visit, and also after onStop found the table empty and
		// cleared the key.
		if (orders != null) {
			getView().bulkOrderTableView.getItems()
				.setAll(orders);
		}

		getView().initFocus();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Save BulkOrderRows in case we need to return to this Presenter.
		ObservableList<BulkOrderRow> items = getView().bulkOrderTableView.getItems();
		// An empty table clears the saved key rather than storing an empty list, so the next start
		// leaves the table as it is.
		if (items.size() > 0) {
			brokerContext.saveState(BrokerContext.SaveStateKey.BULK_ORDERS_PRESENTER_ORDERS, items);
		} else {
			brokerContext.clearState(BrokerContext.SaveStateKey.BULK_ORDERS_PRESENTER_ORDERS);
		}
	}

	private void initInputs()
	{
		BrokerBackOfficeContext context = getBackOfficeContext();
		// This request and the short-sell codes request are only queued here and go out together
		// at fire() below.
		context.findExchanges().to(
				new AbstractReceiver<List<BrokerExchangeProxy>>()
				{
					@Override
					public void onSuccess(List<BrokerExchangeProxy> response)
					{
						getView().exchangeTypeComboBox.getItems().clear();
						getView().exchangeTypeComboBox.getItems().addAll(response);
						// If selectASX reports that it made no selection, the first exchange in
						// the response is selected instead.
						if (!getView().selectASX()) {
							getView().exchangeTypeComboBox.getSelectionModel().selectFirst();
						}
					}
				});
		context.findCodes(CodeTableFieldTypeProxy.SHORT_SELL_OPCODE.toString())
			.to(new AbstractReceiver<List<BrokerCodeProxy>>()
				{
					@Override
					public void onSuccess(List<BrokerCodeProxy> response)
					{
						getView().shortSellTypeComboBox.getItems().clear();
						// A null entry sits at index 0 as the "no short sell type" choice, so
						// selectFirst picks nothing. The checkAllowShortSell receiver also relies
						// on index 0 being null.
						getView().shortSellTypeComboBox.getItems().add(null);
						getView().shortSellTypeComboBox.getItems().addAll(response);
						getView().shortSellTypeComboBox.getSelectionModel().selectFirst();
					}
				});
		context.fire();

		getView().setAccountSearches(Collections.singletonList(new SuggestBoxSearchCategory("Accounts",
				new BrokerAccountSuggestBoxSearch(brokerBackOfficeContextProvider),
				15)));
		getView().setSecurityCodeSearches(Collections
				.singletonList(new SuggestBoxSearchCategory("Security Codes",
						new SecurityCodeSuggestBoxSearch(brokerBackOfficeContextProvider),
						10)));
		getView().setAdviserCodeSearches(Collections
				.singletonList(new SuggestBoxSearchCategory("Adviser Codes",
						new BrokerAdviserCodeSuggestBoxSearch(brokerBackOfficeContextProvider),
						10)));
		// Focus is set once the search boxes are in place; start calls initFocus again after
		// restoring rows.
		getView().initFocus();
	}

	/**
	 * Use the account from super to update view fields
	 */
	@Override
	protected void reloadPresenterData()
	{
		// A null callback means nothing extra runs after the account's inputs finish loading.
		setInputsForAccount(getAccount(), null);
	}

	protected void setInputsForAccount(AccountProxy account, final Runnable callback)
	{
		// With no account nothing is loaded, and the callback is never run.
		if (account == null) {
			return;
		}
		final AccountIdProxy accountId = account.getAccountId();

		// Set Order taker to account's default if nothing else is selected
		if (getView().orderTakerSuggestBox.getSelectedObject() == null) {
			brokerBackOfficeContextProvider.get().findAdviserCodes(account.getAdviserCodeId().getAdviserCode(), 1)
					.fire(new AbstractReceiver<List<BrokerAdviserCodeProxy>>()
					{

						@Override
						public void onSuccess(List<BrokerAdviserCodeProxy> response)
						{
							// An empty lookup clears the order taker instead of leaving the
							// previous account's value.
							if (response.size() > 0) {
								getView().orderTakerSuggestBox.setSelectedSuggestion(
										new BrokerAdviserCodeSuggestBoxSearch.BrokerAdviserCodeSuggestion(response.get(0), 1F));
							} else {
								getView().orderTakerSuggestBox.clear();
							}
						}
					});
		}

		OrderPadContext orderPadContext = orderPadContextProvider.get();
		orderPadContext.getBrokerageCodes(accountId.getOrganisationId())
			.fire(new AbstractReceiver<List<OrderPadBrokerageScaleProxy>>()
			{

				@Override
				public void onSuccess(List<OrderPadBrokerageScaleProxy> response)
				{
					// Preserve selected previous brokerage type
					OrderPadBrokerageScaleProxy oldBrokerageType =
							getView().brokerageTypeComboBox.getSelectionModel().getSelectedItem();

					ObservableList<OrderPadBrokerageScaleProxy> brokerageOptions = getView().brokerageTypeComboBox.getItems();
					brokerageOptions.clear();
					// A blank proxy at index 0 serves as the empty brokerage choice, followed by
					// the scales returned for the account's organisation.
					brokerageOptions.add(0, EntityProxy.createProxy(OrderPadBrokerageScaleProxy.class));
					brokerageOptions.addAll(response);
					// The old selection is matched by brokerage code because the list now holds
					// new objects. For example, if the old code appears in the response, that
					// entry is selected. A null code or an unmatched code falls back to the blank
					// entry at index 0.
					boolean restoredSelection = false;
					if (oldBrokerageType != null) {
						String prevCode = oldBrokerageType.brokerageCodeProperty().getValue();
						for (OrderPadBrokerageScaleProxy brokerageOption : brokerageOptions) {
							if (prevCode != null && prevCode.equals(brokerageOption.brokerageCodeProperty().getValue())) {
								getView().brokerageTypeComboBox.getSelectionModel().select(brokerageOption);
								restoredSelection = true;
								break;
							}
						}
					}
					if (!restoredSelection) {
						getView().brokerageTypeComboBox.getSelectionModel().selectFirst();
					}
				}
			});

		BrokerBackOfficeContext context2 = getBackOfficeContext();
		context2.findOrderGivers(accountId).to(new AbstractReceiver<List<String>>()
		{
			@Override
			public void onSuccess(List<String> response)
			{
				// The control is enabled and refilled for each account; with an empty response,
				// selectFirst leaves nothing selected.
				getView().orderGiverComboBox.setDisable(false);
				getView().orderGiverComboBox.getItems().clear();
				getView().orderGiverComboBox.getItems().addAll(response);
				getView().orderGiverComboBox.getSelectionModel().selectFirst();
			}
		});

		context2.checkAllowShortSell(accountId).to(new AbstractReceiver<String>()
		{
			@Override
			public void onSuccess(String response)
			{
				// The short-sell flag is reset to false on every account load. A response of "N"
				// disables both short-sell controls and clears the type. Any other response
				// enables them and selects the null entry at index 0.
				getView().shortSellAllowedComboBox.setValue(false);
				if (response.equals("N")) {
					getView().shortSellAllowedComboBox.setDisable(true);
					getView().shortSellTypeComboBox.getSelectionModel().select(null);
					getView().shortSellTypeComboBox.setDisable(true);
				} else {
					getView().shortSellAllowedComboBox.setDisable(false);
					getView().shortSellTypeComboBox.setDisable(false);
					// First option should be null (no selection)
					getView().shortSellTypeComboBox.getSelectionModel().select(0);
				}
			}
		});
		// This is the final receiver of the batch, shown with the widget's progress indicator. The
		// callback runs only when this receiver succeeds.
		context2.fire(new AbstractReceiver<Void>(getWidgetProgress(), getView().asNode())
		{
			@Override
			public void onSuccess(Void response)
			{
				if (callback != null) {
					callback.run();
				}
			}
		});
	}

	/**
	 * The back office builds the new order for the given account, security, exchange and buy/sell
	 * code. A null response leaves the view's current order untouched.
	 */
	protected void createNewOrder(final AccountIdProxy accountId, final String securityCode, final String exchangeCode,
		final String buySellCode)
	{
		final BrokerBackOfficeContext context = getBackOfficeContext();
		context.createBrokerOrderNew(accountId, securityCode, exchangeCode, buySellCode)
			.fire(new AbstractReceiver<BrokerOrderNewProxy>()
			{
				@Override
				public void onSuccess(BrokerOrderNewProxy response)
				{
					// Returns null if a problem
					if (response != null) {
						getView().setOrder(response);
					}
				}
			});
	}

	/**
	 * Queues up to three permission checks, options, warrants and prevent-order documents, on one
	 * context. Each failed check appends to a shared message. The final receiver shows the message
	 * box and reports false if any text was added; otherwise it reports true.
	 */
	protected void documentsCheck(final AccountIdProxy accountId, final SecurityCodeInfoProxy securityCodeInfo,
		final DocumentsCheckCallback callback)
	{

		BackOfficeAccountContext context = backOfficeAccountContextProvider.get();

		final StringBuilder message = new StringBuilder();

		// The options permission is checked only when the security has an option type.
		if (isOption(securityCodeInfo)) {
			context.canTradeOptions(accountId).to(new AbstractReceiver<Boolean>()
			{
				@Override
				public void onSuccess(Boolean response)
				{
					if (!response) {
						message.append("Account not permissioned for options or warrants");
					}
				}
			});
		}

		// Security classes that require the warrants permission
		List<String> classesToCheckForWarrants = Arrays.asList("46", "47", "48", "49", "59", "65");
		// The security class is compared as a string against the fixed list. A null class matches
		// nothing, so the warrants check is skipped.
		boolean doWarrantsCheck = classesToCheckForWarrants.contains(securityCodeInfo.securityClassProperty().get());

		if (doWarrantsCheck) {
			context.canTradeWarrants(accountId).to(new AbstractReceiver<Boolean>()
			{
				@Override
				public void onSuccess(Boolean response)
				{
					if (!response) {
						message.append("Not allowed to trade warrants. ");
					}
				}
			});
		}

		// The prevent-order documents check is always queued, so fire always sends at least one
		// request.
		context.hasNoPreventOrderDocuments(accountId).to(new AbstractReceiver<Boolean>()
		{
			@Override
			public void onSuccess(Boolean response)
			{
				if (!response) {
					message.append("Documents with 'prevent order' exist. ");
				}
			}
		});
		// For example, an account refused options that also has prevent-order documents gets both
		// texts in one message box, and the callback receives false.
		context.fire(new AbstractReceiver<Void>(getWidgetProgress(), getView().asNode()) {
			@Override
			public void onSuccess(Void response)
			{
				if (message.length() > 0) {
					(new MessageBox()).showMessage(getView().asNode(), "Errors with Account", message.toString());
					callback.call(false);
				} else {
					callback.call(true);
				}
			}
		});
	}

	/**
	 * Checks for a non-null option type.
	 */
	protected boolean isOption(SecurityCodeInfoProxy securityCodeInfo)
	{
		// A non-null option type alone makes the security count as an option, whatever its value.
		if (securityCodeInfo.optionTypeProperty().get() != null) {
			return true;
		}
		return false;
	}

	protected void onSendOrders()
	{
		// Send All shown bulkOrderRows
		ObservableList<BulkOrderRow> rows = getView().bulkOrderTableView.getItems();
		// An empty table sends nothing and shows no message box.
		if (rows.size() == 0) {
			return;
		}

		// AtomicInteger gives the anonymous receivers mutable counters, since they may only
		// capture effectively final locals.
		final AtomicInteger successes = new AtomicInteger(0);
		final AtomicInteger errors = new AtomicInteger(0);
		BrokerBackOfficeContext context = getBackOfficeContext();
		// One saveNewOrder is queued per row, and all of them go out in the single fire below.
		for (final BulkOrderRow row : rows) {
			context.saveNewOrder(row.getOrder()).to(new AbstractReceiver<BrokerCallStatusProxy>()
			{
				@Override
				public void onSuccess(BrokerCallStatusProxy response)
				{
					if (response.successProperty().get()) {
						// A successful row is removed from the table, so after sending only failed
						// rows remain and can be sent again.
						getView().bulkOrderTableView.getItems().remove(row);
						successes.incrementAndGet();
					} else {
						// The error reads "code: message"; toPlainString keeps the code out of
						// exponent form, so a status of 42 with the message "Rejected" shows "42:
						// Rejected".
						BigDecimal errorNumber = response.statusCodeProperty().get();
						row.setErrorMessage(errorNumber.toPlainString()
							+ ": "
							+ response.messageProperty().get());
						errors.incrementAndGet();
					}
				}
			});
		}
		context.fire(new AbstractReceiver<Void>(getWidgetProgress(), getView().asNode())
		{
			@Override
			public void onSuccess(Void response)
			{
				// With 3 successes and 1 error, the message is "3 order(s) successfully sent." on
				// one line, followed by "1 error(s) occurred." and the request to check the table.
				String message = "";
				if (successes.get() > 0) {
					message = message
							+ successes.get()
							+ " order(s) successfully sent.\n";
				}
				if (errors.get() > 0) {
					message = message
							+ errors.get()
							+ " error(s) occurred.\nPlease check the error message in the orders table.";
				}
				// The error column is shown only when this send produced at least one error.
				getView().setErrorColumnVisible(errors.get() > 0);
				(new MessageBox()).showMessage(getView().asNode(), "Info", message);
			}
		});
	}

	/**
	 * allClear is true only when none of the queued checks added an error text.
	 */
	protected static interface DocumentsCheckCallback
	{
		public void call(boolean allClear);
	}
}
