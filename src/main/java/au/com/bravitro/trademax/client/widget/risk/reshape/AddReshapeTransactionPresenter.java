/*
 * Runs a non-modal dialog that builds a reshape option position from an ASX option or warrant the
 * user picks, a buy or sell side and a unit count. Picking an instrument subscribes to it through
 * a single SubscriptionWrapper, and the subscription callback stores the chosen Instrument in
 * selectedInstrument. On submit, the input is checked, server option price data is fetched
 * asynchronously, and a new ReshapeTransactionProxy is filled from both sources and passed to the
 * callback. The stopped flag blocks new subscriptions once the dialog has stopped.
 */
package au.com.bravitro.trademax.client.widget.risk.reshape;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.risk.OptionPriceDataProxy;
import au.com.bravitro.trademax.client.domain.risk.ReshapeTransactionProxy;
import au.com.bravitro.trademax.client.domain.trading.Exchange;
import au.com.bravitro.trademax.client.domain.types.InstrumentType;
import au.com.bravitro.trademax.client.domain.types.OptionStyleProxy;
import au.com.bravitro.trademax.client.domain.types.OptionTypeProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.Market;
import au.com.bravitro.trademax.client.marketdata.data.MarketIdentifier;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.search.InstrumentSearch;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.service.RiskContext;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionWrapper;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;

import com.dionglobal.trademax.mdp.protocol.DTOptionStyle;
import com.dionglobal.trademax.mdp.protocol.DTOptionType;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import javafx.scene.Node;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.annotation.Nullable;

/**
 *  New transaction entry presenter.
 */
public class AddReshapeTransactionPresenter extends AbstractDialogFXPresenter<AddReshapeTransactionView> {

    /**
     * One wrapper serves every instrument change; each change unsubscribes before subscribing
     * again, so at most one instrument subscription is held.
     */
    private final SubscriptionWrapper<InstrumentId, Instrument> instrumentSubscription;
    private final Provider<ClientContext> clientContextProvider;
    private final Provider<RiskContext> riskContextProvider;
    private final MarketData marketData;

    private final TransactionEnteredCallback callback;

    /**
     * Set in onStop so a late instrument change cannot open a new subscription after the dialog
     * has closed.
     */
    private boolean stopped = false;
    /**
     * Filled only by the subscription callback and read by onSubmit; it is null until the first
     * callback arrives.
     */
    private Instrument selectedInstrument;

    /**
     * Nullable; when present, start pre-fills the instrument, side and units from it.
     */
    private final ReshapeTransactionProxy initialTransaction;

    /**
     * Constructor.
     *
     * @param view                        the view
     * @param sceneFactory                the scene factory
     * @param instrumentSubscriptionManager instrumentSubscriptionManager
     * @param marketData                  the market data
     * @param callback                    the transaction entered callback
     * @param clientContextProvider       the clientContextProvider
     * @param riskContextProvider         the riskContextProvider
     */
    @Inject
    public AddReshapeTransactionPresenter(AddReshapeTransactionView view,
                                          SceneFactory sceneFactory,
                                          InstrumentSubscriptionManager instrumentSubscriptionManager,
                                          Provider<ClientContext> clientContextProvider,
                                          Provider<RiskContext> riskContextProvider,
                                          MarketData marketData,
                                          @Assisted @Nullable ReshapeTransactionProxy transaction,
                                          @Assisted TransactionEnteredCallback callback) {
        super(view, sceneFactory);
        this.clientContextProvider = clientContextProvider;
        this.riskContextProvider = riskContextProvider;
        this.marketData = marketData;
        this.callback = callback;

        this.instrumentSubscription = new SubscriptionWrapper<InstrumentId, Instrument>(instrumentSubscriptionManager);
        this.initialTransaction = transaction;
    }

    @Override
    protected void configureDialogStage(Stage stage) {
        stage.setTitle("Reshape");
        stage.setResizable(false);
    }

    @Override
    protected void viewDidShow() {
        getView().initFocus();
    }

    /**
     * Calls the basic start first, so the side and units set here override the defaults or
     * initialTransaction values applied there. A side that is neither BUY nor SELL leaves both
     * boxes unchecked, and submit will then refuse.
     */
    public void start(Node parent, SideTypeProxy side, InstrumentSearchResultProxy instrument,
                      BigDecimal size) {
        start(parent);
        getView().getBuyCheck().setSelected(side == SideTypeProxy.BUY);
        getView().getSellCheck().setSelected(side == SideTypeProxy.SELL);

        getView().getUnits().setText(Formats.units(size));

        getView().setInstrument(instrument);
    }

