/*
 * Presenter for an account CRM screen that loads a broker account's details from several
 * back-office and client services and binds them into the view's summary, overview and contacts
 * sub-views. start and reloadPresenterData both go through loadAccount, which sends every request
 * and routes each result to a bind method that first unbinds or clears what the previous load put
 * on screen. The two bar-chart series are built once and refilled on each load, while the monthly
 * charts get new series each time. A request handle and a generation counter, shared across loads,
 * stop an older load's results from overwriting a newer one. The interest and phone-number editors
 * are only opened when the user holds the matching permission.
 */
package au.com.bravitro.trademax.client.widget.broker.account.crm;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestHandle;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.advice.DayBookEntryBeanProxy;
import au.com.bravitro.trademax.client.domain.advice.RecordOfAdviceCriteriaProxy;
import au.com.bravitro.trademax.client.domain.advice.RecordOfAdviceTypeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAccountAddressProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAccountCommunicationProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAccountDataProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAccountStatisticsProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerActivityProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAvailableToSpendProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCnoteStatisticProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerContactProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerHinSbnProxy;
import au.com.bravitro.trademax.client.domain.interest.AccountInterestProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderLegProxy;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.support.OrderLegsUtil;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.AccountInterestContext;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.support.bind.CurrencyFormatBinding;
import au.com.bravitro.trademax.client.support.bind.NumberFormatBinding;
import au.com.bravitro.trademax.client.support.fxmvp.ViewDisplay;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.broker.BrokerPresenter;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerAccountInfo;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;
import au.com.bravitro.trademax.client.widget.broker.account.crm.interest.AccountInterestPresenter;
import au.com.bravitro.trademax.client.widget.broker.account.crm.phones.PhoneNumberType;

import com.dionglobal.trademax.shared.InvocationFailure;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javafx.beans.binding.StringBinding;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;

import org.apache.shiro.SecurityUtils;

public class AccountCRMPresenter extends BrokerPresenter<AccountCRMView>
{
	/**
	 * Category labels for the three bars in each statistics chart, added in the order LY, YTD, MTD
	 * by bindAccountStatistics.
	 */
	private static final String MONTH_TO_DATE = "MTD";

	private static final String YEAR_TO_DATE = "YTD";

	private static final String LAST_YEAR = "LY";

	private final PresenterFactory presenterFactory;

	private final BrokerAccountInfo brokerAccountInfo;

	private final Provider<ClientContext> clientContextProvider;

	private final Provider<AccountInterestContext> accountInterestContextProvider;

	/**
	 * Created and attached to the cnotes bar chart once in the constructor, so each load only
	 * swaps this series' data points instead of the series itself.
	 */
	private final XYChart.Series<String, Number> numCnotesSeries;

	private final XYChart.Series<String, Number> brokerageSeries;

	/**
	 * Latest result of findAccountData; onEditPhoneNumbers passes it to the phone editor, so it
	 * holds whatever the most recent load delivered.
	 */
	private BrokerAccountDataProxy accountData;

	private MarketData marketData;

	/**
	 * Handle returned by the back office fire call of the latest load, cancelled when a new load
	 * starts or the presenter is deactivated.
	 */
	private RequestHandle requestHandle;

	/**
	 * Incremented at the start of each load; the interest and day-book receivers compare the value
	 * they captured against it and drop their results when a newer load has begun.
	 */
	private int loadGeneration;

	@Inject
	public AccountCRMPresenter(
			final AccountCRMView view,
			final BrokerContext brokerContext,
			final Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider,
			final PresenterFactory presenterFactory,
			final BrokerAccountInfo brokerAccountInfo,
			final Provider<ClientContext> clientContextProvider,
			final Provider<AccountInterestContext> accountInterestContextProvider,
			final MarketData marketData)
	{
		super(view, brokerContext, brokerBackOfficeContextProvider);
		this.presenterFactory = presenterFactory;
		this.brokerAccountInfo = brokerAccountInfo;
		this.clientContextProvider = clientContextProvider;
		this.accountInterestContextProvider = accountInterestContextProvider;
		this.marketData = marketData;

		// Both bar-chart series are attached here, before any data exists, so later statistics
		// results only have to replace the points inside them.
		this.numCnotesSeries = new XYChart.Series<String, Number>();
		view.accountOverviewSubView.cnotesBarChart.getData().add(this.numCnotesSeries);

		this.brokerageSeries = new XYChart.Series<String, Number>();
		view.accountOverviewSubView.brokerageBarChart.getData().add(this.brokerageSeries);
	}

