/*
 * Shows a derivatives chain for one underlying instrument by filtering the list of derivative rows
 * passed in and displaying the survivors under a table holding the underlying's own row.
 * performFilterAndDisplayResults rebuilds both backing lists whenever the source list, the expiry
 * check list, or the type or style choice boxes change. Filter choices and column layout are
 * written to the widget context under contextPrefix and read back on each show. Tables, listeners
 * and the row context menu exist only from viewWillShow until viewDidHide, which tears them down.
 * Context menu items for order entry, TMC actions and quote requests depend on the current
 * subject's permissions.
 */
package au.com.bravitro.trademax.client.widget.derivativeschain;

import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.events.InstrumentSelectedEvent;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.MarketGroup;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.support.checklist.CheckListPopup;
import au.com.bravitro.trademax.client.support.checklist.CheckListSelector;
import au.com.bravitro.trademax.client.support.checklist.SelectionChangeHandler;
import au.com.bravitro.trademax.client.support.date.DateUtil;
import au.com.bravitro.trademax.client.support.listener.ListenerUtils;
import au.com.bravitro.trademax.client.support.listener.RemoveHandler;
import au.com.bravitro.trademax.client.support.table.TableViewUtil;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadParameters;
import au.com.bravitro.trademax.client.widget.orderpad.tmc.TMCOrderPadPresenter;
import au.com.bravitro.trademax.client.widget.quote.QuoteRequestPresenter;

import com.dionglobal.trademax.mdp.protocol.DTOptionStyle;
import com.dionglobal.trademax.mdp.protocol.DTOptionType;
import com.google.common.eventbus.EventBus;
import com.google.inject.Provider;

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
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.MenuItemBuilder;
import javafx.scene.control.TableColumn;
import javafx.scene.control.ToolBarBuilder;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.apache.shiro.SecurityUtils;

/**
 * Relies on the superclass for the widget field, the sort comparators and the helpers that build
 * labels, read and write choice box values, persist values and columns, and map an instrument to
 * its market group.
 */
public class DerivativesChainTab extends DerivativeChainTab {

	/*Market groups shown by this widget*/
	private final Set<MarketGroup> marketGroups;
	
	/*Whether events representing the selected instrument are posted to the EventBus*/
	private final boolean postInstrumentEvents;
	
	private final MarketData marketData;
	private final PresenterFactory presenterFactory;
	private final Provider<OrderPadPresenter> orderPadPresenterProvider;
	private final Provider<TMCOrderPadPresenter> tmcOrderPadPresenterProvider;
	private final Provider<QuoteRequestPresenter> quoteRequestPresenterProvider;
	private final String contextPrefix;
	private final WidgetContext context;
	private final EventBus eventBus;

	/**
	 * Source rows, never modified here; a listener on it, added in addListeners and removed in
	 * removeListeners, reruns the filter on any change.
	 */
	private final ObservableList<DerivativeData> allDerivativeDatas;

	/**
	 * Backing list of tableView, holding the rows that pass every filter, already sorted; replaced
	 * wholesale by setAll on each filter pass.
	 */
	private final ObservableList<DerivativeData> filteredInstrumentPriceDatas = FXCollections.observableArrayList();
	/**
	 * Backing list of underlyingTableView, holding the row found by getUnderlyingPriceData for the
	 * current underlying.
	 */
	private final ObservableList<DerivativeData> underlyingInstrumentPriceDatas = FXCollections.observableArrayList();
	/**
	 * Null when includeOptionTypeFilter is false, so every use of it is guarded by that flag.
	 */
	private final ChoiceBox<DTOptionType> optionTypeChoiceBox;
	private final ChoiceBox<DTOptionStyle> optionStyleChoiceBox;
	/**
	 * When true the tab shows only combinations, otherwise only non-combinations; it also decides
	 * whether the Quote Request menu item is offered.
	 */
	private final boolean includeCombinations;
	private final boolean includeOptionTypeFilter;
	/**
	 * Never null after construction, because a null argument falls back to ID.
	 */
	private final DefaultSort defaultSort;
	/**
	 * This and tableView are null before viewWillShow and after viewDidHide, and are rebuilt on
	 * every show.
	 */
	private UnderlyingTableView underlyingTableView;
	private DerivativesChainTableView tableView;
	/**
	 * Set by setupTableContextMenu and cleared by removeListeners; null when no selection listener
	 * is registered.
	 */
	private RemoveHandler contextMenuListenerRemoveHandle;
	private CheckListPopup<ExpiryMonth> checkListPopup;
	/**
	 * Expiry months read from the context, applied to the check list once on the next filter pass
	 * that has data, then replaced by an empty list so later passes leave the user's ticks alone.
	 */
	private List<ExpiryMonth> restoredExpiryMonths;
	private boolean extraIdWidth;

