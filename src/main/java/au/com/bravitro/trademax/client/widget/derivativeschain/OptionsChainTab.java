/*
 * Shows a filtered options chain for the underlying held in the widget context. The shared
 * derivative list is first narrowed to this tab's market groups, to single-leg contracts and to
 * contracts not yet expired. It is then narrowed by the toolbar's style, duration and expiry-month
 * choices, sorted, and pushed into the backing lists of an underlying-row table and a put/call
 * chain table. viewWillShow builds the tables, restores saved preferences and attaches listeners;
 * viewDidHide detaches and destroys them, so calls must alternate. Filter choices and column
 * layout are saved as user data keyed by contextPrefix, and row clicks or context-menu actions
 * post events or open order, quote and valuation tools.
 */
package au.com.bravitro.trademax.client.widget.derivativeschain;

import au.com.bravitro.trademax.client.events.AddInstrumentToTMCOrderPadEvent;
import au.com.bravitro.trademax.client.events.AddOrderLegsToTMCOrderPadEvent;
import au.com.bravitro.trademax.client.events.OptionSelectedEvent;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;
import au.com.bravitro.trademax.client.marketdata.data.MarketGroup;
import au.com.bravitro.trademax.client.marketdata.data.OptionDuration;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.OrderLeg;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.checklist.CheckListPopup;
import au.com.bravitro.trademax.client.support.checklist.CheckListSelector;
import au.com.bravitro.trademax.client.support.checklist.SelectionChangeHandler;
import au.com.bravitro.trademax.client.support.date.DateUtil;
import au.com.bravitro.trademax.client.support.listener.ListenerUtils;
import au.com.bravitro.trademax.client.support.listener.RemoveHandler;
import au.com.bravitro.trademax.client.support.table.TableViewSortUtil;
import au.com.bravitro.trademax.client.support.table.TableViewUtil;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.optionvaluation.dialog.OptionValuationToolPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadParameters;
import au.com.bravitro.trademax.client.widget.orderpad.tmc.TMCOrderPadPresenter;
import au.com.bravitro.trademax.client.widget.quote.QuoteRequestPresenter;

import com.dionglobal.trademax.mdp.protocol.DTOptionStyle;
import com.google.common.eventbus.EventBus;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.ToolBar;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.WindowEvent;

import org.apache.shiro.SecurityUtils;

public class OptionsChainTab extends DerivativeChainTab {

    /**
     * Market groups this tab shows; prefilter drops any derivative whose market group is not in
     * this set.
     */
    private final Set<MarketGroup> marketGroups;

    private final MarketData marketData;

    private final Provider<OrderPadPresenter> orderPadPresenterProvider;
    private final Provider<QuoteRequestPresenter> quoteRequestPresenterProvider;
    private final Provider<TMCOrderPadPresenter> tmcOrderPadPresenterProvider;
    private final Provider<OptionValuationToolPresenter> optionValuationToolProvider;

    private final String contextPrefix;
    private final WidgetContext context;
    /**
     * Shared source list of every derivative; while the tab is shown, any change to it reruns the
     * whole filter through instrumentPriceDataListener.
     */
    private final ObservableList<DerivativeData> allDerivativeDatas;

    /**
     * Backing list for the chain table, wrapped by OptionsChain in viewWillShow; it is replaced
     * wholesale by setAll on each filter pass and cleared on hide.
     */
    private final ObservableList<DerivativeData> filteredInstrumentPriceDatas = FXCollections.observableArrayList();
    /**
     * Backing list for the underlying table; it normally holds the underlying's own row, and the
     * click handler uses it only when it has exactly one entry.
     */
    private final ObservableList<DerivativeData> underlyingInstrumentPriceDatas = FXCollections.observableArrayList();

    private final ChoiceBox<DTOptionStyle> optionStyleChoiceBox;
    private final ChoiceBox<OptionDuration> optionDurationChoiceBox;

    /**
     * Never null after construction, because a null argument falls back to DefaultSort.ID.
     */
    private final DefaultSort defaultSort;
    private final EventBus eventBus;

    /**
     * Both table references are null while the tab is hidden and are rebuilt on each viewWillShow.
     */
    private UnderlyingTableView underlyingTableView;
    private OptionsChainTableView tableView;

