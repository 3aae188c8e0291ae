/*
 * Drives a non-modal Delete Line dialog for one working order line. start(Order, MarketOrder,
 * Node) keeps both orders in fields and opens the dialog. It then asks the order pad cache for
 * account data asynchronously and fills the view from the order and the market order. deleteLine
 * reads the placer, placed time and order method back from the view and sends a working delete
 * request through the adviser trading context, keeping the buttons disabled until a result or
 * failure arrives. onStop tears down the market info helper and the view before the base class
 * stops.
 */
package au.com.bravitro.trademax.client.widget.orderpad.operator.working.deleteline;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.UserProxy;
import au.com.bravitro.trademax.client.domain.trading.AdviceBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.TradingResultProxy;
import au.com.bravitro.trademax.client.domain.types.OrderMethodTypeProxy;
import au.com.bravitro.trademax.client.inject.factories.MarketInfoHelperFactory;
import au.com.bravitro.trademax.client.orders.MarketOrder;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.service.AdviserTradingContext;
import au.com.bravitro.trademax.client.service.OrderPadContext;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.telemetry.Span;
import au.com.bravitro.trademax.client.widget.orderpad.shared.ButtonState;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadCache;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadData;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.FormatHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.OperatorComplianceHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.OrderHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.mktinfo.MarketInfoHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.mktinfo.MarketInfoWidget;
import au.com.bravitro.trademax.client.widget.orders.TradingResultHelper;