	public DerivativesChainTab(final Set<MarketGroup> marketGroups, final boolean includeCombinations,
							   final boolean includeOptionTypeFilter, final boolean postSelectionEvents,
							   final MarketData marketData,
							   final PresenterFactory presenterFactory,
							   final Provider<OrderPadPresenter> orderPadPresenterProvider,
							   final Provider<TMCOrderPadPresenter> tmcOrderPadPresenterProvider,
							   final Provider<QuoteRequestPresenter> quoteRequestPresenterProvider,
							   final String contextPrefix, final WidgetContext context,
							   final ObservableList<DerivativeData> allDerivativeDatas,
							   final DefaultSort defaultSort,
							   final DerivativesChainWidget widget, final EventBus eventBus, final boolean extraIdWidth) {

		// The superclass receives the widget, which getMenuItem and the click handler later use.
		super(marketData, contextPrefix, context, widget);

		this.marketGroups = marketGroups;
		this.includeCombinations = includeCombinations;
		this.includeOptionTypeFilter = includeOptionTypeFilter;
		this.postInstrumentEvents = postSelectionEvents;
		this.marketData = marketData;
		this.presenterFactory = presenterFactory;
		this.orderPadPresenterProvider = orderPadPresenterProvider;
		this.tmcOrderPadPresenterProvider = tmcOrderPadPresenterProvider;
		this.quoteRequestPresenterProvider = quoteRequestPresenterProvider;
		this.contextPrefix = contextPrefix;
		this.context = context;
		this.allDerivativeDatas = allDerivativeDatas;
		this.eventBus = eventBus;
		this.defaultSort = defaultSort != null ? defaultSort : DefaultSort.ID;
		this.extraIdWidth = extraIdWidth;
		
		final List<Node> toolbarItems = new ArrayList<Node>();

		/*Expiry filter*/
		final MenuButton expiryButton = new MenuButton("Expiry");
		// Created once for the tab's lifetime, unlike the tables; its handler is not part of
		// addListeners and so stays registered across show and hide.
		checkListPopup = createCheckListPopup();
		expiryButton.getItems().add(checkListPopup.createMenuItem());
		checkListPopup.setSelectionChangedHandler(new SelectionChangeHandler<ExpiryMonth>() {
			@Override
			public void handle(final List<CheckListSelector<ExpiryMonth>> changed, final boolean checkBoxWasClicked) {
				// Refilter first so the table reflects the new ticks, then save the selected
				// months along with every other setting.
				performFilterAndDisplayResults();
				persistStateToContext();
			}
		});
		toolbarItems.add(expiryButton);
		
		/*Option Type filter*/
		if (includeOptionTypeFilter) {
			// When the type filter is excluded the field is left null rather than an unused
			// control.
			optionTypeChoiceBox = createOptionTypeChoiceBox();
			toolbarItems.add(groupLabelAndNode("Type", optionTypeChoiceBox));
		} else {
			optionTypeChoiceBox = null;
		}

		/*Option Style filter*/
		optionStyleChoiceBox = createOptionStyleChoiceBox();
		toolbarItems.add(groupLabelAndNode("Style", optionStyleChoiceBox));

		// Toolbar order is Expiry, then Type when enabled, then Style.
		setTop(ToolBarBuilder.create().items(toolbarItems).build());
	}

