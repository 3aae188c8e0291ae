/*
 * Runs a dialog that splits an order into per-account allocations and shows each allocation as one
 * table row per order leg. Starting the dialog runs a chain of callbacks: it loads order pad data
 * for the order's account, then subscribes to the leg instruments, then fetches the existing
 * allocations and advice. Rows, brokerage estimates and the blank edit form are set up only when
 * that chain completes. The view's table items are the shared state that add, remove, save and
 * submit read or rewrite, and an inner binding derives the unallocated units from them.
 */
package au.com.bravitro.trademax.client.widget.allocations;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderAllocationsDefaultsProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadBrokerageCalculationProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadDefaultsProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.AdviceBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderAllocationBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderAllocationsAndOrderAdviceBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderLegBrokerageBeanProxy;
import au.com.bravitro.trademax.client.domain.types.BrokerageValueTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderPadBrokerageScaleTypeProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.events.ShowNotificationEvent;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.OrderLeg;
import au.com.bravitro.trademax.client.search.BackOfficeAccountSuggestBoxSearch;
import au.com.bravitro.trademax.client.search.PlacerSuggestBoxSearch;
import au.com.bravitro.trademax.client.service.BackOfficeAccountContext;
import au.com.bravitro.trademax.client.service.OrderAllocationsContext;
import au.com.bravitro.trademax.client.service.OrderPadContext;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.listener.ListenerUtils;
import au.com.bravitro.trademax.client.support.listener.RemoveHandler;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadCache;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadData;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javafx.beans.Observable;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ReadOnlyListProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.scene.Node;
import javafx.stage.Stage;

/**
 * Presenter for the allocations dialog; its public methods are entry points that the view calls.
 */
public class OrderAllocationsPresenter extends AbstractDialogFXPresenter<OrderAllocationsView> {

    private final Provider<BackOfficeAccountContext> backOfficeAccountContextProvider;
    private final Provider<OrderAllocationsContext> orderAllocationsContextProvider;
    private final Provider<AllocationAdvicePresenter> allocationAdvicePresenterProvider;
    private final Provider<OrderPadContext> orderPadContextProvider;
    private final MessageBox messageBox;
    private final EventBus eventBus;
    private final OrderPadCache orderPadCache;
    private final AppContext appContext;
    private final InstrumentSubscriptionManager instrumentSubscriptionManager;

    /**
     * Assigned only in the allocation-load callback; editNewAllocation creates proxies from it, so
     * no new allocation can be edited before that load succeeds.
     */
    private OrderAllocationsContext orderAllocationsContext;
    private Order order;
    /**
     * Shown in the order header and handed to the advice presenter; which code is stored depends
     * on the leg count chosen in start.
     */
    private String securityAndExchangeCode;
    /**
     * Null until the allocation load completes; cancel guards against that, but onSubmit
     * dereferences it directly.
     */
    private UnallocatedUnitsBinding unallocatedUnitsBinding;
    /**
     * Advice returned with the allocations, passed unchanged to the advice override dialog.
     */
    private AdviceBeanProxy orderAdvice;
    /**
     * Resolves leg instrument ids to Instrument objects; asRows and addAllocation look instruments
     * up through it, so it is set before any rows are built and is disposed in onStop.
     */
    private LegInstrumentsSubscription legInstrumentsSubscription;

    @Inject
    public OrderAllocationsPresenter(OrderAllocationsView view, SceneFactory sceneFactory,
                                     Provider<OrderAllocationsContext> orderAllocationsContextProvider,
                                     Provider<BackOfficeAccountContext> backOfficeAccountContextProvider,
                                     Provider<AllocationAdvicePresenter> allocationAdvicePresenterProvider,
                                     MessageBox messageBox, EventBus eventBus, OrderPadCache orderPadCache,
                                     AppContext appContext, Provider<OrderPadContext> orderPadContextProvider,
                                     InstrumentSubscriptionManager instrumentSubscriptionManager) {
        super(view, sceneFactory);
        this.orderAllocationsContextProvider = orderAllocationsContextProvider;
        this.backOfficeAccountContextProvider = backOfficeAccountContextProvider;
        this.allocationAdvicePresenterProvider = allocationAdvicePresenterProvider;
        this.messageBox = messageBox;
        this.eventBus = eventBus;
        this.orderPadCache = orderPadCache;
        this.appContext = appContext;
        this.orderPadContextProvider = orderPadContextProvider;
        this.instrumentSubscriptionManager = instrumentSubscriptionManager;
    }

