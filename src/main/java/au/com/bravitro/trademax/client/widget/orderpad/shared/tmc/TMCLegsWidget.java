/*
 * Builds the legs of a multi-leg combination order: the user picks an instrument by search or
 * drag-and-drop, sets side, position, ratio and price, and adds it as a row in the legs table.
 * Each row holds its own live price-data subscription. Every change to the table or to a leg price
 * recomputes the nett price and which of credit or debit may be chosen. The owner must call
 * setUnits, setNettPrice and setManualPriceOverride and then init before legs are added, because
 * those fields and the subscription managers are used from then on. The finished legs are sent to
 * the trading service to quote or create a combination.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared.tmc;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.CreateCombinationRequestProxy;
import au.com.bravitro.trademax.client.domain.trading.CreateCombinationResponseProxy;
import au.com.bravitro.trademax.client.domain.trading.Exchange;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.trading.OrderLegProxy;
import au.com.bravitro.trademax.client.domain.trading.TransactionTypeProxy;
import au.com.bravitro.trademax.client.domain.types.PositionTypeProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.drag.DragUtil;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;
import au.com.bravitro.trademax.client.marketdata.data.Position;
import au.com.bravitro.trademax.client.marketdata.data.Side;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentPriceDataSubscriptionManager;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.OrderLeg;
import au.com.bravitro.trademax.client.search.InstrumentSearch;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.settings.ClientSettings;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.StyleClassUtils;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.support.validation.ErrorInfoPopup;
import au.com.bravitro.trademax.client.trading.ClientTradingService;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.orderpad.shared.PriceSpinner;
import au.com.bravitro.trademax.client.widget.orderpad.shared.mktinfo.InstrumentSearchResultToInstrumentIdBinding;
import au.com.bravitro.trademax.client.widget.orderpad.shared.mktinfo.MarketInfoHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.mktinfo.MarketInfoWidget;
import au.com.bravitro.trademax.client.widget.orderpad.shared.tmc.legs.LegRow;
import au.com.bravitro.trademax.client.widget.orderpad.shared.tmc.legs.TMCLegsTable;

import com.dionglobal.trademax.common.ref.Reference;
import com.dionglobal.trademax.common.util.BigDecimalUtils;
import com.google.common.base.Strings;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.input.DragEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * A VBox whose child controls come from FXML. The mode decides which inputs and buttons can be
 * used, and destroy must be called to release every subscription the widget opened.
 */
public class TMCLegsWidget extends VBox {

    // The software should support a maximum of 4 legs
    private static final Logger logger = Logger.getLogger(TMCLegsWidget.class.getName());
    private static final int MAX_LEGS = 4;
    /**
     * Used only by updatePayReceiveButtonState. Both credit and debit stay disabled unless the
     * table holds between MIN_LEGS and MAX_LEGS rows; the button enabling in
     * updateItemSizeButtonState checks against a literal 2 instead.
     */
    private static final int MIN_LEGS = 2;

    @FXML
    private MarketInfoWidget marketInfoWidget;
    @FXML
    private TextField legId;
    @FXML
    private TextField legRatio;
    @FXML
    private PriceSpinner legPrice;
    @FXML
    private RadioButton legSideBuyChoice;
    @FXML
    private RadioButton legSideSellChoice;
    @FXML
    private Button addLegButton;

    @FXML
    private Button removeLegButton;

    @FXML
    private Button removeAllButton;

    @FXML
    private Button quoteLegButton;

    @FXML
    private Button quoteAllLegsButton;

    @FXML
    private Button quoteTMCButton;

    @FXML
    private Button createTMCButton;

    @FXML
    private Button viewTMCButton;

    @FXML
    private TMCLegsTable legsTable;

    @FXML
    private HBox buttonsContainer;

    @FXML
    private RadioButton legPositionOpenChoice;

    @FXML
    private RadioButton legPositionCloseChoice;

    // the following fields are injected (so they can't be final)
    private TextField units;
    /**
     * Owned by the enclosing order pad and handed in through the setters. It holds the nett price
     * text, which updateNettPrice rewrites unless the manual override is selected.
     */
    private TextField nettPrice;
    /**
     * While selected, calculateNettPrice leaves the price out (returns null), a leg may be added
     * without a price, and the nett price field can be edited by hand outside TICK mode.
     */
    private CheckBox manualPriceOverride;

    private final SuggestBox<InstrumentSearchResultProxy> instrumentSuggestBox;
    /**
     * Read-only views of these two flags are exposed for the credit and debit controls. Only
     * updatePayReceiveButtonState writes them.
     */
    private final BooleanProperty debitEnabled = new SimpleBooleanProperty();
    private final BooleanProperty creditEnabled = new SimpleBooleanProperty();

    private final ChangeListener<Boolean> manualPriceOverrideListener = new ChangeListener<Boolean>() {
        @Override
        public void changed(ObservableValue<? extends Boolean> observableValue, Boolean aBoolean, Boolean aBoolean2) {
            onManualPriceOverrideSelected();
        }
    };

    /**
     * Strong listener held for the widget's lifetime. Each leg's price property is given the weak
     * wrapper below, so a leg row does not keep the widget reachable. This field is what keeps the
     * wrapped listener from being collected while the widget lives.
     */
    private final ChangeListener<BigDecimal> priceChangeListener = new ChangeListener<BigDecimal>() {
        @Override
        public void changed(ObservableValue<? extends BigDecimal> observableValue, BigDecimal oldValue, BigDecimal newValue) {
            updateNettPrice();
            updatePayReceiveButtonState();
        }
    };

    /**
     * Every add path registers this on the leg's price property, and every remove path takes it
     * off before dispose. Keep that pairing when adding new ways to create or drop legs.
     */
    private final WeakChangeListener<BigDecimal> weakPriceChangeListener = new WeakChangeListener<BigDecimal>(priceChangeListener);


    /**
     * NEW lets legs be entered freely. AMEND and TICK lock the instrument, side, position and
     * ratio, so only an existing leg can be updated. TICK also locks prices and the add button
     * (see setMode).
     */
    public static enum Mode {
        NEW, AMEND, TICK;
    }

    /**
     * Bound at the end of the constructor to the suggest box selection and passed to the market
     * info helper in init, so the market panel follows whatever instrument is in the leg entry
     * field.
     */
    private final ObjectProperty<InstrumentId> selectedInstrumentId = new SimpleObjectProperty<>();
    private InstrumentPriceDataSubscriptionManager instrumentPriceDataSubscriptionManager;
    private InstrumentSubscriptionManager instrumentSubscriptionManager;
    private PresenterFactory presenterFactory;
    private Provider<MessageBox> messageBoxProvider;
    private ClientTradingService clientTradingService;
    private Provider<ClientContext> clientContextProvider;
    private MarketInfoHelper marketInfoHelper;

