/*
 * Shows a selected account's equity holdings and net option positions in two tabs, with cost,
 * market value and profit/loss totals for the equity tab. The constructor binds the FXML UI, sets
 * up the controls and the permission-gated context menus, then loads data; refresh runs again when
 * the account changes or search is clicked. refresh clears the old rows and bindings, queues two
 * queries on one GbstContext and, once it fires, applies the results only while the captured
 * request token is current, then recomputes totals. Each row with an instrument id looks up an
 * instrument code and subscribes to live price data, which feeds the market value sum behind the
 * totals. Context menu actions open order pads prefilled from the selected rows.
 */
package au.com.bravitro.trademax.client.gbst.holdings;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestToken;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.desktop.ShowWidgetAsPopupEvent;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.InstrumentCodeProxy;
import au.com.bravitro.trademax.client.domain.gbst.GbstEquityHoldingProxy;
import au.com.bravitro.trademax.client.domain.gbst.GbstNetOptionPositionProxy;
import au.com.bravitro.trademax.client.domain.trading.Exchange;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.gbst.GbstAccountWidget;
import au.com.bravitro.trademax.client.gbst.GbstContext;
import au.com.bravitro.trademax.client.instruments.ClientInstrumentsService;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentPriceDataSubscriptionManager;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.OrderLeg;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.bind.BigDecimalBindings;
import au.com.bravitro.trademax.client.support.bind.BigDecimalSumFromListPropertyBinding;
import au.com.bravitro.trademax.client.support.bind.ColoringChangeListener;
import au.com.bravitro.trademax.client.support.bind.NumberFormatBinding;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetContextFactory;
import au.com.bravitro.trademax.client.widget.WidgetType;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadParameters;
import au.com.bravitro.trademax.client.widget.orderpad.tmc.TMCOrderPadPresenter;

import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;

import org.apache.shiro.SecurityUtils;

/**
 * Widget for one GBST account; the account id comes from the superclass through getAccountId, and
 * onAccountSelected is the hook that reloads for a new account.
 */
public class GbstHoldingsWidget extends GbstAccountWidget {

    @FXML
    private ComboBox<String> exchangeCode;
    @FXML
    private TextField securityCode;
    @FXML
    private CheckBox includeZeroHoldings;
    @FXML
    private TextField totalCost;
    @FXML
    private TextField totalMarketValue;
    @FXML
    private TextField totalProfitLoss;
    @FXML
    public TabPane tabPane;
    @FXML
    private GbstEquityHoldingsTable equityHoldingsTable;
    @FXML
    private GbstNetOptionPositionsTable netOptionPositionsTable;

    private final MarketData marketData;
    private final InstrumentPriceDataSubscriptionManager instrumentPriceDataSubscriptionManager;
    /**
     * Built once for the totalProfitLoss field; it is added to each new profit/loss binding and
     * removed in clear before that binding is disposed.
     */
    private final ColoringChangeListener profitLossColoringChangeListener;
    private final Provider<OrderPadPresenter> orderPadPresenterProvider;
    private final Provider<TMCOrderPadPresenter> tmcOrderPadPresenterProvider;
    private final ClientInstrumentsService clientInstrumentsService;
    private final WidgetContextFactory widgetContextFactory;
    private final EventBus systemEventBus;

    /**
     * Both are null until updateTotals first runs with the equity tab selected; clear checks for
     * null before removing listeners and disposing them.
     */
    private ObjectBinding<BigDecimal> totalMarketValueBinding;
    private ObjectBinding<BigDecimal> totalProfitLossBinding;

    @Inject
    protected GbstHoldingsWidget(@Named("GbstEventBus") EventBus eventBus, RequestTokenFactory requestTokenFactory,
                                 Provider<GbstContext> gbstContextProvider, MarketData marketData,
                                 InstrumentPriceDataSubscriptionManager instrumentPriceDataSubscriptionManager,
                                 Provider<OrderPadPresenter> orderPadPresenterProvider,
                                 Provider<TMCOrderPadPresenter> tmcOrderPadPresenterProvider,
                                 ClientInstrumentsService clientInstrumentsService,
                                 WidgetContextFactory widgetContextFactory, EventBus systemEventBus) {
        super(eventBus, requestTokenFactory, gbstContextProvider);
        this.marketData = marketData;
        this.instrumentPriceDataSubscriptionManager = instrumentPriceDataSubscriptionManager;
        this.orderPadPresenterProvider = orderPadPresenterProvider;
        this.tmcOrderPadPresenterProvider = tmcOrderPadPresenterProvider;
        this.clientInstrumentsService = clientInstrumentsService;
        this.widgetContextFactory = widgetContextFactory;
        this.systemEventBus = systemEventBus;

        // Must run before any use of the @FXML fields; the coloring listener below and
        // configureControls both depend on the injected controls.
        Node node = FXBinder.createAndBindUi(this);
        setNode(node);

        profitLossColoringChangeListener = new ColoringChangeListener(totalProfitLoss);

        configureControls();
        configureEquityHoldingsContextMenu();
        configureOptionPositionsContextMenu();

        // With no account selected yet, refresh only clears and returns, so the tables start
        // empty.
        refresh();
    }