    /**
     * A single-leg order uses that leg's security-and-exchange code, while an order with two or
     * more legs falls back to the order-level security code for the header and advice.
     */
    public void start(final Order order, Node parent) {
        if (order.legsProperty().size() == 1) {
            doStart(order, parent, order.legsProperty().get(0).getSecurityAndExchangeCode());
        } else {
            doStart(order, parent, order.getSecurityCode());
        }
    }

    /**
     * Fields are assigned first because every asynchronous callback below reads order and
     * securityAndExchangeCode.
     */
    private void doStart(final Order order, Node parent, String securityAndExchangeCode) {
        this.order = order;
        this.securityAndExchangeCode = securityAndExchangeCode;
        super.start(parent);

        getView().showOrderDetails(order, securityAndExchangeCode);
        // Empties the table so rows from an earlier run cannot mix with the ones the asynchronous
        // load adds.
        getView().getAllocationsTable().getItems().clear();

        // Each load step starts only inside the previous step's success callback, so the
        // subscription exists before the allocations are turned into rows.
        orderPadCache.loadData(order.getAccountIdProxy(), new AbstractReceiver<OrderPadData>() {
            @Override
            public void onSuccess(OrderPadData response) {
                // Brokerage scales come from the account's order pad data and are set before any
                // allocation rows are shown.
                getView().setBrokerageScales(response.getAllBrokerageScales());
                LegInstrumentsSubscription.subscribeToLegInstruments(instrumentSubscriptionManager, order.legsProperty(), new LegInstrumentsSubscription.SubscribedCallback() {
                    @Override
                    public void onLegInstrumentsSubscribed(LegInstrumentsSubscription subscription) {
                        // Stored before loading allocations because asRows resolves every leg's
                        // instrument through this subscription.
                        legInstrumentsSubscription = subscription;
                        loadOrderAllocation();
                    }
                });
            }
        });

    }

    private void loadOrderAllocation() {
        // Fetches the allocations and advice by the order's versioned id; the receiver is given
        // the view node.
        orderAllocationsContextProvider.get().getOrderAllocationsAndOrderAdvice(order.getVersionedEntityId()).fire(new AbstractReceiver<OrderAllocationsAndOrderAdviceBeanProxy>(getView().asNode()) {
            @Override
            public void onSuccess(OrderAllocationsAndOrderAdviceBeanProxy response) {
                List<AllocationAndLegBrokerage> rows = new ArrayList<>();

                ReadOnlyListProperty<OrderAllocationBeanProxy> allocations = response.orderAllocationsProperty();
                for (OrderAllocationBeanProxy allocation : allocations) {
                    // The defaults map is keyed by allocation id, and each allocation expands to
                    // one row per leg; for example, two allocations on a two-leg order give four
                    // rows.
                    rows.addAll(asRows(allocation, response.orderAllocationDefaultsProperty().get().get(allocation.idProperty().getValue())));
                }

                // Estimate requests go out before the rows are shown, and each row's estimate
                // fills in later when its response arrives.
                calculateBrokerage(rows);
                getView().getAllocationsTable().getItems().setAll(rows);
                orderAdvice = response.orderAdviceProperty().getValue();

                // The context used later to create blank allocations; it must be set before
                // editNewAllocation runs.
                orderAllocationsContext = orderAllocationsContextProvider.get();
                editNewAllocation();

                getView().setAccountSearches(getAccountSearches());
                getView().setPlacerSearchers(getPlacerSearches(getView().selectedAccountProperty()));

                // Built after setAll so the loaded rows are bound from the start, and it keeps
                // tracking the live items list afterwards.
                unallocatedUnitsBinding = new UnallocatedUnitsBinding(order.unitsProperty().getValue(), getView().getAllocationsTable().getItems());
                getView().bindUnallocatedUnits(unallocatedUnitsBinding);
            }
        });
    }

