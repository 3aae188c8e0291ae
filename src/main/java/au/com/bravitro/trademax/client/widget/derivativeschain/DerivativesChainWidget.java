/*
 * Shows the derivatives of a searched underlying instrument in a set of tabs. When the selected
 * instrument changes, the widget subscribes to that underlying's derivatives chain and then to
 * every instrument id in it. It feeds one shared observable list of DerivativeData that each tab
 * is constructed with. A listener on the chain's id set then adds or disposes single entries as
 * the chain changes. Tabs are rebuilt in viewWillShow and torn down in viewDidHide. Only the
 * selected tab is sent viewWillShow, and its menu item is swapped into the widget's context menu
 * as the selection moves.
 */
package au.com.bravitro.trademax.client.widget.derivativeschain;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.Receiver;
import au.com.bravitro.trademax.client.domain.trading.Exchange;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.InstrumentType;
import au.com.bravitro.trademax.client.marketdata.DerivativesChain;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceDataLazy;
import au.com.bravitro.trademax.client.marketdata.data.MarketGroup;
import au.com.bravitro.trademax.client.marketdata.subscriptions.DerivativesChainSubscriptionManager;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentPriceDataSubscriptionManager;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.optionvaluation.OptionsValuator;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.support.CsvExporter;
import au.com.bravitro.trademax.client.support.Disposable;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;
import au.com.bravitro.trademax.client.widget.AbstractWidgetWithInstrumentSearch;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;
import au.com.bravitro.trademax.client.widget.optionvaluation.dialog.OptionValuationToolPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.tmc.TMCOrderPadPresenter;
import au.com.bravitro.trademax.client.widget.quote.QuoteRequestPresenter;

import com.dionglobal.trademax.common.ref.Reference;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.SetChangeListener;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

/**
 * This widget uses composition to add tabs to present a deck of options, combinations, etc.
 */
public class DerivativesChainWidget extends AbstractWidgetWithInstrumentSearch {

    private final MarketData marketData;
    private final Provider<OrderPadPresenter> orderPadPresenterProvider;
    private final Provider<TMCOrderPadPresenter> tmcOrderPadPresenterProvider;
    private final PresenterFactory presenterFactory;
    private final Provider<QuoteRequestPresenter> quoteRequestPresenterProvider;
    private final OptionsValuator optionsValuator;
    private final EventBus eventBus;
    private final Provider<OptionValuationToolPresenter> optionValuationToolProvider;
    private final CsvExporter csvExporter;
    private final DerivativesChainSubscriptionManager derivativesChainSubscriptionManager;
    private final InstrumentPriceDataSubscriptionManager instrumentPriceDataSubscriptionManager;
    private final InstrumentSubscriptionManager instrumentSubscriptionManager;

    /**
     * The single list every tab reads. setAllPriceDatas replaces it wholesale, the chain listener
     * edits it one id at a time, and entries the widget removes are disposed first.
     */
    private final ObservableList<DerivativeData> instrumentPriceDatas = FXCollections.observableArrayList();
    /**
     * Tab contents in the same order as the tab pane's tabs, filled by addTab. The capacity of 3
     * is only an initial size, since five tabs are added.
     */
    private final List<DerivativeChainTab> tabs = new ArrayList<>(3);
    private TabPane tabPane;
    /**
     * Tab index saved by viewWillHide and reselected by the next viewWillShow, so the user returns
     * to the same tab after the view is rebuilt.
     */
    private int selectedTabIndex = 0;
    private ContextMenu contextMenu;
    private MenuItem tabMenuItem;
    /**
     * Only meaningful together with derivativesChain: the listener is registered on that chain's
     * id set, and both are needed to detach it.
     */
    private SetChangeListener<InstrumentId> derivativesChainChangeListener;
    private SubscriptionHandle derivativesChainSubscriptionHandle;
    /**
     * Kept after the listener is removed; onInstrumentChanged overwrites it only when a chain for
     * the current instrument arrives.
     */
    private DerivativesChain derivativesChain;

