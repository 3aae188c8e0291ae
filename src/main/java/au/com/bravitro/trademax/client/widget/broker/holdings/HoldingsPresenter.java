/*
 * Shows a broker account's holdings in either a sponsored table or a portfolio table, picked by a
 * holding-type combo whose selection is saved to and restored from the broker context. Each load
 * clears the current rows and queues one lookup for the chosen type on the back-office context. It
 * then fires that lookup with a progress receiver and keeps its handle, so a later load or
 * deactivation can cancel it. Building a row may start its own instrument-code lookup, which
 * subscribes the row to live prices. Buy and sell open an order pad only after a server trade
 * check and a local permission check both pass; other actions open CHESS details, portfolio
 * transaction details or a PDF report.
 */
package au.com.bravitro.trademax.client.widget.broker.holdings;

import au.com.bravitro.trademax.client.common.HoldingType;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.context.RequestHandle;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.InstrumentCodeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerPortfolioHoldingProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerSponsHoldingProxy;
import au.com.bravitro.trademax.client.domain.trading.Exchange;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.events.ShowNotificationEvent;
import au.com.bravitro.trademax.client.instruments.ClientInstrumentsService;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentPriceDataSubscriptionManager;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.BackOfficeAccountContext;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.support.PdfViewerPopup;
import au.com.bravitro.trademax.client.support.fxmvp.ViewDisplay;
import au.com.bravitro.trademax.client.support.table.TableViewUtil;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.broker.BrokerAccountView;
import au.com.bravitro.trademax.client.widget.broker.BrokerPresenter;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;
import au.com.bravitro.trademax.client.widget.broker.holdings.chess.ChessDetailsPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadParameters;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.stage.Stage;

import org.apache.shiro.SecurityUtils;

public class HoldingsPresenter extends BrokerPresenter<HoldingsView>
{
	private final PresenterFactory presenterFactory;
	private final Provider<OrderPadPresenter> orderPadPresenter;
	private final Provider<BackOfficeAccountContext> backOfficeAccountContextProvider;
	private final Provider<ChessDetailsPresenter> chessDetailsPresenterProvider;
	private final EventBus eventBus;
	/**
	 * Handle of the most recently fired holdings load; null until a load runs with an account set.
	 * It is cancelled before every new load and on deactivation.
	 */
	private RequestHandle requestHandle;
	private ClientContext clientContext;
	private final ClientInstrumentsService clientInstrumentsService;
	private final InstrumentPriceDataSubscriptionManager instrumentPriceDataSubscriptionManager;
	private Provider<PdfViewerPopup> pdfViewerPopupProvider;

	@Inject
	public HoldingsPresenter(HoldingsView view, BrokerContext brokerContext, Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider, PresenterFactory presenterFactory, Provider<OrderPadPresenter> orderPadPresenter, Provider<BackOfficeAccountContext> backOfficeAccountContextProvider, Provider<ChessDetailsPresenter> chessDetailsPresenterProvider, EventBus eventBus, ClientContext clientContext, ClientInstrumentsService clientInstrumentsService, InstrumentPriceDataSubscriptionManager instrumentPriceDataSubscriptionManager, Provider<PdfViewerPopup> pdfViewerPopupProvider)
	{
		super(view, brokerContext, brokerBackOfficeContextProvider);
		this.presenterFactory = presenterFactory;
		this.orderPadPresenter = orderPadPresenter;
		this.backOfficeAccountContextProvider = backOfficeAccountContextProvider;
		this.chessDetailsPresenterProvider = chessDetailsPresenterProvider;
		this.eventBus = eventBus;
		this.clientContext = clientContext;
		this.clientInstrumentsService = clientInstrumentsService;
		this.instrumentPriceDataSubscriptionManager = instrumentPriceDataSubscriptionManager;
		this.pdfViewerPopupProvider = pdfViewerPopupProvider;

		this.getView().portfolioHoldingsView.setPresenter(this);
		// The combo's items are added before initFilterState selects one, so the restored value is
		// already in the list.
		this.getView().holdingTypeCombo.getItems().addAll(HoldingType.values());
		this.initBrokerAccountView();

		this.initFilterState();
	}

