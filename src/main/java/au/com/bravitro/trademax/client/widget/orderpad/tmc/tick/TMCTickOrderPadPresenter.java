/*
 * Shows a dialog that ticks an existing order up or down, with its fields filled from that order.
 * start records the direction and the order and opens the dialog. It then begins an asynchronous
 * cache load for advice and compliance data and fills in the account, instrument, price, units,
 * legs and settlement fields. tickOrder checks the advice and disables the buttons while the
 * request is in flight. It collects the user's inputs and fires either tickOrderUp or
 * tickOrderDown. On success the result helper dismisses the dialog; on failure the buttons are
 * restored.
 */
package au.com.bravitro.trademax.client.widget.orderpad.tmc.tick;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.UserProxy;
import au.com.bravitro.trademax.client.domain.trading.AdviceBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderSettlementDetailsProxy;
import au.com.bravitro.trademax.client.domain.trading.TradingResultProxy;
import au.com.bravitro.trademax.client.domain.types.OrderMethodTypeProxy;
import au.com.bravitro.trademax.client.orders.MarketOrder;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.service.AdviserTradingContext;
import au.com.bravitro.trademax.client.service.OrderPadContext;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.widget.orderpad.shared.ButtonState;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadCache;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadData;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.AdviceHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.ComplianceHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.FormatHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.OrderHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.SettlementHelper;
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

public class TMCTickOrderPadPresenter extends AbstractDialogFXPresenter<TMCTickOrderPadView>
{
  private final OrderPadCache orderPadCache;
  private final Provider<AdviserTradingContext> adviserTradingContextProvider;
  private final TradingResultHelper tradingResultHelper;

  // Helpers
  private final OrderHelper orderHelper;
  private final AdviceHelper adviceHelper;
  private final SettlementHelper settlementHelper;
  private final ComplianceHelper complianceHelper;

  /**
   * Set in start and read in three places: the stage title, the button text and the choice between
   * the up and down requests in tickOrder.
   */
  private boolean tickUp;
  /**
   * The order being ticked, set in start; tickOrder sends its versioned entity id with the
   * request.
   */
  private Order order;
  /**
   * Stamped at the end of start and passed to createOrderAdvice when the tick is submitted.
   */
  private Date startTime;

  @Inject
  public TMCTickOrderPadPresenter( TMCTickOrderPadView view, SceneFactory sceneFactory, OrderPadCache orderPadCache, Provider<OrderPadContext> orderPadContextProvider,
                                   Provider<AdviserTradingContext> adviserTradingContextProvider, TradingResultHelper tradingResultHelper )
  {
    super( view, sceneFactory );
    this.orderPadCache = orderPadCache;
    this.adviserTradingContextProvider = adviserTradingContextProvider;
    this.tradingResultHelper = tradingResultHelper;

    // Each helper is built around a widget of this view, and the order and compliance helpers
    // share the same context provider.
    orderHelper = new OrderHelper( view, orderPadContextProvider );
    adviceHelper = new AdviceHelper( view.getAdviceWidget(), false );
    settlementHelper = new SettlementHelper( view.getSettlementWidget() );
    complianceHelper = new ComplianceHelper( view, orderPadContextProvider );
  }

  //--------------------------------------------------------------------------------------------------------------------
  // AbstractDialogFXPresenter
  // ----------------------------------------------------------------------------------------------------------------

  @Override
  protected void configureDialogStage( Stage stage )
  {
    // Reads tickUp, so the title matches the button text that start sets.
    stage.setTitle( tickUp ? "Tick Order Up" : "Tick Order Down" );
    stage.setResizable( false );
  }

  @Override
  protected void viewDidShow()
  {
    getView().initFocus();
  }

  //--------------------------------------------------------------------------------------------------------------------
  // TMCTickOrderPadPresenter
  // ----------------------------------------------------------------------------------------------------------------

  public void start( Order order, boolean tickUp, Node parent )
  {
    // Assigned before super.start, since configureDialogStage reads tickUp to build the title.
    this.tickUp = tickUp;
    this.order = order;
    super.start( parent );
    // Asynchronous: the advice and compliance data may arrive after the fields below are already
    // filled.
    configureData( order );
    TMCTickOrderPadView view = getView();

    view.getTickOrderButton().setText( tickUp ? "Tick Order Up" : "Tick Order Down" );

    AccountProxy account = order.getAccountProxy();
    orderHelper.configureAccountDetails( account );
    // The account is fixed for this order, so it is wrapped in a read-only property for the
    // compliance searches.
    complianceHelper.configureSearches( new ReadOnlyObjectWrapper<>( account ) );
    orderHelper.configureInstrumentDetails( order );
    setTransactionType( order.transactionTypeProperty().getValue() );
    configurePrice( order );
    view.getOrderType().setValue( order.orderTypeProperty().getValue() );
    view.getUnits().setText( FormatHelper.bigDecimalToString( order.unitsProperty().getValue() ) );
    view.getValidity().setValue( order.timeValidityTypeProperty().getValue() );
    // The legs view gets the transaction type and order price together with the legs list.
    view.setOrderLegs( order.legsProperty(), order.transactionTypeProperty().getValue(), order.priceProperty().getValue() );
    view.setInstrumentId( order.getInstrumentId() );
    settlementHelper.setOrderRegistrationDetails( order );
    // Shifted to server time by TimeProviderAspect
    startTime = new Date();
  }