	@Override
	public void viewWillShow() {
		// A new table per show, since viewDidHide destroys the previous one.
		tableView = new DerivativesChainTableView(marketData, filteredInstrumentPriceDatas, extraIdWidth);
		// The exchange column is sortable only when the tab covers exactly one group and that
		// group is warrants.
		if ((marketGroups.size()==1)&&(marketGroups.contains(MarketGroup.WARRANTS))) {
			tableView.makeExchangeColumnSortable();
		}

		underlyingTableView = new UnderlyingTableView(marketData, underlyingInstrumentPriceDatas, false);
		
		// Must follow table creation because restoring columns touches both tables, and must
		// precede addListeners so that setting restored choice box values does not fire the change
		// listeners, which would refilter and persist a half-restored state.
		loadStateFromContext();
		addListeners();
		setupTableContextMenu();

		setCenter(new VBox(underlyingTableView, tableView));
		VBox.setVgrow(underlyingTableView, Priority.NEVER);
		VBox.setVgrow(tableView, Priority.ALWAYS);
		// Equal min and max pin the underlying table at 58 pixels, while the derivatives table
		// takes all remaining height.
		underlyingTableView.setMaxHeight(58);
		underlyingTableView.setMinHeight(58);				

		/*Immediate update*/
		performFilterAndDisplayResults();
	}

	@Override
	public void viewDidHide() {
		// Guards against a hide with no preceding show, or a second hide in a row.
		if (tableView==null) {
			return;
		}
		
		// Runs while tableView is still set, since removeListeners dereferences both tables.
		removeListeners();
		setCenter(null);
		
		tableView.setContextMenu(null);
		
		TableViewUtil.destroy(tableView);
		TableViewUtil.destroy(underlyingTableView);

		tableView = null;
		underlyingTableView = null;
		// Emptying the backing lists leaves no stale rows to appear before the next show
		// refilters.
		filteredInstrumentPriceDatas.clear();
		underlyingInstrumentPriceDatas.clear();
	}


	
	/***********************************Private stuff******************************/
	
	
	private void performFilterAndDisplayResults() {
		/*Filter by Option Type*/
		final DTOptionType filterOptionType = includeOptionTypeFilter ? optionTypeChoiceBox.getValue() : null;

		/*Filter by Option Style*/
		final DTOptionStyle filterOptionStyle = optionStyleChoiceBox.getValue();

		/*Filter by Expiry (the server time offset is applied by TimeProviderAspect)*/
		final Calendar expiryDateCalendar = Calendar.getInstance();
		
		// The underlying comes from the widget context, not from this tab's own state.
		final InstrumentId underlyingId = context.instrumentIdProperty().getValue();
		
		// With no rows or no underlying, both tables are emptied; restoredExpiryMonths is left
		// untouched, so restored months still apply on the first pass that has data.
		if (allDerivativeDatas.isEmpty()||(underlyingId==null)) {
			filteredInstrumentPriceDatas.clear();
			underlyingInstrumentPriceDatas.clear();
			return;
		}

		/*Get Underlying Price Data*/
		DerivativeData underlyingToAdd = getUnderlyingPriceData(underlyingId, allDerivativeDatas);
		
		// Group, combination, expiry and underlying checks run first; the user-facing filters
		// below only see the survivors.
		final List<DerivativeData> prefiltered = prefilter(allDerivativeDatas, underlyingId);

		//Adjust the check list popup here so that the months with instruments get ticked
		adjustCheckListPopup(checkListPopup, prefiltered, restoredExpiryMonths);
		// Restored months are used only once; an empty list keeps later passes from re-ticking
		// months the user has cleared.
		restoredExpiryMonths = new ArrayList<ExpiryMonth>();
		
		// Read after adjustCheckListPopup so it reflects any ticks that call applied.
		final List<ExpiryMonth> filteredExpiryMonths = checkListPopup.getSelectedItems();
		
		final List<DerivativeData> toAdd = new ArrayList<DerivativeData>(allDerivativeDatas.size());
		for (DerivativeData derivativeData : prefiltered) {
			final Instrument instrument = derivativeData.getInstrument();
			
			// A null filter value means any; for example type set and style null keeps every
			// instrument of that type whatever its style.
			if (((filterOptionType!=null)&&(filterOptionType!=instrument.getOptionType()))||
				((filterOptionStyle!=null)&&(filterOptionStyle!=instrument.getOptionStyle()))) {

				// Filtered out
				continue;
			}							
			
			//Filter by expiry
			if (!checkListPopup.areAllSelected()) {
				// When only some months are ticked an instrument without an expiry date is
				// dropped; when all are ticked this whole check is skipped, so undated instruments
				// stay.
				final Date expiryDate = instrument.getExpiryDate();
				if (expiryDate==null) {
					continue;
				}
				// One Calendar is reused for every row, reset here to the row's expiry before
				// matching.
				expiryDateCalendar.setTime(expiryDate);
				boolean matches = false;
				// A row is kept if any ticked month matches its expiry; with no months ticked
				// nothing matches and every dated row is dropped.
				for (ExpiryMonth filteredExpiryMonth : filteredExpiryMonths) {
					if (filteredExpiryMonth.matches(expiryDateCalendar)) {
						matches = true;
						break;
					}
				}
				if (!matches) {
					//Filtered out
					continue;
				}				
			}			
			toAdd.add(derivativeData);
		}
		

		// Only the comparator changes between cases; EXPIRY_DATE_STRIKE_ID sorts with
		// EXPIRY_DATE_COMPARATOR as written.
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
	
		// setAll replaces the contents in one change, so the table sees a single update rather
		// than a clear followed by adds.
		filteredInstrumentPriceDatas.setAll(toAdd);
		underlyingInstrumentPriceDatas.setAll(underlyingToAdd);
	}