	@Override
	public void start(final ViewDisplay viewDisplay)
	{
		// Data is only requested when an account is set, but the view is displayed either way.
		final AccountProxy currentAccount = getAccount();
		if (currentAccount != null)
		{
			loadAccount(null);
		}
		viewDisplay.display(getView());
	}

	/**
	 * Cancels any previous batch, then requests every section of the screen for the current
	 * account id; completionCallback, when not null, runs once the back office batch succeeds.
	 */
	private void loadAccount(final Runnable completionCallback)
	{
		if (requestHandle != null)
		{
			requestHandle.cancel();
		}

		// Recent activity is filled by two receivers (back office activity and records of advice),
		// both of which append, so the list is emptied once here rather than in either bind
		// method.
		getView().accountOverviewSubView.clearRecentActivity();

		final AccountIdProxy accountId = getAccountId();
		// Captured per load so that the separately fired interest and day-book requests can tell
		// whether they still belong to the newest load.
		final int generation = ++loadGeneration;
		final BrokerBackOfficeContext brokerBackOfficeContext = getBackOfficeContext();

		// The receivers from here to the fire call are attached to the same back office context;
		// the fire call below returns the single handle that later cancels all of them.
		brokerBackOfficeContext.findAccountData(accountId).to(new AbstractReceiver<BrokerAccountDataProxy>()
		{
			@Override
			public void onSuccess(final BrokerAccountDataProxy account)
			{
				// Stored in the field as well as bound, because onEditPhoneNumbers hands the same
				// object to the phone editor.
				accountData = account;
				bindAccountData(accountData);
			}
		});

		brokerBackOfficeContext.findAddresses(accountId).to(new AbstractReceiver<List<BrokerAccountAddressProxy>>()
		{
			@Override
			public void onSuccess(final List<BrokerAccountAddressProxy> addresses)
			{
				bindAddresses(addresses);
			}
		});

		brokerBackOfficeContext.findAvailableToSpend(accountId).to(new AbstractReceiver<BrokerAvailableToSpendProxy>()
		{
			@Override
			public void onSuccess(final BrokerAvailableToSpendProxy availableToSpend)
			{
				bindAvailableToSpend(availableToSpend);
			}
		});

		brokerBackOfficeContext.findAccountStatistics(accountId).to(
				new AbstractReceiver<BrokerAccountStatisticsProxy>()
				{
					@Override
					public void onSuccess(final BrokerAccountStatisticsProxy accountStatistics)
					{
						bindAccountStatistics(accountStatistics);
					}
				});

		brokerBackOfficeContext.findCnoteStatistics(accountId).to(
				new AbstractReceiver<List<BrokerCnoteStatisticProxy>>()
				{
					@Override
					public void onSuccess(final List<BrokerCnoteStatisticProxy> cnoteStatistics)
					{
						bindCnoteStatistics(cnoteStatistics);
					}
				});

		brokerBackOfficeContext.findRecentActivity(accountId)
				.to(new AbstractReceiver<List<BrokerActivityProxy>>()
				{
					@Override
					public void onSuccess(final List<BrokerActivityProxy> recentActivity)
					{
						bindRecentActivity(recentActivity);
					}
				});

		brokerBackOfficeContext.findHinSbn(accountId).to(new AbstractReceiver<List<BrokerHinSbnProxy>>()
		{
			@Override
			public void onSuccess(final List<BrokerHinSbnProxy> hinSbnList)
			{
				bindHinSbn(hinSbnList);
			}
		});

		brokerBackOfficeContext.findAccountCommunications(accountId).to(
				new AbstractReceiver<List<BrokerAccountCommunicationProxy>>()
				{
					@Override
					public void onSuccess(final List<BrokerAccountCommunicationProxy> response)
					{
						bindAccountEmails(response);
					}
				});

		brokerBackOfficeContext.findContactsByAccount(accountId).to(
				new AbstractReceiver<List<BrokerContactProxy>>()
				{
					@Override
					public void onSuccess(final List<BrokerContactProxy> contacts)
					{
						bindContacts(contacts);
					}
				});

		// This receiver shows widget progress on the view node; notices are bound only after the
		// whole batch has succeeded, after the optional completion callback.
		requestHandle = brokerBackOfficeContext.fire(new AbstractReceiver<Void>(getWidgetProgress(), getView()
				.asNode(), true)
		{
			@Override
			public void onSuccess(final Void response)
			{
				if (completionCallback != null)
				{
					completionCallback.run();
				}

				bindAccountNotices();
			}

			@Override
			public void onFailure(final InvocationFailure failure)
			{
				super.onFailure(failure);
			}
		});

		// Uses a different context and fires at once, so requestHandle does not cover it; the
		// generation check is what discards a late result.
		accountInterestContextProvider.get().findAccountInterest(accountId)
				.fire(new AbstractReceiver<AccountInterestProxy>(getWidgetProgress(), getView().asNode())
				{
					@Override
					public void onSuccess(final AccountInterestProxy accountInterestProxy)
					{
						if (generation == loadGeneration)
						{
							bindAccountInterest(accountInterestProxy);
						}
					}
				});

		// The day-book query is skipped when there is no account id, so a load without an account
		// adds no records of advice.
		if (accountId != null)
		{
			// Criteria filter on the account only; the second argument of findDayBookEntries is
			// passed as 500.
			final RecordOfAdviceCriteriaProxy criteria = EntityProxy.createProxy(RecordOfAdviceCriteriaProxy.class);
			criteria.accountIdProperty().setValue(accountId);

			clientContextProvider.get().findDayBookEntries(criteria, 500)
					.fire(new AbstractReceiver<List<DayBookEntryBeanProxy>>()
					{
						@Override
						public void onSuccess(final List<DayBookEntryBeanProxy> roas)
						{
							if (generation == loadGeneration)
							{
								bindRecordsOfAdvice(roas);
							}
						}
					});
		}
	}