    /**
     * Handle for the selection listener that attaches the context menu, kept so removeListeners
     * can detach it; null when no such listener is registered.
     */
    private RemoveHandler contextMenuListenerRemoveHandle;

    /**
     * Expiry months read from saved preferences, used to seed the checklist on the first filter
     * pass after loading and then replaced with an empty list.
     */
    private List<ExpiryMonth> restoredExpiryMonths = new ArrayList<>();
    private CheckListPopup<ExpiryMonth> checkListPopup;

    private final ListChangeListener<DerivativeData> instrumentPriceDataListener =
            new ListChangeListener<DerivativeData>() {

                // Any add, remove or replace in the source list refilters from scratch instead of
                // applying the change incrementally.
                @Override
                public void onChanged(
                        final ListChangeListener.Change<? extends DerivativeData> change) {
                    performFilterAndDisplayResults();
                }
            };

    private final ChangeListener<DTOptionStyle> optionStyleChangeListener =
            new ChangeListener<DTOptionStyle>() {
                // A style change both refilters the rows and saves the new choice, so the saved
                // state always matches what is on screen.
                @Override
                public void changed(ObservableValue<? extends DTOptionStyle> observableValue,
                        DTOptionStyle oldValue, DTOptionStyle newValue) {
                    performFilterAndDisplayResults();
                    persistStateToContext();
                }
            };

    private final ChangeListener<OptionDuration> optionDurationChangeListener =
            new ChangeListener<OptionDuration>() {
                // Same refilter-then-save sequence as for style, applied to the weekly/standard
                // duration filter.
                @Override
                public void changed(ObservableValue<? extends OptionDuration> observableValue,
                        OptionDuration oldValue, OptionDuration newValue) {
                    performFilterAndDisplayResults();
                    persistStateToContext();
                }
            };

    private final ListChangeListener<TableColumn<DerivativeData, ?>> columnOrderChangeListener =
            new ListChangeListener<TableColumn<DerivativeData, ?>>() {
                // Registered only on the underlying table's columns; it saves the new order, and
                // dragging columns there does not refilter the rows.
                @Override
                public void onChanged(
                        final ListChangeListener.Change<? extends TableColumn<DerivativeData, ?>> change) {
                    persistStateToContext();
                }
            };

    private final ChangeListener<Boolean> columnVisibilityChangeListener =
            new ChangeListener<Boolean>() {
                // Fires when the chain table reports a column visibility change; it saves the
                // layout without refiltering.
                @Override
                public void changed(ObservableValue<? extends Boolean> observableValue,
                        Boolean oldValue, Boolean newValue) {
                    persistStateToContext();
                }
            };

    /**
     * Table Row click handler.
     */
    private EventHandler<MouseEvent> tableClickHandler = new EventHandler<MouseEvent>() {

        @Override
        public void handle(final MouseEvent mouseEvent) {
            // Marks which side of the chain was clicked by swapping style ids on the put and call
            // columns, so at most one of the two carries a "-selected" id; a click on any other
            // column resets both.
            TableColumnBase selectedColumn = tableView.getSelectedColumn();
            TableColumn<OptionsChain.Data, Object> putColumn = tableView.getPutColumn();
            TableColumn<OptionsChain.Data, Object> callColumn = tableView.getCallColumn();
            if (selectedColumn == putColumn) {
                putColumn.setId("put-selected");
                callColumn.setId("call");
            } else if (selectedColumn == callColumn) {
                putColumn.setId("put");
                callColumn.setId("call-selected");
            } else {
                putColumn.setId("put");
                callColumn.setId("call");
            }
            // No event is posted when no row is selected, for example when the press lands below
            // the last row.
            DerivativeData selectedPriceData = tableView.getSelectedDerivativeData();
            if (selectedPriceData != null) {
                InstrumentPriceData underlyingPriceData;
                // The underlying price goes with the event only when exactly one underlying row
                // exists; with zero or several rows it is null rather than a guess.
                if (underlyingInstrumentPriceDatas.size() == 1) {
                    underlyingPriceData =
                            underlyingInstrumentPriceDatas.get(0).getInstrumentPriceData();
                } else {
                    underlyingPriceData = null;
                }
                eventBus.post(new OptionSelectedEvent(OptionsChainTab.this, getTradeMaxWindow(),
                        selectedPriceData.getInstrumentPriceData(), null, underlyingPriceData));
            }
        }
    };