    private Mode mode = Mode.NEW;

    /**
     * Re-entrancy guard for onInstrumentSelected. Choosing a leg pushes its instrument back into
     * the suggest box, which would otherwise start the same handler again from inside itself.
     */
    private boolean ignoreInstrumentSelection = false;

    /**
     * Instrument-detail subscription for the leg entry field only; it is separate from the price
     * subscriptions that each LegRow owns. It is released before any new one is taken and in
     * destroy.
     */
    private SubscriptionHandle instrumentSubscriptionHandle;
    /**
     * Id of an existing combination, set by the owner through setInstrumentId. The View TMC button
     * does nothing while it is null.
     */
    private InstrumentId combinationInstrumentId;

    public TMCLegsWidget() {
        super();
        // Fills the @FXML fields, so it must run before any of them is touched below.
        FXBinder.bindRootUi(this);

        legRatio.setText("1");

        // Accepts a drag only when it carries an instrument id and does not start from this same
        // field. The event is consumed either way, so parent nodes do not handle it as well.
        legId.setOnDragOver(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent dragEvent) {
                InstrumentId instrumentId = DragUtil.getInstrumentId(dragEvent);
                // if dragging onto myself, then reject
                if (dragEvent.getGestureSource() != legId && instrumentId != null) {
                    dragEvent.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                }
                dragEvent.consume();
            }
        });

        legId.setOnDragDropped(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent dragEvent) {
                InstrumentId instrumentId = DragUtil.getInstrumentId(dragEvent);
                if (instrumentId != null) {
                    // A drop with no instrument id is still marked complete, but nothing changes.
                    setLegId(instrumentId);
                }
                dragEvent.setDropCompleted(true);
                dragEvent.consume();
            }
        });

        instrumentSuggestBox = new SuggestBoxBuilder(legId)
                .visibleSuggestions(15)
                .build();

        instrumentSuggestBox.selectedObjectProperty().addListener(new ChangeListener<InstrumentSearchResultProxy>() {
            @Override
            public void changed(ObservableValue<? extends InstrumentSearchResultProxy> observableValue, InstrumentSearchResultProxy oldValue, InstrumentSearchResultProxy newValue) {
                onInstrumentSelected();
            }
        });
        // Runs once with nothing selected. It resets the entry fields and sets the button text
        // without touching the subscription manager, which is still null until init.
        onInstrumentSelected();

        configureLegs();

        legSideBuyChoice.setSelected(true);
        legPositionOpenChoice.setSelected(true);

        setMode(Mode.NEW);

        // Done after setMode so that the initial reset does not push a selection into the market
        // info panel before init has configured it.
        selectedInstrumentId.bind(new InstrumentSearchResultToInstrumentIdBinding(instrumentSuggestBox.selectedObjectProperty()));
    }

    /**
     * When the picked instrument already has a row, that row's values are loaded into the entry
     * fields and the button becomes "Update Leg", so adding again replaces that row (doAddLeg
     * keeps one leg per instrument). Otherwise the non-id fields are reset and the instrument's
     * details are subscribed so the price spinner can use them. The finally block clears the guard
     * even on the early return.
     */
    private void onInstrumentSelected() {
        if (!ignoreInstrumentSelection) {
            try {
                ignoreInstrumentSelection = true;
                InstrumentSearchResultProxy instrument = instrumentSuggestBox.getSelectedObject();
                if (instrument != null) {
                    // If instrument/leg already there, set leg controls into amend mode
                    for (LegRow legRow : legsTable.getItems()) {
                        // Compares by InstrumentId, converting the search result's raw id with
                        // InstrumentId.forId so it matches the id stored on the row's instrument.
                        if (legRow.getInstrument().getInstrumentId().equals(InstrumentId.forId(instrument.getInstrumentId()))) {
                            onLegSelected(legRow);
                            legPrice.setInstrument(legRow.getInstrument());
                            addLegButton.setText("Update Leg");
                            return;
                        }
                    }
                }
                clearNonIdLegAddFields();
                addLegButton.setText(mode == Mode.NEW ? "Add Leg" : "Update Leg");
                legPrice.setInstrument(null);
                // Drops the previous entry-field subscription before taking a new one, so at most
                // one is held at a time.
                unsubscribeInstrument();
                if (instrument != null) {
                    instrumentSubscriptionHandle = instrumentSubscriptionManager.subscribe(InstrumentId.forId(instrument.getInstrumentId()), new Subscriber<InstrumentId, Instrument>() {
                        @Override
                        public void subscribed(InstrumentId instrumentId, Instrument instrument) {
                            legPrice.setInstrument(instrument);
                        }
                    });
                }
            } finally {
                ignoreInstrumentSelection = false;
            }
        }
    }

    /**
     * NEW shows quote, create and remove buttons, with a growing spacer pushing the two remove
     * buttons to the right. AMEND and TICK swap create and remove for View TMC. Instrument, side,
     * position and ratio can only be edited in NEW. TICK also disables leg prices, the price
     * column and the add button.
     */
    public void setMode(Mode mode) {
        this.mode = mode;
        boolean isNew = mode == Mode.NEW;
        boolean isTick = mode == Mode.TICK;
        // show or hide the appropriate buttons
        if (isNew) {
            Pane spacer = new Pane();
            spacer.setMinSize(1, 1);
            spacer.setPrefSize(1, 1);
            HBox.setHgrow(spacer, Priority.ALWAYS);
            buttonsContainer.setAlignment(Pos.CENTER);
            buttonsContainer.getChildren().setAll(quoteLegButton, quoteAllLegsButton, quoteTMCButton, createTMCButton, spacer, removeLegButton, removeAllButton);
        } else {
            buttonsContainer.setAlignment(Pos.CENTER_LEFT);
            buttonsContainer.getChildren().setAll(quoteLegButton, quoteAllLegsButton, quoteTMCButton, viewTMCButton);
        }
        legId.setDisable(!isNew);
        legSideBuyChoice.setDisable(!isNew);
        legSideSellChoice.setDisable(!isNew);
        legPositionOpenChoice.setDisable(!isNew);
        legPositionCloseChoice.setDisable(!isNew);
        legRatio.setDisable(!isNew);
        legPrice.setDisable(isTick);
        legsTable.setPriceEditable(!isTick);
        addLegButton.setDisable(isTick);
        addLegButton.setText(isNew ? "Add Leg" : "Update Leg");
    }

    /**
     * Must run after the setters for units, nett price and manual override, because it reads
     * manualPriceOverride. It stores the services, points the market info panel at the selected
     * instrument with a fixed market and currency, and limits the search to single instruments on
     * one listing exchange. The final call brings the nett price field's editability in line with
     * the checkbox.
     */
    public void init(MarketData marketData, Provider<MessageBox> messageBoxProvider, ClientTradingService clientTradingService,
                     Provider<ClientContext> clientContextProvider, InstrumentPriceDataSubscriptionManager instrumentPriceDataSubscriptionManager,
                     InstrumentSubscriptionManager instrumentSubscriptionManager, ClientSettings clientSettings, PresenterFactory presenterFactory) {
        this.messageBoxProvider = messageBoxProvider;
        this.clientTradingService = clientTradingService;
        this.instrumentPriceDataSubscriptionManager = instrumentPriceDataSubscriptionManager;
        this.instrumentSubscriptionManager = instrumentSubscriptionManager;
        this.presenterFactory = presenterFactory;
        marketInfoHelper = new MarketInfoHelper(marketInfoWidget, marketData, clientTradingService, instrumentPriceDataSubscriptionManager, clientSettings);
        marketInfoHelper.configureMarketInfo(selectedInstrumentId, new ReadOnlyObjectWrapper<>(ExchangeMarket.ASX), new ReadOnlyObjectWrapper<>("AUD"));
        this.clientContextProvider = clientContextProvider;
        InstrumentSearch multiWordInstrumentSearch = new InstrumentSearch(clientContextProvider);
        multiWordInstrumentSearch.setIncludeCombinations(false);
        multiWordInstrumentSearch.setListingExchange(Exchange.ASX);
        instrumentSuggestBox.setSearches(Arrays.<SuggestBoxSearchCategory>asList(
                new SuggestBoxSearchCategory("Instruments", multiWordInstrumentSearch, 25)));

        manualPriceOverride.selectedProperty().addListener(manualPriceOverrideListener);
        onManualPriceOverrideSelected();
    }

    /**
     * The nett price field is editable only when override is on and the mode is not TICK. Turning
     * override off rewrites the field with the calculated value. Both cases re-derive credit and
     * debit, because calculateNettPrice treats the price as unknown while override is on.
     */
    private void onManualPriceOverrideSelected() {
        boolean override = manualPriceOverride.isSelected();
        nettPrice.setEditable(this.mode != TMCLegsWidget.Mode.TICK && override);
        if (!override) {
            updateNettPrice();
        }
        updatePayReceiveButtonState();
    }

    /**
     * The null checks let destroy run even if init never did. Each leg disposes its own price
     * subscription, and then the entry-field subscription and the market info binding are
     * released.
     */
    public void destroy() {
        if (manualPriceOverride != null) {
            manualPriceOverride.selectedProperty().removeListener(manualPriceOverrideListener);
        }
        if (marketInfoHelper != null) {
            marketInfoHelper.destroy();
        }
        // unsubscribe the market data for each leg row
        for (LegRow legRow : getLegs()) {
            legRow.dispose();
        }
        unsubscribeInstrument();
        selectedInstrumentId.unbind();
    }

    private void unsubscribeInstrument() {
        if (instrumentSubscriptionHandle != null) {
            instrumentSubscriptionHandle.unsubscribe();
            instrumentSubscriptionHandle = null;
        }
    }

    public TextField getNettPrice() {
        return nettPrice;
    }

    public void setNettPrice(TextField nettPrice) {
        this.nettPrice = nettPrice;
    }

    public TextField getUnits() {
        return units;
    }

    public void setUnits(TextField units) {
        this.units = units;
    }

    public CheckBox getManualPriceOverride() {
        return manualPriceOverride;
    }

    public void setManualPriceOverride(CheckBox manualPriceOverride) {
        this.manualPriceOverride = manualPriceOverride;
    }

    /**
     * Attaches the listeners that keep the buttons in line with the table: changing the set of
     * legs refreshes the count-based buttons and credit/debit, and changing the selection
     * refreshes remove/quote-leg and loads the chosen leg into the entry fields. Each refresh is
     * also called once here so the initial empty table starts with the right states.
     */
    private void configureLegs() {
        legsTable.getItems().addListener(new ListChangeListener<LegRow>() {
            @Override
            public void onChanged(Change<? extends LegRow> change) {
                updateItemSizeButtonState();
                updatePayReceiveButtonState();
            }
        });
        updateItemSizeButtonState();
        updatePayReceiveButtonState();

        legsTable.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<LegRow>() {
            @Override
            public void changed(ObservableValue<? extends LegRow> observableValue, LegRow oldValue, LegRow newValue) {
                updateSelectionButtonState();
                if (newValue != null) {
                    onLegSelected(newValue);
                }
            }
        });
        updateSelectionButtonState();
    }

    /**
     * Example: one buy at ratio 1 and price 2 plus one sell at ratio 1 and price 3 gives a nett of
     * -1, so only credit is enabled. When the nett price is zero or unknown and the sides are
     * mixed, the transaction type is null and both are enabled.
     */
    private void updatePayReceiveButtonState() {
        List<LegRow> legs = legsTable.getItems();
        if (legs.isEmpty() || legs.size() < MIN_LEGS || legs.size() > MAX_LEGS) {
            creditEnabled.set(false);
            debitEnabled.set(false);
        } else {
            NettPrice nettPrice = calculateNettPrice();

            if (nettPrice.getTransactionType() == null) {
                // both pay and receive should be active
                creditEnabled.set(true);
                debitEnabled.set(true);
            } else {
                switch (nettPrice.getTransactionType()) {
                    case CREDIT:
                        creditEnabled.set(true);
                        debitEnabled.set(false);
                        break;
                    case DEBIT:
                        creditEnabled.set(false);
                        debitEnabled.set(true);
                        break;
                }
            }
        }
    }

    /**
     * Used by drag-and-drop and by callers that know the id. The suggest box is filled only once
     * the instrument's details arrive through the subscription, and that selection then drives
     * onInstrumentSelected like a typed pick.
     */
    public void setLegId(InstrumentId instrumentId) {
        unsubscribeInstrument();
        if (instrumentId != null) {
            instrumentSubscriptionHandle = instrumentSubscriptionManager.subscribe(instrumentId, new Subscriber<InstrumentId, Instrument>() {
                @Override
                public void subscribed(InstrumentId instrumentId, Instrument instrument) {
                    instrumentSuggestBox.setSelectedSuggestion(new InstrumentSearch.InstrumentSearchResultSuggestion(InstrumentSearch.searchResultFromInstrument(instrument), true));
                }
            });
        }
    }

    public SuggestBox<InstrumentSearchResultProxy> getInstrumentSuggestBox() {
        return instrumentSuggestBox;
    }

    public ReadOnlyBooleanProperty creditEnabledProperty() {
        return creditEnabled;
    }

    public ReadOnlyBooleanProperty debitEnabledProperty() {
        return debitEnabled;
    }

    /**
     * Clears all entry fields and then copies the leg into them. The price is shown without
     * trailing zeros in plain form (1.500 becomes "1.5"), and an empty string is shown for a leg
     * with no price. Setting the suggestion re-enters onInstrumentSelected unless the guard is
     * already set.
     */
    private void onLegSelected(LegRow leg) {
        clearLegAddFields();
        if (leg != null) {
            Instrument instrument = leg.getInstrument();
            instrumentSuggestBox.setSelectedSuggestion(new InstrumentSearch.InstrumentSearchResultSuggestion(InstrumentSearch.searchResultFromInstrument(instrument), true));
            legSideBuyChoice.setSelected(leg.getSide() == Side.BUY);
            legSideSellChoice.setSelected(leg.getSide() == Side.SELL);
            legPositionOpenChoice.setSelected(leg.getPosition() == Position.OPEN);
            legPositionCloseChoice.setSelected(leg.getPosition() == Position.CLOSE);
            legRatio.setText(String.valueOf(leg.getRatio()));
            BigDecimal price = leg.getPrice();
            legPrice.setText(price != null ? String.valueOf(price.stripTrailingZeros().toPlainString()) : "");
            legPrice.setInstrument(instrument);
        }
    }

    /**
     * Validation happens in two stages. Only the instrument is checked here; everything else is
     * checked in doAddLeg, which runs when price data for the instrument arrives. The subscription
     * handle is kept in a Reference so the callback can pass it to the new LegRow, which owns and
     * releases it from then on.
     */
    @FXML
    public void onAddLeg(ActionEvent actionEvent) {
        clearErrorStyle(legId, legRatio, legPrice.getNumberField());

        // In AMEND nothing can be added, only a selected leg can be updated, so without a
        // selection the click is ignored.
        if (mode == Mode.AMEND && legsTable.getSelectionModel().getSelectedItem() == null) {
            return;
        }

        InstrumentSearchResultProxy instrumentSearchResult = instrumentSuggestBox.getSelectedObject();
        if (instrumentSearchResult == null) {
            applyErrorStyle(legId, "Leg Id is required");
            return;
        }

        InstrumentId instrumentId = InstrumentId.forId(instrumentSearchResult.getInstrumentId());
        InstrumentCode instrumentCode = new InstrumentCode(instrumentId, ExchangeMarket.ASX, "AUD");
        final Reference<SubscriptionHandle> subscriptionHandleRef = new Reference<SubscriptionHandle>();
        subscriptionHandleRef.set(instrumentPriceDataSubscriptionManager.subscribe(instrumentCode, new Subscriber<InstrumentCode, InstrumentPriceData>() {
            @Override
            public void subscribed(InstrumentCode instrumentCode, InstrumentPriceData instrumentPriceData) {
                boolean added = doAddLeg(instrumentPriceData, subscriptionHandleRef);
                if (!added) {
                    // remove the subscription if the leg wasn't added for some reason
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            subscriptionHandleRef.get().unsubscribe();
                        }
                    });
                }
            }
        }));
    }

    /**
     * Returns true only when the leg was placed in the table, which tells the caller whether to
     * release the subscription. Example: ratio "0" or "abc" fails the ratio check, and a price of
     * zero passes while -0.5 fails. Checks that come after the matching row is taken out put that
     * row back on failure, except the maximum-legs check.
     */
    private boolean doAddLeg(InstrumentPriceData instrumentAndPriceData, Reference<SubscriptionHandle> subscriptionHandleRef) {
        int ratio;
        try {
            ratio = Integer.parseInt(legRatio.getText());
            if (ratio < 1 || ratio > 100) {
                applyErrorStyle(legRatio, "Leg ratio must be between 1 and 100");
                return false;
            }
        } catch (Exception e) {
            applyErrorStyle(legRatio, "Leg ratio must be between 1 and 100");
            return false;
        }
        // price is required unless the nett price is manually overridden, and must not be negative
        BigDecimal price = legPrice.getNumber();
        if (price == null && !manualPriceOverride.isSelected()) {
            applyErrorStyle(legPrice.getNumberField(), "Leg price is required");
            return false;
        }
        if (price != null && price.signum() < 0) {
            applyErrorStyle(legPrice.getNumberField(), "Leg price must be greater than zero");
            return false;
        }

        Side side =
                legSideBuyChoice.isSelected() ? Side.BUY
                        : (legSideSellChoice.isSelected() ? Side.SELL : null);
        if (side == null) {
            applyErrorStyle(legId, "Leg side is required");
            return false;
        }

        Position position =
                legPositionOpenChoice.isSelected() ? Position.OPEN :
                        (legPositionCloseChoice.isSelected() ? Position.CLOSE : null);
        if (position == null) {
            applyErrorStyle(legId, "Leg position is required");
            return false;
        }

        // only allow one leg per instrument ...
        boolean replaced = false;
        LegRow replacedLeg = null;
        for (Iterator<LegRow> iterator = legsTable.getItems().iterator(); iterator.hasNext(); ) {
            LegRow leg = iterator.next();
            if (instrumentAndPriceData.getInstrument().equals(leg.getInstrument())) {
                replacedLeg = leg; // disposed once the new one is constructed, restored if a check fails
                iterator.remove();
                replaced = true;
                break;
            }
        }
        if (mode == Mode.AMEND && !replaced) {
            return false;
        }

        // Counted after any replaced row was removed, so updating one of four legs still passes.
        if (legsTable.getItems().size() >= MAX_LEGS) {
            applyErrorStyle(legId, String.format("Maximum of %d legs", MAX_LEGS));
            return false;
        }

        if (!wouldLegRatiosRemainValid(ratio)) {
            applyErrorStyle(legRatio, "Maximum 4:1 ratio exceeded");
            restoreLeg(replacedLeg);
            return false;
        }

        if (!wouldContractSizeRemainValid(instrumentAndPriceData.getInstrument())) {
            applyErrorStyle(legId, "All derivative legs must have the same contract size");
            restoreLeg(replacedLeg);
            return false;
        }

        // The old row is disposed only now that the replacement is certain, releasing its price
        // subscription and detaching the price listener first.
        if (replacedLeg != null) {
            replacedLeg.priceProperty().removeListener(weakPriceChangeListener);
            replacedLeg.dispose();
        }

        LegRow instrumentLeg = new LegRow(instrumentAndPriceData, subscriptionHandleRef);
        instrumentLeg.setRatio(ratio);
        instrumentLeg.setSide(side);
        instrumentLeg.setPosition(position);
        instrumentLeg.setPrice(price);
        // register for changes to the leg price so we can recalculate the nett price in real time
        instrumentLeg.priceProperty().addListener(weakPriceChangeListener);

        // add this leg to the table and sort
        legsTable.getItems().add(instrumentLeg);
        // Relies on LegRow's natural ordering. The gcd reduction and the implied multiplier pass
        // below both walk the table in this sorted order.
        Collections.sort(legsTable.getItems());

        clearLegAddFields();

        legsTable.getSelectionModel().clearSelection();

        removeCommonDivisorFromRatios();

        updateLegImpliedMultipliers();

        updateNettPrice();

        return true;
    }

    /**
     * Puts back a row removed by doAddLeg when a later check fails. Its subscription and price
     * listener were never detached, so it goes back unchanged.
     */
    private void restoreLeg(LegRow leg) {
        if (leg != null) {
            legsTable.getItems().add(leg);
            Collections.sort(legsTable.getItems());
        }
    }

    /*
    Legs with a contract size of one take the contract size of the first derivative leg as their implied multiplier
     */
    private void updateLegImpliedMultipliers() {
        // find first instrument with a different contract size
        BigDecimal impliedMultiplier = BigDecimal.ONE;
        for (LegRow legRow : legsTable.getItems()) {
            BigDecimal legContractSize = legRow.getInstrument().getContractSize();
            if (legContractSize != null && BigDecimal.ONE.compareTo(legContractSize) != 0) {
                impliedMultiplier = legContractSize;
                break;
            }
        }

        // update all to appropriate implied multiplier
        for (LegRow legRow : legsTable.getItems()) {
            BigDecimal legContractSize = legRow.getInstrument().getContractSize();
            if (legContractSize != null && BigDecimal.ONE.compareTo((legContractSize)) != 0) {
                legRow.setImpliedMultiplier(BigDecimal.ONE);
                continue;
            }
            legRow.setImpliedMultiplier(impliedMultiplier);
        }
    }

    /**
     * Reduces the ratios by their greatest common divisor and multiplies the units by it, so the
     * total quantity stays the same and the user is told in a message box. Example: ratios 2 and 4
     * with units 10 become 1 and 2 with units 20. Text in the units field that is not a number
     * counts as 1. With fewer than two or more than four rows, gcd stays 0 and nothing changes.
     */
    private void removeCommonDivisorFromRatios() {
        ObservableList<LegRow> items = legsTable.getItems();
        int gcd = 0;
        if (items.size() == 2) {
            gcd = gcd(items.get(0).getRatio(), items.get(1).getRatio());
        } else if (items.size() == 3) {
            gcd = gcd(items.get(0).getRatio(), items.get(1).getRatio(), items.get(2).getRatio());
        } else if (items.size() == 4) {
            gcd = gcd(items.get(0).getRatio(), items.get(1).getRatio(), items.get(2).getRatio(), items.get(3).getRatio());
        }
        if (gcd > 1) {
            List<LegRow> copy = new ArrayList<>(items);

            BigDecimal units;
            try {
                units = new BigDecimal(this.units.getText());
            } catch (Exception e) {
                units = BigDecimal.ONE;
            }
            BigDecimal oldUnits = units;
            units = units.multiply(BigDecimal.valueOf(gcd));

            for (LegRow leg : copy) {
                leg.setRatio(leg.getRatio() / gcd);
            }

            // Clearing and re-adding the same rows fires the table's list listener, which
            // refreshes the button states and credit/debit for the new ratios.
            items.clear();
            items.addAll(copy);
            Collections.sort(legsTable.getItems());

            this.units.setText(units.stripTrailingZeros().toPlainString());

            messageBoxProvider.get().showMessage(this,
                    "Ratio common divisor",
                    String.format("Leg ratios contained a common divisor of %d. " +
                            "Dividing ratios and increasing units from %s to %s.", gcd, oldUnits.stripTrailingZeros().toPlainString(), units.stripTrailingZeros().toPlainString())
            );
        }
    }

    /**
     * Checks the largest-to-smallest ratio across the current rows plus the new ratio. Example:
     * existing ratios 1 and 3 with a new ratio 5 give 5/1 = 5, which is over 4, so the check
     * fails; 1, 3 and 4 give exactly 4 and pass. An empty table always passes.
     */
    private boolean wouldLegRatiosRemainValid(int newLegRatio) {
        ObservableList<LegRow> items = legsTable.getItems();
        if (!items.isEmpty()) {
            int minRatio = newLegRatio;
            int maxRatio = newLegRatio;
            for (LegRow item : items) {
                if (item.getRatio() > maxRatio) {
                    maxRatio = item.getRatio();
                }
                if (item.getRatio() < minRatio) {
                    minRatio = item.getRatio();
                }
            }
            if (minRatio != maxRatio) {
                double ratio = maxRatio / (double) minRatio;
                if (ratio > 4) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Contract sizes of 1 or null are ignored on both sides. A new leg whose size is not 1 must
     * match every existing leg whose size is not 1. Example: existing 100 and new 1000 fail, new
     * 100 passes, and a new leg of size 1 always passes.
     */
    private boolean wouldContractSizeRemainValid(Instrument newInstrument) {
        // if derivative contract size is not equal all must match
        ObservableList<LegRow> items = legsTable.getItems();
        if (!items.isEmpty()) {
            BigDecimal newContractSize = newInstrument.getContractSize();
            if (newContractSize != null && BigDecimal.ONE.compareTo(newContractSize) != 0) {
                for (LegRow item : items) {
                    BigDecimal legContractSize = item.getInstrument().getContractSize();
                    if (legContractSize != null && BigDecimal.ONE.compareTo(legContractSize) != 0 && legContractSize.compareTo(newContractSize) != 0) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Removes the error popup that applyErrorStyle stored under the "ErrorInfoPopup" node
     * property, along with the error style class. A node without a popup only loses the class.
     */
    private void clearErrorStyle(Node... nodes) {
        if (nodes != null) {
            for (Node node : nodes) {
                ErrorInfoPopup errorInfoPopup = (ErrorInfoPopup) node.getProperties().remove("ErrorInfoPopup");
                if (errorInfoPopup != null) {
                    errorInfoPopup.detach();
                }
                StyleClassUtils.removeStyleClass(node, "validation-error");
            }
        }
    }

    /**
     * The new popup is attached before any previous one is detached, and it is then stored under
     * the property key so clearErrorStyle can find it. Each node therefore keeps at most one
     * popup. An empty message adds only the style class.
     */
    private void applyErrorStyle(Node node, String errorMessage) {
        StyleClassUtils.addStyleClass(node, "validation-error");
        if (!Strings.isNullOrEmpty(errorMessage)) {
            // Create popup to display validation error to user
            ErrorInfoPopup errorInfoPopup = new ErrorInfoPopup(javafx.geometry.Side.RIGHT);
            errorInfoPopup.attachTo(node, errorMessage);
            // Detach any existing popup and replace it with the new one
            ErrorInfoPopup existingError = (ErrorInfoPopup) node.getProperties().remove("ErrorInfoPopup");
            if (existingError != null) {
                existingError.detach();
            }
            node.getProperties().put("ErrorInfoPopup", errorInfoPopup);
        }
    }

    @FXML
    public void onRemoveLeg(ActionEvent actionEvent) {
        // Removes the row at the selected index. Unlike adding, removal does not reduce ratios by
        // their common divisor; the list listener refreshes the buttons and credit/debit.
        LegRow removed = legsTable.getItems().remove(legsTable.getSelectionModel().getSelectedIndex());
        if (removed != null) {
            removed.priceProperty().removeListener(weakPriceChangeListener);
            removed.dispose();
        }
        updateNettPrice();
        updateLegImpliedMultipliers();
    }

    @FXML
    public void onRemoveAll(ActionEvent actionEvent) {
        clearLegFields();
        updateNettPrice();
    }

    @FXML
    public void onQuoteLeg(ActionEvent actionEvent) {
        quoteLeg(legsTable.getSelectionModel().getSelectedItem());
    }

    /**
     * Requests a quote for one leg using its id, security-and-exchange code and side.
     */
    private void quoteLeg(LegRow instrumentLeg) {
        clientTradingService.quoteRequest(instrumentLeg.getInstrument().getInstrumentId(), instrumentLeg.securityAndExchangeCodeProperty().getValue(), instrumentLeg.getSide(), 0L);
    }

    /**
     * Only legs with an option type are quoted, which matches the enabling rule in
     * updateItemSizeButtonState.
     */
    @FXML
    public void onQuoteAllLegs(ActionEvent actionEvent) {
        for (LegRow instrumentLeg : legsTable.getItems()) {
            if (instrumentLeg.getInstrument().getOptionType() != null) {
                quoteLeg(instrumentLeg);
            }
        }
    }

    @FXML
    public void onQuoteTMC(ActionEvent actionEvent) {
        clientTradingService.quoteRequest(getOrderLegsNotProxies());
    }

    @FXML

    public void onCreateTMC(ActionEvent actionEvent) {
        createCombination(getOrderLegs(), null);
    }

    @FXML

    public void onViewTMC(ActionEvent actionEvent) {
        if (combinationInstrumentId != null) {
            presenterFactory.getTMCViewerPresenter(combinationInstrumentId).start(this);
        }
    }

    /**
     * Does nothing while the override is selected, so a hand-entered nett price is never
     * overwritten. An unknown price shows as an empty field.
     */
    private void updateNettPrice() {
        if (!manualPriceOverride.isSelected()) {
            NettPrice nettPrice = calculateNettPrice();
            this.nettPrice.setText(nettPrice.getPrice() != null ? BigDecimalUtils.stripTrailingZeros(nettPrice.getPrice()).toPlainString() : "");
        }
    }

    /**
     * Sums ratio times price, adding buys and subtracting sells. For example, buy ratio 2 at 1.50
     * and sell ratio 1 at 4.00 give 3.00 - 4.00 = -1.00, which is CREDIT with price 1. A leg with
     * no price, or the override being on, makes the price null. A null or zero sum falls back to
     * DEBIT for all buys, CREDIT for all sells, and no type for mixed sides. The price is returned
     * as an absolute value.
     */
    private NettPrice calculateNettPrice() {
        Order.TransactionType transactionType;
        BigDecimal nettPrice = null;
        boolean allBuys = true;
        boolean allSells = true;
        boolean anyLegs = false;

        ObservableList<LegRow> items = legsTable.getItems();
        if (!items.isEmpty()) {
            anyLegs = true;
            nettPrice = manualPriceOverride.isSelected() ? null : BigDecimal.ZERO;
            for (LegRow leg : items) {
                // buys add to the nett price, sells subtract from it
                BigDecimal legUnits = BigDecimal.valueOf(leg.getRatio());
                BigDecimal legPrice = leg.getPrice() != null ? legUnits.multiply(leg.getPrice()) : null;
                if (leg.getSide() == Side.SELL) {
                    if (legPrice != null && nettPrice != null) {
                        nettPrice = nettPrice.subtract(legPrice);
                    } else {
                        nettPrice = null;
                    }
                    allBuys = false;
                } else {
                    if (legPrice != null && nettPrice != null) {
                        nettPrice = nettPrice.add(legPrice);
                    } else {
                        nettPrice = null;
                    }
                    allSells = false;
                }
            }
        }

        if (nettPrice == null || nettPrice.signum() == 0) {
            if (anyLegs && allBuys) {
                transactionType = Order.TransactionType.DEBIT;
            } else if (anyLegs && allSells) {
                transactionType = Order.TransactionType.CREDIT;
            } else {
                // can't determine based on what we know right now, both pay and receive
                transactionType = null;
            }
        } else if (nettPrice.signum() > 0) {
            transactionType = Order.TransactionType.DEBIT;
        } else {
            transactionType = Order.TransactionType.CREDIT;
        }
        nettPrice = nettPrice != null ? BigDecimalUtils.stripTrailingZeros(nettPrice.abs()) : null;
        return new NettPrice(transactionType, nettPrice);
    }

    /**
     * The listener is detached and each row disposed before the list is cleared, so no row's price
     * subscription is left open.
     */
    public void clearLegFields() {
        clearLegAddFields();

        legsTable.getSelectionModel().clearSelection();

        // unsubscribe the live price updating for each leg row ...
        for (LegRow legRow : legsTable.getItems()) {
            legRow.priceProperty().removeListener(weakPriceChangeListener);
            legRow.dispose();
        }
        legsTable.getItems().clear();
    }

    /**
     * Resets the entry area to its defaults: no instrument, ratio 1, empty price, buy and open.
     */
    private void clearLegAddFields() {
        clearErrorStyle(legId, legRatio, legPrice.getNumberField());
        instrumentSuggestBox.clear();
        legId.setText("");
        legRatio.setText("1");
        legPrice.setText("");
        legPrice.setInstrument(null);
        legSideBuyChoice.setSelected(true);
        legSideSellChoice.setSelected(false);
        legPositionOpenChoice.setSelected(true);
        legPositionCloseChoice.setSelected(false);
    }

    /**
     * Like clearLegAddFields but keeps the instrument id and the price spinner's instrument.
     * onInstrumentSelected uses it so that picking a new instrument does not wipe the pick itself.
     */
    private void clearNonIdLegAddFields() {
        clearErrorStyle(legRatio, legPrice.getNumberField());
        legRatio.setText("1");
        legPrice.setText("");
        legSideBuyChoice.setSelected(true);
        legSideSellChoice.setSelected(false);
        legPositionOpenChoice.setSelected(true);
        legPositionCloseChoice.setSelected(false);
    }


    /**
     * Read-only view backed by the live table list, in sorted order, so it reflects later changes.
     */
    public List<LegRow> getLegs() {
        return Collections.unmodifiableList(legsTable.getItems());
    }

    private void updateSelectionButtonState() {
        LegRow selectedItem = legsTable.getSelectionModel().getSelectedItem();
        removeLegButton.setDisable(selectedItem == null);
        // Quoting a single leg is only offered for a selected leg that has an option type.
        quoteLegButton.setDisable(selectedItem == null || selectedItem.getInstrument().getOptionType() == null);
    }

    /**
     * Quoting needs at least one option leg. Quoting or creating the combination needs two or more
     * legs, and remove all needs at least one.
     */
    private void updateItemSizeButtonState() {
        boolean atLeastOneOption = false;
        for (LegRow legRow : legsTable.getItems()) {
            if (legRow.getInstrument().getOptionType() != null) {
                atLeastOneOption = true;
                break;
            }
        }
        quoteAllLegsButton.setDisable(!atLeastOneOption);
        quoteTMCButton.setDisable(!atLeastOneOption || legsTable.getItems().size() < 2);
        createTMCButton.setDisable(legsTable.getItems().size() < 2);
        removeAllButton.setDisable(legsTable.getItems().isEmpty());
    }

    // Returns the GCD of 'a' and 'b' (binary GCD).
    private static int gcd(int a, int b) {
        if (a == 0) return b;
        if (b == 0) return a;

        // cf2 is the power of 2 in the gcd
        int cf2 = Integer.numberOfTrailingZeros(a | b);

        // a = a / 2^n
        a >>= Integer.numberOfTrailingZeros(a);

        while (true) {
            b >>= Integer.numberOfTrailingZeros(b); // b = b / 2^n

            // Example gcd(9, 3): the values swap to a=3 and b=9, then b becomes 6 and is halved to
            // 3, and with a equal to b the result is 3.
            if (a != b) {    // both a & b are odd now

                // keep the smaller value in a
                if (a > b) {
                    int tmp = a;
                    a = b;
                    b = tmp;
                }

                // subtract smaller from greater unless the gcd is already 1
                if (a != 1) {
                    b -= a;
                    continue;
                }
            }
            return a << cf2; // restore the common power of 2
        }
    }

    /**
     * Folds the pairwise gcd across three values; the four-value form below folds once more.
     */
    private static int gcd(int a, int b, int c) {
        return gcd(gcd(a, b), c);
    }

    private static int gcd(int a, int b, int c, int d) {
        return gcd(gcd(a, b, c), d);
    }

    /**
     * Rebuilds the table from an existing order. The old legs are cleared first, then one price
     * subscription is opened per leg. Each result goes into the array slot matching its leg's
     * position, so the order given is kept whatever order the callbacks arrive in. Only when the
     * counter reaches the leg count are all rows added together. An empty list adds nothing and
     * leaves the table cleared.
     */
    public void setOrderLegs(final List<OrderLeg> legs, final Order.TransactionType transactionType, final BigDecimal nettPrice) {
        // note: this is async because the price data for each leg arrives via a subscription
        clearLegFields();

        final LegRow[] legRowsArray = new LegRow[legs.size()];
        final AtomicInteger receivedPriceDatas = new AtomicInteger(0);

        for (int i = 0; i < legs.size(); i++) {
            final int pos = i;
            final OrderLeg leg = legs.get(i);
            InstrumentCode instrumentCode = new InstrumentCode(leg.getInstrumentId(), ExchangeMarket.ASX, "AUD");
            final Reference<SubscriptionHandle> subscriptionHandleRef = new Reference<SubscriptionHandle>();
            subscriptionHandleRef.set(instrumentPriceDataSubscriptionManager.subscribe(instrumentCode, new Subscriber<InstrumentCode, InstrumentPriceData>() {
                @Override
                public void subscribed(InstrumentCode instrumentCode, InstrumentPriceData instrumentPriceData) {
                    int legRatio = leg.getRatio();
                    Order.SideType legSide = leg.getSide();
                    Order.PositionType legPosition = leg.getPosition();
                    LegRow legRow = new LegRow(instrumentPriceData, subscriptionHandleRef);
                    legRow.setRatio(legRatio);
                    // Any side other than BUY becomes SELL, and any position other than OPEN
                    // becomes CLOSE.
                    legRow.setSide(legSide == Order.SideType.BUY ? Side.BUY : Side.SELL);
                    legRow.setPosition(legPosition == Order.PositionType.OPEN ? Position.OPEN : Position.CLOSE);
                    legRow.setPrice(leg.getPrice());

                    legRowsArray[pos] = legRow;

                    if (receivedPriceDatas.incrementAndGet() == legs.size()) {
                        doSetOrderLegs(Arrays.asList(legRowsArray), transactionType, nettPrice);
                    }
                }
            }));
        }
    }

    /**
     * Adds the rows, then compares the supplied nett price and type with the calculated ones. If
     * they differ, the price is missing, or the type is undecided, the override is switched on and
     * the supplied price is shown. Example: calculated 1.00 DEBIT against supplied 1.05 DEBIT
     * turns the override on and shows 1.05. If the override was already on, the calculated price
     * is null, so it stays on.
     */
    private void doSetOrderLegs(List<LegRow> legsToAdd, Order.TransactionType transactionType, BigDecimal nettPrice) {
        for (LegRow legRow : legsToAdd) {
            legRow.priceProperty().addListener(weakPriceChangeListener);
        }
        legsTable.getItems().addAll(legsToAdd);
        Collections.sort(legsTable.getItems());
        updateNettPrice();

        updateLegImpliedMultipliers();

        if (nettPrice != null && transactionType != null) {
            NettPrice calculatedNettPrice = calculateNettPrice();
            BigDecimal calculatedPrice = calculatedNettPrice.getPrice();

            boolean isManualPriceOverride = false;
            if (calculatedPrice == null) {
                isManualPriceOverride = true;
            } else if (calculatedNettPrice.getTransactionType() == null) {
                isManualPriceOverride = true;
            } else if (nettPrice.compareTo(calculatedPrice) != 0) {
                isManualPriceOverride = true;
            } else if (calculatedNettPrice.getTransactionType() != transactionType) {
                isManualPriceOverride = true;
            }

            // use the supplied nett price if it differs from the calculated one
            manualPriceOverride.setSelected(isManualPriceOverride);
            if (isManualPriceOverride) {
                this.nettPrice.setText(BigDecimalUtils.stripTrailingZeros(nettPrice).toPlainString());
            }
        }
    }

    /**
     * Builds request proxies in table order for creating the combination. getOrderLegsNotProxies
     * builds the plain OrderLeg form, with the instrument description, used for quoting.
     */
    public List<OrderLegProxy> getOrderLegs() {
        List<LegRow> viewLegs = getLegs();
        List<OrderLegProxy> legs = new ArrayList<>(viewLegs.size());
        for (LegRow instrumentLeg : viewLegs) {
            legs.add(MarketData.buildLeg(
                    instrumentLeg.getInstrument().getInstrumentId(), instrumentLeg.getInstrument().getExchange(),
                    instrumentLeg.getInstrument().getSecurityCode(),
                    sideType(instrumentLeg.getSide()),
                    positionType(instrumentLeg.getPosition()),
                    instrumentLeg.getRatio(),
                    instrumentLeg.getPrice())
            );
        }
        return legs;
    }

    private List<OrderLeg> getOrderLegsNotProxies() {
        List<LegRow> viewLegs = getLegs();
        List<OrderLeg> legs = new ArrayList<>(viewLegs.size());
        for (LegRow instrumentLeg : viewLegs) {
            legs.add(new OrderLeg(instrumentLeg.getInstrument().getInstrumentId(),
                    instrumentLeg.getInstrument().getExchange(), instrumentLeg.getInstrument().getSecurityCode(), instrumentLeg.getInstrument().getDescription(),
                    instrumentLeg.getRatio(),
                    sideType2(instrumentLeg.getSide()),
                    positionType2(instrumentLeg.getPosition()),
                    instrumentLeg.getPrice()));
        }
        return legs;
    }

    /**
     * Each of these four mappers turns null into null and maps BUY/SELL or OPEN/CLOSE one to one.
     * The proxy versions feed create requests and the Order versions feed quotes.
     */
    private static SideTypeProxy sideType(Side side) {
        if (side == null) {
            return null;
        }
        switch (side) {
            case BUY:
                return SideTypeProxy.BUY;
            case SELL:
                return SideTypeProxy.SELL;
        }
        return null;
    }

    private static Order.SideType sideType2(Side side) {
        if (side == null) {
            return null;
        }
        switch (side) {
            case BUY:
                return Order.SideType.BUY;
            case SELL:
                return Order.SideType.SELL;
        }
        return null;
    }

    private static PositionTypeProxy positionType(Position position) {
        if (position == null) {
            return null;
        }
        switch (position) {
            case OPEN:
                return PositionTypeProxy.OPEN;
            case CLOSE:
                return PositionTypeProxy.CLOSE;
        }
        return null;
    }

    private static Order.PositionType positionType2(Position position) {
        if (position == null) {
            return null;
        }
        switch (position) {
            case OPEN:
                return Order.PositionType.OPEN;
            case CLOSE:
                return Order.PositionType.CLOSE;
        }
        return null;
    }

    public void setInstrumentId(InstrumentId instrumentId) {
        combinationInstrumentId = instrumentId;
    }

    /**
     * Sends a create request. On success it opens the viewer for the new combination's id. On
     * failure with error code "1", the user is asked to choose Debit or Credit, and the same legs
     * are sent again with that type; Cancel sends nothing. Any other failure shows the server's
     * error message.
     */
    private void createCombination(final List<OrderLegProxy> orderLegs, TransactionTypeProxy transactionType) {
        CreateCombinationRequestProxy request = EntityProxy.createProxy(CreateCombinationRequestProxy.class);
        request.legsProperty().setValue(orderLegs);
        request.transactionTypeProperty().setValue(transactionType);

        clientContextProvider.get()
                .createCombination(request)
                .fire(new AbstractReceiver<CreateCombinationResponseProxy>(new DisableAndWaitWidgetProgress(this), this) {
                          @Override
                          public void onSuccess(CreateCombinationResponseProxy response) {
                              if (response.successProperty().get()) {
                                  // created ok, open this combination instrument
                                  presenterFactory.getTMCViewerPresenter(InstrumentId.fromProperty(response.instrumentIdProperty())).start(TMCLegsWidget.this);
                              } else {
                                  final String errorCode = response.errorCodeProperty().getValue();
                                  if ("1".equals(errorCode)) {
                                      // in this situation we should prompt the user to supply the transaction type and then call ourself again (reinvoke with a transactionType)
                                      final MessageBox.ButtonDescriptor cancelButton = MessageBox.ButtonDescriptor.newBuilder("Cancel").defaultButton().build();

                                      final MessageBox.ButtonDescriptor debitButton = MessageBox.ButtonDescriptor.newBuilder("Debit").eventHandler(new EventHandler<ActionEvent>() {
                                          @Override
                                          public void handle(ActionEvent actionEvent) {
                                              createCombination(orderLegs, TransactionTypeProxy.DEBIT);
                                          }
                                      }).build();

                                      final MessageBox.ButtonDescriptor creditButton = MessageBox.ButtonDescriptor.newBuilder("Credit").eventHandler(new EventHandler<ActionEvent>() {
                                          @Override
                                          public void handle(ActionEvent actionEvent) {
                                              createCombination(orderLegs, TransactionTypeProxy.CREDIT);
                                          }
                                      }).build();

                                      messageBoxProvider.get().showMessage(TMCLegsWidget.this, "Create TMC", "Unable to determine correct transaction type for combination based on individual leg valuations. Should the combination be created as a Credit or a Debit ?",
                                              debitButton, creditButton, cancelButton);
                                  } else {
                                      final MessageBox.ButtonDescriptor okButton = MessageBox.ButtonDescriptor.newBuilder("Ok").defaultButton().build();

                                      final String errorMessage = response.errorMessageProperty().getValue();
                                      messageBoxProvider.get().showMessage(TMCLegsWidget.this, "Create TMC Failed", errorMessage, okButton);
                                  }
                              }
                          }
                      }
                );
    }

}