	@Override
	protected void deactivated()
	{
		// Cancels the pending back office batch so its receivers do not bind into a view that is
		// no longer active.
		super.deactivated();
		if (requestHandle != null)
		{
			requestHandle.cancel();
		}
	}

	@Override
	protected void reloadPresenterData()
	{
		loadAccount(null);
	}

	private void bindAddresses(final List<BrokerAccountAddressProxy> addresses)
	{
		getView().accountSummarySubView.setAddresses(addresses);
	}

	/**
	 * All three balance labels are unbound and cleared first, so a null result leaves them empty
	 * instead of showing the previous account's values.
	 */
	private void bindAvailableToSpend(final BrokerAvailableToSpendProxy availableToSpend)
	{
		final AccountCRMView view = getView();

		unbindAndClear(view.accountSummarySubView.accountBalance.textProperty());
		unbindAndClear(view.accountSummarySubView.cmtBalance.textProperty());
		unbindAndClear(view.accountSummarySubView.creditLimit.textProperty());

		if (availableToSpend != null)
		{
			// Each label is bound to a currency-formatting binding over the proxy property, so the
			// text follows later changes to that property.
			view.accountSummarySubView.accountBalance.textProperty().bind(
					new CurrencyFormatBinding(availableToSpend.accountBalanceProperty()));
			view.accountSummarySubView.cmtBalance.textProperty().bind(
					new CurrencyFormatBinding(availableToSpend.cmtBalanceProperty()));
			view.accountSummarySubView.creditLimit.textProperty().bind(
					new CurrencyFormatBinding(availableToSpend.creditLimitProperty()));
		}
	}

	private void bindAccountStatistics(final BrokerAccountStatisticsProxy accountStatistics)
	{
		final AccountCRMView view = getView();

		// Tooltips are uninstalled and hidden before the points are cleared; a tooltip left
		// showing would otherwise stay on screen after its bar is gone.
		removeTooltips(view.accountOverviewSubView.cnotesBarChart.getData());
		removeTooltips(view.accountOverviewSubView.brokerageBarChart.getData());

		numCnotesSeries.getData().clear();
		brokerageSeries.getData().clear();

		if (accountStatistics != null)
		{
			// Counts use number formatting for the tooltip and brokerage uses currency formatting;
			// a null statistics result leaves both bar charts empty.
			numCnotesSeries.getData().add(createDataNumber(LAST_YEAR, accountStatistics.cnotesLastYearProperty()));
			numCnotesSeries.getData().add(
					createDataNumber(YEAR_TO_DATE, accountStatistics.cnotesYearToDateProperty()));
			numCnotesSeries.getData().add(
					createDataNumber(MONTH_TO_DATE, accountStatistics.cnotesMonthToDateProperty()));

			brokerageSeries.getData().add(
					createDataCurrency(LAST_YEAR, accountStatistics.brokerageLastYearProperty()));
			brokerageSeries.getData().add(
					createDataCurrency(YEAR_TO_DATE, accountStatistics.brokerageYearToDateProperty()));
			brokerageSeries.getData().add(
					createDataCurrency(MONTH_TO_DATE, accountStatistics.brokerageMonthToDateProperty()));
		}
	}

