/*
 * Shows valuations for the options of the currently selected underlying, as a derivatives-chain
 * tab with toolbar filters for expiry month, option type, style and duration. On show it builds an
 * underlying table and an option table, restores filter and column state from the widget context,
 * attaches listeners and rebuilds rows from the shared derivative data list. Each rebuild requests
 * parameter sets asynchronously, then filters and sorts the rows and hands visible, uncalculated
 * rows that have a parameter set to the valuator. Filter and column changes are written back to
 * the context under the tab's prefix, and hiding tears down the tables, listeners and row lists.
 */
package au.com.bravitro.trademax.client.widget.derivativeschain;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.events.AddOrderLegsToTMCOrderPadEvent;
import au.com.bravitro.trademax.client.events.OptionSelectedEvent;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;
import au.com.bravitro.trademax.client.marketdata.data.MarketGroup;
import au.com.bravitro.trademax.client.marketdata.data.OptionDuration;
import au.com.bravitro.trademax.client.optionvaluation.OptionValuation;
import au.com.bravitro.trademax.client.optionvaluation.OptionValuationParameterSet;
import au.com.bravitro.trademax.client.optionvaluation.OptionsValuator;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.OrderLeg;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.support.CsvExporter;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.checklist.CheckListPopup;
import au.com.bravitro.trademax.client.support.date.DateUtil;
import au.com.bravitro.trademax.client.support.listener.ListenerUtils;
import au.com.bravitro.trademax.client.support.listener.RemoveHandler;
import au.com.bravitro.trademax.client.support.table.TableViewUtil;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.optionvaluation.dialog.OptionValuationToolPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadParameters;
import au.com.bravitro.trademax.client.widget.orderpad.tmc.TMCOrderPadPresenter;
import au.com.bravitro.trademax.client.widget.quote.QuoteRequestPresenter;

import com.dionglobal.trademax.mdp.protocol.DTOptionStyle;
import com.dionglobal.trademax.mdp.protocol.DTOptionType;
import com.google.common.eventbus.EventBus;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.apache.shiro.SecurityUtils;

public class OptionsValuationsTab extends DerivativeChainTab {
    private final Set<MarketGroup> marketGroups;
    private final MarketData marketData;
    private final PresenterFactory presenterFactory;
    private final Provider<OrderPadPresenter> orderPadPresenterProvider;
    private final Provider<TMCOrderPadPresenter> tmcOrderPadPresenterProvider;
    private final Provider<OptionValuationToolPresenter> optionValuationToolProvider;
    private final Provider<QuoteRequestPresenter> quoteRequestPresenterProvider;
    private final String contextPrefix;
    private final WidgetContext context;
    /**
     * Shared source list of derivative data for the chain. Changes to it trigger a full rebuild
     * through instrumentPriceDataListener while the tab is shown.
     */
    private final ObservableList<DerivativeData> allDerivativeDatas;
    private final OptionsValuator optionsValuator;

    private final EventBus eventBus;
    /**
     * One row per option that passed the rebuild filter. filteredOptionValuations is the subset
     * that passes the toolbar filters, and it backs the option table.
     */
    private final ObservableList<OptionValuation> allOptionValuations = FXCollections.observableArrayList();
    private final ObservableList<OptionValuation> filteredOptionValuations = FXCollections.observableArrayList();
    /**
     * Holds at most the underlying's row. getUnderlyingPriceData only returns a value when it
     * holds exactly one entry.
     */
    private final ObservableList<DerivativeData> underlyingInstrumentPriceDatas = FXCollections.observableArrayList();
    private final ChoiceBox<DTOptionType> optionTypeChoiceBox;
    private final ChoiceBox<DTOptionStyle> optionStyleChoiceBox;
    private final ChoiceBox<OptionDuration> optionDurationChoiceBox;
    private final DefaultSort defaultSort;
    private UnderlyingTableView underlyingTableView;
    private OptionsValuationsTableView tableView;
    private RemoveHandler contextMenuListenerRemoveHandle;
    /**
     * True between viewWillShow and viewDidHide. The asynchronous parameter-set callback checks it
     * so a late reply is ignored once the tab is hidden.
     */
    private boolean showing;
    /**
     * Expiry months read from the context. Only the first rebuild after loading uses them, because
     * rebuildOptionValuations resets the list to empty after applying it.
     */
    private List<ExpiryMonth> restoredExpiryMonths;
    private CheckListPopup<ExpiryMonth> checkListPopup;
    private RemoveHandler selectedItemListenerRemoveHandle;
    /**
     * The listeners are kept in fields so removeListeners can detach the same instances that
     * addListeners attached.
     */
    private final ListChangeListener<DerivativeData> instrumentPriceDataListener = change -> rebuildOptionValuations();
    private final ChangeListener<DTOptionStyle> optionStyleChangeListener = (observableValue, oldValue, newValue) -> {
        performFilterAndDisplayResults();
        persistStateToContext();
    };
    private final ChangeListener<OptionDuration> optionDurationChangeListener = (observableValue, oldValue, newValue) -> {
        performFilterAndDisplayResults();
        persistStateToContext();
    };
    private final ChangeListener<Boolean> columnVisibilityChangeListener = (observableValue, oldValue, newValue) -> persistStateToContext();
    private final ListChangeListener<TableColumn<?, ?>> columnOrderChangeListener = change -> persistStateToContext();
    private final ChangeListener<DTOptionType> optionTypeChangeListener = (observableValue, oldValue, newValue) -> {
        performFilterAndDisplayResults();
        persistStateToContext();
    };