    /**
     * Builds one row per leg brokerage, and each row keeps the leg index as its leg number. All
     * rows built from one allocation share the same allocation proxy, which lets removal and
     * collapsing group them again.
     */
    private List<AllocationAndLegBrokerage> asRows(OrderAllocationBeanProxy allocation, OrderAllocationsDefaultsProxy allocationDefaults) {
        List<AllocationAndLegBrokerage> legAllocations = new ArrayList<>();

        for(int i = 0; i < allocation.legBrokerageProperty().size();i++){
            OrderLegBrokerageBeanProxy legBrokerage = allocation.legBrokerageProperty().get(i);
            Instrument instrument = legInstrumentsSubscription.getInstrument(legBrokerage.instrumentIdProperty().getValue());

            // A leg counts as an option when its instrument has an option type, and that choice
            // selects the option defaults or the equity defaults.
            boolean isOption = instrument.getOptionType() != null;
            OrderPadDefaultsProxy defaults = isOption ? allocationDefaults.getOptionDefaults() : allocationDefaults.getEquityDefaults();

            legAllocations.add(new AllocationAndLegBrokerage(allocation, instrument.getSecurityCode(), i, getBrokerageScaleType(instrument), legBrokerage,
                    defaults.supportsScaleProperty().getValue(), defaults.supportsPercentageProperty().getValue(), defaults.brokerageCodeProperty().getValue()));

        }
        return legAllocations;
    }

    protected void calculateBrokerage(List<AllocationAndLegBrokerage> items) {
        // One context collects an estimate request for every row, and the single fire after the
        // loop sends them all together.
        OrderPadContext orderPadContext = orderPadContextProvider.get();
        for (final AllocationAndLegBrokerage item : items) {
            // Clears the old estimate so the row shows nothing until the new response arrives.
            item.brokerageEstimateProperty().set(null);
            orderPadContext.getBrokerageEstimate(item.accountProperty().get().getAccountId(),
                    SideTypeProxy.valueOf(order.orderSideProperty().getValue().name()), item.accountProperty().get().getBranchId().getBranchCode(),
                    item.unitsProperty().get(), order.priceProperty().get(), item.getLegBrokerage()).to(
                    new AbstractReceiver<OrderPadBrokerageCalculationProxy>() {
                        @Override
                        public void onSuccess(OrderPadBrokerageCalculationProxy response) {
                            // A null response or a missing commission property leaves the estimate
                            // null instead of throwing.
                            BigDecimal commissionValue = (response != null && response.commissionProperty() != null) ? response.commissionProperty().getValue() : null;
                            item.brokerageEstimateProperty().set(commissionValue);
                        }
                    });
        }
        // Must come after the loop; requests only queued on the context are not sent until fire is
        // called.
        orderPadContext.fire();
    }

    @Override
    protected void configureDialogStage(Stage stage) {
        super.configureDialogStage(stage);
        stage.setTitle("Order Allocations");
        stage.setResizable(false);
    }

    /**
     * Account lookup offered to the view as a single category labelled Accounts.
     */
    private List<SuggestBoxSearchCategory<AccountProxy>> getAccountSearches() {
        BackOfficeAccountSuggestBoxSearch accountSearch = new BackOfficeAccountSuggestBoxSearch(backOfficeAccountContextProvider);
        return Collections.singletonList((new SuggestBoxSearchCategory<>("Accounts", accountSearch, 15)));
    }

    private List<SuggestBoxSearchCategory<String>> getPlacerSearches(ObservableValue<AccountProxy> account) {
        // The placer search receives the selected-account observable itself, not its current
        // value.
        return Arrays.asList(new SuggestBoxSearchCategory<>("Placer", new PlacerSuggestBoxSearch(orderPadContextProvider, account), 15));
    }