	/**
	 * Rebuilds the monthly cnote and brokerage charts with one category per statistic, in list
	 * order; a null or empty list leaves both charts empty.
	 */
	private void bindCnoteStatistics(final List<BrokerCnoteStatisticProxy> cnoteStatistics)
	{
		final AccountCRMView view = getView();

		removeTooltips(view.accountOverviewSubView.cnotesChart.getData());
		removeTooltips(view.accountOverviewSubView.brokerageChart.getData());

		view.accountOverviewSubView.cnotesChart.getData().clear();
		view.accountOverviewSubView.brokerageChart.getData().clear();

		if (cnoteStatistics != null && !cnoteStatistics.isEmpty())
		{
			// These locals shadow the fields of the same name: the monthly charts get fresh series
			// on every call and the fields stay attached to the bar charts.
			final XYChart.Series<String, Number> numCnotesSeries = new XYChart.Series<String, Number>();
			final XYChart.Series<String, Number> brokerageSeries = new XYChart.Series<String, Number>();

			// Categories use a three-letter month and a two-digit year, so two statistics for the
			// same month share one category label.
			final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM yy");

			for (final BrokerCnoteStatisticProxy cnoteStatistic : cnoteStatistics)
			{
				final String category = simpleDateFormat.format(cnoteStatistic.monthStartProperty().get());

				// A null count is replaced by a constant property holding 0, so the bar has a
				// value and its tooltip formats zero instead of nothing.
				final ReadOnlyObjectProperty<Integer> numberOfCnotes = (cnoteStatistic.numberOfCnotesProperty()
						.get() != null) ? cnoteStatistic.numberOfCnotesProperty() : new SimpleObjectProperty<Integer>(
						null, "", 0);

				numCnotesSeries.getData().add(createDataNumber(category, numberOfCnotes));

				// Same substitution for brokerage, using BigDecimal.ZERO as the constant value.
				final ReadOnlyObjectProperty<BigDecimal> brokerage = (cnoteStatistic.brokerageProperty()
						.get() != null) ? cnoteStatistic.brokerageProperty() : new SimpleObjectProperty<BigDecimal>(
						null, "", BigDecimal.ZERO);

				brokerageSeries.getData().add(createDataCurrency(category, brokerage));
			}

			view.accountOverviewSubView.cnotesChart.getData().add(numCnotesSeries);
			view.accountOverviewSubView.brokerageChart.getData().add(brokerageSeries);
		}
	}

	/**
	 * Maps each back office activity to a RecentActivityItem that keeps the proxy's own type,
	 * description and date properties, then appends them to the list cleared by loadAccount.
	 */
	private void bindRecentActivity(final List<BrokerActivityProxy> recentActivity)
	{
		final List<RecentActivityItem> items = new ArrayList<>();
		for (final BrokerActivityProxy brokerActivity : recentActivity)
		{
			final RecentActivityItem recentActivityItem = new RecentActivityItem(
					brokerActivity.activityTypeProperty(),
					brokerActivity.descriptionProperty(),
					brokerActivity.activityDateProperty());
			items.add(recentActivityItem);
		}

		getView().accountOverviewSubView.addRecentActivity(items);
	}