  @Override
  public void onStop()
  {
    // The view is torn down before the base class stop logic runs.
    getView().destroy();
    super.onStop();
  }

  protected Modality getDialogStageModality()
  {
    return Modality.NONE;
  }

  protected boolean isPseudoSingleton()
  {
    return true;
  }

  public void cancel()
  {
    dismiss();
  }

  public void tickOrder()
  {
    // Invalid advice returns at once, before the buttons are disabled, so nothing needs restoring.
    if ( !adviceHelper.isValid() )
    {
      return;
    }

    TMCTickOrderPadView view = getView();

    final ButtonState buttonState = view.getButtonState();
    // Stays disabled until the server replies; the finally handler or onFailure then calls
    // restore.
    buttonState.disable();

    // Passed to the result helper along with successHandler, so the buttons come back once the
    // trading result has been handled.
    Runnable finallyHandler = new Runnable()
    {
      @Override
      public void run()
      {
        buttonState.restore();
      }
    };

    Runnable successHandler = new Runnable()
    {
      @Override
      public void run()
      {
        dismiss();
      }
    };

    // Null when no taken-by user is selected, and that null is sent in the request.
    EntityId takenById;
    UserProxy takenBy = view.getTakenBy();
    if ( takenBy != null )
    {
      takenById = takenBy.entityId();
    }
    else
    {
      takenById = null;
    }

    // Empty placer and instruction text is sent as null rather than as an empty string.
    String placer = FormatHelper.nullIfEmpty( view.getPlacer().getText() );
    Date placedTimestamp = view.getPlacedDateTime().getDateValue();
    String opInstruction = FormatHelper.nullIfEmpty( view.getOpInstruction().getText() );
    OrderMethodTypeProxy orderMethod = view.getOrderMethod().getValue();
    AdviceBeanProxy advice = adviceHelper.createOrderAdvice( startTime );

    // A context is fetched from the provider each time a tick is submitted.
    AdviserTradingContext adviserTradingContext = adviserTradingContextProvider.get();
    OrderSettlementDetailsProxy orderRegistrationDetails = settlementHelper.getOrderRegistrationDetails();
    Request request; 
    // Both branches pass the same arguments and differ only in which context method they call.
    if ( tickUp ) {
      request = adviserTradingContext.tickOrderUp(
          order.getVersionedEntityId(), takenById, placer,
          advice, placedTimestamp, opInstruction,
          orderMethod, orderRegistrationDetails );
    } else {
      request = adviserTradingContext.tickOrderDown(
          order.getVersionedEntityId(), takenById, placer, advice, placedTimestamp,
          opInstruction, orderMethod, orderRegistrationDetails );
    }
    // The receiver is tied to the view's node, and that same node is given to the result helper.
    request.fire( new AbstractReceiver<TradingResultProxy>( getView().asNode() )
    {
      @Override
      public void onSuccess( TradingResultProxy response )
      {
        tradingResultHelper.handleInstructionExecuteResult( getView().asNode(), response, successHandler, finallyHandler, TradingResultHelper.Mode.ADVISER );
      }

      @Override
      public void onFailure( InvocationFailure failure )
      {
        // The base receiver handles the failure first. The result helper never runs on this path,
        // so the buttons are restored here.
        super.onFailure( failure );
        buttonState.restore();
      }
    } );
  }

  //--------------------------------------------------------------------------------------------------------------------
  // Implementation methods
  // ----------------------------------------------------------------------------------------------------------------

  private void configurePrice( Order order )
  {
    TMCTickOrderPadView view = getView();

    // Example: an order whose type cannot carry a limit price, with market orders [off-market,
    // on-market at 1.25], shows 1.25. If none of them is on market, the price field is blank.
    if ( !order.orderTypeProperty().getValue().canHaveLimitPrice() )
    {
      // Can't show price so show the price of the first on-market order
      boolean found = false;
      for ( MarketOrder marketOrder : order.marketOrdersProperty() )
      {
        if ( marketOrder.isOnMarket() )
        {
          view.getPrice().setText( FormatHelper.bigDecimalToString( marketOrder.priceProperty().getValue() ) );
          found = true;
          break;
        }
      }

      if ( !found )
      {
        view.getPrice().setText( "" );
      }
    }
    else
    {
      view.getPrice().setText( FormatHelper.bigDecimalToString( order.priceProperty().getValue() ) );
    }
  }

  private void setTransactionType( Order.TransactionType transactionType )
  {
    // Only CREDIT and DEBIT select a check box; any other transaction type leaves both boxes
    // unchanged.
    switch ( transactionType )
    {
      case CREDIT:
        getView().getCreditCheck().setSelected( true );
        break;
      case DEBIT:
        getView().getDebitCheck().setSelected( true );
        break;
    }
  }

  private void configureData( final Order order )
  {
    // Loads the pad data for the order's account. On success it feeds the advice helper and then
    // the compliance helper. No onFailure override is given, so failures fall to the base
    // receiver.
    orderPadCache.loadData( order.getAccountIdProxy(), new AbstractReceiver<OrderPadData>()
    {
      @Override
      public void onSuccess( OrderPadData response )
      {
        adviceHelper.configureData( response );
        complianceHelper.configureData( response, order );
      }
    } );
  }

}