import com.dionglobal.trademax.shared.EntityId;
import com.dionglobal.trademax.shared.InvocationFailure;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Date;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.Node;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class OperatorWorkingDeleteLineOrderPadPresenter extends AbstractDialogFXPresenter<OperatorWorkingDeleteLineOrderPadView>
{
	/**
	 * Set by start(Order, MarketOrder, Node) and read by deleteLine for the order's versioned id;
	 * it is null until start runs.
	 */
	private Order order;
	/**
	 * The line being deleted. It supplies the side, units, price and expiry for display, and its
	 * entity id for the delete request.
	 */
	private MarketOrder marketOrder;

	private final OrderPadCache orderPadCache;
	private final Provider<AdviserTradingContext> adviserTradingContextProvider;
	private final TradingResultHelper tradingResultHelper;

	private final OrderHelper orderHelper;
	private final OperatorComplianceHelper complianceHelper;
	private final MarketInfoHelper marketInfoHelper;

	@Inject
	public OperatorWorkingDeleteLineOrderPadPresenter(final OperatorWorkingDeleteLineOrderPadView view, final SceneFactory sceneFactory,
			final OrderPadCache orderPadCache, final Provider<OrderPadContext> orderPadContextProvider,
			final Provider<AdviserTradingContext> adviserTradingContextProvider, final TradingResultHelper tradingResultHelper,
			final MarketInfoHelperFactory marketInfoHelperFactory)
	{
		super(view, sceneFactory);
		this.orderPadCache = orderPadCache;
		this.adviserTradingContextProvider = adviserTradingContextProvider;
		this.tradingResultHelper = tradingResultHelper;

		// OrderHelper and OperatorComplianceHelper each get this view and the order pad context
		// provider, so they fill the view's account, instrument and compliance fields themselves.
		this.orderHelper = new OrderHelper(view, orderPadContextProvider);

		this.complianceHelper = new OperatorComplianceHelper(view, orderPadContextProvider);

		MarketInfoWidget marketInfoWidget = view.getMarketInfoWidget();
		// The market info helper is bound to the view's own widget, and onStop destroys it.
		this.marketInfoHelper = marketInfoHelperFactory.getMarketInfoHelper(marketInfoWidget);
	}

	@Override
	protected void configureDialogStage(final Stage stage)
	{
		stage.setTitle("Delete Line");
		stage.setResizable(false);
	}

	@Override
	protected void viewDidShow()
	{
		this.getView().initFocus();
	}

	/**
	 * Both fields are assigned before the dialog starts, so deleteLine works on the same order and
	 * line that are shown.
	 */
	@Span
	public void start(final Order order, final MarketOrder marketOrder, final Node parentNode)
	{
		this.order = order;
		this.marketOrder = marketOrder;

		super.start(parentNode);

		// The order pad data loads asynchronously, so the compliance fields may be filled after
		// the rest of this method has run.
		this.configureData(order);

		final OperatorWorkingDeleteLineOrderPadView view = this.getView();

		final AccountProxy account = order.getAccountProxy();
		this.orderHelper.configureAccountDetails(account);
		// The compliance searches get a read-only wrapper around the account taken from the order.
		this.complianceHelper.configureSearches(new ReadOnlyObjectWrapper<AccountProxy>(account));

		this.orderHelper.configureInstrumentDetails(order);
		this.marketInfoHelper.configureMarketInfo(order);

		// The side comes from the market order, not from the order.
		this.configureSide(marketOrder.sideProperty().getValue());

		/* setup dropdown controls */
		view.getOrderDestination().setValue(order.destinationProperty().getValue());
		view.getExchangeMarket().setValue(order.exchangeMarketProperty().getValue());
		view.getCurrencyCode().setValue(order.currencyCodeProperty().getValue());
		view.getOrderType().setValue(order.orderTypeProperty().getValue());
		view.getValidity().setValue(order.timeValidityTypeProperty().getValue());

		view.getUnits().setText(FormatHelper.bigDecimalToString(marketOrder.unitsProperty().getValue()));
		view.getExpiryDate().dateValueProperty().set(marketOrder.expiryDateProperty().getValue());
		view.getPrice().setText(FormatHelper.bigDecimalToString(marketOrder.priceProperty().getValue()));
		// Both the placer and the operator instructions come from the order's current instruction,
		// so start expects the order to have one. The placer is written through the view's suggest
		// box.
		view.setPlacer(order.currentInstructionProperty().getValue().placerProperty().getValue());
		view.getOperatorInstructions().setText(order.currentInstructionProperty().getValue().operatorInstructionsProperty().getValue());
	}

	@Span
	@Override
	public void start(final Node parent)
	{
		super.start(parent);
	}

	@Override
	public void onStop()
	{
		this.marketInfoHelper.destroy();
		this.getView().destroy();
		super.onStop();
	}

	/**
	 * NONE leaves other windows usable while this dialog is open.
	 */
	protected Modality getDialogStageModality()
	{
		return Modality.NONE;
	}

	protected boolean isPseudoSingleton()
	{
		return true;
	}

	public void close()
	{
		this.dismiss();
	}

	public void deleteLine()
	{
		final OperatorWorkingDeleteLineOrderPadView view = this.getView();

		// getButtonState builds a new ButtonState on each call, so this single instance is kept
		// and restore undoes exactly this disable.
		final ButtonState buttonState = view.getButtonState(); // final for inner class
		buttonState.disable();

		// Handed to the trading result helper together with the success handler; it re-enables the
		// delete and close buttons.
		final Runnable finallyHandler = new Runnable()
		{
			@Override
			public void run()
			{
				buttonState.restore();
			}
		};

		final Runnable successHandler = new Runnable()
		{
			@Override
			public void run()
			{
				OperatorWorkingDeleteLineOrderPadPresenter.this.dismiss();
			}
		};

		// Taken-by, operator instruction and advice bean are sent as null. Only the placer, placed
		// time and order method are read from the view.
		final EntityId<UserProxy> takenById = null;
		final String placer = FormatHelper.nullIfEmpty(view.getPlacer().getText());

		final Date placedTimestamp = view.getPlacedDateTime().getDateValue();
		final String opInstruction = null;
		final OrderMethodTypeProxy orderMethod = view.getOrderMethod().getValue();
		final AdviceBeanProxy adviceBean = null;

		// The request carries the order's versioned id and the market order's entity id, and its
		// receiver is attached to the view's node.
		this.adviserTradingContextProvider.get()
				.workingDeleteOrderLine(this.order.getVersionedEntityId(), takenById, placer, this.marketOrder.getEntityId(), adviceBean,
						placedTimestamp, opInstruction, orderMethod).fire(
						new AbstractReceiver<TradingResultProxy>(this.getView().asNode())
						{
							@Override
							public void onSuccess(final TradingResultProxy response)
							{
								// The result helper receives both the dismissing success handler
								// and the button-restoring finally handler, in adviser mode.
								OperatorWorkingDeleteLineOrderPadPresenter.this.tradingResultHelper.handleInstructionExecuteResult(
										OperatorWorkingDeleteLineOrderPadPresenter.this.getView().asNode(), response, successHandler, finallyHandler,
										TradingResultHelper.Mode.ADVISER);
							}

							@Override
							public void onFailure(final InvocationFailure failure)
							{
								// The base receiver's failure handling runs first, and then the
								// buttons disabled above are restored.
								super.onFailure(failure);
								buttonState.restore();
							}
						});
	}

	private void configureSide(final Order.SideType side)
	{
		// Only BUY and SELL select a radio button; any other side leaves both unselected. A
		// selection fires the view's listeners, which restyle the pad.
		switch (side)
		{
			case BUY:
				this.getView().getBuyCheck().setSelected(true);
				break;
			case SELL:
				this.getView().getSellCheck().setSelected(true);
				break;
			default:
				break;
		}
	}

	private void configureData(final Order order)
	{
		// The account id keys the cache lookup. No failure handler is overridden here, so failures
		// go to AbstractReceiver's default handling.
		this.orderPadCache.loadData(order.getAccountIdProxy(), new AbstractReceiver<OrderPadData>()
		{
			@Override
			public void onSuccess(final OrderPadData response)
			{
				OperatorWorkingDeleteLineOrderPadPresenter.this.complianceHelper.configureData(response, order);
			}
		});
	}
}