	/**
	 * Only ADVICE_ONLY entries are shown. An entry with advice id 42 and two legs gives "42 ("
	 * plus the two security codes joined by ", " plus ") " and then the advice type text; with no
	 * legs the bracket part is left out.
	 */
	private void bindRecordsOfAdvice(final List<DayBookEntryBeanProxy> roas)
	{
		final List<RecentActivityItem> items = new ArrayList<>();
		for (final DayBookEntryBeanProxy roa : roas)
		{
			if (roa.adviceTypeProperty().get() != RecordOfAdviceTypeProxy.ADVICE_ONLY)
			{
				continue;
			}

			String description = roa.adviceIdProperty().get() + " ";
			if (roa.legsProperty().get().size() > 0)
			{
				description += "(" + getSecurityCodes(roa.legsProperty().get()) + ") ";
			}
			description += roa.adviceTypeStringProperty().get();

			// Type is the fixed text "ROA" and the description a constant property, so only the
			// timestamp stays tied to the proxy.
			final RecentActivityItem recentActivityItem = new RecentActivityItem(
					new SimpleStringProperty("ROA"),
					new SimpleStringProperty(description),
					roa.adviceTimestampProperty());
			items.add(recentActivityItem);
		}

		getView().accountOverviewSubView.addRecentActivity(items);
	}

	/**
	 * Joins each leg's security-and-exchange code with ", " and no trailing separator; null or
	 * empty legs give an empty string.
	 */
	private String getSecurityCodes(final ObservableList<OrderLegProxy> legs)
	{
		final StringBuilder desc = new StringBuilder();
		if (legs != null)
		{
			for (final OrderLegProxy leg : legs)
			{
				if (desc.length() > 0)
				{
					desc.append(", ");
				}
				desc.append(OrderLegsUtil.getSecurityAndExchangeCodeProperty(leg).getValue());
			}
		}
		return desc.toString();
	}

	/**
	 * The hin and pid labels are cleared first, so an empty or null list leaves them blank.
	 */
	private void bindHinSbn(final List<BrokerHinSbnProxy> hinSbnList)
	{
		final AccountCRMView view = getView();

		unbindAndClear(view.accountSummarySubView.hin.textProperty());
		unbindAndClear(view.accountSummarySubView.pid.textProperty());

		if (hinSbnList == null || hinSbnList.isEmpty())
		{
			return;
		}

		// sort by SBN asc, then HIN asc, then default desc
		Collections.sort(hinSbnList, new Comparator<BrokerHinSbnProxy>()
		{
			@Override
			public int compare(final BrokerHinSbnProxy o1, final BrokerHinSbnProxy o2)
			{
				// Identical objects short-circuit to equal before any property is read.
				if (o1 == o2)
				{
					return 0;
				}

				int comp = o1.sbnProperty().get().compareTo(o2.sbnProperty().get());
				if (comp != 0)
					return comp;

				comp = o1.hinProperty().get().compareTo(o2.hinProperty().get());
				if (comp != 0)
					return comp;

				// Operands are reversed here, which is what puts a larger default flag first.
				return o2.defaultFlagProperty().get().compareTo(o1.defaultFlagProperty().get());
			}
		});

		final StringBuilder hin = new StringBuilder();
		final StringBuilder pid = new StringBuilder();

		// Both builders add a separator on the same iterations, so the nth HIN and the nth SBN in
		// the two labels come from the same entry.
		for (final BrokerHinSbnProxy hinSbnProxy : hinSbnList)
		{
			if (hin.length() > 0)
			{
				hin.append(", ");
				pid.append(", ");
			}
			hin.append(hinSbnProxy.hinProperty().get());
			pid.append(hinSbnProxy.sbnProperty().get());
		}

		view.accountSummarySubView.hin.textProperty().set(hin.toString());
		view.accountSummarySubView.pid.textProperty().set(pid.toString());

	}

	/**
	 * A null result or null interest leaves the interest description bound by bindAccountData in
	 * place; otherwise the label is rebound to the interest text, so whichever of the two results
	 * arrives last decides what is shown.
	 */
	private void bindAccountInterest(final AccountInterestProxy accountInterest)
	{
		if (accountInterest != null && accountInterest.interestProperty().get() != null)
		{
			unbindAndClear(getView().accountSummarySubView.interests.textProperty());
			getView().accountSummarySubView.interests.textProperty().bind(accountInterest.interestProperty());
		}
	}