	/*
	 * Returns a sublist of the instrumentPriceDatas that are prefiltered for the elements 
	 * we want based on a few common criteria
	 * 
	 * - Only retrieve instruments for the current Market groups
	 * - Only retrieve Combinations if necessary, otherwise only non-combinations
	 * - Filter out any expired Instruments
	 *  - Filter out anything that is the underlying instrument
	 */
	private List<DerivativeData> prefilter(List<DerivativeData> instrumentPriceDatas, final InstrumentId underlyingId) {

		/*The server time offset is applied to the current date by TimeProviderAspect*/
		final Date startOfToday = DateUtil.startOfDay(new Date());
		// Sized to the source list as an upper bound; an instrument whose expiry is before the
		// start of today is dropped, so one expiring today stays and one with no expiry date is
		// kept.
		List<DerivativeData> prefiltered = new ArrayList<DerivativeData>(instrumentPriceDatas.size());

		for (DerivativeData instrumentPriceData : instrumentPriceDatas) {
			final Instrument instrument = instrumentPriceData.getInstrument();
			final MarketGroup marketGroup = getMarketGroup(instrument);

			// Rows outside this tab's market groups are skipped before any other check.
			if (!marketGroups.contains(marketGroup)) {
				// Wrong market group
				continue;
			}

			//Keep only combinations or only non-combinations
			if (!includeCombinations && instrument.isCombination()) {
				// Exactly one kind passes: combinations when includeCombinations is true,
				// non-combinations when it is false.
				continue;
			} else if (includeCombinations && !instrument.isCombination()) {
				continue;
			}

			//Filter out any expired Instruments
			if (instrument.getExpiryDate()!=null &&
				instrument.getExpiryDate().before(startOfToday)) {

				// Filter out expired instruments
				continue;
			}

			//Filter out anything that is the underlying instrument
			if (instrument.getInstrumentId().equals(underlyingId)) {
				// The underlying is excluded here because it is shown in the separate underlying
				// table.
				continue;
			}

			prefiltered.add(instrumentPriceData);
		}
		return prefiltered;
	}
	