    /**
     * Orders rows by the combined security and exchange code only. This is the sort used when no
     * default sort is supplied.
     */
    private final Comparator<OptionValuation> ID_COMPARATOR = (o1, o2) -> {
        if (o1 == o2) {
            return 0;
        }
        Instrument i1 = o1.getInstrument();
        Instrument i2 = o2.getInstrument();
        return i1.getSecurityAndExchangeCode().compareTo(i2.getSecurityAndExchangeCode());
    };

    /**
     * Sorts by expiry date, then strike, then security and exchange code. At each level a null
     * value sorts before a non-null one. Example: equal expiries with strikes 10.5 and 11 return a
     * negative value. BigDecimal.compareTo ignores scale, so strikes 1.0 and 1.00 tie and fall
     * through to the code comparison.
     */
    private final Comparator<OptionValuation> EXPIRY_DATE_COMPARATOR = (o1, o2) -> {
        if (o1 == o2) {
            return 0;
        }
        Instrument i1 = o1.getInstrument();
        Instrument i2 = o2.getInstrument();
        Date e1 = i1.getExpiryDate();
        Date e2 = i2.getExpiryDate();
        // The block is entered if either date is present. When both are null, the comparison falls
        // straight through to strike.
        if (e1 != null || e2 != null) {
            if (e1 == null) {
                return -1;
            }
            if (e2 == null) {
                return 1;
            }
            int comp = e1.compareTo(e2);
            if (comp != 0) {
                return comp;
            }
        }

        BigDecimal s1 = i1.getStrikePrice();
        BigDecimal s2 = i2.getStrikePrice();
        if (s1 != null || s2 != null) {
            if (s1 == null) {
                return -1;
            }
            if (s2 == null) {
                return 1;
            }
            int comp = s1.compareTo(s2);
            if (comp != 0) {
                return comp;
            }
        }
        return i1.getSecurityAndExchangeCode().compareTo(i2.getSecurityAndExchangeCode());
    };

    /**
     * Same expiry and strike ordering as above, but ties are broken by option type enum ordinal
     * instead of the code. Rows whose types are both null compare as equal.
     */
    private final Comparator<OptionValuation> EXPIRY_DATE_STRIKE_TYPE_COMPARATOR = (o1, o2) -> {
        if (o1 == o2) {
            return 0;
        }
        Instrument i1 = o1.getInstrument();
        Instrument i2 = o2.getInstrument();
        Date e1 = i1.getExpiryDate();
        Date e2 = i2.getExpiryDate();
        if (e1 != null || e2 != null) {
            if (e1 == null) {
                return -1;
            }
            if (e2 == null) {
                return 1;
            }
            int comp = e1.compareTo(e2);
            if (comp != 0) {
                return comp;
            }
        }

        BigDecimal s1 = i1.getStrikePrice();
        BigDecimal s2 = i2.getStrikePrice();
        if (s1 != null || s2 != null) {
            if (s1 == null) {
                return -1;
            }
            if (s2 == null) {
                return 1;
            }
            int comp = s1.compareTo(s2);
            if (comp != 0) {
                return comp;
            }
        }

        DTOptionType t1 = i1.getOptionType();
        DTOptionType t2 = i2.getOptionType();
        if (t1 == null && t2 == null) {
            return 0;
        }
        if (t1 == null) {
            return -1;
        }
        if (t2 == null) {
            return 1;
        }
        return Integer.compare(t1.ordinal(), t2.ordinal());
    };