    @Inject
    public DerivativesChainWidget(
            MarketData marketData,
            Provider<ClientContext> clientContextProvider,
            EventBus eventBus,
            Provider<OrderPadPresenter> orderPadPresenterProvider,
            Provider<TMCOrderPadPresenter> tmcOrderPadPresenterProvider,
            PresenterFactory presenterFactory,
            Provider<QuoteRequestPresenter> quoteRequestPresenterProvider,
            OptionsValuator optionsValuator,
            Provider<OptionValuationToolPresenter> optionValuationToolProvider,
            CsvExporter csvExporter,
            DerivativesChainSubscriptionManager derivativesChainSubscriptionManager,
            InstrumentPriceDataSubscriptionManager instrumentPriceDataSubscriptionManager,
            InstrumentSubscriptionManager instrumentSubscriptionManager
    ) {
        super(WidgetType.WIDGET_DERIVATIVES_CHAIN, clientContextProvider, instrumentSubscriptionManager);
        this.marketData = marketData;
        this.orderPadPresenterProvider = orderPadPresenterProvider;
        this.tmcOrderPadPresenterProvider = tmcOrderPadPresenterProvider;
        this.presenterFactory = presenterFactory;
        this.quoteRequestPresenterProvider = quoteRequestPresenterProvider;
        this.optionsValuator = optionsValuator;
        this.eventBus = eventBus;
        this.optionValuationToolProvider = optionValuationToolProvider;
        this.csvExporter = csvExporter;
        this.derivativesChainSubscriptionManager = derivativesChainSubscriptionManager;
        this.instrumentPriceDataSubscriptionManager = instrumentPriceDataSubscriptionManager;
        this.instrumentSubscriptionManager = instrumentSubscriptionManager;

        // The subtitle follows the selected instrument's description until destroy unbinds it.
        getSubTitleProperty().bind(selectedInstrumentDescriptionProperty());
        initWidget(null);

        eventBus.register(this);
    }

    @Override
    public void viewWillShow() {
        // A new TabPane is built on every show because viewDidHide sets the field to null. Tab
        // order here fixes the indices that selectedTabIndex refers to.
        tabPane = new TabPane();
        addTab(tabPane, "Options", createOptionsChainTab("options-",
                        EnumSet.of(MarketGroup.OPTIONS),
                        getContext(),
                DerivativeChainTab.DefaultSort.EXPIRY_DATE_STRIKE_ID
                )
        );
        addTab(tabPane, "Option Valuations",
                createOptionsValuationsTab("ov-",
                        EnumSet.of(MarketGroup.OPTIONS),
                        getContext(),
                        DerivativeChainTab.DefaultSort.EXPIRY_DATE_STRIKE_TYPE)
        );
        // Warrants: no combinations, with the option-type filter and selection events.
        addTab(tabPane, "Warrants",
                createDerivativesChainTab("warrants-",
                        EnumSet.of(MarketGroup.WARRANTS),
                        false,
                        true,
                        true,
                        getContext(),
                        DerivativeChainTab.DefaultSort.EXPIRY_DATE_STRIKE_ID,
                        false
                )
        );
        // Combinations spans every market group, includes combinations and asks for the extra id
        // width.
        addTab(tabPane, "Combinations",
                createDerivativesChainTab("combinations-",
                        EnumSet.allOf(MarketGroup.class),
                        true,
                        false,
                        true,
                        getContext(),
                        DerivativeChainTab.DefaultSort.ID,
                        true
                )
        );
        // Other covers every market group except options and warrants, so those two stay on their
        // own tabs.
        addTab(tabPane, "Other",
                createDerivativesChainTab("other-",
                        EnumSet.complementOf(EnumSet.of(MarketGroup.OPTIONS, MarketGroup.WARRANTS)),
                        false,
                        false,
                        true,
                        getContext(),
                        DerivativeChainTab.DefaultSort.ID,
                        false
                )
        );
        // Selecting before configureTabMenuItem matters. The listener that method adds does not
        // fire for a selection that already exists, so the initial tab is handled by its direct
        // path instead.
        tabPane.getSelectionModel().select(selectedTabIndex);
        configureTabMenuItem();
        refresh();
    }

    @Override
    public Node getNode() {
        return tabPane;
    }

    @Override
    public void viewWillHide() {
        // Read here while tabPane still exists; viewDidHide discards the pane afterwards.
        selectedTabIndex = tabPane.getSelectionModel().getSelectedIndex();
    }

    @Override
    public void viewDidHide() {
        // Stops chain updates first and then detaches the id-set listener, so no further entries
        // arrive for the list being disposed. After this, getNode returns null until the next
        // viewWillShow.
        unsubscribeDerivativesChain();
        clearAndUnsubscribe();
        removeDerivativesChainListener();
        for (DerivativeChainTab tab : tabs) {
            tab.viewDidHide();
        }
        tabPane.getTabs().clear();
        tabs.clear();
        tabPane = null;
        // Runs after the tabs are cleared. The context menu itself is kept so the next
        // viewWillShow can add a tab item again.
        removeTabMenuItem();
    }