	/**
	 * Every registration here has a matching removal in removeListeners; keep the two in step,
	 * including the same flag checks.
	 */
	private void addListeners() {
		if (includeOptionTypeFilter) {
			optionTypeChoiceBox.getSelectionModel().selectedItemProperty().addListener(optionTypeChangeListener);
		}
		if (postInstrumentEvents) {
			// Clicks are handled only when this tab posts instrument events.
			tableView.addEventHandler(MouseEvent.MOUSE_CLICKED, tableClickHandler);
		}
		
		optionStyleChoiceBox.getSelectionModel().selectedItemProperty().addListener(optionStyleChangeListener);
		tableView.columnVisibilityChangedProperty().addListener(columnVisibilityChangeListener);
		// The same column-order listener serves both tables, since any reorder persists the whole
		// state.
		tableView.getColumns().addListener(columnOrderChangeListener);
		underlyingTableView.getColumns().addListener(columnOrderChangeListener);
		// Registered last, so a list change cannot reach the filter before the other listeners are
		// in place.
		allDerivativeDatas.addListener(instrumentPriceDataListener);
	}
	
	private void removeListeners() {
		if (includeOptionTypeFilter) {
			optionTypeChoiceBox.getSelectionModel().selectedItemProperty().removeListener(optionTypeChangeListener);
		}
		if (postInstrumentEvents ) {
			tableView.removeEventHandler(MouseEvent.MOUSE_CLICKED, tableClickHandler);
		}
		
		optionStyleChoiceBox.getSelectionModel().selectedItemProperty().removeListener(optionStyleChangeListener);
		tableView.columnVisibilityChangedProperty().removeListener(columnVisibilityChangeListener);
		tableView.getColumns().removeListener(columnOrderChangeListener);
		underlyingTableView.getColumns().removeListener(columnOrderChangeListener);
		allDerivativeDatas.removeListener(instrumentPriceDataListener);
		// The context menu's selection listener is removed through its handle rather than a stored
		// listener.
		if (contextMenuListenerRemoveHandle!=null) {
			contextMenuListenerRemoveHandle.remove();
			contextMenuListenerRemoveHandle = null;
		}
	}
	
	private void loadStateFromContext() {
		// Cleared first so months from an earlier show never carry over when the context holds no
		// expiry entry.
		restoredExpiryMonths = new ArrayList<ExpiryMonth>();
		for (String key : context.getUserDataKeys()) {
			// Only keys carrying this tab's prefix are read; a suffix that UserDataKey.forKey does
			// not recognise yields null and is ignored.
			if (key.startsWith(contextPrefix)) {
				final UserDataKey userDataKey = UserDataKey.forKey(key.substring(contextPrefix.length()));
				if (userDataKey!=null) {
					final String value = context.getUserData(key);
					switch (userDataKey) {
					case EXPIRY_MONTH:
						// Held rather than applied now, because the check list is adjusted against
						// the prefiltered rows during the next filter pass.
						restoredExpiryMonths = ExpiryMonth.fromPersistedValue(value);
						break;					
					case TYPE:
						// A saved type is ignored when this tab has no type filter, leaving the
						// null field untouched.
						if (includeOptionTypeFilter) {
							setEnumChoiceBoxValue(optionTypeChoiceBox, DTOptionType.class, value, null);
						}
						break;
					case STYLE:
						setEnumChoiceBoxValue(optionStyleChoiceBox, DTOptionStyle.class, value, null);
						break;
					case VISIBLE_COLUMNS:
						// Needs tableView, which is why this method runs only after viewWillShow
						// creates the tables.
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
		
	private void persistStateToContext() {
		// Every setting is written each time any one of them changes, not just the one that
		// changed.
		persistValue(UserDataKey.EXPIRY_MONTH, ExpiryMonth.getPersistedValue(checkListPopup.getSelectedItems()));
		if (includeOptionTypeFilter) {
			persistEnumChoiceBoxValue(optionTypeChoiceBox, UserDataKey.TYPE);
		}		
		persistEnumChoiceBoxValue(optionStyleChoiceBox, UserDataKey.STYLE);
		persistVisibleColumns(tableView, UserDataKey.VISIBLE_COLUMNS);	
		persistColumnOrder(underlyingTableView, UserDataKey.UNDERLYING_COLUMN_ORDER);
		persistColumnOrder(tableView, UserDataKey.COLUMN_ORDER);
	}
	
	@Override
	public MenuItem getMenuItem() {
		// Depends on tableView, so it is only usable while the view is shown.
		return tableView.getVisibleColumnsMenu(widget.getContextMenu());		
	}
	
	private void setupTableContextMenu() {
		final List<MenuItem> items = new ArrayList<MenuItem>();

		final MenuItem placeOrder;
		// Permissions are checked each time the menu is built, once per show; a denied item is
		// left null and never added.
		if (SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_ACCESS_ORDER_ENTRY)) {
			placeOrder = MenuItemBuilder.create().text("Place Order")
					.onAction(new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent actionEvent) {
						// Reads the selected row without a null check; the menu is attached only
						// while a row is selected, which the selection listener below ensures.
						final InstrumentId instrumentId = tableView.getSelectionModel().getSelectedItem().getInstrument().getInstrumentId();
						
						final OrderPadParameters params = OrderPadParameters.newBuilder().instrumentId(instrumentId).build();
						orderPadPresenterProvider.get().start(params, DerivativesChainTab.this);					
					}
				}).build();
			items.add(placeOrder);
		} else {
			placeOrder = null;
		}
		
		final MenuItem tmcPlaceBuyOrder;
		if (SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_ACCESS_TMC_ORDER_ENTRY)) {
			tmcPlaceBuyOrder = MenuItemBuilder.create().text("Place TMC Buy Order")
					.onAction(new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent actionEvent) {
						final InstrumentId instrumentId = tableView.getSelectionModel().getSelectedItem().getInstrument().getInstrumentId();
						
						// Same as the buy item apart from the side, BUY here and SELL in the next
						// item.
						final OrderPadParameters params = OrderPadParameters.newBuilder().instrumentId(instrumentId).side(SideTypeProxy.BUY).build();
						tmcOrderPadPresenterProvider.get().start(params, DerivativesChainTab.this);					
					}
				}).build();
			items.add(tmcPlaceBuyOrder);
		} else {
			tmcPlaceBuyOrder = null;
		}