	/**
	 * The null check builds and binds the account view once, tying it to the account number, name
	 * and adviser label text; repeated calls leave the existing view and binding alone.
	 */
	private void initBrokerAccountView()
	{
		if (this.brokerAccountView == null)
		{
			this.brokerAccountView = new BrokerAccountView(this.getView().accountNumber.textProperty(), this.getView().accountName.textProperty(), this.getView().adviser.textProperty());
			this.bindAccount();
		}
	}

	@Override
	public void start(ViewDisplay viewDisplay)
	{
		this.loadAccountHoldings(null);

		viewDisplay.display(this.getView());
	}

	private void initFilterState()
	{
		// This reads the value saved by onStop through saveFilterState; when nothing was saved it
		// falls back to SPONSORED.
		HoldingType holdingType = (HoldingType) brokerContext.getState(BrokerContext.SaveStateKey.HOLDINGS_PRESENTER_HOLDING_TYPE);
		if (holdingType == null)
		{
			holdingType = HoldingType.SPONSORED;
		}
		this.getView().holdingTypeCombo.getSelectionModel().select(holdingType);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Stores the current type in the shared broker context, so a later presenter using it
		// starts on the same table.
		HoldingType holdingType = this.getView().holdingTypeCombo.getSelectionModel().selectedItemProperty().getValue();
		this.saveFilterState(holdingType);
	}

	private void saveFilterState(HoldingType holdingType)
	{
		brokerContext.setState(BrokerContext.SaveStateKey.HOLDINGS_PRESENTER_HOLDING_TYPE, holdingType);
	}

	@Override
	protected void reloadPresenterData()
	{
		this.loadAccountHoldings(null);
	}

	@Override
	protected void deactivated()
	{
		// Cancelling stops a pending load's receivers from filling tables after deactivation;
		// clearData then disposes and removes all rows.
		if (this.requestHandle != null)
		{
			requestHandle.cancel();
		}
		this.clearData();
	}

	/**
	 * Always clears both tables first and enables buttons only when an account is set. With no
	 * account, it cancels any pending load and runs the callback at once. Otherwise the callback
	 * runs only from the success receiver of the fired batch.
	 */
	private void loadAccountHoldings(final Runnable completionCallback)
	{
		AccountIdProxy accountId = this.getAccountId();
		this.getView().setButtonsEnabled(accountId != null);
		this.clearData();

		if (accountId == null)
		{
			if (this.requestHandle != null)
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
			if (this.requestHandle != null)
			{
				requestHandle.cancel();
			}

			final HoldingType holdingType = this.getView().holdingTypeCombo.getSelectionModel().getSelectedItem();

			BrokerBackOfficeContext brokerBackOfficeContext = this.getBackOfficeContext();

			// A holding type must be selected: switching on a null selection throws
			// NullPointerException.
			switch (holdingType)
			{
				case SPONSORED:
				case SPONSORED_WITH_NIL_HOLDINGS:
					// Both sponsored types share one query; the flag is true only for
					// SPONSORED_WITH_NIL_HOLDINGS, so plain SPONSORED passes false.
					brokerBackOfficeContext.findSponsoredHolding(accountId, HoldingType.SPONSORED_WITH_NIL_HOLDINGS == holdingType, false).to(new AbstractReceiver<List<BrokerSponsHoldingProxy>>()
					{
						@Override
						public void onSuccess(List<BrokerSponsHoldingProxy> response)
						{
							List<BrokerSponsHoldingRow> sponsHoldingRows = new ArrayList<BrokerSponsHoldingRow>();
							for (BrokerSponsHoldingProxy sponsHoldingProxy : response)
							{
								sponsHoldingRows.add(createSponsHoldingRow(sponsHoldingProxy));
							}
							// setAll replaces the whole table in one step, reSort reapplies the
							// table's current sort order to the new rows, and the total is then
							// recomputed for this type.
							getView().sponsHoldingsTableView.getItems().setAll(sponsHoldingRows);
							TableViewUtil.reSort(getView().sponsHoldingsTableView);
							getView().updateTotal(holdingType);
						}
					});
					break;
				case PORTFOLIO:
					brokerBackOfficeContext.findPortfolioHolding(accountId, false).to(new AbstractReceiver<List<BrokerPortfolioHoldingProxy>>()
					{
						@Override
						public void onSuccess(List<BrokerPortfolioHoldingProxy> response)
						{
							List<BrokerPortfolioHoldingRow> portfolioHoldingRows = new ArrayList<BrokerPortfolioHoldingRow>();
							for (BrokerPortfolioHoldingProxy holdingProxy : response)
							{
								portfolioHoldingRows.add(createPortfolioHoldingRow(holdingProxy));
							}
							getView().portfolioHoldingsView.porfHoldingsTableView.getItems().setAll(portfolioHoldingRows);
							TableViewUtil.reSort(getView().portfolioHoldingsView.porfHoldingsTableView);
							getView().updateTotal(holdingType);
						}
					});
					break;
			}

			// The finders above only attach receivers through to(...). This fire sends them,
			// drives the widget's progress indicator over the view, and returns the handle kept
			// for cancellation.
			this.requestHandle = brokerBackOfficeContext.fire(new AbstractReceiver<Void>(this.getWidgetProgress(), getView().asNode(), true)
			{
				@Override
				public void onSuccess(Void response)
				{
					if (completionCallback != null)
					{
						completionCallback.run();
					}
				}

			});
		}
	}

