/*
 * Loads one broker account's orders into a table, filtered by date range, security, exchange,
 * buy/sell side and order status. The constructor fills the exchange and status choices
 * asynchronously, sets a default range covering the last three months, then overlays any filter
 * values saved in brokerContext and binds the account labels. start, activated and
 * reloadPresenterData each call findOrders, which cancels any pending search before firing a new
 * one capped at MAX_RESULTS rows. Filters are written back to brokerContext in onStop, and the row
 * actions open amend, history, booking or contract presenters over this view's node.
 */
package au.com.bravitro.trademax.client.widget.broker.orders;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestHandle;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.broker.AWSOrderDetailProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerExchangeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerOrderProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerOrderRequestProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.types.BuySellTypeProxy;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.date.DateUtil;
import au.com.bravitro.trademax.client.support.fxmvp.ViewDisplay;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.broker.BrokerAccountView;
import au.com.bravitro.trademax.client.widget.broker.BrokerPresenter;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext.SaveStateKey;
import au.com.bravitro.trademax.client.widget.broker.orders.history.BrokerOrderHistoryPresenter;
import au.com.bravitro.trademax.client.widget.broker.util.CodeTableFieldTypeProxy;
import au.com.bravitro.trademax.client.widget.broker.util.FromToDateValidation;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BrokerOrdersPresenter extends BrokerPresenter<BrokerOrdersView> {

	/**
	 * Searches ask for one row more than this limit, so a reply of 501 rows shows that the limit
	 * was passed.
	 */
	private static final int MAX_RESULTS = 500;

	/**
	 * Negative month offset that sets the default from date before today's date.
	 */
	private static final int BACK_3_MONTHS = -3;

	public enum OrderStatusType {
		OPEN,
		COMPLETE
	};

	private final Provider<BrokerOrderHistoryPresenter> orderHistoryPresenterProvider;
	private final PresenterFactory presenterFactory;
	private final MessageBox messageBox;
	private final FromToDateValidation fromToDateValidation;

	/**
	 * One request proxy is reused for every search; findOrders overwrites each field it sends
	 * before every call.
	 */
	private BrokerOrderRequestProxy ordersSearchRequest;
	/**
	 * Handle of the latest search, cancelled before a new search, on deactivation and when no
	 * account is selected.
	 */
	private RequestHandle requestHandle;

	@Inject
	public BrokerOrdersPresenter(BrokerOrdersView view, BrokerContext brokerContext, Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider,
			Provider<BrokerOrderHistoryPresenter> orderHistoryPresenterProvider, PresenterFactory presenterFactory, MessageBox messageBox) {
		super(view, brokerContext, brokerBackOfficeContextProvider);
		this.orderHistoryPresenterProvider = orderHistoryPresenterProvider;
		this.presenterFactory = presenterFactory;
		this.messageBox = messageBox;
		// The default dates are set before initFilterState so that saved dates replace the
		// defaults and not the other way round.
		this.ordersSearchRequest = EntityProxy.createProxy(BrokerOrderRequestProxy.class);
		// Ties validation to the view's two date fields; onStop unbinds it.
		this.fromToDateValidation = new FromToDateValidation(getView().fromDate, getView().toDate);

		initExchangeTypesAndOrderStatus();
		initViewFromToDates();
		initFilterState();

		initBrokerAccountView();
	}

	@Override
	public void start(ViewDisplay viewDisplay) {
		// Runs the initial search with no completion callback before the view is displayed.
		findOrders(null);

		viewDisplay.display(getView());
	}

	private void initFilterState() {
		// getState returns an untyped value, so each key is cast to the type saveFilterState
		// stored; a missing key leaves the default in place.
		Date fromDate = (Date) brokerContext.getState(SaveStateKey.ORDERS_PRESENTER_FROM_DATE);
		if (fromDate != null) {
			getView().fromDate.setDateValue(fromDate);
		}

		Date toDate = (Date) brokerContext.getState(SaveStateKey.ORDERS_PRESENTER_TO_DATE);
		if (toDate != null) {
			getView().toDate.setDateValue(toDate);
		}

		String security = (String) brokerContext.getState(SaveStateKey.ORDERS_PRESENTER_SECURITY);
		if (security != null) {
			getView().securityCode.setText(security);
		}

		BrokerExchangeProxy exchange = (BrokerExchangeProxy) brokerContext.getState(SaveStateKey.ORDERS_PRESENTER_EXCHANGE);
		if (exchange != null) {
			getView().exchangeType.setValue(exchange);
		}

		BuySellTypeProxy buySell = (BuySellTypeProxy) brokerContext.getState(SaveStateKey.ORDERS_PRESENTER_BUY_SELL);
		if (buySell != null) {
			getView().buySellType.setValue(buySell);
		}

		BrokerCodeProxy status = (BrokerCodeProxy) brokerContext.getState(SaveStateKey.ORDERS_PRESENTER_STATUS);
		if (status != null) {
			getView().orderStatusType.setValue(status);
		}
	}

	private void saveFilterState() {
		// An invalid range clears the saved dates, so the next construction falls back to the
		// three-month default.
		if (fromToDateValidation.isValid()) {
			brokerContext.setState(SaveStateKey.ORDERS_PRESENTER_FROM_DATE, getView().fromDate.getDateValue());
			brokerContext.setState(SaveStateKey.ORDERS_PRESENTER_TO_DATE, getView().toDate.getDateValue());
		} else {
			brokerContext.clearState(SaveStateKey.ORDERS_PRESENTER_FROM_DATE);
			brokerContext.clearState(SaveStateKey.ORDERS_PRESENTER_TO_DATE);
		}

		// These filters are saved whether or not they are empty or null.
		brokerContext.setState(SaveStateKey.ORDERS_PRESENTER_SECURITY, getView().securityCode.getText());
		brokerContext.setState(SaveStateKey.ORDERS_PRESENTER_EXCHANGE, getView().exchangeType.getValue());
		brokerContext.setState(SaveStateKey.ORDERS_PRESENTER_STATUS, getView().orderStatusType.getValue());
		brokerContext.setState(SaveStateKey.ORDERS_PRESENTER_BUY_SELL, getView().buySellType.getValue());
	}

	@Override
	public void onStop() {
		super.onStop();
		// Filters are saved before unbind because saveFilterState still asks the validation
		// whether the range is valid.
		saveFilterState();
		fromToDateValidation.unbind();
	}

	private void initExchangeTypesAndOrderStatus() {
		BrokerBackOfficeContext brokerBackOfficeContext = getBackOfficeContext();

		brokerBackOfficeContext.findExchanges().to(new AbstractReceiver<List<BrokerExchangeProxy>>() {
			@Override
			public void onSuccess(List<BrokerExchangeProxy> response) {
				// Replaces the whole list, so the saved exchange is read again here and not left
				// to the earlier restore.
				getView().exchangeType.getItems().clear();
				// add the 'all' option
				getView().exchangeType.getItems().add(0, EntityProxy.createProxy(BrokerExchangeProxy.class));
				getView().exchangeType.getItems().addAll(response);
				// Reapplies the saved exchange after the list arrives, so the result is the same
				// whether this reply comes before or after initFilterState.
				BrokerExchangeProxy savedExchange = (BrokerExchangeProxy) brokerContext.getState(SaveStateKey.ORDERS_PRESENTER_EXCHANGE);
				if (savedExchange != null) {
					getView().exchangeType.setValue(savedExchange);
				} else {
					getView().exchangeType.getSelectionModel().selectFirst();
				}
			}
		});

		brokerBackOfficeContext.findCodes(CodeTableFieldTypeProxy.ORDER_STATUS.toString()).to(new AbstractReceiver<List<BrokerCodeProxy>>() {
			@Override
			public void onSuccess(List<BrokerCodeProxy> statusTypes) {
				// For status the 'all' entry is a null item, while exchange uses an empty proxy.
				getView().orderStatusType.getItems().clear();
				// add the 'all' option
				getView().orderStatusType.getItems().add(0, null);
				getView().orderStatusType.getItems().addAll(statusTypes);
				BrokerCodeProxy savedStatus = (BrokerCodeProxy) brokerContext.getState(SaveStateKey.ORDERS_PRESENTER_STATUS);
				if (savedStatus != null) {
					getView().orderStatusType.setValue(savedStatus);
				} else {
					getView().orderStatusType.getSelectionModel().selectFirst();
				}
			}
		});

		// Both lookups are registered with to(...) first, then sent together by this single fire.
		brokerBackOfficeContext.fire();
	}

	private void initViewFromToDates() {
		// Calendar.getInstance() calls are advised by TimeProviderAspect to apply the server time offset
		getView().toDate.setDateValue(Calendar.getInstance().getTime());

		// Calendar clamps the day when subtracting months, so from 31 May the default from date is
		// 28 Feb, or 29 Feb in a leap year.
		Calendar threeMonthsEarlier = Calendar.getInstance();
		threeMonthsEarlier.add(Calendar.MONTH, BACK_3_MONTHS);
		getView().fromDate.setDateValue(threeMonthsEarlier.getTime());
	}

	private void initBrokerAccountView() {
		// Only the first call creates the account view and calls bindAccount.
		if (brokerAccountView == null) {
			brokerAccountView = new BrokerAccountView(getView().accountNumber.textProperty(), getView().accountName.textProperty(),
					getView().adviser.textProperty());

			bindAccount();
		}
	}

	@Override
	protected void activated() {
		findOrders(null);
	}

	@Override
	protected void deactivated() {
		// Cancels any pending search and empties the table while the presenter is inactive.
		if (requestHandle != null) {
			requestHandle.cancel();
		}

		clearData();
	}

	@Override
	protected void reloadPresenterData() {
		findOrders(null);
	}

	public void findOrders(final Runnable completionCallback) {
		AccountIdProxy accountId = getAccountId();
		// With no account, any pending search is cancelled and the table emptied, and the callback
		// still runs.
		if (accountId == null) {
			if (requestHandle != null) {
				requestHandle.cancel();
			}
			clearData();
			if (completionCallback != null) {
				completionCallback.run();
			}
		} else if (fromToDateValidation.isValid()) {
			// The table stays disabled until onSuccess enables it again.
			getView().ordersTableView.setDisable(true);

			ordersSearchRequest.accountNumberProperty().set(accountId.getAccountNumber());
			ordersSearchRequest.buySellTypeProperty().set(getView().buySellType.getValue());
			// A null selection, the 'all' entry, is sent as a null status.
			ordersSearchRequest.orderStatusTypeProperty().set(getView().orderStatusType.getSelectionModel().getSelectedItem());
			ordersSearchRequest.exchangeProperty().set(getView().exchangeType.getValue());
			// Widens the range to whole days, so from and to on the same date cover that entire
			// day.
			ordersSearchRequest.fromDateProperty().set(DateUtil.startOfDay(getView().fromDate.getDateValue()));
			ordersSearchRequest.toDateProperty().set(DateUtil.endOfDay(getView().toDate.getDateValue()));
			ordersSearchRequest.securityProperty().set(getView().securityCode.getText());

			// Cancels the earlier search so that only the latest filter values are in flight.
			if (requestHandle != null) {
				requestHandle.cancel();
			}
			// request one extra record to detect when the limit is exceeded
			requestHandle = getBackOfficeContext().findOrders(ordersSearchRequest, MAX_RESULTS + 1).fire(
					new AbstractReceiver<List<BrokerOrderProxy>>(getWidgetProgress(), getView().asNode(), true) {

						@Override
						public void onSuccess(List<BrokerOrderProxy> orders) {
							// For example, 501 rows are cut to the first 500 and a warning is
							// shown, while exactly 500 rows show no warning.
							if (orders.size() > MAX_RESULTS) {
								orders = orders.subList(0, MAX_RESULTS);
								messageBox.showMessage(getView().asNode(), "Warning", "More than " + MAX_RESULTS + " records found."
										+ "\nThe " + MAX_RESULTS + " most recent records are displayed.");
							}
							getView().ordersTableView.setDisable(false);
							// setAll replaces the previous rows rather than appending to them.
							getView().ordersTableView.getItems().setAll(orders);
							if (completionCallback != null) {
								completionCallback.run();
							}
						}
					});
		}
	}

	private void clearData() {
		getView().ordersTableView.getItems().clear();
	}

	public void amendOrder(BrokerOrderProxy order) {
		// Fetches the full order detail first, and only on success opens the amend presenter with
		// it.
		getBackOfficeContext().findOrderDetail(order).fire(new AbstractReceiver<AWSOrderDetailProxy>(getWidgetProgress(), getView().asNode()) {
			@Override
			public void onSuccess(AWSOrderDetailProxy response) {
				presenterFactory.getBrokerAmendOrderPresenter(response).start(getView().asNode());
			}
		});
	}

	public void showOrderHistory(BrokerOrderProxy order) {
		// The provider is asked for a presenter on every call.
		orderHistoryPresenterProvider.get().start(getView().asNode(), order);
	}

	public void showBookingDetails(BrokerOrderProxy order) {
		presenterFactory.getBrokerOrderBookingPresenter(order).start(getView().asNode());
	}

	public void showContractDetails(BrokerOrderProxy order) {
		presenterFactory.getBrokerOrderContractPresenter(order).start(getView().asNode());
	}
}
