/*
 * Loads a broker account's balances and transactions for a from/to date range and splits the
 * transactions into open and completed tables. The date fields default to the last two months, but
 * dates and a tab index saved in the shared BrokerContext override them; onStop writes them back.
 * Each load clears the summary bindings, cancels any pending request and fires a new one. On
 * success the summary fields are rebound and both tables are refilled, and deactivated also
 * cancels the pending request.
 */
package au.com.bravitro.trademax.client.widget.broker.financials;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestHandle;
import au.com.bravitro.trademax.client.domain.broker.BrokerAccountStatisticsProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAvailableToSpendProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerFinancialDataProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerTransactionProxy;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.bind.CurrencyFormatBinding;
import au.com.bravitro.trademax.client.support.fxmvp.ViewDisplay;
import au.com.bravitro.trademax.client.widget.broker.BrokerAccountView;
import au.com.bravitro.trademax.client.widget.broker.BrokerPresenter;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;
import au.com.bravitro.trademax.client.widget.broker.util.FromToDateValidation;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javafx.collections.ObservableList;

public class BrokerFinancialsPresenter extends BrokerPresenter<BrokerFinancialsView>
{
	/**
	 * The request asks for MAX_RESULTS + 1 records, so a reply of 501 means more than 500 exist
	 * and the warning is shown.
	 */
	private static final int MAX_RESULTS = 500;

	private final FromToDateValidation fromToDateValidation;
	private final MessageBox messageBox;
	/**
	 * Handle of the last request fired. It is kept so that a newer load, a missing account or
	 * deactivation can cancel it.
	 */
	private RequestHandle requestHandle;

	@Inject
	public BrokerFinancialsPresenter(final BrokerFinancialsView view, final BrokerContext brokerContext,
			final Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider, final MessageBox messageBox)
	{
		super(view, brokerContext, brokerBackOfficeContextProvider);
		this.messageBox = messageBox;
		// Built over the view's two date fields. isValid gates both loading and saving the dates,
		// and onStop unbinds it.
		fromToDateValidation = new FromToDateValidation(getView().fromDate, getView().toDate);
		// Defaults must be set before initFilterState, so that dates saved by an earlier visit
		// replace them rather than the reverse.
		initFromToDates();
		initFilterState();
		initBrokerAccountView();
	}

	private void initBrokerAccountView()
	{
		// brokerAccountView lives in the base class and is created only once. It ties the account
		// number, name and adviser fields before bindAccount is called.
		if (brokerAccountView == null)
		{
			brokerAccountView = new BrokerAccountView(getView().accountNumber.textProperty(), getView().accountName.textProperty(),
					getView().adviser.textProperty());
			bindAccount();
		}
	}

	private void initFromToDates()
	{
		getView().toDate.setDateValue(new Date());
		final Calendar cal = Calendar.getInstance();
		// Moves back two calendar months. Calendar.add clamps the day to the last day of a shorter
		// target month.
		cal.add(Calendar.MONTH, -2);
		getView().fromDate.setDateValue(cal.getTime());
	}

	private void initFilterState()
	{
		// Each saved value is applied only when present. The casts rely on saveFilterState having
		// stored a Date under each date key and an Integer under the tab key.
		Object state = brokerContext.getState(BrokerContext.SaveStateKey.FINANCIALS_PRESENTER_FROM_DATE);
		if (state != null)
		{
			getView().fromDate.setDateValue((Date) state);
		}
		state = brokerContext.getState(BrokerContext.SaveStateKey.FINANCIALS_PRESENTER_TO_DATE);
		if (state != null)
		{
			getView().toDate.setDateValue((Date) state);
		}
		state = brokerContext.getState(BrokerContext.SaveStateKey.FINANCIALS_SELECTED_TAB_INDEX);
		if (state != null)
		{
			getView().subViewTabsPanel.getSelectionModel().select((Integer) state);
		}
	}

	private void saveFilterState()
	{
		// For an invalid range the stored dates are cleared, so the next visit falls back to the
		// two-month default instead of restoring a bad pair. The tab index is saved either way.
		if (fromToDateValidation.isValid())
		{
			brokerContext.setState(BrokerContext.SaveStateKey.FINANCIALS_PRESENTER_FROM_DATE, getView().fromDate.getDateValue());
			brokerContext.setState(BrokerContext.SaveStateKey.FINANCIALS_PRESENTER_TO_DATE, getView().toDate.getDateValue());
		}
		else
		{
			brokerContext.clearState(BrokerContext.SaveStateKey.FINANCIALS_PRESENTER_FROM_DATE);
			brokerContext.clearState(BrokerContext.SaveStateKey.FINANCIALS_PRESENTER_TO_DATE);
		}
		brokerContext.setState(BrokerContext.SaveStateKey.FINANCIALS_SELECTED_TAB_INDEX, getView().subViewTabsPanel.getSelectionModel()
				.getSelectedIndex());
	}

	@Override
	public void onStop()
	{
		super.onStop();
		fromToDateValidation.unbind();
		saveFilterState();
	}