    public OptionsValuationsTab(Set<MarketGroup> marketGroups,
                                MarketData marketData,
                                PresenterFactory presenterFactory,
                                Provider<OrderPadPresenter> orderPadPresenterProvider,
                                Provider<TMCOrderPadPresenter> tmcOrderPadPresenterProvider,
                                Provider<OptionValuationToolPresenter> optionValuationToolProvider,
                                Provider<QuoteRequestPresenter> quoteRequestPresenterProvider,
                                String contextPrefix,
                                WidgetContext context,
                                ObservableList<DerivativeData> allDerivativeDatas,
                                DefaultSort defaultSort,
                                OptionsValuator optionsValuator,
                                DerivativesChainWidget widget,
                                EventBus eventBus,
                                CsvExporter csvExporter) {
        super(marketData, contextPrefix, context, widget);
        this.marketGroups = marketGroups;
        this.marketData = marketData;
        this.presenterFactory = presenterFactory;
        this.orderPadPresenterProvider = orderPadPresenterProvider;
        this.tmcOrderPadPresenterProvider = tmcOrderPadPresenterProvider;
        this.optionValuationToolProvider = optionValuationToolProvider;
        this.quoteRequestPresenterProvider = quoteRequestPresenterProvider;
        this.contextPrefix = contextPrefix;
        this.context = context;
        this.allDerivativeDatas = allDerivativeDatas;
        this.optionsValuator = optionsValuator;
        this.eventBus = eventBus;

        // A null sort falls back to ID ordering. This means performFilterAndDisplayResults never
        // switches on null.
        this.defaultSort = defaultSort != null ? defaultSort : DefaultSort.ID;

        List<Node> toolbarItems = new ArrayList<Node>();
        MenuButton expiryButton = new MenuButton("Expiry");
        // The expiry check list sits inside the Expiry menu button. Any change to its selection
        // re-filters the rows and saves the chosen months.
        checkListPopup = createCheckListPopup();
        expiryButton.getItems().add(checkListPopup.createMenuItem());
        checkListPopup.setSelectionChangedHandler((changed, checkBoxWasClicked) -> {
            performFilterAndDisplayResults();
            persistStateToContext();
        });
        toolbarItems.add(expiryButton);

        optionTypeChoiceBox = createOptionTypeChoiceBox();
        toolbarItems.add(groupLabelAndNode("Type", optionTypeChoiceBox));

        optionStyleChoiceBox = createOptionStyleChoiceBox();
        toolbarItems.add(groupLabelAndNode("Style", optionStyleChoiceBox));

        optionDurationChoiceBox = createOptionDurationChoiceBox();
        toolbarItems.add(groupLabelAndNode("Duration", optionDurationChoiceBox));

        Button recalculate = new Button("Recalculate Valuation");
        recalculate.setOnAction(actionEvent -> recalculateValuations());
        toolbarItems.add(recalculate);

        Button excel = new Button("Excel");
        // The lambda reads the tableView field at click time, so it exports whichever option table
        // is currently shown.
        excel.setOnAction(actionEvent -> csvExporter.exportCsv(tableView));
        toolbarItems.add(excel);

        final ToolBar toolbar = new ToolBar();
        toolbar.getItems().addAll(toolbarItems);
        setTop(toolbar);
    }