    private void configureControls() {
        // "All" is a marker value: refresh turns it into a null exchange filter, while "ASX" is
        // passed through as the filter.
        exchangeCode.getItems().setAll("All", "ASX");
        exchangeCode.setValue("All");
        // Totals depend on which tab is shown, so each tab switch rebuilds them; only the equity
        // tab yields values, other tabs leave the fields blank.
        tabPane.getSelectionModel().selectedItemProperty().addListener((ChangeListener<Tab>) (observable, oldValue, newValue) -> updateTotals());
        equityHoldingsTable.setNewsIndicatorClickedCallback((selectedRow, e) -> {
            // Rows without an instrument id are ignored; otherwise the instrument is put on a
            // fresh widget context and the popup event goes to the system bus, not the GBST bus
            // passed to super.
            if (selectedRow.instrumentIdProperty().get() != null) {
                WidgetContext widgetContext = widgetContextFactory.getWidgetContext();
                widgetContext.setInstrumentId(selectedRow.getInstrumentId());
                widgetContext.setInstrument(selectedRow.getInstrument());
                systemEventBus.post(new ShowWidgetAsPopupEvent(getMainWidget(), WidgetType.WIDGET_LIVE_ANNOUNCEMENTS_FILTERED, widgetContext, e));
            }
        });
    }