		final MenuItem tmcPlaceSellOrder;
		// Checked again with the same permission as the buy item, so both TMC items appear
		// together or not at all.
		if (SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_ACCESS_TMC_ORDER_ENTRY)) {
			tmcPlaceSellOrder = MenuItemBuilder.create().text("Place TMC Sell Order")
					.onAction(new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent actionEvent) {
						final InstrumentId instrumentId = tableView.getSelectionModel().getSelectedItem().getInstrument().getInstrumentId();
						
						final OrderPadParameters params = OrderPadParameters.newBuilder().instrumentId(instrumentId).side(SideTypeProxy.SELL).build();
						tmcOrderPadPresenterProvider.get().start(params, DerivativesChainTab.this);					
					}
				}).build();
			items.add(tmcPlaceSellOrder);
		} else {
			tmcPlaceSellOrder = null;
		}

		// Always added, whatever the permissions; only its enabled state changes with the
		// selection.
		final MenuItem tmcViewer = MenuItemBuilder.create().text("TMC Viewer")
				.onAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent actionEvent) {
					final InstrumentId instrumentId = tableView.getSelectionModel().getSelectedItem().getInstrument().getInstrumentId();
					presenterFactory.getTMCViewerPresenter(instrumentId).start(DerivativesChainTab.this);
				}
			}).build();
		items.add(tmcViewer);
		
		// Offered only on a combinations tab and only with quote permission.
		if (SecurityUtils.getSubject().isPermitted(ClientPermission.MARKET_DATA_ACCESS_PRICE_QUOTATION) && includeCombinations) {
			items.add(MenuItemBuilder.create().text("Quote Request").onAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					// The instrument is checked for null before it is passed on.
					if(tableView.getSelectionModel().getSelectedItem().getInstrument() != null) {
						quoteRequestPresenterProvider.get().start(
								DerivativesChainTab.this, 
								tableView.getSelectionModel().getSelectedItem().getInstrument());
					}
				}
			}).build());
		}

		// Built once per show; the selection listener below attaches it to the table or detaches
		// it.
		final ContextMenu contextMenu = new ContextMenu(items.toArray(new MenuItem[items.size()]));

		/*Toggle TMC Viewer item if selected instrument is a combination or not*/
		contextMenuListenerRemoveHandle = ListenerUtils.addListener(tableView.getSelectionModel().selectedItemProperty(), new ChangeListener<DerivativeData>() {
			@Override
			public void changed(ObservableValue<? extends DerivativeData> value, DerivativeData previous, DerivativeData newData) {
				// With a row selected the menu is attached, otherwise removed, so right-clicking
				// an empty selection shows no menu.
				if (newData!=null) {
					final Instrument instrument = newData.getInstrument();				
					// For example a selected combination enables TMC Viewer and both TMC orders
					// and disables Place Order, and a non-combination does the reverse; items left
					// null for lack of permission are skipped.
					tmcViewer.setDisable(!instrument.isCombination());
					if (tmcPlaceSellOrder!=null) {
						tmcPlaceSellOrder.setDisable(!instrument.isCombination());
					}
					if (tmcPlaceBuyOrder!=null) {
						tmcPlaceBuyOrder.setDisable(!instrument.isCombination());
					}
					if (placeOrder!=null) {
						placeOrder.setDisable(instrument.isCombination());
					}
					tableView.setContextMenu(contextMenu);
				} else {
					tableView.setContextMenu(null);
				}
			}
		});
	}


	/***************************Listeners************************************************/
	
	private final ListChangeListener<DerivativeData> instrumentPriceDataListener = new ListChangeListener<DerivativeData>() {
		@Override
		public void onChanged(Change<? extends DerivativeData> change) {
			// Any change to the source rows triggers a full refilter; nothing is persisted, since
			// no setting changed.
			performFilterAndDisplayResults();
		}
	};
	
	private final ChangeListener<DTOptionStyle> optionStyleChangeListener = new ChangeListener<DTOptionStyle>() {
		@Override
		public void changed(final ObservableValue<? extends DTOptionStyle> observableValue, final DTOptionStyle oldValue, final DTOptionStyle newValue) {
			// Refilter before persisting so the saved state matches what is shown.
			performFilterAndDisplayResults();
			persistStateToContext();
		}
	};

	private final ChangeListener<Boolean> columnVisibilityChangeListener = new ChangeListener<Boolean>() {
		@Override
		public void changed(final ObservableValue<? extends Boolean> observableValue, final Boolean oldValue, final Boolean newValue) {
			// Visibility changes affect only the columns, not the rows, so no refilter is needed.
			persistStateToContext();
		}
	};
	
	private final ListChangeListener<TableColumn<DerivativeData, ?>> columnOrderChangeListener = new ListChangeListener<TableColumn<DerivativeData, ?>>() {
		@Override
		public void onChanged(final javafx.collections.ListChangeListener.Change<? extends TableColumn<DerivativeData, ?>> c) {
			// Fires for column list changes in either table, since both share this listener.
			persistStateToContext();
		}
	};

	private final ChangeListener<DTOptionType> optionTypeChangeListener = new ChangeListener<DTOptionType>() {
		@Override
		public void changed(final ObservableValue<? extends DTOptionType> observableValue, final DTOptionType oldValue, final DTOptionType newValue) {
			performFilterAndDisplayResults();
			persistStateToContext();
		}
	};

	private EventHandler<MouseEvent> tableClickHandler = new EventHandler<MouseEvent>() {
		@Override
		public void handle(MouseEvent mouseEvent) {
			final DerivativeData derivativeData = tableView.getSelectionModel().selectedItemProperty().get();
			// A click with nothing selected posts no event; otherwise the event carries the window
			// holding the widget's node and the selected row's instrument code.
			if (derivativeData!=null) {
				final InstrumentSelectedEvent event = new InstrumentSelectedEvent(TradeMaxWindow.getWindowContainingChild(widget.getNode()), derivativeData.getInstrumentPriceData().getInstrumentCode());
				eventBus.post(event);
			}						    	
		}
	};
}