    @Override
    public void viewWillShow() {
        showing = true;
        // The tables are created fresh on every show because viewDidHide destroys them and nulls
        // the fields.
        tableView = new OptionsValuationsTableView(filteredOptionValuations);
        underlyingTableView = new UnderlyingTableView(marketData, underlyingInstrumentPriceDatas, false);
        // State is restored before addListeners runs. Setting the choice boxes here therefore does
        // not fire the filter-and-persist listeners, and the tables must already exist for the
        // column setters.
        loadStateFromContext();
        addListeners();
        setupTableContextMenu();
        setCenter(new VBox(underlyingTableView, tableView));
        VBox.setVgrow(underlyingTableView, Priority.NEVER);
        VBox.setVgrow(tableView, Priority.ALWAYS);
        // The underlying table is pinned to a fixed 58-pixel height. The option table takes all
        // remaining vertical space.
        underlyingTableView.setMaxHeight(58.0);
        underlyingTableView.setMinHeight(58.0);
        rebuildOptionValuations();
        // Whenever a row becomes the selected item, an OptionSelectedEvent is posted. It carries
        // that row's price data, its valuation parameter set and the current underlying price
        // data. A cleared selection posts nothing.
        selectedItemListenerRemoveHandle = ListenerUtils.addListener(tableView.getSelectionModel().selectedItemProperty(), (ChangeListener<OptionValuation>) (observableValue, oldValue, newValue) -> {
            OptionValuation selectedItem = newValue;
            if (selectedItem != null) {
                eventBus.post(new OptionSelectedEvent(this, getTradeMaxWindow(), selectedItem.getInstrumentPriceData(),
                        selectedItem.getValuationParameterSet(), getUnderlyingPriceData()));
            }
        });
    }

    @Override
    public void viewDidHide() {
        // A null table means viewWillShow never ran or the tab is already hidden, so there is
        // nothing to tear down.
        if (tableView == null) {
            return;
        }
        // Clearing the flag before teardown makes any pending parameter-set reply return without
        // touching rows.
        showing = false;
        removeListeners();
        setCenter(null);
        TableViewUtil.destroy(tableView);
        TableViewUtil.destroy(underlyingTableView);
        tableView.setContextMenu(null);
        tableView = null;
        underlyingTableView = null;
        // The row lists are emptied so the next show starts from a full rebuild.
        allOptionValuations.clear();
        filteredOptionValuations.clear();
        underlyingInstrumentPriceDatas.clear();
        if (selectedItemListenerRemoveHandle != null) {
            selectedItemListenerRemoveHandle.remove();
        }
    }

    /**
     * Rebuilds every option row from allDerivativeDatas and resets the value column header to
     * IndVal. It then asks market data for parameter sets and finishes by re-filtering, so the
     * table updates before the parameter sets arrive.
     */
    private void rebuildOptionValuations() {
        tableView.setValueColumnHeader("IndVal");
        final InstrumentId underlyingId = context.instrumentIdProperty().getValue();
        // With no data or no selected underlying, all three lists are emptied. The filter step
        // that follows then shows an empty table.
        if (allDerivativeDatas.isEmpty() || underlyingId == null) {
            allOptionValuations.clear();
            underlyingInstrumentPriceDatas.clear();
            filteredOptionValuations.clear();
        } else {
            List<OptionValuation> toAdd = new ArrayList<OptionValuation>(allDerivativeDatas.size());
            List<DerivativeData> allOptionPriceData = new ArrayList<DerivativeData>(allDerivativeDatas.size());
            // Options are skipped if their expiry date falls before the start of today, so options
            // expiring today remain listed. Rows are also skipped if they belong to a market group
            // outside marketGroups, are combinations, or are the underlying itself.
            Date startOfToday = DateUtil.startOfDay(new Date());
            for (DerivativeData derivativeData : allDerivativeDatas) {
                Instrument instrument = derivativeData.getInstrument();
                MarketGroup marketGroup = getMarketGroup(instrument);
                if (!marketGroups.contains(marketGroup) || instrument.isCombination() || underlyingId.equals(derivativeData.getInstrument().getInstrumentId())
                        || instrument.getExpiryDate() != null && instrument.getExpiryDate().before(startOfToday)) {
                    continue;
                }
                allOptionPriceData.add(derivativeData);
                toAdd.add(new OptionValuation(derivativeData));
            }
            allOptionValuations.setAll(toAdd);
            // The expiry check list is rebuilt from the options that were kept, with previously
            // restored months applied once. The list is then emptied so later rebuilds keep the
            // user's current choice.
            adjustCheckListPopup(checkListPopup, allOptionPriceData, restoredExpiryMonths);
            restoredExpiryMonths = new ArrayList<ExpiryMonth>();
            DerivativeData underlying = getUnderlyingPriceData(underlyingId, allDerivativeDatas);
            if (underlying != null) {
                underlyingInstrumentPriceDatas.setAll(FXCollections.singletonObservableList(underlying));
                InstrumentId underlyingInstrumentId = underlying.getInstrument().getInstrumentId();
                // The reply may arrive after the user picks another underlying or hides the tab.
                // The first check in onSuccess drops such stale replies so rows for a different
                // underlying are not valued.
                marketData.getOptionValuationParameterSets(underlyingInstrumentId, new AbstractReceiver<Map<InstrumentId, OptionValuationParameterSet>>(widget, this) {
                    @Override
                    public void onSuccess(Map<InstrumentId, OptionValuationParameterSet> parameterSetMap) {
                        if (!underlyingInstrumentId.equals(context.instrumentIdProperty().getValue()) || !showing) {
                            return;
                        }

                        for (OptionValuation optionValuation : allOptionValuations) {
                            // An option that is missing from the map gets a null parameter set.
                            // hasValuationsParameterSet then keeps it out of every valuation
                            // batch.
                            optionValuation.setValuationParameterSet(parameterSetMap.get(optionValuation.getInstrumentPriceData().getInstrumentId()));
                        }

                        List<OptionValuation> toCalculate = new ArrayList<OptionValuation>();
                        // Only rows that are currently visible and still uncalculated are valued
                        // here. Hidden rows are picked up later, when a filter change shows them.
                        for (OptionValuation visibleOptionRow : filteredOptionValuations) {
                            if (!visibleOptionRow.isCalculated() && visibleOptionRow.hasValuationsParameterSet()) {
                                toCalculate.add(visibleOptionRow);
                            }
                        }
                        optionsValuator.valuateOptions(OptionsValuationsTab.this.getUnderlyingPriceData(), toCalculate);
                    }
                });
            }
        }
        performFilterAndDisplayResults();
    }