    @Override
    public void destroy() {
        super.destroy();
        unsubscribeDerivativesChain();
        clearAndUnsubscribe();
        removeDerivativesChainListener();
        removeTabMenuItem();
        // Cleared only after removeTabMenuItem, which still dereferences contextMenu to remove the
        // tab's item.
        contextMenu = null;
        for (DerivativeChainTab tab : tabs) {
            tab.viewDidHide();
        }
        getSubTitleProperty().unbind();
    }

    @Override
    protected void onInstrumentChanged(Instrument instrument) {
        // Any previous chain subscription and its listener are dropped before a new underlying is
        // subscribed. Existing entries stay in the list until setAllPriceDatas replaces and
        // disposes them.
        removeDerivativesChainListener();
        unsubscribeDerivativesChain();
        if (instrument != null) {
            final InstrumentId underlyingInstrumentId = instrument.getInstrumentId();
            derivativesChainSubscriptionHandle = derivativesChainSubscriptionManager.subscribe(
                    underlyingInstrumentId,
                    new Subscriber<InstrumentId, DerivativesChain>() {
                        @Override
                        public void subscribed(InstrumentId instrumentId, final DerivativesChain derivativesChain) {
                            // A chain that arrives for an instrument no longer selected in the
                            // context is ignored.
                            if (!instrumentId.equals(getContext().instrumentIdProperty().getValue())) return;
                            DerivativesChainWidget.this.derivativesChain = derivativesChain;
                            derivativesChainChangeListener = new SetChangeListener<InstrumentId>() {
                                @Override
                                public void onChanged(Change<? extends InstrumentId> change) {
                                    // Removal is handled before addition, so a change that reports
                                    // both drops the old entry and subscribes the new one.
                                    if (change.wasRemoved()) {
                                        removeInstrumentPriceData(change.getElementRemoved());
                                    }
                                    if (change.wasAdded()) {
                                        // A single added id goes through the same bulk path and is
                                        // appended once its instrument arrives.
                                        subscribeToAllInstruments(
                                                Collections.singleton(change.getElementAdded()),
                                                new AbstractReceiver<List<DerivativeData>>() {
                                                    @Override
                                                    public void onSuccess(List<DerivativeData> response) {
                                                        instrumentPriceDatas.addAll(response);
                                                    }
                                                }
                                        );
                                    }
                                }
                            };
                            // Registered before the initial bulk subscription starts, so ids added
                            // to the chain from here on reach the list through the listener.
                            derivativesChain.getInstrumentIds().addListener(derivativesChainChangeListener);
                            subscribeToAllInstruments(derivativesChain.getInstrumentIds(), new AbstractReceiver<List<DerivativeData>>() {
                                @Override
                                public void onSuccess(List<DerivativeData> response) {
                                    // The selected instrument may have changed while instruments
                                    // were loading. Stale results are disposed here because
                                    // nothing else holds them.
                                    if (!instrumentId.equals(getContext().instrumentIdProperty().getValue())) { // Check instrument ID in case something else has been subscribed
                                        for (DerivativeData derivativeData : response) {
                                            derivativeData.dispose();
                                        }
                                        return;
                                    }
                                    // Replaces the whole list and disposes the entries that were
                                    // there before.
                                    setAllPriceDatas(response);
                                }
                            });
                        }
                    }
            );
        } else {
            // No instrument selected: the list is emptied, and its old entries are disposed.
            setAllPriceDatas(Collections.<DerivativeData>emptyList());
        }
    }

    private void unsubscribeDerivativesChain() {
        if (derivativesChainSubscriptionHandle != null) {
            derivativesChainSubscriptionHandle.unsubscribe();
            derivativesChainSubscriptionHandle = null;
        }
    }

    /**
     * Disposes each entry and leaves the list empty, releasing the instrument and price
     * subscriptions each DerivativeData holds.
     */
    private void clearAndUnsubscribe() {
        for (DerivativeData instrumentPriceData : instrumentPriceDatas) {
            instrumentPriceData.dispose();
        }
        instrumentPriceDatas.clear();

    }

    /**
     * Disposes the current entries before setAll so that replaced entries do not keep their
     * subscriptions.
     */
    private void setAllPriceDatas(List<DerivativeData> instrumentPriceDatas) {
        for (DerivativeData instrumentPriceData : this.instrumentPriceDatas) {
            instrumentPriceData.dispose();
        }
        this.instrumentPriceDatas.setAll(instrumentPriceDatas);
    }

