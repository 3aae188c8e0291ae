package au.com.bravitro.trademax.client.widget.conditional.orderpad.order;
import au.com.bravitro.trademax.client.conditional.ClientAccount;
import au.com.bravitro.trademax.client.conditional.ClientAccountId;
import au.com.bravitro.trademax.client.conditional.ClientConditionalOrder;
import au.com.bravitro.trademax.client.conditional.ClientOrderLeg;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.BranchIdProxy;
import au.com.bravitro.trademax.client.domain.InstrumentCodeSearchResultProxy;
import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.domain.OrganisationIdProxy;
import au.com.bravitro.trademax.client.domain.UserProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadBrokerageCalculationProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadDefaultsProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.Exchange;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.trading.OrderLegBrokerageBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderLegProxy;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;
import au.com.bravitro.trademax.client.domain.types.InstrumentType;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.search.BackOfficeAccountSuggestBoxSearch;
import au.com.bravitro.trademax.client.search.BackOfficeAccountSuggestion;
import au.com.bravitro.trademax.client.search.InstrumentSearch;
import au.com.bravitro.trademax.client.service.BackOfficeAccountContext;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.service.OrderPadContext;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXPresenter;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.widget.conditional.ConditionalOrderPadParameters;
import au.com.bravitro.trademax.client.widget.conditional.SubscriptionSnapshotManager;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadCache;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadData;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadParameters;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.AdviceHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.BrokerageHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.ComplianceHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.FormatHelper;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Fills the conditional order pad, either from order pad parameters or from an existing order
 * being cloned, and recalculates the brokerage estimate on request.
 */
public class ConditionalOrderPresenter extends AbstractFXPresenter<ConditionalOrderView>
{

	private final Provider<BackOfficeAccountContext> backOfficeAccountContextProvider;
	private final Provider<OrderPadContext> orderPadContextProvider;
	private final Provider<ClientContext> clientContextProvider;
	private final OrderPadCache orderPadCache;
	private final AdviceHelper adviceHelper;
	private final ComplianceHelper complianceHelper;
	private final BrokerageHelper brokerageHelper;
	private final Set<Exchange> listingExchangesForSearch;
	private final InstrumentSubscriptionManager instrumentSubscriptionManager;
	private final SubscriptionSnapshotManager subscriptionSnapshotManager;

	/**
	 * Organisation whose order pad data the helpers were last configured with, so configureData
	 * can skip a reload for the same one.
	 */
	private OrganisationIdProxy organisationCodeForDependentData;

	public void calculateBrokerage()
	{
		final ConditionalOrderView view = getView();

		SideTypeProxy side = view.getSide();

		List<OrderLegProxy> legs = getLegs(side);
		BigDecimal units = FormatHelper.toBigDecimal(view.getUnits().getText(), true);
		BigDecimal price = FormatHelper.toBigDecimal(view.getPrice().getText(), false);

		// The default brokerage for this instrument
		List<OrderLegBrokerageBeanProxy> orderBrokerage = brokerageHelper.createOrderBrokerage(legs);
		// Only the first brokerage bean is sent. A null or empty list sends null.
		OrderLegBrokerageBeanProxy brokerage = (orderBrokerage == null || orderBrokerage.isEmpty()) ? null
				: orderBrokerage.get(0);

		// With no account selected, the account id and branch code are sent as null and the
		// estimate is still requested.
		AccountProxy account = view.getAccount();
		AccountIdProxy accountId = account != null ? account.getAccountId() : null;
		BranchIdProxy branchId = account != null ? account.getBranchId() : null;
		String branch = branchId != null ? branchId.getBranchCode() : null;

		orderPadContextProvider.get().getBrokerageEstimate(accountId, side, branch, units, price, brokerage)
				.fire(new AbstractReceiver<OrderPadBrokerageCalculationProxy>()
				{

					@Override
					public void onSuccess(OrderPadBrokerageCalculationProxy response)
					{
						// A null estimate clears every brokerage field rather than leaving figures
						// from an earlier estimate.
						if (response != null)
						{
							view.getTradeValue().setText(
									FormatHelper.bigDecimalToStringGrouped(response.tradeValueProperty().getValue()));
							view.getEstimatedValue().setText(
									FormatHelper.bigDecimalToStringGrouped(response.totalValueProperty().getValue()));

							view.getAdminFeeValue().setText(
									FormatHelper.bigDecimalToStringGrouped(response.adminFeeProperty().getValue()));

							view.getGst().setText(
									FormatHelper.bigDecimalToStringGrouped(response.gstProperty().getValue()));
							view.getCommission().setText(
									FormatHelper.bigDecimalToStringGrouped(response.commissionProperty().getValue()));
							view.getMiscFee().setText(
									FormatHelper.bigDecimalToStringGrouped(response.miscFeeProperty().getValue()));

						}
						else
						{
							view.clearBrokerageEstimateFields();
						}
					}
				});
	}