    /**
     * Applies the toolbar filters to allOptionValuations, sorts the survivors, and publishes them
     * to the table. Visible rows that are uncalculated and have a parameter set are sent to the
     * valuator.
     */
    private void performFilterAndDisplayResults() {
        List<ExpiryMonth> filteredExpiryMonths = checkListPopup.getSelectedItems();
        DTOptionType filterOptionType = optionTypeChoiceBox.getValue();
        DTOptionStyle filterOptionStyle = optionStyleChoiceBox.getValue();
        OptionDuration filterOptionDuration = optionDurationChoiceBox.getValue();
        // A single Calendar is reused for every row's expiry check, rather than one per row.
        Calendar expiryDateCalendar = Calendar.getInstance();
        List<OptionValuation> toAdd = new ArrayList<OptionValuation>(allOptionValuations.size());
        List<OptionValuation> toCalculate = new ArrayList<OptionValuation>();
        for (OptionValuation optionValuation : allOptionValuations) {
            Instrument instrument = optionValuation.getInstrument();
            // A null choice-box value means no filter on that attribute. Example: with type set
            // and style null, only the option type must match. Duration compares against the
            // weekly flag mapped through OptionDuration.fromBoolean.
            if (filterOptionType != null && filterOptionType != instrument.getOptionType() ||
                    filterOptionStyle != null && filterOptionStyle != instrument.getOptionStyle() ||
                    filterOptionDuration != null && filterOptionDuration != OptionDuration.fromBoolean(instrument.isWeeklyOption())) {
                continue;
            }
            // The month filter applies only when the check list is not fully selected. In that
            // case a row without an expiry date is always dropped.
            if (!checkListPopup.areAllSelected()) {
                Date expiryDate = instrument.getExpiryDate();
                if (expiryDate != null) {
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
                } else {
                    continue;
                }
            }
            toAdd.add(optionValuation);
            if (!optionValuation.isCalculated() && optionValuation.hasValuationsParameterSet()) {
                toCalculate.add(optionValuation);
            }
        }

        // The calculation batch is sorted with the same comparator as the display list, so the
        // valuator receives rows in on-screen order. If defaultSort holds any constant not handled
        // here, both lists keep their source order.
        switch (defaultSort) {
            case ID:
                toAdd.sort(ID_COMPARATOR);
                toCalculate.sort(ID_COMPARATOR);
                break;
            case EXPIRY_DATE_STRIKE_ID:
                toAdd.sort(EXPIRY_DATE_COMPARATOR);
                toCalculate.sort(EXPIRY_DATE_COMPARATOR);
                break;
            case EXPIRY_DATE_STRIKE_TYPE:
                toAdd.sort(EXPIRY_DATE_STRIKE_TYPE_COMPARATOR);
                toCalculate.sort(EXPIRY_DATE_STRIKE_TYPE_COMPARATOR);
                break;
        }
        filteredOptionValuations.setAll(toAdd);
        optionsValuator.valuateOptions(getUnderlyingPriceData(), toCalculate);
    }