    /**
     * Returns without action when the edit fields fail validation in the view.
     */
    public void addAllocation() {
        if (!getView().areEditFieldsValid()) {
            return;
        }

        // The view writes the form values into an allocation proxy and returns it; this may be a
        // new proxy or one already in the table.
        final OrderAllocationBeanProxy allocation = getView().updateEditedAllocationProxy();

        // An allocation already in the table was edited through its shared proxy, so only the form
        // is reset; only a new one needs defaults and rows.
        if (!doesTableContainAllocation(allocation)) {
            orderPadContextProvider.get().getAllocationDefaults(allocation.getAccount().getAccountId(), order.getSecurityCode(), order.getInstrument().getExchange(), SideTypeProxy.valueOf(order.orderSideProperty().getValue().name())).fire(new AbstractReceiver<OrderAllocationsDefaultsProxy>(){
                @Override
                public void onSuccess(OrderAllocationsDefaultsProxy allocationDefaults) {
                    for(OrderLegBrokerageBeanProxy legBrokerage : allocation.legBrokerageProperty()){
                        Instrument legInstrument = legInstrumentsSubscription.getInstrument(legBrokerage.instrumentIdProperty().getValue());
                        OrderPadDefaultsProxy legDefaults = (legInstrument.getOptionType() != null ? allocationDefaults.getOptionDefaults() : allocationDefaults.getEquityDefaults());

                        // For each leg, a default brokerage code wins and clears any value and
                        // value type. Failing that, a default value is applied as an AMOUNT. With
                        // neither default, the leg keeps what the user entered.
                        if(legDefaults.brokerageCodeProperty().getValue() != null){
                            legBrokerage.brokerageCodeProperty().setValue(legDefaults.brokerageCodeProperty().getValue());
                            legBrokerage.brokerageValueProperty().setValue(null);
                            legBrokerage.brokerageValueTypeProperty().setValue(null);
                        } else if(legDefaults.brokerageValueProperty().getValue() != null){
                            legBrokerage.brokerageValueProperty().setValue(legDefaults.brokerageValueProperty().getValue());
                            legBrokerage.brokerageValueTypeProperty().setValue(BrokerageValueTypeProxy.AMOUNT);
                        }
                    }

                    // The same defaults are passed on so asRows picks per-leg scale, percentage
                    // and code flags.
                    doAddAllocation(allocation, allocationDefaults);
                }
            });
        } else {
            getView().getAllocationsTable().getSelectionModel().clearSelection();
            editNewAllocation();
        }
    }

    private void doAddAllocation(OrderAllocationBeanProxy allocation, OrderAllocationsDefaultsProxy orderAllocationsDefaults) {
        List<AllocationAndLegBrokerage> rows = asRows(allocation, orderAllocationsDefaults);
        calculateBrokerage(rows);

        // Appending the rows fires the binding's list listener, which binds their unit properties.
        getView().getAllocationsTable().getItems().addAll(rows);
        getView().getAllocationsTable().getSelectionModel().clearSelection();
        editNewAllocation();
    }

    /**
     * Uses a linear scan with equals, so for a multi-leg allocation the first matching row is
     * enough.
     */
    private boolean doesTableContainAllocation(OrderAllocationBeanProxy allocation) {
        for (AllocationAndLegBrokerage allocationAndLegBrokerage : getView().getAllocationsTable().getItems()) {
            if (allocationAndLegBrokerage.getAllocation().equals(allocation)) {
                return true;
            }
        }
        return false;
    }

    private void editNewAllocation() {
        // Creates a blank allocation with one leg brokerage per order leg, each price-averaged and
        // typed as an AMOUNT.
        OrderAllocationBeanProxy allocation = orderAllocationsContext.create(OrderAllocationBeanProxy.class);
        for (OrderLeg orderLeg : order.legsProperty()) {
            OrderLegBrokerageBeanProxy legBrokerage = EntityProxy.createProxy(OrderLegBrokerageBeanProxy.class);
            legBrokerage.instrumentIdProperty().setValue(orderLeg.getInstrumentId().getId());
            legBrokerage.priceAveragedProperty().setValue(true);
            legBrokerage.brokerageValueTypeProperty().setValue(BrokerageValueTypeProxy.AMOUNT);
            allocation.legBrokerageProperty().add(legBrokerage);
        }

        BigDecimal averagePrice = order.averagePriceProperty().getValue();
        // Prefills the price with the order's average price, but a null or zero average leaves the
        // price null; for example, an average of 0.00 gives no price.
        allocation.priceProperty().setValue((averagePrice != null && averagePrice.signum() != 0) ? averagePrice : null);
        getView().editAllocation(allocation, true);
    }