	/**
	 * Configure data.
	 * 
	 * @param organisationId
	 *            the organisation id
	 */
	private void configureData(OrganisationIdProxy organisationId)
	{
		// Reloads only when the organisation changes. The field is set before the load completes,
		// so a repeat call with the same id during loading does not start a second load.
		if (!Objects.equals(organisationCodeForDependentData, organisationId))
		{
			organisationCodeForDependentData = organisationId;
			orderPadCache.loadData(organisationId, new AbstractReceiver<OrderPadData>()
			{
				@Override
				public void onSuccess(OrderPadData response)
				{
					// The helpers are configured only when the load succeeds. Until then they keep
					// data from the previous organisation.
					adviceHelper.configureData(response);
					complianceHelper.configureData(response, null);
					brokerageHelper.configureData(response);
				}
			});
		}
	}

	private void configureSearches()
	{
		// Each search list is built by its own call, so the order and trigger boxes never share
		// one InstrumentSearch instance.
		getView().setInstrumentSearches(getInstrumentSearches());
		getView().setTriggerInstrumentSearches(getInstrumentSearches());
		getView().setAccountSearches(getAccountSearches());
		complianceHelper.configureSearches(getView().selectedAccountProperty());
	}

	private List<SuggestBoxSearchCategory<InstrumentSearchResultProxy>> getInstrumentSearches()
	{
		InstrumentSearch instrumentSearch = new InstrumentSearch(clientContextProvider);
		// Combinations are left out, and results are limited to listingExchangesForSearch.
		instrumentSearch.setIncludeCombinations(false);
		instrumentSearch.setListingExchanges(listingExchangesForSearch);

		return Collections.singletonList(new SuggestBoxSearchCategory<InstrumentSearchResultProxy>("Instruments",
				instrumentSearch, 25));
	}

	private List<SuggestBoxSearchCategory<AccountProxy>> getAccountSearches()
	{
		BackOfficeAccountSuggestBoxSearch accountSearch = new BackOfficeAccountSuggestBoxSearch(
				backOfficeAccountContextProvider);
		return Collections.singletonList(new SuggestBoxSearchCategory<AccountProxy>("Accounts", accountSearch, 15));
	}

	private void setInitialValues(final OrderPadParameters parameters, final ConditionalOrderPadParameters condParams,
			final Runnable completedCallback)
	{
		// An instrument id takes precedence over a security code and exchange pair. When only one
		// of that pair is given, the code falls through to the no-instrument branch.
		if (parameters.getInstrumentId() != null)
		{
			doSafeSubscribe(parameters.getInstrumentId(), new Subscriber<InstrumentId, Instrument>()
			{
				@Override
				public void subscribed(InstrumentId key, Instrument value)
				{
					doSetInitialValues(parameters, value, condParams, completedCallback);
				}
			});
		}
		else if (parameters.getSecurityCode() != null && parameters.getExchange() != null)
		{
			// Builds the exact code as the security code, a dot, then the exchange constant's
			// name(). For example, code "XYZ" with an exchange named "EX" gives "XYZ.EX".
			String securityAndExchangeCode = new StringBuilder(String.valueOf(parameters.getSecurityCode())).append('.')
					.append(parameters.getExchange().name()).toString();
			// The exact-code lookup spans every instrument type and exchange market, so only the
			// code narrows the match.
			clientContextProvider.get()
					.findInstrumentCodeWithExactCode(securityAndExchangeCode, false,
							EnumSet.allOf(InstrumentType.class), EnumSet.allOf(ExchangeMarket.class))
					.fire(new AbstractReceiver<InstrumentCodeSearchResultProxy>()
					{
						@Override
						public void onSuccess(InstrumentCodeSearchResultProxy response)
						{
							if (response != null)
							{
								doSafeSubscribe(InstrumentId.forId(response.getInstrumentId()),
										new Subscriber<InstrumentId, Instrument>()
										{

											@Override
											public void subscribed(InstrumentId key, Instrument value)
											{
												doSetInitialValues(parameters, value, condParams, completedCallback);
											}
										});
							}
							else
							{
								// unsubscribe() runs only on the paths that subscribe to nothing,
								// before the instrument is cleared.
								unsubscribe();
								doSetInitialValues(parameters, null, condParams, completedCallback);
							}
						}

					});
		}
		else
		{
			unsubscribe();
			doSetInitialValues(parameters, null, condParams, completedCallback);
		}
	}