	private BrokerPortfolioHoldingRow createPortfolioHoldingRow(BrokerPortfolioHoldingProxy holdingProxy)
	{
		final BrokerPortfolioHoldingRow row = new BrokerPortfolioHoldingRow(holdingProxy);
		final Integer instrumentId = row.instrumentIdProperty().get();
		String exchangeCode = row.exchangeCodeProperty().get();
		// Portfolio rows get live prices only with an instrument id and exchange code "ASX".
		// Objects.equals accepts a null code: id 42 with "ASX" triggers a lookup, while id 42 with
		// a null code returns the row without prices.
		if (instrumentId != null && Objects.equals(exchangeCode, "ASX"))
		{
			// The lookup is asynchronous, so the row is returned at once and its price fills in
			// later. A null code proxy leaves the row unsubscribed; otherwise the subscription
			// handle is stored on the row and each update writes price data into it.
			this.clientInstrumentsService.findInstrumentCodeForHoldingMarketValue(instrumentId).fire(new AbstractReceiver<InstrumentCodeProxy>()
			{
				@Override
				public void onSuccess(InstrumentCodeProxy instrumentCodeProxy)
				{
					if (instrumentCodeProxy != null)
					{
						InstrumentCode instrumentCode = new InstrumentCode(InstrumentId.forId(instrumentId), instrumentCodeProxy.getExchangeMarket(), instrumentCodeProxy.getCurrencyCode());
						row.setInstrumentPriceDataSubscriptionHandle(instrumentPriceDataSubscriptionManager.subscribe(instrumentCode, (code, priceData) -> row.setInstrumentPriceData(priceData)));
					}
				}
			});
		}
		return row;
	}

	private BrokerSponsHoldingRow createSponsHoldingRow(BrokerSponsHoldingProxy holdingProxy)
	{
		final BrokerSponsHoldingRow row = new BrokerSponsHoldingRow(holdingProxy);
		final Integer instrumentId = row.instrumentIdProperty().get();
		// Unlike portfolio rows, sponsored rows need only an instrument id; the exchange is not
		// checked.
		if (instrumentId != null)
		{
			this.clientInstrumentsService.findInstrumentCodeForHoldingMarketValue(instrumentId).fire(new AbstractReceiver<InstrumentCodeProxy>()
			{
				@Override
				public void onSuccess(InstrumentCodeProxy instrumentCodeProxy)
				{
					if (instrumentCodeProxy != null)
					{
						InstrumentCode instrumentCode = new InstrumentCode(InstrumentId.forId(instrumentId), instrumentCodeProxy.getExchangeMarket(), instrumentCodeProxy.getCurrencyCode());
						row.setInstrumentPriceDataSubscriptionHandle(instrumentPriceDataSubscriptionManager.subscribe(instrumentCode, (code, priceData) -> row.setInstrumentPriceData(priceData)));
					}
				}
			});
		}
		return row;
	}