    @Override
    public void start(Node parent) {
        super.start(parent);

        configureSearches();

        // fullNetQuantity is unboxed to an int here, so it must be non-null whenever an initial
        // transaction is given.
        if (this.initialTransaction != null) {
            onInstrumentChanged(InstrumentId.forId(initialTransaction.instrumentIdProperty().getValue()), true);

            Integer quantity = initialTransaction.fullNetQuantityProperty().getValue();

            // The sign gives the side and the magnitude gives the units; for example, -500 selects
            // Sell and shows 500, while 0 selects Buy.
            getView().getSellCheck().setSelected(quantity < 0);
            getView().getBuyCheck().setSelected(quantity >= 0);
            getView().getUnits().setText(String.valueOf(Math.abs(quantity)));
            getView().getUnits().requestFocus();
            getView().getUnits().selectAll();
        } else {
            getView().getBuyCheck().setSelected(true);
        }
    }

    @Override
    public void onStop() {
        // Unsubscribes before setting stopped; after that, doSafeSubscribe ignores any further
        // requests.
        super.onStop();
        unsubscribe();
        stopped = true;
    }

    private void unsubscribe() {
        instrumentSubscription.unsubscribe();
    }

    /**
     * Skips the subscribe entirely once stopped, so a change arriving after onStop leaves nothing
     * subscribed.
     */
    private void doSafeSubscribe(InstrumentId instrumentId, Subscriber<InstrumentId, Instrument> subscriber) {
        if (!stopped) {
            instrumentSubscription.subscribe(instrumentId, subscriber);
        }
    }

    /**
     * NONE lets the dialog stay open without blocking other windows.
     */
    protected Modality getDialogStageModality() {
        return Modality.NONE;
    }

    protected boolean isPseudoSingleton() {
        return true;
    }

    /**
     * Called when the instrument changes
     *
     * @param instrumentId      the instruments id
     * @param updateSuggestBox  whether or not to update the suggest box
     */
    public void onInstrumentChanged(InstrumentId instrumentId, final boolean updateSuggestBox) {
        // Drops the previous subscription first. selectedInstrument keeps its old value until the
        // new subscription reports back, and it is cleared at once only when the id is null.
        unsubscribe();
        if (instrumentId != null) {
            doSafeSubscribe(instrumentId, new Subscriber<InstrumentId, Instrument>() {
                @Override
                public void subscribed(InstrumentId id, final Instrument instrument) {
                    selectedInstrument = instrument;

                    getView().configureInstrument(instrument);

                    // When the change came from the suggest box itself, the box is not rewritten;
                    // the true flag is used only when filling from initialTransaction.
                    if (updateSuggestBox) {
                        getView().setInstrument(instrument);
                    }
                }
            });
        } else {
            selectedInstrument = null;
        }
    }



    /**
     * Perform cancel.
     */
    public void cancel() {
        dismiss();
    }

    private void configureSearches() {
        getView().setInstrumentSearches(getInstrumentSearches());
    }


    /**
     * Limits the search to ASX-listed options and warrants without combinations, offered as a
     * single "Instruments" category.
     */
    private List<SuggestBoxSearchCategory<InstrumentSearchResultProxy>> getInstrumentSearches() {
        InstrumentSearch instrumentSearch = new InstrumentSearch(clientContextProvider);
        instrumentSearch.setIncludeCombinations(false);
        instrumentSearch.setInstrumentTypes(EnumSet.of(InstrumentType.OPTION, InstrumentType.WARRANT));
        instrumentSearch.setListingExchanges(Collections.singleton(Exchange.ASX));

        return Collections.singletonList(
                new SuggestBoxSearchCategory<InstrumentSearchResultProxy>("Instruments", instrumentSearch, 25)
        );
    }