	/**
	 * Keeps only entries whose communication type is exactly "EMAIL" (case-sensitive) and puts
	 * them in the email list, in their original order.
	 */
	private void bindAccountEmails(final List<BrokerAccountCommunicationProxy> communicationTypes)
	{
		final ObservableList<BrokerAccountCommunicationProxy> items = getView().accountContactsSubView.emailAddresses
				.getItems();

		items.clear();

		final List<BrokerAccountCommunicationProxy> emails = new ArrayList<BrokerAccountCommunicationProxy>();
		for (final BrokerAccountCommunicationProxy communicationType : communicationTypes)
		{
			if ("EMAIL".equals(communicationType.communicationTypeProperty().get()))
			{
				emails.add(communicationType);
			}
		}
		items.setAll(emails);
	}

	private void bindContacts(final List<BrokerContactProxy> contacts)
	{
		// Replaces the contacts list with the result as given, without filtering or sorting.
		getView().accountContactsSubView.contacts.getItems().setAll(contacts);
	}

	/**
	 * The notices label is bound by brokerAccountInfo; it is called from the batch's success
	 * receiver, so it runs after every back office result has been received.
	 */
	private void bindAccountNotices()
	{
		brokerAccountInfo.bindAccountNotices(getView().accountSummarySubView.accountNotices.textProperty());
	}

	@Override
	public void onStop()
	{
		// The notices label is unbound before brokerAccountInfo is destroyed, so the label no
		// longer depends on the destroyed object.
		super.onStop();
		unbindAccountNotices();
		brokerAccountInfo.destroy();
	}

	private void unbindAccountNotices()
	{
		getView().accountSummarySubView.accountNotices.textProperty().unbind();
	}

	/**
	 * Returns silently without an account id or without the interest-edit permission; otherwise
	 * opens the interest editor on the view node.
	 */
	public void showUpdateInterest()
	{
		final AccountIdProxy accountId = getAccountId();
		if (accountId == null || !SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_EDIT_CLIENT_INTERESTS))
		{
			return;
		}