	private void clearData()
	{
		// Rows are disposed before the lists are cleared, because after clear this method can no
		// longer reach them.
		for (BrokerSponsHoldingRow brokerSponsHoldingRow : this.getView().sponsHoldingsTableView.getItems())
		{
			brokerSponsHoldingRow.dispose();
		}
		this.getView().sponsHoldingsTableView.getItems().clear();

		for (BrokerPortfolioHoldingRow portfolioHoldingRow : this.getView().portfolioHoldingsView.porfHoldingsTableView.getItems())
		{
			portfolioHoldingRow.dispose();
		}
		this.getView().portfolioHoldingsView.porfHoldingsTableView.getItems().clear();

	}

	public void buy(final String securityCode)
	{
		AccountIdProxy accountId = this.getAccountId();
		// The server-side account check runs first, then the local permission check inside the
		// receiver, and both must pass. The Boolean response is unboxed, so it must be non-null.
		backOfficeAccountContextProvider.get().isTradePermitted(accountId).fire(new AbstractReceiver<Boolean>()
		{
			@Override
			public void onSuccess(Boolean response)
			{
				if (response && SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_ACCESS_ORDER_ENTRY))
				{
					// The order pad always uses the ASX exchange; a buy leaves units unset for the
					// user to enter.
					orderPadPresenter.get().start(OrderPadParameters.newBuilder().instrument(Exchange.ASX, securityCode).account(getAccount()).side(SideTypeProxy.BUY).build(), getView().asNode());
				}
				else
				{
					eventBus.post(new ShowNotificationEvent("Trade permission denied."));
				}
			}
		});
	}

	public void sell(String securityCode, BigDecimal units)
	{
		AccountIdProxy accountId = this.getAccountId();
		backOfficeAccountContextProvider.get().isTradePermitted(accountId).fire(new AbstractReceiver<Boolean>()
		{
			@Override
			public void onSuccess(Boolean response)
			{
				if (response && SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_ACCESS_ORDER_ENTRY))
				{
					// A sell pre-fills the held units on the order pad.
					orderPadPresenter.get().start(OrderPadParameters.newBuilder().instrument(Exchange.ASX, securityCode).account(getAccount()).units(units).side(SideTypeProxy.SELL).build(), getView().asNode());
				}
				else
				{
					eventBus.post(new ShowNotificationEvent("Trade permission denied."));
				}
			}
		});
	}

	public void chessDetails(BrokerSponsHoldingProxy item)
	{
		// A null selection is ignored; otherwise the security code and HIN come from the selected
		// proxy.
		if (item != null)
		{
			chessDetailsPresenterProvider.get().start(getView().asNode(), this.getAccountId(), item.securityCodeProperty().get(), item.hinProperty().get());
		}
	}

	public void showPortfolioTxnDetail(BrokerPortfolioHoldingProxy item)
	{
		// Unlike chessDetails, this has no null check, so the item is passed to the factory as
		// given.
		presenterFactory.getPortfolioTransactionPresenter(item).start(getView().asNode());
	}

	public void onHoldingTypeChange(HoldingType holdingType)
	{
		// The argument is not read; the load takes the type from the combo's current selection.
		this.loadAccountHoldings(null);
	}

	public void onPortfolioPrint(HoldingType holdingType)
	{
		// With no account nothing happens. PORTFOLIO requests the portfolio report, and any other
		// type, including SPONSORED_WITH_NIL_HOLDINGS, requests the sponsored report.
		if(getAccountId() != null) {
			Request<byte[]> request;
			if(holdingType == HoldingType.PORTFOLIO) {
				request = clientContext.generatePortfolioHoldingsReport(getAccountId());
			} else {
				request = clientContext.generateSponsoredHoldingsReport(getAccountId());
			}
			request.fire(new AbstractReceiver<byte[]>() {
				@Override
				public void onSuccess(byte[] response) {
					PdfViewerPopup popup = pdfViewerPopupProvider.get();
					// The popup is owned by the window holding this view, so the view must still
					// be attached to a scene when the report arrives.
					popup.init((Stage)getView().asNode().getScene().getWindow());
					popup.showPdfFromByteArray("Holdings Report", response);
				}
			});
		}
	}
}