    /**
     * Constructor.
     *
     * @param orderPadPresenterProvider OrderPad Presenter Provider
     * @param contextPrefix context prefix
     * @param context context
     * @param allDerivativeDatas all derivatives
     */
    public OptionsChainTab(final Set<MarketGroup> marketGroups, final MarketData marketData,
            Provider<OrderPadPresenter> orderPadPresenterProvider,
            Provider<QuoteRequestPresenter> quoteRequestPresenterProvider,
            final String contextPrefix, final WidgetContext context,
            final ObservableList<DerivativeData> allDerivativeDatas, final DefaultSort defaultSort,
            final Provider<TMCOrderPadPresenter> tmcOrderPadPresenterProvider,
            final EventBus eventBus,
            final Provider<OptionValuationToolPresenter> optionValuationToolProvider,
            final DerivativesChainWidget derivativesChainWidget) {
        // The parent receives the market data, prefix, context and owning widget; this class keeps
        // its own copies of the prefix, context and market data for filtering and persistence.
        super(marketData, contextPrefix, context, derivativesChainWidget);
        this.marketGroups = marketGroups;
        this.marketData = marketData;
        this.orderPadPresenterProvider = orderPadPresenterProvider;
        this.quoteRequestPresenterProvider = quoteRequestPresenterProvider;
        this.contextPrefix = contextPrefix;
        this.context = context;
        this.allDerivativeDatas = allDerivativeDatas;
        this.tmcOrderPadPresenterProvider = tmcOrderPadPresenterProvider;
        this.optionValuationToolProvider = optionValuationToolProvider;
        // A null sort argument becomes DefaultSort.ID, which keeps the switch in
        // performFilterAndDisplayResults from ever seeing null.
        this.defaultSort = defaultSort != null ? defaultSort : DefaultSort.ID;

        this.eventBus = eventBus;

        // The Expiry menu button holds the checklist popup as its single item; the popup is
        // created here once and lives for the tab's whole lifetime, not just while shown.
        MenuButton expiryButton = new MenuButton("Expiry");
        this.checkListPopup = createCheckListPopup();
        expiryButton.getItems().add(checkListPopup.createMenuItem());
        // Ticking or unticking expiry months refilters and then saves the selection, in the same
        // order as the choice-box listeners.
        checkListPopup.setSelectionChangedHandler(
                new SelectionChangeHandler<ExpiryMonth>() {
                    @Override
                    public void handle(final List<CheckListSelector<ExpiryMonth>> changed,
                            final boolean checkBoxWasClicked) {
                        performFilterAndDisplayResults();
                        persistStateToContext();
                    }
                }
        );

        optionStyleChoiceBox = createOptionStyleChoiceBox();
        HBox optionStyle = groupLabelAndNode("Style", optionStyleChoiceBox);

        optionDurationChoiceBox = createOptionDurationChoiceBox();
        HBox optionDuration = groupLabelAndNode("Duration", optionDurationChoiceBox);

        // The toolbar is built once in the constructor; only the center tables are rebuilt on each
        // show.
        setTop(new ToolBar(expiryButton, optionStyle, optionDuration));
    }

    @Override
    public void viewWillShow() {
        // The chain table is bound to the filtered list through OptionsChain, so later setAll
        // calls on that list update the table without rebuilding it.
        OptionsChain optionsChain = new OptionsChain(this.filteredInstrumentPriceDatas);

        // build tables
        this.tableView = new OptionsChainTableView(optionsChain.getDatas(), this);
        this.underlyingTableView =
                new UnderlyingTableView(marketData, this.underlyingInstrumentPriceDatas, true);

        // Preferences are restored before listeners are attached, so setting the saved style does
        // not save state or refilter halfway through the restore. Both tables must already exist
        // because column order and visibility are applied to them.
        loadStateFromContext();
        addListeners();

        // Must run after the table is created, because the menu and its selection listener both
        // reference tableView.
        setupTableContextMenu();
        setCenter(new VBox(this.underlyingTableView, this.tableView));
        VBox.setVgrow(this.underlyingTableView, Priority.NEVER);
        VBox.setVgrow(this.tableView, Priority.ALWAYS);
        // Equal min and max heights pin the underlying table to 58 pixels; with Priority.NEVER it
        // never grows, and the chain table gets all remaining vertical space.
        this.underlyingTableView.setMaxHeight(58);
        this.underlyingTableView.setMinHeight(58);
        // Initial fill; until this runs, both backing lists are empty.
        performFilterAndDisplayResults();
    }