    /**
     * Clears the results and premium of every visible row, then revalues those rows that have a
     * parameter set. Rows without one stay blank. The IndicativeValue valuation type is also saved
     * in the context.
     */
    private void recalculateValuations() {
        List<OptionValuation> toCalculate = new ArrayList<OptionValuation>();
        for (OptionValuation visibleOptionRow : filteredOptionValuations) {
            visibleOptionRow.clear();
            visibleOptionRow.premiumProperty().setValue(null);
            if (visibleOptionRow.hasValuationsParameterSet()) {
                toCalculate.add(visibleOptionRow);
            }
        }
        tableView.setValueColumnHeader("IndVal");
        context.setUserData("ValuationType", "IndicativeValue");
        optionsValuator.valuateOptions(getUnderlyingPriceData(), toCalculate);
    }

    private InstrumentPriceData getUnderlyingPriceData() {
        // Returns the underlying's price data only when exactly one underlying row is loaded, and
        // otherwise null.
        if (underlyingInstrumentPriceDatas.size() == 1) {
            return underlyingInstrumentPriceDatas.get(0).getInstrumentPriceData();
        }
        return null;
    }

    private void addListeners() {
        optionTypeChoiceBox.getSelectionModel().selectedItemProperty().addListener(optionTypeChangeListener);
        optionStyleChoiceBox.getSelectionModel().selectedItemProperty().addListener(optionStyleChangeListener);
        optionDurationChoiceBox.getSelectionModel().selectedItemProperty().addListener(optionDurationChangeListener);
        tableView.columnVisibilityChangedProperty().addListener(columnVisibilityChangeListener);
        // One column-order listener is shared by both tables. A reorder in either table saves the
        // full state.
        underlyingTableView.getColumns().addListener(columnOrderChangeListener);
        tableView.getColumns().addListener(columnOrderChangeListener);
        // Watching the shared data list is what keeps the rows in step with new or changed
        // derivative data while the tab is shown.
        allDerivativeDatas.addListener(instrumentPriceDataListener);
    }

    private void removeListeners() {
        optionTypeChoiceBox.getSelectionModel().selectedItemProperty().removeListener(optionTypeChangeListener);
        optionStyleChoiceBox.getSelectionModel().selectedItemProperty().removeListener(optionStyleChangeListener);
        optionDurationChoiceBox.getSelectionModel().selectedItemProperty().removeListener(optionDurationChangeListener);
        tableView.columnVisibilityChangedProperty().removeListener(columnVisibilityChangeListener);
        underlyingTableView.getColumns().removeListener(columnOrderChangeListener);
        tableView.getColumns().removeListener(columnOrderChangeListener);
        allDerivativeDatas.removeListener(instrumentPriceDataListener);
        // The handle is nulled after removal so a second hide does not remove the listener again.
        if (contextMenuListenerRemoveHandle != null) {
            contextMenuListenerRemoveHandle.remove();
            contextMenuListenerRemoveHandle = null;
        }
    }