    /**
     * Disposing the binding also removes its list listener before the dialog is dismissed.
     */
    public void cancel() {
        if (unallocatedUnitsBinding != null) {
            unallocatedUnitsBinding.dispose();
        }
        dismiss();
    }

    /**
     * Removes every row that shares the allocation, so all legs of a multi-leg allocation go
     * together, and then resets the form to a new allocation.
     */
    public void removeAllocation(AllocationAndLegBrokerage allocationAndLegBrokerage) {
        OrderAllocationBeanProxy allocationToRemove = allocationAndLegBrokerage.getAllocation();
        Iterator<AllocationAndLegBrokerage> iterator = getView().getAllocationsTable().getItems().iterator();
        while (iterator.hasNext()) {
            AllocationAndLegBrokerage row = iterator.next();
            if (row.getAllocation().equals(allocationToRemove)) {
                // Removal goes through the iterator so the loop can delete while walking the live
                // list.
                iterator.remove();
            }
        }
        editNewAllocation();
    }

    public void onSelectionChanged(AllocationAndLegBrokerage newSelection) {
        // A null selection, as after clearSelection, leaves the form unchanged.
        if (newSelection != null) {
            getView().editAllocation(newSelection.getAllocation(), false);
        }
    }

    /**
     * Dropping the selection before resetting keeps the table from pointing at a row the form is
     * no longer editing.
     */
    public void onNewAllocation() {
        getView().getAllocationsTable().getSelectionModel().clearSelection();
        editNewAllocation();
    }

    public Order getOrder() {
        return order;
    }

    /**
     * Opens the advice override for the row's allocation with the order-level advice and code; the
     * row's own leg does not matter.
     */
    public void onOverrideAdvice(AllocationAndLegBrokerage allocationAndLegBrokerage) {
        final OrderAllocationBeanProxy allocation = allocationAndLegBrokerage.getAllocation();
        allocationAdvicePresenterProvider.get()
                .start(getView().asNode(), orderAdvice, allocation.accountProperty().getValue(), securityAndExchangeCode, allocation);
    }

    /**
     * Keeps only leg-0 rows, one per allocation; for example, a three-leg order with two
     * allocations has six rows but yields two allocations.
     */
    private List<OrderAllocationBeanProxy> asAllocations(List<AllocationAndLegBrokerage> rows) {
        List<OrderAllocationBeanProxy> allocations = new ArrayList<>();
        for (AllocationAndLegBrokerage row : rows) {
            if(row.getLegNumber() == 0) {
                allocations.add(row.getAllocation());
            }
        }
        return allocations;
    }

    /**
     * Saves without the over-allocation check that onSubmit applies, and closes the dialog on
     * success.
     */
    public void onSave() {
        List<OrderAllocationBeanProxy> allocations = asAllocations(getView().getAllocationsTable().getItems());
        if (!areAllocationsValid(allocations)) {
            return;
        }

        orderAllocationsContextProvider.get().updateOrderAllocations(order.getVersionedEntityId(), allocations).fire(
                new AbstractReceiver<Void>(getView().asNode()) {
                    @Override
                    public void onSuccess(Void response) {
                        dismiss();
                    }
                });
    }

    public void onSubmit() {
        List<OrderAllocationBeanProxy> allocations = asAllocations(getView().getAllocationsTable().getItems());
        if (!areAllocationsValid(allocations)) {
            return;
        }

        // The binding is order units minus allocated units. For example, a 1000-unit order with
        // rows of 600 and 500 gives -100 and is rejected, while zero or a positive value is
        // allowed.
        if (unallocatedUnitsBinding.getValue().signum() < 0) {
            messageBox.showMessage(getView().asNode(), "Error", "Too many units have been allocated.");
            return;
        }

        orderAllocationsContextProvider.get().submitOrderAllocations(order.getVersionedEntityId(), allocations).fire(
                new AbstractReceiver<String>(getView().asNode()) {
                    @Override
                    public void onSuccess(String errorMessage) {
                        // The service reports failure as a non-null message string; null means the
                        // allocations were posted.
                        if (errorMessage != null) {
                            messageBox.showMessage(getView().asNode(), "Error", errorMessage);
                        } else {
                            eventBus.post(new ShowNotificationEvent("Order Allocations posted"));
                            dismiss();
                        }
                    }
                });
    }