    @Override
    public void viewDidHide() {
        // ignore repeat calls..
        if (this.tableView == null) {
            return;
        }
        // Listeners are removed first because removeListeners dereferences tableView and
        // underlyingTableView, which are nulled a few lines below.
        removeListeners();
        setCenter(null);
        this.tableView.removeRowDragHandler();
        this.underlyingTableView.removeRowDragHandler();
        TableViewUtil.destroy(tableView);
        TableViewUtil.destroy(underlyingTableView);
        tableView.setContextMenu(null);
        tableView = null;
        underlyingTableView = null;

        // Clearing the backing lists after the tables are gone drops the last references to the
        // displayed rows until the next show refills them.
        filteredInstrumentPriceDatas.clear();
        underlyingInstrumentPriceDatas.clear();
    }

    private void performFilterAndDisplayResults() {
        // A null choice-box value means no filter on that attribute, and every instrument passes
        // that test.
        DTOptionStyle filterOptionStyle = optionStyleChoiceBox.getValue();
        OptionDuration filterOptionDuration = optionDurationChoiceBox.getValue();

        // server time offset is applied by TimeProviderAspect
        Calendar expiryDateCalendar = Calendar.getInstance();
        InstrumentId underlyingId =
                context.instrumentIdProperty().getValue();

        // With no source data or no underlying selected, both tables are emptied instead of
        // showing stale rows.
        if (!allDerivativeDatas.isEmpty() && underlyingId != null) {
            List<DerivativeData> prefiltered = prefilter(allDerivativeDatas);

            // The checklist is rebuilt from the months present in the prefiltered data, using
            // restoredExpiryMonths to preselect saved months.
            adjustCheckListPopup(checkListPopup, prefiltered, restoredExpiryMonths);
            // only use this list once
            restoredExpiryMonths = new ArrayList<>();

            // The selection is read after adjustCheckListPopup, so it reflects the rebuilt list of
            // months.
            List<ExpiryMonth> filteredExpiryMonths = checkListPopup.getSelectedItems();
            List<DerivativeData> toAdd = new ArrayList<>(allDerivativeDatas.size());

            for (DerivativeData instrumentPriceData : prefiltered) {
                Instrument instrument = instrumentPriceData.getInstrument();

                // An instrument is skipped if it fails either the style test or the duration test.
                // For example, with duration set to the value OptionDuration.fromBoolean(true)
                // gives, a non-weekly option fails and is skipped whatever its style.
                if (!(filterOptionStyle == null || filterOptionStyle == instrument.getOptionStyle())
                        || !(filterOptionDuration == null
                                || filterOptionDuration == OptionDuration
                                        .fromBoolean(instrument.isWeeklyOption()))) {
                    // nope, don't want these
                    continue;
                }
                // When every month is ticked, the month test is skipped completely, so instruments
                // with no expiry date survive. With a partial selection they are dropped, because
                // they cannot match any month.
                if (!checkListPopup.areAllSelected()) {
                    Date expiryDate = instrument.getExpiryDate();
                    if (expiryDate == null) {
                        continue;
                    }
                    // One Calendar is reused for every instrument; setTime overwrites it, so no
                    // value carries over between iterations.
                    expiryDateCalendar.setTime(expiryDate);
                    boolean matches = false;
                    for (ExpiryMonth filteredExpiryMonth : filteredExpiryMonths) {
                        if (filteredExpiryMonth.matches(expiryDateCalendar)) {
                            matches = true;
                            break;
                        }
                    }
                    if (!matches) {
                        continue;
                    }
                }

                // filter passed
                toAdd.add(instrumentPriceData);
            }

            // Rows are sorted before being published. A sort value not covered by these cases
            // leaves toAdd in prefilter order, since there is no default branch.
            switch (defaultSort) {
                case ID:
                    Collections.sort(toAdd, ID_COMPARATOR);
                    break;
                case EXPIRY_DATE_STRIKE_ID:
                    Collections.sort(toAdd, EXPIRY_DATE_COMPARATOR);
                    break;
                case EXPIRY_DATE_STRIKE_TYPE:
                    Collections.sort(toAdd, EXPIRY_DATE_STRIKE_TYPE_COMPARATOR);
                    break;
            }

            // setAll replaces the whole list in one change, so the chain table sees a single
            // update per filter pass.
            filteredInstrumentPriceDatas.setAll(toAdd);
            // The underlying row is looked up from the full source list, not the filtered one, so
            // style, duration and month filters never hide it.
            underlyingInstrumentPriceDatas.setAll(
                    getUnderlyingPriceData(underlyingId, allDerivativeDatas));
        } else {
            filteredInstrumentPriceDatas.clear();
            underlyingInstrumentPriceDatas.clear();
        }
    }

