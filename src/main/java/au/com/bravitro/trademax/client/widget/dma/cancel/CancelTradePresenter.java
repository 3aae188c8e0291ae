/*
 * Drives the "Cancel Trade" dialog for one side of an existing deal. start subscribes to the
 * instrument and opens and fills the dialog only when the subscription delivers the loaded
 * instrument. onStop releases that subscription. cancelTrade builds order legs for the side and
 * instrument, disables the dialog buttons and sends a cancel request through the direct market
 * access context. It shows the response as a notification, closes the dialog only on success and
 * restores the buttons when the request completes. deal, side and instrument are set only inside
 * the subscription callback, so configureView and cancelTrade depend on it having run.
 */
package au.com.bravitro.trademax.client.widget.dma.cancel;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.trading.DirectMarketInstructionResultProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderLegProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.Deal;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.notifications.NotificationManager;
import au.com.bravitro.trademax.client.service.DirectMarketAccessContext;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;
import au.com.bravitro.trademax.client.widget.orderpad.shared.ButtonState;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.List;

import javafx.scene.Node;
import javafx.stage.Stage;

public class CancelTradePresenter extends AbstractDialogFXPresenter<CancelTradeView>
{
    private final Provider<DirectMarketAccessContext> directMarketAccessContextProvider;

    private final NotificationManager notificationManager;

    private final InstrumentSubscriptionManager instrumentSubscriptionManager;

    /**
     * Null until the subscription callback in start has run.
     */
    private Deal deal;
    private SideTypeProxy side;

    private Instrument instrument;

    /**
     * Kept so onStop can unsubscribe. It is null before start and after onStop.
     */
    private SubscriptionHandle instrumentSubscriptionHandle;

    @Inject
    public CancelTradePresenter(
        CancelTradeView view,
        SceneFactory sceneFactory,
        Provider<DirectMarketAccessContext> directMarketAccessContextProvider,
        NotificationManager notificationManager,
        InstrumentSubscriptionManager instrumentSubscriptionManager
    )
    {
        super(view, sceneFactory);
        this.directMarketAccessContextProvider = directMarketAccessContextProvider;
        this.notificationManager = notificationManager;
        this.instrumentSubscriptionManager = instrumentSubscriptionManager;
    }

    @Override
    protected void configureDialogStage(Stage stage)
    {
        stage.setTitle("Cancel Trade");
    }

    @Override
    protected void viewDidShow()
    {
        // Initial focus goes to the cancel-trade button once the dialog is visible.
        getView().initFocus();
    }

    public void start(Node parent, final InstrumentId instrumentid, Deal deal,
        SideTypeProxy side)
    {
        // The dialog is shown once the instrument has been loaded by the subscription.
        instrumentSubscriptionHandle =
            instrumentSubscriptionManager.subscribe(instrumentid,
                (loadedId, loadedInstrument) ->
                {
                    // Everything in this callback runs each time it is invoked. The fields must be
                    // assigned before configureView, which reads all three.
                    super.start(parent);

                    this.deal = deal;
                    this.side = side;
                    this.instrument = loadedInstrument;

                    configureView();
                }
            );
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The null check and reset make onStop harmless if it runs before start or more than once.
        if (instrumentSubscriptionHandle != null)
        {
            instrumentSubscriptionHandle.unsubscribe();
            instrumentSubscriptionHandle = null;
        }
    }

    private void configureView()
    {
        CancelTradeView view = getView();

        // Any side other than BUY, including null, fills the sell order number and cross reference
        // and selects the sell button.
        if (SideTypeProxy.BUY == side)
        {
            view.getBuyCheck().setSelected(true);
            view.getOrderNumber().setText(deal.getBuyOrderNumber());
            view.getCrossReference().setText(deal.buyCrossReferenceProperty().getValue());
        }
        else
        {
            view.getSellCheck().setSelected(true);
            view.getOrderNumber().setText(deal.getSellOrderNumber());
            view.getCrossReference().setText(deal.sellCrossReferenceProperty().getValue());
        }

        view.getInstrumentId().setText(instrument.getSecurityAndExchangeCode());

        // The cast forces the String.valueOf(Object) overload. A null slip number is shown as the
        // text null.
        view.getTradeSlipNumber().setText(String.valueOf((Object) deal.tradeSlipNumberProperty().get()));
        view.getTradeDate().setText(Formats.ddMMyyyy(deal.dateProperty().getValue()));
        view.getUnits().setText(Formats.units(deal.quantityProperty().getValue()));
        view.getPrice().setText(Formats.currency(deal.priceProperty().getValue()));
    }

    public void close()
    {
        dismiss();
    }

    public void cancelTrade()
    {
        // The legs describe a single order for the stored side and loaded instrument, which the
        // cancel request below needs.
        List<OrderLegProxy> legs = MarketData.createLegsForSingleOrder(side, instrument);

        // The view returns a new ButtonState on each call, so this one instance is kept for
        // restore to undo the same disable.
        final ButtonState buttonState = getView().getButtonState();
        buttonState.disable();

        directMarketAccessContextProvider.get().cancelTrade(side, legs, deal.getInstance(), deal.tradeSlipNumberProperty().get()).fire(
            new AbstractReceiver<DirectMarketInstructionResultProxy>()
            {
                @Override
                public void onSuccess(DirectMarketInstructionResultProxy response)
                {
                    // A notification with the response text is shown whether or not the cancel
                    // succeeded.
                    notificationManager.showTradeNotification("Cancel Trade", response.responseProperty().get(), null);

                    if (response.successProperty().get())
                    {
                        // The dialog closes only when the response reports success. On failure it
                        // stays open and the buttons are restored, so the user can try again.
                        CancelTradePresenter.this.dismiss();
                    }
                }

                @Override
                public void onComplete()
                {
                    super.onComplete();
                    // Runs after the base completion handling and re-enables the buttons that were
                    // disabled before the request.
                    buttonState.restore();
                }
            }
        );
    }
}