		presenterFactory.getAccountInterestPresenter(
				accountId,
				new AccountInterestPresenter.Callback()
				{
					@Override
					public void onSaveSuccess(final String interest)
					{
						// After a save, the label is bound to a constant property with the saved
						// text, replacing the binding from account data or from the interest
						// lookup until the next load.
						unbindAndClear(getView().accountSummarySubView.interests.textProperty());
						getView().accountSummarySubView.interests.textProperty().bind(
								new SimpleStringProperty(interest));
					}
				}).start(getView().asNode());
	}

	/**
	 * Every summary label is unbound and cleared before rebinding, so a null result blanks the
	 * section instead of leaving the previous account's values.
	 */
	private void bindAccountData(final BrokerAccountDataProxy accountData)
	{
		final AccountCRMView view = getView();

		unbindAndClear(view.accountSummarySubView.sponsoredFlag.textProperty());
		unbindAndClear(view.accountSummarySubView.businessPhone.textProperty());
		unbindAndClear(view.accountSummarySubView.mobilePhone.textProperty());
		unbindAndClear(view.accountSummarySubView.homePhone.textProperty());
		unbindAndClear(view.accountSummarySubView.fax.textProperty());
		unbindAndClear(view.accountSummarySubView.interests.textProperty());
		unbindAndClear(view.accountSummarySubView.badDebtFlag.textProperty());
		unbindAndClear(view.accountSummarySubView.shortSellFlag.textProperty());
		unbindAndClear(view.accountSummarySubView.accountCode.textProperty());
		unbindAndClear(view.accountSummarySubView.branch.textProperty());
		unbindAndClear(view.accountSummarySubView.ccNumber.textProperty());
		unbindAndClear(view.accountSummarySubView.residency.textProperty());
		unbindAndClear(view.accountSummarySubView.password.textProperty());

		if (accountData != null)
		{
			view.accountSummarySubView.sponsoredFlag.textProperty().bind(accountData.sponsoredFlagProperty());
			view.accountSummarySubView.businessPhone.textProperty().bind(accountData.businessPhoneProperty());
			// The mobile phone label is bound to the telex property of the account data.
			view.accountSummarySubView.mobilePhone.textProperty().bind(accountData.telexProperty());
			view.accountSummarySubView.homePhone.textProperty().bind(accountData.privatePhoneProperty());
			view.accountSummarySubView.fax.textProperty().bind(accountData.faxProperty());
			view.accountSummarySubView.interests.textProperty().bind(accountData.interestDescriptionProperty());
			view.accountSummarySubView.badDebtFlag.textProperty().bind(accountData.badDebtFlagProperty());
			view.accountSummarySubView.shortSellFlag.textProperty().bind(accountData.allowShortSellFlagProperty());
			view.accountSummarySubView.accountCode.textProperty().bind(accountData.accountCodeProperty());
			view.accountSummarySubView.branch.textProperty().bind(accountData.branchProperty());
			view.accountSummarySubView.ccNumber.textProperty().bind(accountData.ccNumberProperty());
			view.accountSummarySubView.residency.textProperty().bind(accountData.residencyProperty());
			view.accountSummarySubView.password.textProperty().bind(accountData.passwordProperty());
		}
	}

	/**
	 * Builds a chart point whose tooltip shows the value in number format; createDataCurrency
	 * differs only in using currency format.
	 */
	private static <T extends Number> XYChart.Data<String, Number> createDataNumber(
			final String category,
			final ReadOnlyObjectProperty<T> valueProperty)
	{
		return createData(category, valueProperty, new NumberFormatBinding(valueProperty));
	}

	private static <T extends Number> XYChart.Data<String, Number> createDataCurrency(
			final String category,
			final ReadOnlyObjectProperty<T> valueProperty)
	{
		return createData(category, valueProperty, new CurrencyFormatBinding(valueProperty));
	}

	/**
	 * The Y value is read once from valueProperty and not bound, so later changes to the property
	 * move the tooltip text but not the bar.
	 */
	private static XYChart.Data<String, Number> createData(
			final String category,
			final ReadOnlyObjectProperty<? extends Number> valueProperty,
			final StringBinding tooltipBinding)
	{
		final XYChart.Data<String, Number> data = new XYChart.Data<String, Number>();
		data.setXValue(category);
		data.setYValue(valueProperty.get());

		// A StackPane is set as the point's node so the tooltip and the click handler have a node
		// to attach to before the chart renders it.
		data.setNode(new StackPane());

		final Tooltip tooltip = new Tooltip();
		tooltip.textProperty().bind(tooltipBinding);

		Tooltip.install(data.getNode(), tooltip);

		// Clicking the bar toggles the tooltip, opening it at the click's screen position when
		// hidden and closing it when showing.
		data.getNode().addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>()
		{
			@Override
			public void handle(final MouseEvent event)
			{
				if (!tooltip.isShowing())
				{
					tooltip.show(data.getNode(), event.getScreenX(), event.getScreenY());
				}
				else
				{
					tooltip.hide();
				}
			}
		});

		// Clicking the tooltip itself also closes it.
		tooltip.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>()
		{
			@Override
			public void handle(final MouseEvent event)
			{
				tooltip.hide();
			}
		});

		return data;
	}

	/**
	 * For every point of every series, looks up the tooltip that createData installed on the
	 * point's node and uninstalls and hides it; the node-property key used is the one the library
	 * stores installed tooltips under.
	 */
	private static <X, Y> void removeTooltips(final ObservableList<XYChart.Series<X, Y>> seriesList)
	{
		for (final XYChart.Series<X, Y> series : seriesList)
		{
			for (final XYChart.Data<X, Y> data : series.getData())
			{
				final Tooltip tooltip = (Tooltip) data.getNode().getProperties()
						.get("javafx.scene.control.Tooltip");
				Tooltip.uninstall(data.getNode(), tooltip);
				tooltip.hide();
			}
		}
	}

	/**
	 * Needs a current account and the phone-edit permission; the editor gets the accountData
	 * cached by the latest load and calls refresh() once the numbers are updated.
	 */
	public void onEditPhoneNumbers(final PhoneNumberType phoneNumberType)
	{
		if (getAccount() == null
				|| !SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_EDIT_PHONE_NUMBERS))
		{
			return;
		}

		presenterFactory.getEditPhoneNumbersPresenter(
				phoneNumberType,
				accountData,
				new UpdatePhoneNumbersCallback()
				{
					@Override
					public void onUpdatePhoneNumbers()
					{
						refresh();
					}
				}).start(getView().asNode());
	}

	/**
	 * Implemented anonymously in onEditPhoneNumbers and passed to the phone-number editor through
	 * the presenter factory.
	 */
	public interface UpdatePhoneNumbersCallback
	{
		void onUpdatePhoneNumbers();
	}

}