    private List<DerivativeData> prefilter(final List<DerivativeData> derivativeDatas) {
        // server time offset is applied by TimeProviderAspect
        Date startOfToday = DateUtil.startOfDay(new Date());
        List<DerivativeData> prefiltered = new ArrayList<>(derivativeDatas.size());
        for (DerivativeData derivativeData : derivativeDatas) {
            Instrument instrument = derivativeData.getInstrument();
            // Instruments are matched by market group, which getMarketGroup derives from each
            // instrument.
            MarketGroup marketGroup = getMarketGroup(instrument);

            if (!marketGroups.contains(marketGroup)) {
                // nope, not this one
                continue;
            }
            // Combination instruments are removed because the chain shows single contracts only;
            // multi-leg orders are built from several selected rows instead.
            if (instrument.isCombination()) {
                // only allow single legs
                continue;
            }
            // Kept when the expiry date is null or not before start of today; only dated contracts
            // that are already expired are skipped.
            if (!(instrument.getExpiryDate() == null || !instrument.getExpiryDate()
                    .before(startOfToday))) {
                // pre-expired
                continue;
            }
            prefiltered.add(derivativeData);
        }

        return prefiltered;
    }

    /**
     * Every registration here has a matching removal in removeListeners; adding a listener here
     * without removing it there would leave it attached to the shared source list after the tab is
     * hidden.
     */
    private void addListeners() {
        this.optionStyleChoiceBox.getSelectionModel().selectedItemProperty()
                .addListener(optionStyleChangeListener);
        this.optionDurationChoiceBox.getSelectionModel().selectedItemProperty()
                .addListener(optionDurationChangeListener);
        this.underlyingTableView.getColumns().addListener(columnOrderChangeListener);

        this.tableView.addOrderChangeListeners();
        this.tableView.columnVisibilityChangedProperty().addListener(columnVisibilityChangeListener);
        // MOUSE_PRESSED fires before selection settles on release, so the handler reads whatever
        // selection the table reports at press time.
        this.tableView.addEventHandler(MouseEvent.MOUSE_PRESSED, tableClickHandler);

        // The source-list listener is attached last, so a data change cannot trigger a filter
        // before the table listeners are in place.
        this.allDerivativeDatas.addListener(instrumentPriceDataListener);
    }

    private void removeListeners() {
        this.optionStyleChoiceBox.getSelectionModel().selectedItemProperty()
                .removeListener(optionStyleChangeListener);
        this.optionDurationChoiceBox.getSelectionModel().selectedItemProperty()
                .removeListener(optionDurationChangeListener);
        this.tableView.columnVisibilityChangedProperty()
                .removeListener(columnVisibilityChangeListener);

        // Detaching from the shared source list matters most, because that list outlives this tab
        // and would otherwise keep calling a filter against destroyed tables.
        this.allDerivativeDatas.removeListener(instrumentPriceDataListener);
        this.underlyingTableView.getColumns().removeListener(columnOrderChangeListener);
        this.tableView.removeOrderChangeListeners();
        this.tableView.removeEventHandler(MouseEvent.MOUSE_PRESSED, tableClickHandler);
        // Null after removal so a second call to this method does not try to remove the listener
        // again.
        if (contextMenuListenerRemoveHandle != null) {
            contextMenuListenerRemoveHandle.remove();
            contextMenuListenerRemoveHandle = null;
        }
    }