	/**
	 * Applies order pad parameters to the view. Only non-null parameters are applied, so fields
	 * without a value keep what the view already holds.
	 */
	private void doSetInitialValues(final OrderPadParameters parameters, Instrument orderInstrument,
			final ConditionalOrderPadParameters condParams, final Runnable completedCallback)
	{
		final ConditionalOrderView view = getView();

		if (orderInstrument != null)
		{
			configureInstrumentDetails(orderInstrument);
			view.setInstrument(orderInstrument);
		}
		else
		{
			// With no instrument, the instrument text is emptied rather than left from a previous
			// order.
			view.getInstrumentId().setText("");
		}
		if (parameters.getSide() != null)
		{
			switch (parameters.getSide())
			{
			case BUY:
				view.getBuyCheck().setSelected(true);
				break;
			case SELL:
				view.getSellCheck().setSelected(true);
				break;
			// Sides other than BUY and SELL leave both side checks unchanged.
			default:
				break;
			}
		}
		if (parameters.getAccount() != null)
		{
			view.getAccountSuggestBox().setSelectedSuggestion(new BackOfficeAccountSuggestion(parameters.getAccount(),
					1.0f));
		}
		else if (parameters.getAccountId() != null)
		{
			// The account lookup is asynchronous. completedCallback below can run before this
			// account is selected, and nothing is selected when the lookup returns null.
			backOfficeAccountContextProvider.get().findAccountWithTradePermission(parameters.getAccountId())
					.fire(new AbstractReceiver<AccountProxy>()
					{
						@Override
						public void onSuccess(AccountProxy response)
						{
							if (response != null)
							{
								view.getAccountSuggestBox().setSelectedSuggestion(
										new BackOfficeAccountSuggestion(response, 1.0f));
							}
						}
					});
		}
		if (parameters.getOrderStyle() != null)
		{
			view.getOrderOperation().setValue(parameters.getOrderStyle());
		}
		if (parameters.getExchangeMarket() != null)
		{
			// orderInstrument may be null here, because destination and order type depend only on
			// the exchange market being present.
			view.setDestinationAndOrderType(orderInstrument, parameters.getExchangeMarket(),
					parameters.getCurrencyCode(), parameters.getOrderDestination(), parameters.getOrderType(),
					parameters.getTimeValidityType());
		}
		if (parameters.getPrice() != null)
		{

			view.getPrice().setText(FormatHelper.bigDecimalToString(parameters.getPrice()));
		}
		if (parameters.getUnits() != null)
		{
			view.getUnits().setText(FormatHelper.bigDecimalToString(parameters.getUnits()));
		}
		if (parameters.getInitialFocus() != null)
		{
			switch (parameters.getInitialFocus())
			{
			case ACCOUNT_NUMBER:
				view.getAccountNumber().requestFocus();
				break;
			case PLACER:
				view.getPlacer().requestFocus();
				break;
			default:
				break;
			}
		}
		if (condParams != null)
		{
			Instrument instrument = condParams.getInstrument();
			if (instrument != null)
			{
				view.getTriggerInstrumentId().setText(instrument.getSecurityAndExchangeCode());
			}

			ExchangeMarket exchangeMarket = condParams.getExchangeMarket();
			if (exchangeMarket != null)
			{
				view.getTriggerExchangeMarket().setValue(exchangeMarket);
			}
		}
		// Runs after all synchronous settings. It is reached only through success handlers, so it
		// does not run if an earlier lookup never succeeds.
		if (completedCallback != null)
		{
			completedCallback.run();
		}

	}

	/**
	 * First step of filling the pad from an order to clone. Each setValues overload resolves one
	 * more value, asynchronously when needed, then calls the next one with it added: order
	 * instrument, trigger instrument, taken-by user, order pad data, then defaults.
	 */
	private void setValues(final ClientConditionalOrder toClone, final Runnable completedCallback)
	{
		Integer orderInstrumentId = null;
		List<ClientOrderLeg> legs = toClone.getLegs();
		// Only the first leg's instrument becomes the order instrument. With no legs, the chain
		// continues with null.
		if (!legs.isEmpty())
		{
			ClientOrderLeg clientOrderLeg = legs.get(0);
			orderInstrumentId = clientOrderLeg.getInstrumentId();
		}
		if (orderInstrumentId != null)
		{
			subscriptionSnapshotManager.snapshot(instrumentSubscriptionManager, InstrumentId.forId(orderInstrumentId),
					new Subscriber<InstrumentId, Instrument>()
					{

						@Override
						public void subscribed(InstrumentId key, Instrument value)
						{
							setValues(toClone, completedCallback, value);
						}
					});
		}
		else
		{
			setValues(toClone, completedCallback, null);
		}
	}

	private void setValues(final ClientConditionalOrder toClone, final Runnable completedCallback,
			final Instrument orderInstrument)
	{
		// The trigger instrument comes from the order itself, not from its legs.
		Integer triggerInstrumentId = toClone.instrumentIdProperty().getValue();
		if (triggerInstrumentId != null)
		{
			subscriptionSnapshotManager.snapshot(instrumentSubscriptionManager, InstrumentId.forId(triggerInstrumentId),
					new Subscriber<InstrumentId, Instrument>()
					{

						@Override
						public void subscribed(InstrumentId key, Instrument value)
						{
							setValues(toClone, completedCallback, orderInstrument, value);
						}
					});
		}
		else
		{
			setValues(toClone, completedCallback, orderInstrument, null);
		}
	}