	@Override
	protected void reloadPresenterData()
	{
		loadFinancialData(null);
	}

	@Override
	public void start(final ViewDisplay viewDisplay)
	{
		// The request starts before the view is shown; its reply is handled later by the receiver.
		loadFinancialData(null);
		viewDisplay.display(getView());
	}

	/**
	 * completionCallback runs after filling on success, or at once when there is no account. It is
	 * skipped for an invalid range, and every caller here passes null.
	 */
	private void loadFinancialData(final Runnable completionCallback)
	{
		// Clearing comes first, so a missing account or an invalid range leaves the summary fields
		// empty instead of showing the previous figures. The tables are not cleared here.
		getView().unbindAndClearAll();
		if (getAccount() == null)
		{
			// With no account, any pending request is cancelled and nothing new is fired.
			if (requestHandle != null)
			{
				requestHandle.cancel();
			}
			if (completionCallback != null)
			{
				completionCallback.run();
			}
		}
		else
		{
			// An invalid range returns without cancelling an earlier request or running the
			// callback.
			if (!fromToDateValidation.isValid())
			{
				return;
			}
			// At most one request is tracked: the previous one is cancelled before its handle is
			// replaced.
			if (requestHandle != null)
			{
				requestHandle.cancel();
			}
			// One record beyond the limit is requested so that truncation can be detected
			requestHandle =
					getBackOfficeContext().findFinancialData(getAccountId(), getView().fromDate.getDateValue(),
							getView().toDate.getDateValue(), MAX_RESULTS + 1).fire(
							new AbstractReceiver<BrokerFinancialDataProxy>(getWidgetProgress(), getView().asNode(), true)
							{
								@Override
								public void onSuccess(final BrokerFinancialDataProxy response)
								{
									// With MAX_RESULTS at 500, a reply holding 501 transactions
									// shows the warning before the views are filled.
									if (response.transactionsProperty().size() > MAX_RESULTS)
									{
										messageBox.showMessage(getView().asNode(), "Warning",
												"More than " + MAX_RESULTS + " records found.\nThe " + MAX_RESULTS
														+ " most recent records are displayed.");
									}
									fillViews(response);
									if (completionCallback != null)
									{
										completionCallback.run();
									}
								}
							});
		}
	}

	@Override
	protected void deactivated()
	{
		super.deactivated();
		if (requestHandle != null)
		{
			requestHandle.cancel();
		}
	}

	private void fillViews(final BrokerFinancialDataProxy response)
	{
		fillMainView(response);
		fillTransactionViews(response.transactionsProperty().get());
	}

	private void fillMainView(final BrokerFinancialDataProxy response)
	{
		// statistics is used without a null check, unlike availableToSpend below.
		final BrokerAccountStatisticsProxy statistics = response.accountStatisticsProperty().get();
		final BrokerFinancialsView financialsView = getView();
		// The fields stay bound to the proxy properties until unbindAndClearAll releases them at
		// the next load.
		financialsView.accountBalance.textProperty().bind(
				new CurrencyFormatBinding(statistics.accountBalanceProperty()));
		financialsView.creditLimit.textProperty().bind(new CurrencyFormatBinding(statistics.creditLimitProperty()));
		financialsView.totalCredits.textProperty().bind(new CurrencyFormatBinding(statistics.creditBalanceProperty()));
		financialsView.totalDebits.textProperty().bind(new CurrencyFormatBinding(statistics.debitBalanceProperty()));
		financialsView.settlementFxCode.textProperty().bind(response.settFXCodeProperty());
		financialsView.osFinItems.textProperty().bind(response.osFinItemsInProperty());
		final BrokerAvailableToSpendProxy availableToSpend = response.availableToSpendProperty().get();
		// Without available-to-spend data the CMT field is unbound before being blanked, since
		// JavaFX throws when a bound property is set.
		if (availableToSpend != null)
		{
			financialsView.cmtBalance.textProperty().bind(
					new CurrencyFormatBinding(availableToSpend.cmtBalanceProperty()));
		}
		else
		{
			financialsView.cmtBalance.textProperty().unbind();
			financialsView.cmtBalance.textProperty().setValue("");
		}
	}

	private void fillTransactionViews(final List<BrokerTransactionProxy> transactions)
	{
		final TransactionView openTransactionView = getView().openTransView;
		final TransactionView completedTransView = getView().completedTransView;
		final ObservableList<BrokerTransactionProxy> openItems =
				openTransactionView.getTransactionTableView().getItems();
		final ObservableList<BrokerTransactionProxy> completedItems =
				completedTransView.getTransactionTableView().getItems();
		// Both tables are emptied and rebuilt from the full transaction list on every successful
		// load.
		openItems.clear();
		completedItems.clear();
		for (final BrokerTransactionProxy transaction : transactions)
		{
			// A status of "A", in any case, counts as completed. Every other status, null
			// included, goes to the open table.
			if ("A".equalsIgnoreCase(transaction.txnStatusProperty().get()))
			{
				completedItems.add(transaction);
			}
			else
			{
				openItems.add(transaction);
			}
		}
	}
}