    /**
     * Load preference.
     */
    private void loadStateFromContext() {
        // Reset first, so months saved under a previous show are not reused when no expiry key is
        // stored now.
        restoredExpiryMonths = new ArrayList<>();
        for (String key : context.getUserDataKeys()) {
            // Keys are shared with other widgets and tabs; only keys starting with this tab's
            // prefix are considered, and the prefix is stripped before the remainder is mapped to
            // a UserDataKey.
            if (!key.startsWith(contextPrefix)) {
                continue;
            }
            UserDataKey userDataKey =
                    UserDataKey.forKey(key.substring(contextPrefix.length()));
            // Keys with the right prefix but an unrecognised remainder are ignored rather than
            // treated as errors.
            if (userDataKey == null) {
                continue;
            }
            String value = context.getUserData(key);
            switch (userDataKey) {
                case EXPIRY_MONTH:
                    // Not applied to the checklist here; it is kept until the next filter pass,
                    // when the checklist is rebuilt from the current data.
                    restoredExpiryMonths = ExpiryMonth.fromPersistedValue(value);
                    break;
                case STYLE:
                    setEnumChoiceBoxValue(optionStyleChoiceBox, DTOptionStyle.class, value, null);
                    break;

                case VISIBLE_COLUMNS:
                    // Needs tableView, which is why viewWillShow builds the tables before calling
                    // this method.
                    setVisibleColumns(tableView, value);
                    break;

                case UNDERLYING_COLUMN_ORDER:
                    setColumnOrder(underlyingTableView, value);
                    break;
                case CALL_COLUMN_ORDER:
                    setColumnOrder(tableView.getCallColumn(), value);
                    break;
                case PUT_COLUMN_ORDER:
                    setColumnOrder(tableView.getPutColumn(), value);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Save preference to user data.
     */
    protected void persistStateToContext() {
        // Every call writes all seven preferences together, whichever control changed, so the
        // saved keys stay consistent with each other.
        persistValue(UserDataKey.EXPIRY_MONTH,
                ExpiryMonth.getPersistedValue(checkListPopup.getSelectedItems()));
        persistEnumChoiceBoxValue(optionStyleChoiceBox, UserDataKey.STYLE);
        persistEnumChoiceBoxValue(optionDurationChoiceBox, UserDataKey.DURATION);

        // Depends on tableView being non-null, so it reaches valid tables only between
        // viewWillShow and viewDidHide.
        persistVisibleColumns(tableView, UserDataKey.VISIBLE_COLUMNS);
        persistColumnOrder(underlyingTableView, UserDataKey.UNDERLYING_COLUMN_ORDER);
        persistColumnOrder(tableView.getCallColumn(), UserDataKey.CALL_COLUMN_ORDER);
        persistColumnOrder(tableView.getPutColumn(), UserDataKey.PUT_COLUMN_ORDER);
    }

    protected void persistColumnOrder(
            final TableColumn<OptionsChain.Data, ?> parentColumn, final UserDataKey userDataKey) {
        // A null spec removes the key instead of writing null, so a later load falls back to the
        // table's default column order.
        final String orderSpec = TableViewSortUtil.getOrderSpec(parentColumn);
        if (orderSpec != null) {
            context.setUserData(contextPrefix + userDataKey.getKey(), orderSpec);
        } else {
            context.removeUserData(contextPrefix + userDataKey.getKey());
        }
    }

    public void restoreVisibleConfig() {
        // Re-applies the saved column visibility; if nothing was saved, config is whatever
        // context.getUserData returns for a missing key.
        String config = context.getUserData(contextPrefix + UserDataKey.VISIBLE_COLUMNS.getKey());
        setVisibleColumns(tableView, config);
    }

    @Override
    public MenuItem getMenuItem() {
        // The visible-columns menu is built against the owning widget's context menu, so it needs
        // a shown tab whose tableView is non-null.
        return tableView.getVisibleColumnsMenu(widget.getContextMenu());
    }

    /**
     * Support the context menu (right-click).
     */
    private void setupTableContextMenu() {
        // Items are added in display order, and menu items for actions the user lacks permission
        // for are never created.
        List<MenuItem> singleItems = new ArrayList<>();

        // linked only to one record
        singleItems.add(createMenuItem("Valuation Tool", new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent actionEvent) {
                List<DerivativeData> selectedDerivativeData = tableView.getSelectedDerivatives();

                // Acts only on exactly one selected row; with zero or several selected rows the
                // click does nothing.
                if (selectedDerivativeData.size() == 1) {
                    if (selectedDerivativeData.get(0) != null) {
                        DerivativeData derivativeData = selectedDerivativeData.get(0);
                        // The valuation tool is opened by the instrument code of the selected
                        // contract, not by its instrument id.
                        optionValuationToolProvider.get().start(OptionsChainTab.this,
                                derivativeData.getInstrumentPriceData().getInstrumentCode());
                    }
                }
            }
        }));

        //// Support permission
        if (SecurityUtils.getSubject()
                .isPermitted(ClientPermission.TRADE_ACCESS_ORDER_ENTRY)) {
            singleItems.add(createMenuItem("Place Order", new EventHandler<ActionEvent>() {
                @Override
                public void handle(final ActionEvent actionEvent) {
                    List<DerivativeData> selectedDerivativeData = tableView.getSelectedDerivatives();

                    if (selectedDerivativeData.size() == 1) {
                        if (selectedDerivativeData.get(0) != null) {
                            DerivativeData derivativeData = selectedDerivativeData.get(0);
                            InstrumentId instrumentId =
                                    derivativeData.getInstrument().getInstrumentId();

                            // Each click gets a fresh presenter from the provider and opens an
                            // order pad preset to the selected contract.
                            orderPadPresenterProvider.get().start(
                                    OrderPadParameters.newBuilder().instrumentId(instrumentId)
                                            .build(),
                                    OptionsChainTab.this);
                        }
                    }
                }
            }));
        }
        if (SecurityUtils.getSubject()
                .isPermitted(ClientPermission.MARKET_DATA_ACCESS_PRICE_QUOTATION)) {
            singleItems.add(createMenuItem("Quote Request", new EventHandler<ActionEvent>() {
                @Override
                public void handle(final ActionEvent actionEvent) {
                    List<DerivativeData> selectedDerivativeData = tableView.getSelectedDerivatives();
                    if (selectedDerivativeData.size() == 1) {
                        if (selectedDerivativeData.get(0) != null) {
                            DerivativeData derivativeData = selectedDerivativeData.get(0);
                            // Checks for a null instrument as well before opening a quote request,
                            // because the request is built from the instrument object itself.
                            if (derivativeData != null && derivativeData.getInstrument() != null) {
                                Instrument instrument = derivativeData.getInstrument();
                                quoteRequestPresenterProvider.get().start(OptionsChainTab.this,
                                        instrument);
                            }
                        }
                    }
                }
            }));
        }
        if (SecurityUtils.getSubject()
                .isPermitted(ClientPermission.TRADE_ACCESS_TMC_ORDER_ENTRY)) {
            MenuItem tmcOrderMenuItem = createMenuItem("Place TMC Order",
                    new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(final ActionEvent actionEvent) {
                            List<DerivativeData> derivativeDataList =
                                    tableView.getSelectedDerivatives();
                            // Above MAX_SELECTED_OPTIONS rows an error is shown and nothing is
                            // sent; two up to that limit become legs of one combined order; one
                            // row adds a single instrument; zero does nothing.
                            if (derivativeDataList.size() > OptionsChainTableView.MAX_SELECTED_OPTIONS) {
                                MessageBox messageBox = new MessageBox();
                                messageBox.showMessage(OptionsChainTab.this, "Error",
                                        "A maximum of 4 rows can be selected.");
                            } else if (derivativeDataList.size() > 1) {
                                addLegsToTMCOrderPad(derivativeDataList);
                            } else if (derivativeDataList.size() == 1) {
                                DerivativeData derivativeData = derivativeDataList.get(0);
                                if (derivativeData != null) {
                                    addToTMCOrderPad(derivativeData.getInstrument().getInstrumentId());
                                }
                            }
                        }
                    });

            singleItems.add(tmcOrderMenuItem);
        }

        final ContextMenu contextMenu =
                new ContextMenu(singleItems.toArray(new MenuItem[singleItems.size()]));

        // Runs each time the menu opens, so item enablement follows the current selection rather
        // than the selection at build time.
        contextMenu.setOnShowing(new EventHandler<WindowEvent>() {
            @Override
            public void handle(final WindowEvent windowEvent) {
                // The count is read before the forced selection below, so a right-click with
                // nothing ticked counts as zero and reaches the final branch, which enables all
                // items.
                int selectedCount = tableView.getSelectedDerivatives().size();
                if (selectedCount == 0) {
                    // select current row by force
                    DerivativeData derivativeData = tableView.getSelectedDerivativeData();

                    if (derivativeData != null) {
                        derivativeData.setSelected(true);
                    }
                }

                // With two to four rows only the TMC item stays enabled, found by comparing its
                // text without regard to case. Renaming that item in one place but not the other
                // would disable it for multi-row selections.
                if (selectedCount <= 4 && 2 <= selectedCount) {
                    for (MenuItem menuItem : contextMenu.getItems()) {
                        String text = menuItem.getText();
                        if (!text.equalsIgnoreCase("Place TMC Order")) {
                            // only TMC Order is allowed for multiple rows
                            menuItem.setDisable(true);
                        } else {
                            menuItem.setDisable(false);
                        }
                    }
                } else if (selectedCount > 4) {
                    for (MenuItem menuItem : contextMenu.getItems()) {
                        menuItem.setDisable(true);
                    }
                } else {
                    for (MenuItem menuItem : contextMenu.getItems()) {
                        menuItem.setDisable(false);
                    }
                }
            }
        });

        // The menu is attached only while the table has a selected item, so right-clicking with no
        // selection shows no menu.
        contextMenuListenerRemoveHandle = ListenerUtils.addListener(
                this.tableView.getSelectionModel().selectedItemProperty(),
                new ChangeListener<OptionsChain.Data>() {
                    @Override
                    public void changed(
                            final ObservableValue<? extends OptionsChain.Data> observableValue,
                            final OptionsChain.Data oldValue,
                            final OptionsChain.Data newValue) {
                        if (newValue != null) {
                            tableView.setContextMenu(contextMenu);
                        } else {
                            tableView.setContextMenu(null);
                        }
                    }
                });
    }