	private void setValues(final ClientConditionalOrder toClone, final Runnable completedCallback,
			final Instrument orderInstrument, final Instrument triggerInstrument)
	{
		// With no taken-by id, the chain continues with a null user and no lookup.
		Integer takenByUserId = toClone.takenByIdProperty().getValue();
		if (takenByUserId != null)
		{
			orderPadContextProvider.get().findTakenByUser(takenByUserId).fire(new AbstractReceiver<UserProxy>()
			{
				@Override
				public void onSuccess(UserProxy response)
				{
					setValues(toClone, completedCallback, orderInstrument, triggerInstrument, response);
				}
			});
		}
		else
		{
			setValues(toClone, completedCallback, orderInstrument, triggerInstrument, null);
		}
	}

	private void setValues(final ClientConditionalOrder toClone, final Runnable completedCallback,
			final Instrument orderInstrument, final Instrument triggerInstrument, final UserProxy takenByUser)
	{
		ClientAccount account = toClone.getAccount();
		ClientAccountId accountId = account != null ? account.getAccountId() : null;
		// A missing account or account id yields null source and code for create. The order pad
		// data load happens only when create returns non-null.
		AccountSourceProxy accountSource = accountId != null ? toAccountSource(accountId.getAccountSource()) : null;
		String organisationCode = accountId != null ? accountId.getOrganisationCode() : null;
		OrganisationIdProxy organisationId = OrganisationIdProxy.Util.create(accountSource, organisationCode);

		if (organisationId != null)
		{
			orderPadCache.loadData(organisationId, new AbstractReceiver<OrderPadData>()
			{
				@Override
				public void onSuccess(OrderPadData response)
				{
					setValues(toClone, completedCallback, orderInstrument, triggerInstrument, takenByUser, response);
				}
			});
		}
		else
		{
			setValues(toClone, completedCallback, orderInstrument, triggerInstrument, takenByUser, null);
		}
	}

	private void setValues(final ClientConditionalOrder toClone, final Runnable completedCallback,
			final Instrument orderInstrument, final Instrument triggerInstrument, final UserProxy takenByUser,
			final OrderPadData orderPadData)
	{
		ClientAccount account = toClone.getAccount();
		ClientAccountId accountId = account != null ? account.getAccountId() : null;

		ExchangeMarket paramsExchangeMarket = toClone.getParamsExchangeMarket();
		AccountIdProxy accountIdProxy = accountId != null ? toAccountId(accountId) : null;
		List<OrderLegProxy> legProxies = toLegs(toClone.getLegs());
		SideTypeProxy sideTypeProxy = toSide(toClone.getSide());

		// Defaults are requested even when the account, legs or side are null, so this step always
		// waits for the server before the chain goes on.
		orderPadContextProvider.get()
				.getDefaults(paramsExchangeMarket, accountIdProxy, legProxies, sideTypeProxy)
				.fire(new AbstractReceiver<OrderPadDefaultsProxy>()
				{
					@Override
					public void onSuccess(OrderPadDefaultsProxy response)
					{
						// Destination defaults are set in the view before the next step runs, so
						// that step sees them in place.
						getView().getOrderDestinationHelper().configureDefaultValues(response);
						setValues(toClone, completedCallback, orderInstrument, triggerInstrument, takenByUser,
								orderPadData, response);
					}
				});
	}

	private List<OrderLegProxy> toLegs(List<ClientOrderLeg> legs)
	{
		// A null leg list maps to null, not to an empty list. Otherwise the result has the same
		// size and order as the input.
		if (legs == null)
		{
			return null;
		}

		List<OrderLegProxy> orderLegProxies = new ArrayList<OrderLegProxy>(legs.size());
		for (ClientOrderLeg leg : legs)
		{
			orderLegProxies.add(toLeg(leg));
		}
		return orderLegProxies;
	}

	private OrderLegProxy toLeg(ClientOrderLeg leg)
	{
		// A fresh proxy per leg. Side and position are converted to their proxy types, and
		// instrument id, ratio and price are copied as they are.
		OrderLegProxy proxy = EntityProxy.createProxy(OrderLegProxy.class);
		proxy.instrumentIdProperty().setValue(leg.getInstrumentId());
		proxy.ratioProperty().setValue(leg.getRatio());
		proxy.sideProperty().setValue(toSide(leg.getSide()));
		proxy.positionProperty().setValue(toPosition(leg.getPosition()));
		proxy.priceProperty().setValue(leg.getPrice());

		return proxy;
	}

}