    /**
     * Reads every context key that starts with this tab's prefix and maps the remaining suffix to
     * a UserDataKey. Keys with no match are skipped. Expiry months are only stored here and are
     * applied later by rebuildOptionValuations, once the check list has items.
     */
    private void loadStateFromContext() {
        restoredExpiryMonths = new ArrayList<ExpiryMonth>();
        for (String key : context.getUserDataKeys()) {
            if (key.startsWith(contextPrefix)) {
                UserDataKey userDataKey = UserDataKey.forKey(key.substring(contextPrefix.length()));
                if (userDataKey != null) {
                    String value = context.getUserData(key);
                    switch (userDataKey) {
                        case EXPIRY_MONTH:
                            restoredExpiryMonths = ExpiryMonth.fromPersistedValue(value);
                            break;
                        case TYPE:
                            setEnumChoiceBoxValue(optionTypeChoiceBox, DTOptionType.class, value, null);
                            break;
                        case STYLE:
                            setEnumChoiceBoxValue(optionStyleChoiceBox, DTOptionStyle.class, value, null);
                            break;
                        case VISIBLE_COLUMNS:
                            setVisibleColumns(tableView, value);
                            break;
                        case COLUMN_ORDER:
                            setColumnOrder(tableView, value);
                            break;
                        case UNDERLYING_COLUMN_ORDER:
                            setColumnOrder(underlyingTableView, value);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Rewrites all filter and column settings on every change, not just the setting that changed.
     * Each value is saved under its UserDataKey.
     */
    private void persistStateToContext() {
        persistValue(UserDataKey.EXPIRY_MONTH, ExpiryMonth.getPersistedValue(checkListPopup.getSelectedItems()));
        persistEnumChoiceBoxValue(optionTypeChoiceBox, UserDataKey.TYPE);
        persistEnumChoiceBoxValue(optionStyleChoiceBox, UserDataKey.STYLE);
        persistEnumChoiceBoxValue(optionDurationChoiceBox, UserDataKey.DURATION);
        persistVisibleColumns(tableView, UserDataKey.VISIBLE_COLUMNS);
        persistColumnOrder(underlyingTableView, UserDataKey.UNDERLYING_COLUMN_ORDER);
        persistColumnOrder(tableView, UserDataKey.COLUMN_ORDER);
    }

    @Override
    public MenuItem getMenuItem() {
        // Builds the submenu from the current option table, so it relies on tableView, which
        // exists only between viewWillShow and viewDidHide.
        return new Menu("Visible Columns", null,
                tableView.getInstrumentDataColumnsMenu(widget.getContextMenu()),
                tableView.getMarketDataColumnsMenuItem(widget.getContextMenu()),
                tableView.getValuationColumnsMenuItem(widget.getContextMenu()));
    }

    /**
     * Builds the row context menu. Permission checks run once here on each show, so menu items
     * appear only for permissions held at that time. Single-row actions act only when exactly one
     * row carries the selected flag.
     */
    private void setupTableContextMenu() {
        List<MenuItem> items = new ArrayList<MenuItem>();
        items.add(createMenuItem("Valuation Tool", actionEvent -> {
            List<OptionValuation> selected = getSelectedRows();
            if (selected.size() == 1) {
                OptionValuation optionValuation = selected.get(0);
                OptionValuationToolPresenter optionValuationToolPresenter = this.optionValuationToolProvider.get();
                optionValuationToolPresenter.start(this, optionValuation.getInstrumentPriceData().getInstrumentCode(),
                        optionValuation.getValuationParameterSet(),
                        underlyingTableView.getItems().size() > 0
                                ? underlyingTableView.getItems().get(0).getInstrumentPriceData().getInstrumentCode()
                                : null, this);
            }
        }));
        if (SecurityUtils.getSubject().isPermitted(ClientPermission.MARKET_DATA_ACCESS_PRICE_QUOTATION)) {
            items.add(createMenuItem("Quote Request", actionEvent -> {
                List<OptionValuation> selected = getSelectedRows();
                if (selected.size() == 1) {
                    Instrument instrument = selected.get(0).getInstrument();
                    if (instrument != null) {
                        this.quoteRequestPresenterProvider.get().start(this, instrument);
                    }
                }
            }));
        }
        if (SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_ACCESS_ORDER_ENTRY)) {
            items.add(createMenuItem("Place Order", actionEvent -> {
                List<OptionValuation> selected = getSelectedRows();
                if (selected.size() == 1) {
                    InstrumentId instrumentId = selected.get(0).getInstrumentPriceData().getInstrumentId();
                    this.orderPadPresenterProvider.get().start(OrderPadParameters.newBuilder()
                            .instrumentId(instrumentId)
                            .build(), this);
                }
            }));
        }
        if (SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_ACCESS_TMC_ORDER_ENTRY)) {
            items.add(createMenuItem("Place TMC Buy Order", actionEvent -> {
                List<OptionValuation> optionValuations = getSelectedRows();
                // TMC orders take one to four legs. More than four shows an error, and none does
                // nothing.
                if (optionValuations.size() > 4) {
                    new MessageBox().showMessage(this, "Error", "A maximum of 4 rows can be selected.");
                } else if (!optionValuations.isEmpty()) {
                    addLegsToTMCOrderPad(optionValuations, SideTypeProxy.BUY);
                }
            }));
        }
        if (SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_ACCESS_TMC_ORDER_ENTRY)) {
            items.add(createMenuItem("Place TMC Sell Order", actionEvent -> {
                List<OptionValuation> optionValuations = getSelectedRows();
                if (optionValuations.size() > 4) {
                    new MessageBox().showMessage(this, "Error", "A maximum of 4 rows can be selected.");
                } else if (!optionValuations.isEmpty()) {
                    addLegsToTMCOrderPad(optionValuations, SideTypeProxy.SELL);
                }
            }));
        }
        items.add(createMenuItem("TMC Viewer", actionEvent -> {
            List<OptionValuation> selected = getSelectedRows();
            if (selected.size() == 1) {
                InstrumentId instrumentId = selected.get(0).getInstrumentPriceData().getInstrumentId();
                presenterFactory.getTMCViewerPresenter(instrumentId).start(this);
            }
        }));
        final ContextMenu contextMenu = new ContextMenu(items.toArray(new MenuItem[0]));
        // Before the menu opens, items are enabled by how many rows carry the selected flag. With
        // two to four, only the TMC buy and sell items stay enabled, matched by their labels. With
        // more than four, every item is disabled. Otherwise every item is enabled.
        contextMenu.setOnShowing(windowEvent -> {
            int selectedCount = getSelectedRows().size();
            // When no row is flagged, the table's selected item gets flagged. The count was taken
            // before this, so the final branch enables every item.
            if (selectedCount == 0) {
                tableView.getSelectionModel().getSelectedItem().setSelected(true);
            }

            if (selectedCount <= 4 && 2 <= selectedCount) {
                for (MenuItem menuItem : contextMenu.getItems()) {
                    String text = menuItem.getText();
                    if (text.equalsIgnoreCase("Valuation Tool") || text.equalsIgnoreCase("Quote Request") || text.equalsIgnoreCase("Place Order")
                            || text.equalsIgnoreCase("TMC Viewer")) {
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
        });
        // The menu is attached only while the table has a selected item. This is also why that
        // item is non-null when the menu's showing handler runs.
        contextMenuListenerRemoveHandle = ListenerUtils.addListener(tableView.getSelectionModel().selectedItemProperty(), (ChangeListener<OptionValuation>) (observableValue, oldValue, newValue) -> {
            if (newValue != null) {
                tableView.setContextMenu(contextMenu);
            } else {
                tableView.setContextMenu(null);
            }
        });
    }

    /**
     * Selection here means each row's own selected flag, not the table selection model. Rows are
     * scanned in table order.
     */
    private List<OptionValuation> getSelectedRows() {
        List<OptionValuation> selectedRows = new ArrayList<OptionValuation>(tableView.getItems().size());
        for (OptionValuation optionValuation : tableView.getItems()) {
            if (optionValuation.isSelected()) {
                selectedRows.add(optionValuation);
            }
        }
        return selectedRows;
    }

    private void addLegsToTMCOrderPad(List<OptionValuation> selectedItems, SideTypeProxy sideTypeProxy) {
        List<OrderLeg> orderLegs = new ArrayList<OrderLeg>();
        for (OptionValuation optionValuation : selectedItems) {
            // Each leg has quantity 1, an open position and a zero price. The side maps from
            // SideTypeProxy to Order.SideType by enum name, and valueOf throws
            // IllegalArgumentException if no constant has that name.
            orderLegs.add(new OrderLeg(optionValuation.getInstrument().getInstrumentId(), optionValuation.getInstrument().getExchange(),
                    optionValuation.getInstrument().getSecurityCode(), optionValuation.getInstrument().getDescription(), 1,
                    Order.SideType.valueOf(sideTypeProxy.name()), Order.PositionType.OPEN, new BigDecimal(0)));
        }
        AddOrderLegsToTMCOrderPadEvent event = new AddOrderLegsToTMCOrderPadEvent(orderLegs, this);
        eventBus.post(event);
        // If no event-bus subscriber marked the event consumed, a new TMC order pad opens with the
        // legs instead.
        if (!event.isConsumed()) {
            OrderPadParameters parameters = OrderPadParameters.newBuilder()
                    .legs(orderLegs)
                    .build();
            tmcOrderPadPresenterProvider.get().start(parameters, this);
        }
    }

    private MenuItem createMenuItem(String text, EventHandler<ActionEvent> action) {
        MenuItem menuItem = new MenuItem(text);
        menuItem.setOnAction(action);
        return menuItem;
    }
}