    private void addLegsToTMCOrderPad(List<DerivativeData> derivativeDataList) {
        // Each selected row becomes one leg: quantity 1, BUY, OPEN, price zero. For three selected
        // rows that gives three identical-shape legs differing only in instrument.
        List<OrderLeg> orderLegs = new ArrayList<>();
        for (DerivativeData instrumentPriceData : derivativeDataList) {
            orderLegs.add(
                    new OrderLeg(instrumentPriceData.getInstrument().getInstrumentId(),
                            instrumentPriceData.getInstrument().getExchange(),
                            instrumentPriceData.getInstrument().getSecurityCode(),
                            instrumentPriceData.getInstrument().getDescription(),
                            1, Order.SideType.BUY, Order.PositionType.OPEN, new BigDecimal(0)));
        }
        AddOrderLegsToTMCOrderPadEvent addOrderLegsToTMCOrderPadEvent =
                new AddOrderLegsToTMCOrderPadEvent(orderLegs, OptionsChainTab.this);
        // The event is offered on the bus first; if a subscriber marks it consumed, the legs have
        // been taken and no new pad is opened.
        eventBus.post(addOrderLegsToTMCOrderPadEvent);

        if (!addOrderLegsToTMCOrderPadEvent.isConsumed()) {
            OrderPadParameters orderPadParameters =
                    OrderPadParameters.newBuilder().legs(orderLegs)
                            .build();
            // With no consumer, a new TMC order pad is started with the same legs.
            tmcOrderPadPresenterProvider.get().start(orderPadParameters, OptionsChainTab.this);
        }
    }

    private void addToTMCOrderPad(InstrumentId instrumentId) {
        AddInstrumentToTMCOrderPadEvent addInstrumentToTMCOrderPadEvent =
                new AddInstrumentToTMCOrderPadEvent(instrumentId, this);
        // Same consume-or-open pattern as for multiple legs, but with a single instrument.
        eventBus.post(addInstrumentToTMCOrderPadEvent);

        if (!addInstrumentToTMCOrderPadEvent.isConsumed()) {
            OrderPadParameters orderPadParameters =
                    OrderPadParameters.newBuilder().newInstrumentId(instrumentId).build();
            tmcOrderPadPresenterProvider.get().start(orderPadParameters, OptionsChainTab.this);
        }
    }

    private MenuItem createMenuItem(String text, EventHandler<ActionEvent> value) {
        // Only a label and an action handler are set; enablement is managed later by the menu's
        // onShowing handler.
        MenuItem menuItem = new MenuItem(text);
        menuItem.setOnAction(value);
        return menuItem;
    }
}