    /**
     * Remove the {@link DerivativeData} for the given instrumentID and dispose it.
     */
    private void removeInstrumentPriceData(InstrumentId instrumentId) {
        // Uses the iterator so entries can be removed during traversal. Every entry with a
        // matching id is disposed and removed, not just the first.
        Iterator<DerivativeData> iterator = instrumentPriceDatas.iterator();
        while (iterator.hasNext()) {
            DerivativeData instrumentPriceData = iterator.next();
            if (instrumentPriceData.getInstrument().getInstrumentId().equals(instrumentId)) {
                instrumentPriceData.dispose();
                iterator.remove();
            }
        }
    }

    /**
     * Both fields must be set. Only the listener reference is cleared; derivativesChain stays.
     */
    private void removeDerivativesChainListener() {
        if (derivativesChain != null && derivativesChainChangeListener != null) {
            derivativesChain.getInstrumentIds().removeListener(derivativesChainChangeListener);
            derivativesChainChangeListener = null;
        }
    }

    @Override
    protected Set<InstrumentType> getSearchedInstrumentTypes() {
        // Only equities, indices and ETFs can be searched as underlyings for the chain.
        return EnumSet.of(InstrumentType.EQUITY, InstrumentType.INDEX, InstrumentType.ETF);
    }

    @Override
    public boolean configureContextMenu(ContextMenu contextMenu) {
        // Stored so tab menu items can be added and removed later. configureTabMenuItem and
        // removeTabMenuItem both dereference it.
        this.contextMenu = contextMenu;
        return true;
    }

    @Override
    public ContextMenu getContextMenu() {
        return contextMenu;
    }