    /**
     * Enter the transaction.
     */
    public void onSubmit() {
        // Checks every input before returning, so the instrument and units errors can both show at
        // once; a missing side fails with no message.
        boolean valid = true;

        getView().getInstrumentError().clear();
        if (selectedInstrument == null) {
            getView().getInstrumentError().showError("Select an instrument");
            valid = false;
        }

        if (!getView().getSellCheck().isSelected() && !getView().getBuyCheck().isSelected()) {
            valid = false;
        }

        getView().getUnitsError().clear();
        int units = 0;

        try {
            // Text such as "abc" or an empty field fails the parse, and "0" or "-3" fails the
            // range check; both show the same units error.
            units = Integer.parseInt(getView().getUnits().getText());
            if (units < 1) {
                getView().getUnitsError().showError("Enter a valid positive number of units");
                valid = false;
            }
        } catch (NumberFormatException e) {
            getView().getUnitsError().showError("Enter a valid positive number of units");
            valid = false;
        }
        if (!valid) {
            return;
        }
        // The sign carries the side from here on; for example, Sell with 250 units gives -250.
        if (getView().getSellCheck().isSelected()) {
            units *= -1;
        }

        final int finalUnits = units;

        // Disabled while the price request runs, to stop repeat submits; it is re-enabled only
        // inside onSuccess.
        getView().setSubmitButtonDisabled(true);

        // Runs asynchronously. The callback uses the instrument selected when submit was pressed.
        final Instrument submittedInstrument = selectedInstrument;
        riskContextProvider.get().getOptionPriceDataFromCurrentParameters(submittedInstrument.getInstrumentId().getId())
                .fire(new AbstractReceiver<OptionPriceDataProxy>() {
                    @Override
                    public void onSuccess(OptionPriceDataProxy optionPriceData) {
                        Instrument selectedInstrument = submittedInstrument;

                        String securityCode = selectedInstrument.getSecurityCode();
                        // Toress is set when the security code is longer than two characters and
                        // its third character is '8'.
                        boolean isToress = securityCode.length()>2 && securityCode.charAt(2) == '8';

                        Market market = marketData.getMarkets().get(selectedInstrument.getMarketId());
                        // A market id missing from the market map counts as not an index.
                        boolean isIndex = (market != null && market.getMarketIdentifier() == MarketIdentifier.INDEX);

                        // create transaction without id
                        ReshapeTransactionProxy newPosition = EntityProxy.createProxy(ReshapeTransactionProxy.class);

                        newPosition.exerciseStyleProperty().setValue(
                                (selectedInstrument.getOptionStyle() == DTOptionStyle.AMERICAN) ?
                                        OptionStyleProxy.AMERICAN : OptionStyleProxy.EUROPEAN);
                        newPosition.optionTypeProperty().setValue(
                                (selectedInstrument.getOptionType() == DTOptionType.CALL) ?
                                        OptionTypeProxy.CALL : OptionTypeProxy.PUT);

                        // Uses compareTo so a strike of 1.00 still equals one; the result is
                        // stored as futureProperty below.
                        boolean isLepo = (newPosition.exerciseStyleProperty().getValue() == OptionStyleProxy.EUROPEAN &&
                                newPosition.optionTypeProperty().getValue() == OptionTypeProxy.CALL &&
                                BigDecimal.ONE.compareTo(selectedInstrument.getStrikePrice()) == 0);

                        BigDecimal strike;

                        // Only non-index strikes are rescaled; for example, 1250 becomes 12.50
                        // after moving the point two places left, while an index strike is kept as
                        // received.
                        if (!isIndex) {
                            strike = selectedInstrument.getStrikePrice().movePointLeft(2);
                        } else {
                            strike = selectedInstrument.getStrikePrice();
                        }

                        BigDecimal delta = optionPriceData.deltaProperty().getValue();

                        BigDecimal netDelta = null;
                        if (delta != null) {
                            // Net delta is the per-unit delta times the signed units; for example,
                            // 0.45 times -250 gives -112.50. A missing delta leaves net delta null
                            // rather than zero.
                            netDelta = delta.multiply(BigDecimal.valueOf(finalUnits));
                        }

                        newPosition.instrumentIdProperty().setValue(selectedInstrument.getInstrumentId().getId());
                        newPosition.securityCodeProperty().setValue(selectedInstrument.getSecurityCode());
                        newPosition.descriptionProperty().setValue(selectedInstrument.getDescription());
                        newPosition.netDeltaProperty().setValue(netDelta);

                        // basis price data for options from server
                        newPosition.basisPriceProperty().setValue(
                                optionPriceData.basisPriceProperty().getValue());
                        newPosition.underlyingCodeProperty().setValue(
                                optionPriceData.underlyingCodeProperty().getValue());
                        newPosition.underlyingPriceProperty().setValue(
                                optionPriceData.underlyingPriceProperty().getValue());

                        // Stores the signed units, so the side is encoded only by the sign of
                        // fullNetQuantity.
                        newPosition.fullNetQuantityProperty().setValue(finalUnits);
                        newPosition.strikePriceProperty().setValue(strike);
                        newPosition.expiryProperty().setValue(selectedInstrument.getExpiryDate());
                        newPosition.otcProperty().setValue(false);

                        newPosition.toressProperty().setValue(isToress);
                        newPosition.contractMultiplierProperty().setValue(selectedInstrument.getContractSize());
                        newPosition.futureProperty().setValue(isLepo);

                        // The dialog is dismissed and the button re-enabled before the callback
                        // receives the new position, which has no id set.
                        dismiss();
                        getView().setSubmitButtonDisabled(false);
                        callback.onTransactionEntered(newPosition);
                    }
                });

    }

    /**
     * Receives each position the dialog builds; it is called once per successful submit.
     */
    public interface TransactionEnteredCallback {
        public void onTransactionEntered(ReshapeTransactionProxy transaction);
    }
}