    /**
     * Returns false at the first invalid leg of any allocation; an empty list counts as valid.
     */
    private boolean areAllocationsValid(List<OrderAllocationBeanProxy> allocations) {
        for (OrderAllocationBeanProxy allocation : allocations) {
            for(OrderLegBrokerageBeanProxy legBrokerageBean : allocation.legBrokerageProperty()) {
                if (!isLegBrokerageValid(legBrokerageBean)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A leg is valid when it has a brokerage code or a brokerage value; the value type is not
     * checked.
     */
    private boolean isLegBrokerageValid(OrderLegBrokerageBeanProxy legBrokerageBeanProxy) {
        if ((legBrokerageBeanProxy.brokerageCodeProperty().getValue() != null) || (legBrokerageBeanProxy.brokerageValueProperty().getValue() != null)) {
            return true;
        }

        return false;
    }

    @Override
    public void onStop() {
        // Tears down the view first, then releases the instrument subscription, and nulls it so a
        // repeated stop skips disposal.
        getView().destroy();
        super.onStop();
        if(legInstrumentsSubscription != null){
            legInstrumentsSubscription.dispose();
            legInstrumentsSubscription = null;
        }
    }

    /**
     * Computes order units minus the sum of all row units. It recomputes whenever the row list
     * changes or any bound row's units change.
     */
    private class UnallocatedUnitsBinding extends ObjectBinding<BigDecimal> {
        private final BigDecimal orderUnits;
        private final ObservableList<AllocationAndLegBrokerage> rows;
        /**
         * Handle for the list listener, which dispose removes because super.dispose alone does not
         * remove it.
         */
        private final RemoveHandler listRemoveHandle;

        private UnallocatedUnitsBinding(BigDecimal orderUnits, ObservableList<AllocationAndLegBrokerage> rows) {
            this.orderUnits = orderUnits;
            this.rows = rows;

            // Binds the units of added rows and unbinds those of removed rows, so edits to any row
            // in the table make the value recompute.
            listRemoveHandle = ListenerUtils.addListener(rows, new ListChangeListener<AllocationAndLegBrokerage>() {
                public void onChanged(Change<? extends AllocationAndLegBrokerage> change) {
                    while (change.next()) {
                        if (change.wasAdded()) {
                            for (AllocationAndLegBrokerage row : change.getAddedSubList()) {
                                bind(row.unitsProperty());
                            }
                        }
                        if (change.wasRemoved()) {
                            for (AllocationAndLegBrokerage row : change.getRemoved()) {
                                unbind(row.unitsProperty());
                            }
                        }
                    }
                }
            });

            // Binds rows already present, since the listener only sees later changes; binding the
            // list itself covers adds and removes.
            for (AllocationAndLegBrokerage row : rows) {
                bind(row.unitsProperty());
            }
            bind(rows);
        }

        @Override
        public void dispose() {
            // Calls super.dispose and then removes the list listener, so the binding stops
            // tracking the list after cancel.
            super.dispose();
            listRemoveHandle.remove();
        }

        @Override
        protected BigDecimal computeValue() {
            // Rows with null units are skipped; for example, units 300, null and 200 against an
            // order of 1000 give 500.
            BigDecimal allocated = BigDecimal.ZERO;
            for (AllocationAndLegBrokerage row : rows) {
                if (row.unitsProperty() != null && row.unitsProperty().getValue() != null) {
                    allocated = allocated.add(row.unitsProperty().getValue());
                }
            }
            return orderUnits.subtract(allocated);
        }
    }

    /**
     * Instruments without an option type use the equities scale, and all others use the options
     * scale.
     */
    private OrderPadBrokerageScaleTypeProxy getBrokerageScaleType(Instrument instrument) {
        return instrument.getOptionType() == null ? OrderPadBrokerageScaleTypeProxy.EQUITIES : OrderPadBrokerageScaleTypeProxy.OPTIONS;
    }
}