    private void configureTabMenuItem() {
        // On each selection change, the old tab's menu item is removed, the old tab is hidden, and
        // the new tab is shown with its item appended to the context menu. The listener is
        // attached to each new TabPane's selection model.
        tabPane.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Tab>() {
            @Override
            public void changed(ObservableValue<? extends Tab> observableValue, Tab oldValue, Tab newValue) {
                removeTabMenuItem();
                if (oldValue != null && oldValue.getContent() instanceof DerivativeChainTab) {
                    ((DerivativeChainTab) oldValue.getContent()).viewDidHide();
                }
                if (newValue != null && newValue.getContent() instanceof DerivativeChainTab) {
                    DerivativeChainTab tab = (DerivativeChainTab) newValue.getContent();
                    tab.viewWillShow();
                    tabMenuItem = tab.getMenuItem();
                    if (tabMenuItem != null) contextMenu.getItems().add(tabMenuItem);
                }
            }
        });
        // Handles the tab already selected, which the listener above does not report.
        Tab selected = tabPane.getSelectionModel().getSelectedItem();
        if (selected != null && selected.getContent() instanceof DerivativeChainTab) {
            DerivativeChainTab tab = (DerivativeChainTab) selected.getContent();
            tab.viewWillShow();
            tabMenuItem = tab.getMenuItem();
            // The contains check keeps the same item from being added to the menu twice.
            if (tabMenuItem != null && !contextMenu.getItems().contains(tabMenuItem)) contextMenu.getItems().add(tabMenuItem);
        }
    }

    private void removeTabMenuItem() {
        if (tabMenuItem != null) {
            cleanupMenuItem(tabMenuItem);
            contextMenu.getItems().remove(tabMenuItem);
            tabMenuItem = null;
        }
    }

    /**
     * Walks submenus depth first. Each item has its text unbound, and any item that is Disposable
     * is disposed, so removed items stop tracking their sources.
     */
    private void cleanupMenuItem(MenuItem item) {
        if (item instanceof Menu) {
            Menu menu = (Menu) item;
            for (MenuItem menuItem : menu.getItems()) {
                cleanupMenuItem(menuItem);
            }
        }
        item.textProperty().unbind();
        if (item instanceof Disposable) {
            Disposable disposable = (Disposable) item;
            disposable.dispose();
        }
    }

    /**
     * Tabs cannot be closed, and the tabs list is appended in step with the pane so the two keep
     * the same order.
     */
    private void addTab(TabPane tabPane, String title, DerivativeChainTab tabContent) {
        Tab tab = new Tab(title);
        tab.setContent(tabContent);
        tab.setClosable(false);
        tabPane.getTabs().add(tab);
        tabs.add(tabContent);
    }

    /**
     * Each factory passes the shared instrumentPriceDatas list and this widget to the tab it
     * builds, along with the tab's own prefix, market groups and default sort.
     */
    private DerivativesChainTab createDerivativesChainTab(String contextPrefix,
                                                          EnumSet<MarketGroup> marketGroups,
                                                          boolean includeCombinations,
                                                          boolean includeOptionTypeFilter, boolean postSelectionEvents, WidgetContext context,
                                                          DerivativeChainTab.DefaultSort defaultSort, boolean extraIdWidth
    ) {
        return new DerivativesChainTab(
                marketGroups,
                includeCombinations,
                includeOptionTypeFilter,
                postSelectionEvents,
                marketData,
                presenterFactory,
                orderPadPresenterProvider,
                tmcOrderPadPresenterProvider,
                quoteRequestPresenterProvider,
                contextPrefix,
                context,
                instrumentPriceDatas,
                defaultSort,
                this,
                eventBus,
                extraIdWidth
        );
    }

    private OptionsValuationsTab createOptionsValuationsTab(String contextPrefix,
                                                            EnumSet<MarketGroup> marketGroups,
                                                            WidgetContext context,
                                                            DerivativeChainTab.DefaultSort defaultSort
    ) {
        return new OptionsValuationsTab(
                marketGroups,
                marketData,
                presenterFactory,
                orderPadPresenterProvider,
                tmcOrderPadPresenterProvider,
                optionValuationToolProvider,
                quoteRequestPresenterProvider,
                contextPrefix,
                context,
                instrumentPriceDatas,
                defaultSort,
                optionsValuator,
                this,
                eventBus,
                csvExporter
        );
    }

    private OptionsChainTab createOptionsChainTab(String contextPrefix, EnumSet<MarketGroup> marketGroups,
                                                  WidgetContext context, DerivativeChainTab.DefaultSort defaultSort) {
        return new OptionsChainTab(
                marketGroups,
                marketData,
                orderPadPresenterProvider,
                quoteRequestPresenterProvider,
                contextPrefix, context,
                instrumentPriceDatas,
                defaultSort,
                tmcOrderPadPresenterProvider,
                eventBus,
                optionValuationToolProvider,
                this
        );
    }

    /**
     * Subscribes to each id and builds one DerivativeData per instrument. The receiver is called
     * once, when the collected count reaches the number of ids. For three ids, the third arrival
     * calls onSuccess with a list of three, in arrival order. If one instrument never arrives, the
     * receiver is not called.
     */
    private void subscribeToAllInstruments(Set<InstrumentId> instrumentIds,
                                            final Receiver<List<DerivativeData>> instrumentsReceiver) {
        final List<DerivativeData> instruments = new ArrayList<>(instrumentIds.size());
        final int expectedCount = instrumentIds.size();
        if (instrumentIds.isEmpty()) {
            // Nothing to wait for, report the empty result straight away
            instrumentsReceiver.onSuccess(instruments);
            return;
        }
        for (InstrumentId instrumentId : instrumentIds) {
            // The Reference is created before subscribe returns, and the same object goes into
            // DerivativeData. This way the handle is filled in after subscribe returns, even if
            // the callback runs first.
            final Reference<SubscriptionHandle> subscriptionHandleRef = new Reference<>();
            subscriptionHandleRef.set(instrumentSubscriptionManager.subscribe(instrumentId, new Subscriber<InstrumentId, Instrument>() {
                @Override
                public void subscribed(InstrumentId instrumentId, Instrument instrument) {
                    final ExchangeMarket exchangeMarket;
                    // Instruments on CHIA are priced on the CXA market; every other exchange maps
                    // to ASX.
                    if (instrument.getExchange() == Exchange.CHIA) {
                        exchangeMarket = ExchangeMarket.CXA;
                    } else {
                        exchangeMarket = ExchangeMarket.ASX;
                    }
                    // The currency is fixed at AUD for every price subscription made here.
                    final String currencyCode = "AUD";
                    InstrumentPriceDataLazy instrumentPriceData = new InstrumentPriceDataLazy(instrumentPriceDataSubscriptionManager, instrumentId, exchangeMarket, currencyCode);
                    instruments.add(new DerivativeData(instrument, subscriptionHandleRef, instrumentPriceData));
                    if (instruments.size() == expectedCount) {
                        instrumentsReceiver.onSuccess(instruments);
                    }
                }
            }));
        }
    }

}