    /**
     * Nothing is added unless the user may enter orders, so without that permission the equity
     * table has no context menu.
     */
    private void configureEquityHoldingsContextMenu() {
        // show the context menu only if the user has the permission to place an order
        if (SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_ACCESS_ORDER_ENTRY)) {
            MenuItem placeBuy = new MenuItem("Place Buy Order");
            placeBuy.setOnAction(event -> {
                // No null check on the selection here; the menu is attached only while a row is
                // selected (see the listener below).
                InstrumentId instrumentId = equityHoldingsTable.getSelectionModel().getSelectedItem().getInstrumentId();
                orderPadPresenterProvider.get().start(OrderPadParameters.newBuilder()
                        .instrumentId(instrumentId)
                        .side(SideTypeProxy.BUY)
                        .accountId(getAccountId())
                        .build(), getNode());
            });
            MenuItem placeSell = new MenuItem("Place Sell Order");
            placeSell.setOnAction(event -> {
                GbstEquityHoldingRow selectedItem = equityHoldingsTable.getSelectionModel().getSelectedItem();
                if (selectedItem != null) {
                    InstrumentId instrumentId = selectedItem.getInstrumentId();
                    // Null or negative available units prefill as 0, e.g. -5 becomes 0 units on
                    // the sell pad; 300 stays 300.
                    Integer units = selectedItem.availableUnitsProperty().get();
                    if (units == null || units < 0) {
                        units = 0;
                    }
                    orderPadPresenterProvider.get().start(OrderPadParameters.newBuilder()
                            .instrumentId(instrumentId)
                            .side(SideTypeProxy.SELL)
                            .units(BigDecimal.valueOf(units))
                            .accountId(getAccountId())
                            .build(), getNode());
                }
            });
            ContextMenu contextMenu = new ContextMenu(placeBuy, placeSell);
            // Attaching the menu only while a row is selected keeps right-clicks on empty space
            // from showing it.
            equityHoldingsTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
                equityHoldingsTable.setContextMenu(newValue != null ? contextMenu : null);
            });
        }
    }

    /**
     * Needs both order entry and options permission; the roll item further needs TMC order entry
     * permission.
     */
    private void configureOptionPositionsContextMenu() {
        // show the context menu only if the user has the permission to place an order
        if (SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_ACCESS_ORDER_ENTRY) &&
                SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_EXECUTE_OPTIONS)) {
            // Collected in a list because the roll item is added only when its permission is held.
            List<MenuItem> items = new ArrayList<>();
            MenuItem placeOrder = new MenuItem("Place Order");
            placeOrder.setOnAction(event -> {
                List<GbstNetOptionPositionRow> selectedItems = netOptionPositionsTable.getSelectedItems();
                // Acts only when exactly one row is selected; other counts do nothing, matching
                // the enablement set in setOnShowing.
                if (selectedItems.size() == 1) {
                    InstrumentId instrumentId =
                            InstrumentId.forId(selectedItems.get(0).instrumentIdProperty().get());
                    orderPadPresenterProvider.get().start(OrderPadParameters.newBuilder()
                            .instrumentId(instrumentId)
                            .accountId(getAccountId())
                            .build(), getNode());
                }
            });
            items.add(placeOrder);
            MenuItem closePosition = new MenuItem("Close Position");
            closePosition.setOnAction(event -> {
                List<GbstNetOptionPositionRow> selectedItems = netOptionPositionsTable.getSelectedItems();
                if (selectedItems.size() == 1) {
                    GbstNetOptionPositionRow selectedItem = selectedItems.get(0);
                    InstrumentId instrumentId =
                            InstrumentId.forId(selectedItem.instrumentIdProperty().get());
                    BigDecimal units = selectedItem.unitsProperty().get();
                    // the order is in the opposite direction of the position
                    SideTypeProxy oppositeSide = units.signum() <= 0 ? SideTypeProxy.BUY : SideTypeProxy.SELL;
                    orderPadPresenterProvider.get().start(OrderPadParameters.newBuilder()
                            .instrumentId(instrumentId)
                            .side(oppositeSide)
                            .units(units.abs())
                            .accountId(getAccountId())
                            .build(), getNode());
                }
            });
            items.add(closePosition);
            MenuItem rollPosition = new MenuItem("Roll Position");
            rollPosition.setOnAction(event -> {
                // Builds one CLOSE leg per selected row that has units; rows whose units are null
                // are skipped and not counted toward the limit below.
                List<OrderLeg> legs = new ArrayList<>();
                List<GbstNetOptionPositionRow> selectedItems = netOptionPositionsTable.getSelectedItems();
                for (GbstNetOptionPositionRow row : selectedItems) {
                    InstrumentId instrumentId = InstrumentId.forId(row.instrumentIdProperty().get());
                    if (row.unitsProperty().get() != null) {
                        // Negative units give BUY and zero or positive give SELL, so a zero
                        // position rolls as SELL here, unlike Close Position where zero gives BUY.
                        // Every leg uses the ASX exchange.
                        Order.SideType side = row.unitsProperty().get().signum() < 0 ? Order.SideType.BUY : Order.SideType.SELL;
                        OrderLeg leg = new OrderLeg(instrumentId, Exchange.ASX, row.securityCodeProperty().get(),
                                row.securityDescriptionProperty().get(), 1, side, Order.PositionType.CLOSE, BigDecimal.ZERO);
                        legs.add(leg);
                    }
                }
                // If the number of legs is > 4, warn the user
                if (legs.size() > 4) {
                    new MessageBox().showMessage(getNode(), "Error", "A maximum of 4 rows can be selected.");
                } else if (legs.size() > 0) {
                    OrderPadParameters parameters = OrderPadParameters.newBuilder().legs(legs).accountId(getAccountId()).build();
                    tmcOrderPadPresenterProvider.get().start(parameters, getNode());
                }
            });
            if (SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_ACCESS_TMC_ORDER_ENTRY)) {
                items.add(rollPosition);
            }
            ContextMenu contextMenu = new ContextMenu(items.toArray(new MenuItem[0]));
            // Enablement is recomputed every time the menu opens, because the selection can change
            // between showings: place and close need exactly one row, roll needs two to four.
            contextMenu.setOnShowing(event -> {
                int selectedItems = netOptionPositionsTable.getSelectedItems().size();
                placeOrder.setDisable(selectedItems != 1);
                closePosition.setDisable(selectedItems != 1);
                rollPosition.setDisable(selectedItems < 2 || selectedItems > 4);
            });
            netOptionPositionsTable.setContextMenu(contextMenu);
        }
    }

    @Override
    protected void onAccountSelected() {
        refresh();
    }

    private void refresh() {
        // Clearing comes first, so old rows, subscriptions and bindings are released even when no
        // account is selected.
        clear();
        AccountIdProxy accountId = getAccountId();
        if (accountId == null) {
            return;
        }
        String exchangeCode = this.exchangeCode.getValue();
        if ("All".equals(exchangeCode)) {
            exchangeCode = null;
        }
        // Empty search text becomes null, i.e. no security code filter.
        String securityCode = Strings.emptyToNull(this.securityCode.getText());
        boolean includeZeroHoldings = this.includeZeroHoldings.isSelected();
        // Holder for both query results; the receivers only fill it, and the tables are updated
        // once, after both responses, in the fire callback.
        Data data = new Data();
        GbstContext context = context();
        // Every callback checks this captured token before touching shared state, so results from
        // a request that is no longer current are dropped.
        RequestToken token = token();
        context.findEquityHoldings(accountId, exchangeCode, securityCode, includeZeroHoldings)
                .to(AbstractReceiver.create(equityHoldings -> {
                    if (token.isCurrent()) {
                        data.setEquityHoldings(equityHoldings);
                    }
                }));
        context.findNetOptionPositions(accountId, exchangeCode, securityCode, includeZeroHoldings)
                .to(AbstractReceiver.create(netOptionPositions -> {
                    if (token.isCurrent()) {
                        data.setNetOptionPositions(netOptionPositions);
                    }
                }));
        // Both queued queries are sent by this single fire on the shared context; the progress
        // indicator and node are passed along with the final callback.
        context.fire(AbstractReceiver.create(getWidgetProgress(), getNode(), response -> {
            if (token.isCurrent()) {
                setData(data);
                updateTotals();
            }
        }));
    }

    /**
     * Null data, or a null list within it, yields an empty table; clear relies on this by passing
     * null.
     */
    private void setData(Data data) {
        List<GbstEquityHoldingRow> equityRows = new ArrayList<>();
        List<GbstEquityHoldingProxy> equityHoldings;
        if (data != null && data.getEquityHoldings() != null) {
            equityHoldings = data.getEquityHoldings();
            for (GbstEquityHoldingProxy holding : equityHoldings) {
                equityRows.add(createHoldingRow(holding));
            }
        }
        // setAll replaces the table contents in one step, so the listeners and total bindings see
        // a single change.
        equityHoldingsTable.getItems().setAll(equityRows);

        List<GbstNetOptionPositionRow> positionRows = new ArrayList<>();
        if (data != null && data.getNetOptionPositions() != null) {
            for (GbstNetOptionPositionProxy netOptionPosition : data.getNetOptionPositions()) {
                positionRows.add(createPositionRow(netOptionPosition));
            }
        }
        netOptionPositionsTable.getItems().setAll(positionRows);
    }

    private GbstEquityHoldingRow createHoldingRow(GbstEquityHoldingProxy holding) {
        GbstEquityHoldingRow row = new GbstEquityHoldingRow(holding);
        // Holdings without an instrument id get no price subscription, so their market value gets
        // no live price updates.
        Integer instrumentId = holding.instrumentIdProperty().get();
        if (instrumentId != null) {
            clientInstrumentsService.findInstrumentCodeForHoldingMarketValue(instrumentId)
                    .fire(new AbstractReceiver<InstrumentCodeProxy>() {
                        @Override
                        public void onSuccess(InstrumentCodeProxy response) {
                            // A null instrument code means no subscription is made for this row.
                            if (response != null) {
                                InstrumentCode instrumentCode = new InstrumentCode(InstrumentId.forId(instrumentId),
                                        response.getExchangeMarket(), response.getCurrencyCode());
                                // The handle is kept on the row so that the row's dispose, called
                                // from clear, has it at hand when the row is dropped.
                                SubscriptionHandle subscriptionHandle = instrumentPriceDataSubscriptionManager.subscribe(
                                        instrumentCode, (code, priceData) -> row
                                                .setInstrumentPriceData(priceData));
                                // This callback can arrive after the row is already in the table,
                                // so price data may start flowing after setData has returned.
                                row.setInstrumentPriceDataSubscriptionHandle(subscriptionHandle);
                            }
                        }
                    });
        }
        return row;
    }

    /**
     * Same lookup and subscription steps as createHoldingRow, applied to an option position row.
     */
    private GbstNetOptionPositionRow createPositionRow(GbstNetOptionPositionProxy netOptionPosition) {
        GbstNetOptionPositionRow row = new GbstNetOptionPositionRow(netOptionPosition);
        Integer instrumentId = netOptionPosition.instrumentIdProperty().get();
        if (instrumentId != null) {
            clientInstrumentsService.findInstrumentCodeForHoldingMarketValue(instrumentId)
                    .fire(new AbstractReceiver<InstrumentCodeProxy>() {
                        @Override
                        public void onSuccess(InstrumentCodeProxy response) {
                            if (response != null) {
                                InstrumentCode instrumentCode = new InstrumentCode(InstrumentId.forId(instrumentId),
                                        response.getExchangeMarket(), response.getCurrencyCode());
                                SubscriptionHandle subscriptionHandle = instrumentPriceDataSubscriptionManager.subscribe(
                                        instrumentCode, (code, priceData) -> row
                                                .setInstrumentPriceData(priceData));
                                row.setInstrumentPriceDataSubscriptionHandle(subscriptionHandle);
                            }
                        }
                    });
        }
        return row;
    }

    private void clear() {
        // Rows are disposed while the tables still hold them; after setData(null) below they would
        // no longer be reachable from here.
        for (GbstEquityHoldingRow holdingRow : equityHoldingsTable.getItems()) {
            holdingRow.dispose();
        }
        for (GbstNetOptionPositionRow positionRow : netOptionPositionsTable.getItems()) {
            positionRow.dispose();
        }
        setData(null);
        totalCost.setText(null);
        // A bound text property cannot be set in JavaFX, so each field is unbound before its value
        // is cleared.
        totalMarketValue.textProperty().unbind();
        totalMarketValue.textProperty().setValue(null);
        totalProfitLoss.textProperty().unbind();
        totalProfitLoss.textProperty().setValue(null);
        if (totalMarketValueBinding != null) {
            totalMarketValueBinding.dispose();
        }
        if (totalProfitLossBinding != null) {
            // The coloring listener is removed before disposal so it no longer tracks a binding
            // that is being thrown away.
            totalProfitLossBinding.removeListener(profitLossColoringChangeListener);
            totalProfitLossBinding.dispose();
        }
    }

    /**
     * Runs on each tab switch and after each load; it resets all three fields first, so a tab
     * other than the equity tab ends with blank totals.
     */
    private void updateTotals() {
        Tab selectedTab = tabPane.getSelectionModel().getSelectedItem();
        totalCost.setText(null);
        totalMarketValue.textProperty().unbind();
        totalMarketValue.setText(null);
        totalProfitLoss.textProperty().unbind();
        totalProfitLoss.setText(null);
        if (selectedTab != null) {
            Node content = selectedTab.getContent();
            // Compares by identity with the equity table, so only the tab whose content is that
            // exact node produces totals.
            if (content == equityHoldingsTable) {
                ObservableList<GbstEquityHoldingRow> rows = equityHoldingsTable.getItems();
                // total cost
                BigDecimal totalCost = BigDecimal.ZERO;
                for (GbstEquityHoldingRow row : rows) {
                    BigDecimal averageCost = row.averageCostProperty().get();
                    Integer totalUnits = row.totalUnitsProperty().get();
                    if (averageCost != null && totalUnits != null) {
                        BigDecimal itemCost = averageCost.multiply(BigDecimal.valueOf(totalUnits));
                        totalCost = totalCost.add(itemCost);
                    }
                }
                this.totalCost.setText(totalCost != null ? Formats.DOLLAR_CURRENCY_FORMAT.format(totalCost)
                        : "");
                // total market value
                totalMarketValueBinding = new BigDecimalSumFromListPropertyBinding<>(rows,
                        holding -> holding.marketValueProperty());
                // total profit/loss
                totalProfitLossBinding = new BigDecimalBindings.BigDecimalSubtractBinding(totalMarketValueBinding, new SimpleObjectProperty(totalCost));
                totalProfitLossBinding.addListener(profitLossColoringChangeListener);

                // Both fields are bound through a dollar currency format, so they redisplay
                // whenever the sums change.
                totalMarketValue.textProperty().bind(new NumberFormatBinding(totalMarketValueBinding, Formats.DOLLAR_CURRENCY_FORMAT));
                totalProfitLoss.textProperty().bind(new NumberFormatBinding(totalProfitLossBinding, Formats.DOLLAR_CURRENCY_FORMAT));
                // The listener reacts only to later changes, so coloring for the current value is
                // applied here once by hand.
                profitLossColoringChangeListener.applyColoring(totalProfitLossBinding.getValue());
            }
        }
    }

    @FXML
    public void onSearchButtonClicked(ActionEvent actionEvent) {
        refresh();
    }

    /**
     * Mutable holder shared by the two query receivers in refresh; either list stays null if its
     * response never arrives or its token is no longer current.
     */
    class Data {
        private List<GbstEquityHoldingProxy> equityHoldings;
        private List<GbstNetOptionPositionProxy> netOptionPositions;

        public List<GbstEquityHoldingProxy> getEquityHoldings() {
            return equityHoldings;
        }

        public void setEquityHoldings(List<GbstEquityHoldingProxy> equityHoldings) {
            this.equityHoldings = equityHoldings;
        }

        public List<GbstNetOptionPositionProxy> getNetOptionPositions() {
            return netOptionPositions;
        }

        public void setNetOptionPositions(List<GbstNetOptionPositionProxy> netOptionPositions) {
            this.netOptionPositions = netOptionPositions;
        }
    }
}
