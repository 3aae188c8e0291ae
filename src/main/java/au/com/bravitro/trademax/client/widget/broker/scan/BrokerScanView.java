/*
 * Drives the broker scan screen: a filter toolbar, plus three titled panes whose expanded state
 * decides which of the holdings, cnotes or orders tables sits in the centre, what the export and
 * email buttons and the totals labels follow, and which search type goes to the presenter. Row
 * selection in the shown table becomes a SelectionDetails value held in one property. The
 * presenter watches that property, and the shared context menu reads it to open the order pad
 * after a permission check. Public getters turn the filter controls into search values. Default
 * date ranges start from a Calendar obtained through the time provider aspect.
 */
package au.com.bravitro.trademax.client.widget.broker.scan;

import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAccountDetailProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAdviserCodeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerBranchProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCnoteProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerHoldingEnquiryProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerOrderDetailProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerScanResultProxy;
import au.com.bravitro.trademax.client.domain.trading.Exchange;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;
import au.com.bravitro.trademax.client.domain.types.BuySellTypeProxy;
import au.com.bravitro.trademax.client.domain.types.ComparisonTypeProxy;
import au.com.bravitro.trademax.client.domain.types.HoldingTypeProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.events.ShowNotificationEvent;
import au.com.bravitro.trademax.client.search.BrokerAdviserCodeSuggestBoxSearch;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.BackOfficeAccountContext;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.ComboBoxStringConverter;
import au.com.bravitro.trademax.client.support.converter.EnumStringConverter;
import au.com.bravitro.trademax.client.support.converter.NullItemStringConverter;
import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.multivalue.MultiValueTextField;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.widget.broker.scan.detail.BrokerScanAccountDetailWidget;
import au.com.bravitro.trademax.client.widget.broker.scan.table.BrokerScanCnoteTable;
import au.com.bravitro.trademax.client.widget.broker.scan.table.BrokerScanHoldingTable;
import au.com.bravitro.trademax.client.widget.broker.scan.table.BrokerScanOrderTable;
import au.com.bravitro.trademax.client.widget.broker.util.CodeTableFieldTypeProxy;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadParameters;

import com.dionglobal.trademax.common.ref.Reference;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableRow;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.util.StringConverter;

import org.apache.shiro.SecurityUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class BrokerScanView extends AbstractFXView<BrokerScanPresenter> {

	//	==========================================================================================================
	//	UI Fields
	//	==========================================================================================================

	@FXML
	private TitledPane holdingsTitledPane;
	@FXML
	private TitledPane cnotesTitledPane;
	@FXML
	private TitledPane ordersTitledPane;

	@FXML
	private MultiValueTextField<BrokerAdviserCodeProxy> adviserCode;
	@FXML
	private MultiValueTextField<BrokerBranchProxy> branch;
	@FXML
	private TextField accountNumbers;
	@FXML
	private ChoiceBox<ComparisonTypeProxy> unitsComparisonType;
	@FXML
	private TextField units;
	@FXML
	private BorderPane contentBorderPane;
	@FXML
	private ChoiceBox<HoldingTypeProxy> holdingTypeBox;
	@FXML
	private DateTextField cnoteFromDate;
	@FXML
	private DateTextField cnoteToDate;
	@FXML
	private ChoiceBox<String> cnoteSideBox;
	@FXML
	private DateTextField orderFromDate;
	@FXML
	private DateTextField orderToDate;
	@FXML
	private TextField minimumCmt;
	@FXML
	private ChoiceBox<BrokerCodeProxy> orderStatusBox;
	@FXML
	private ChoiceBox<String> orderSideBox;
	@FXML
	private TextField securityCode;
	@FXML
	private ChoiceBox<String> exchangeCode;
	@FXML
	private Button exportButton;
	@FXML
	private Button emailsButton;
	@FXML
	private Button searchButton;
	@FXML
	protected BrokerScanAccountDetailWidget accountDetailWidget;
	@FXML
	private Label totalUnits;
	@FXML
	private Label totalRegisteredUnits;

	protected BrokerScanHoldingTable holdingsTable;
	protected BrokerScanCnoteTable cnotesTable;
	protected BrokerScanOrderTable ordersTable;

	/**
	 * Shared selection state: null when nothing is selected. The setSelectionDetails overloads
	 * write it, the context menu handlers read it, and a listener forwards each change to the
	 * presenter. JavaFX change listeners compare values with equals, so setting an equal
	 * SelectionDetails again does not notify the presenter a second time.
	 */
	private final Property<SelectionDetails> selectionDetailsProperty = new SimpleObjectProperty<>();
	private final EventBus eventBus;
	/**
	 * Each get() call on these providers supplies the presenter or context at the moment of use,
	 * not once at construction.
	 */
	private final Provider<OrderPadPresenter> orderPadPresenterProvider;

	private final Provider<BackOfficeAccountContext> backOfficeAccountContextProvider;

	// Join point of the Calendar.getInstance() call advised by the time provider aspect
	private static JoinPoint.StaticPart calendarCallPoint;

	static {
		// Must run before any instance is built, because the constructor reaches
		// configureDateRange, which reads calendarCallPoint.
		initJoinPoints();
	}

	@Inject
	public BrokerScanView(Provider<BrokerBackOfficeContext> brokerBackOfficeContext,
						  EventBus eventBus,
						  Provider<OrderPadPresenter> orderPadPresenterProvider,
						  Provider<BackOfficeAccountContext> backOfficeAccountContextProvider) {
		this.eventBus = eventBus;
		this.orderPadPresenterProvider = orderPadPresenterProvider;
		this.backOfficeAccountContextProvider = backOfficeAccountContextProvider;
		initWidget(FXBinder.createAndBindUi(this));
		accountDetailWidget.init(this);

		// These tables are built in code rather than from FXML, and updateContents places one of
		// them in contentBorderPane.
		holdingsTable = new BrokerScanHoldingTable();
		cnotesTable = new BrokerScanCnoteTable();
		ordersTable = new BrokerScanOrderTable();

		configureContextMenus();

		updateContents(); // initialize the table to Holding (default)
		// One listener serves all three panes and fires on both collapse and expand.
		// updateContents re-reads every pane's expanded state, so it does not matter which pane
		// changed.
		ChangeListener<Boolean> expandedListener = new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
				updateContents();
			}
		};
		holdingsTitledPane.expandedProperty().addListener(expandedListener);
		cnotesTitledPane.expandedProperty().addListener(expandedListener);
		ordersTitledPane.expandedProperty().addListener(expandedListener);
		// Filters are set up after the tables and panes so that their asynchronous callbacks can
		// update controls that already exist.
		initFilters(brokerBackOfficeContext);
		configureDoubleClick();
		configureSelectionListener();
	}


	/**
	 * A single ContextMenu is shared by the three tables. Its handlers read the selection when
	 * clicked, not when the menu was built, and do nothing when no row is selected.
	 */
	private void configureContextMenus() {
		MenuItem placeBuy = new MenuItem("Place Order (Buy)");
		placeBuy.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				SelectionDetails selectionDetails = selectionDetailsProperty.getValue();
				if (selectionDetails != null) {
					// getUnits is never null here, because SelectionDetails stores the result of
					// intValue(), so unboxing to the int parameter cannot fail.
					placeOrder(SideTypeProxy.BUY, selectionDetails.getAccountId(), selectionDetails.getSecurityCode(), selectionDetails.getUnits());
				}
			}
		});
		MenuItem placeSell = new MenuItem("Place Order (Sell)");
		placeSell.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				SelectionDetails selectionDetails = selectionDetailsProperty.getValue();
				if (selectionDetails != null) {
					placeOrder(SideTypeProxy.SELL, selectionDetails.getAccountId(), selectionDetails.getSecurityCode(), selectionDetails.getUnits());
				}
			}
		});
		ContextMenu contextMenu = new ContextMenu(placeBuy, placeSell);

		holdingsTable.setContextMenu(contextMenu);
		cnotesTable.setContextMenu(contextMenu);
		ordersTable.setContextMenu(contextMenu);

	}

	/**
	 * Asynchronous: the order pad opens only after the server answers isTradePermitted for the
	 * account. Units arrive as a whole int and are turned into a BigDecimal for the order
	 * parameters.
	 */
	public void placeOrder(final SideTypeProxy sideType,
						   final AccountIdProxy accountId,
						   final String securityCode,
						   final int units) {
		backOfficeAccountContextProvider.get().isTradePermitted(accountId).fire(new AbstractReceiver<Boolean>(asNode()) {

			@Override
			public void onSuccess(Boolean response) {
				// Trade only when permitted for the account and for the user
				if (response && SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_ACCESS_ORDER_ENTRY)) {
					// The instrument always uses Exchange.ASX, whatever the exchange filter holds.
					orderPadPresenterProvider.get().start(OrderPadParameters.newBuilder()
							      .instrument(Exchange.ASX, securityCode)
							      .accountId(accountId)
							      .units(new BigDecimal(units))
							      .side(sideType)
							      .build(),
							asNode());
				} else {
					// Posted when either the account check or the user's TRADE_ACCESS_ORDER_ENTRY
					// permission fails, so the user sees a message instead of an order pad.
					eventBus.post(new ShowNotificationEvent("Trade permission denied."));
				}
			}
		});
	}

	private void initFilters(Provider<BrokerBackOfficeContext> brokerBackOfficeContext) {

		// A null first item means "no exchange filter", and getExchange then returns null.
		// NullItemStringConverter supplies the text shown for that null item.
		exchangeCode.setConverter(new NullItemStringConverter());
		exchangeCode.getItems().setAll(null, "ASX");
		exchangeCode.setValue(null);

		BrokerAdviserCodeSuggestBoxSearch adviserSearch = new BrokerAdviserCodeSuggestBoxSearch(brokerBackOfficeContext);
		adviserCode.setSearch(new SuggestBoxSearchCategory("Adviser Codes", adviserSearch, 10));

		// The key provider picks the adviser code as each chosen item's identity, which is also
		// the value getAdvisers returns.
		adviserCode.setKeyProvider(item -> item.getAdviserCode());
		adviserCode.setConverter(new ComboBoxStringConverter<BrokerAdviserCodeProxy>() {
			@Override
			public String toString(BrokerAdviserCodeProxy adviserCodeProxy) {
				return adviserCodeProxy.getAdviserCode();
			}
		});

		// A mutable holder is needed because the branch search exists only after findBranch
		// answers, while the adviser-account receiver below must reach it from inside an anonymous
		// class.
		final Reference<BrokerBranchSuggestBoxSearch> branchSearch = new Reference<>();

		// Both requests below are queued with to() on this one context and sent together by
		// backOfficeContext.fire(). Neither receiver runs before that call.
		BrokerBackOfficeContext backOfficeContext = brokerBackOfficeContext.get();
		backOfficeContext.findBranch().to(new AbstractReceiver<List<BrokerBranchProxy>>() {
			@Override
			public void onSuccess(List<BrokerBranchProxy> response) {
				branchSearch.set(new BrokerBranchSuggestBoxSearch(response));
				branch.setSearch(new SuggestBoxSearchCategory("Branches", branchSearch.get(), 10));
			}
		});

		branch.setKeyProvider(item -> item.getBranch());
		branch.setConverter(new ComboBoxStringConverter<BrokerBranchProxy>() {
			@Override
			public String toString(BrokerBranchProxy brokerBranchProxy) {
				return brokerBranchProxy.getBranch();
			}
		});

		backOfficeContext.findUserAdviserAccount().to(new AbstractReceiver<BrokerAccountDetailProxy>() {
			@Override
			public void onSuccess(BrokerAccountDetailProxy adviserAccountProxy) {
				if (adviserAccountProxy != null) {
					// branchSearch is only filled by the findBranch receiver, so this line depends
					// on that receiver having run before this one. When the user has no adviser
					// account (null), both boxes are left empty.
					branchSearch.get().selectFromQuery(adviserAccountProxy.branchProperty().get(), branch.getSuggestBox());
					adviserSearch.selectFromQuery(adviserAccountProxy.adviserCodeProperty().get(), adviserCode.getSuggestBox());
				}
			}
		});
		// Sends the queued findBranch and findUserAdviserAccount requests in one batch.
		backOfficeContext.fire();


		unitsComparisonType.setConverter(new EnumStringConverter());
		unitsComparisonType.getItems().setAll(ComparisonTypeProxy.values());
		// GREATER_THAN is the default. clearToolbar restores the same value.
		unitsComparisonType.setValue(ComparisonTypeProxy.GREATER_THAN);

		initHoldingFilters();
		initCnoteFilters();
		initOrderFilters(brokerBackOfficeContext);
	}

	private void initHoldingFilters() {

		holdingTypeBox.getItems().setAll(HoldingTypeProxy.values());
		holdingTypeBox.setConverter(new EnumStringConverter());
		// Index 0 is the first HoldingTypeProxy constant. clearHoldingsPane reselects index 0, so
		// the default after clearing matches the default at startup.
		holdingTypeBox.getSelectionModel().select(0);

	}


	private void initCnoteFilters() {

		configureSide(cnoteSideBox);

		configureDateRange(cnoteFromDate, cnoteToDate);

	}

	private void initOrderFilters(Provider<BrokerBackOfficeContext> backOfficeContextProvider) {

		// The null entry is added and selected before the codes load, so "All" shows at once. The
		// codes are appended after it later, which keeps null at index 0 for clearOrdersPane's
		// select(0).
		orderStatusBox.getItems().add(null);
		orderStatusBox.getSelectionModel().select(0);
		orderStatusBox.setConverter(new StringConverter<BrokerCodeProxy>() {
			@Override
			public String toString(BrokerCodeProxy status) {
				if (status == null) {
					return "All";
				}
				return status.descriptionProperty().getValue();
			}

			@Override
			public BrokerCodeProxy fromString(String s) {
				// The converter is used for display only. The ChoiceBox never turns text back into
				// a status.
				throw new UnsupportedOperationException();
			}
		});
		// Fired on its own context from the provider, separately from the branch and adviser batch
		// sent in initFilters.
		backOfficeContextProvider.get().findCodes(
			CodeTableFieldTypeProxy.ORDER_STATUS.toString()).fire(new AbstractReceiver<List<BrokerCodeProxy>>() {
			@Override
			public void onSuccess(List<BrokerCodeProxy> statusTypes) {
				orderStatusBox.getItems().addAll(statusTypes);
			}
		});

		configureSide(orderSideBox);

		configureDateRange(orderFromDate, orderToDate);

	}

	/**
	 * The labels "Buy" and "Sell" must match BuySellTypeProxy constant names once upper-cased:
	 * getCnoteSide and getOrderSide call valueOf on them, so "Sell" becomes SELL. The null item
	 * stands for ALL.
	 */
	void configureSide(ChoiceBox<String> sideBox) {

		sideBox.setConverter(new NullItemStringConverter());
		sideBox.getItems().setAll(null, "Buy", "Sell");
		sideBox.setValue(null);

	}

	/**
	 * Builds a runtime join point from the static part, with this view as target, and a state
	 * array laid out as the closure expects (view at index 0, join point at index 1). The aspect
	 * returns the Calendar it produces. That one Calendar is then reused for both ends of the
	 * range.
	 */
	private void configureDateRange(DateTextField fromDate, DateTextField toDate) {
		JoinPoint point = Factory.makeJP(calendarCallPoint, this, null);
		TimeProviderAspect aspect = TimeProviderAspect.aspectOf();
		Object[] state = new Object[]{this, point};
		// The time provider aspect shifts the calendar to the server time
		Calendar cal = (Calendar) aspect.serverTimeOffsetCalendar(
				new BrokerScanCalendarClosure(state).linkClosureAndJoinPoint(4096));
		// Sets the end of the current day, 23:59:59.999, so the "to" date includes the whole day.
		// It must be stored before the fields are reset to midnight below, since the same Calendar
		// is changed in place.
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
		toDate.setDateValue(cal.getTime());
		// Start of the day, moved back three calendar months. Calendar clamps the day, so day 31
		// of a month lands on the last day of a shorter month. The clear methods call this again,
		// so the range is re-anchored to the current time.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.MONTH, -3);
		fromDate.setDateValue(cal.getTime());
	}

	/**
	 * Each table opens the account detail on a double-click. Single clicks and empty filler rows
	 * (whose item is null) are ignored.
	 */
	private void configureDoubleClick() {
		holdingsTable.setTableRowOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				if (mouseEvent.getClickCount() == 2) {
					// The cast assumes the handler is installed on the table's rows, so the event
					// source is a TableRow of this table's item type.
					TableRow<BrokerHoldingEnquiryProxy> tableRow = (TableRow<BrokerHoldingEnquiryProxy>) mouseEvent.getSource();
					if (tableRow.itemProperty().getValue() != null) {
						BrokerHoldingEnquiryProxy value = tableRow.itemProperty().getValue();
						// Holding rows already carry the account number as a string. The cnote and
						// order handlers below convert theirs with toString. Every account id is
						// built with the BROKER source.
						final AccountIdProxy accountId = AccountIdProxy.Util.create(AccountSourceProxy.BROKER, value.organisationCodeProperty().getValue(), value.accountNumberProperty().getValue());
						onDoubleClick(accountId);
					}
				}
			}
		});
		cnotesTable.setTableRowOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				if (mouseEvent.getClickCount() == 2) {
					TableRow<BrokerCnoteProxy> tableRow = (TableRow<BrokerCnoteProxy>) mouseEvent.getSource();
					if (tableRow.itemProperty().getValue() != null) {
						BrokerCnoteProxy value = tableRow.itemProperty().getValue();
						final AccountIdProxy accountId = AccountIdProxy.Util.create(AccountSourceProxy.BROKER, value.organisationCodeProperty().getValue(), value.accountNoProperty().getValue().toString());
						onDoubleClick(accountId);
					}
				}
			}
		});
		ordersTable.setTableRowOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				if (mouseEvent.getClickCount() == 2) {
					TableRow<BrokerOrderDetailProxy> tableRow = (TableRow<BrokerOrderDetailProxy>) mouseEvent.getSource();
					if (tableRow.itemProperty().getValue() != null) {
						BrokerOrderDetailProxy value = tableRow.itemProperty().getValue();
						final AccountIdProxy accountId = AccountIdProxy.Util.create(AccountSourceProxy.BROKER, value.organisationCodeProperty().getValue(), value.accountNoProperty().getValue().toString());
						onDoubleClick(accountId);
					}
				}
			}
		});
	}

	/**
	 * The Java overload of setSelectionDetails is chosen by each table's item type. The property
	 * listener at the end is the only path from a selection change to the presenter.
	 */
	private void configureSelectionListener() {
		holdingsTable.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<BrokerHoldingEnquiryProxy>() {
			@Override
			public void changed(ObservableValue<? extends BrokerHoldingEnquiryProxy> observableValue, BrokerHoldingEnquiryProxy oldValue, BrokerHoldingEnquiryProxy newValue) {
				setSelectionDetails(newValue);
			}
		});
		cnotesTable.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<BrokerCnoteProxy>() {
			@Override
			public void changed(ObservableValue<? extends BrokerCnoteProxy> observableValue, BrokerCnoteProxy oldValue, BrokerCnoteProxy newValue) {
				setSelectionDetails(newValue);
			}
		});
		ordersTable.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<BrokerOrderDetailProxy>() {
			@Override
			public void changed(ObservableValue<? extends BrokerOrderDetailProxy> observableValue, BrokerOrderDetailProxy oldValue, BrokerOrderDetailProxy newValue) {
				setSelectionDetails(newValue);
			}
		});
		selectionDetailsProperty.addListener(new ChangeListener<SelectionDetails>() {
			@Override
			public void changed(ObservableValue<? extends SelectionDetails> observableValue, SelectionDetails oldValue, SelectionDetails newValue) {
				getPresenter().onSelectionChange(newValue);
			}
		});
	}

	/**
	 * Passes only non-null ids to the presenter.
	 */
	private void onDoubleClick(AccountIdProxy accountId) {
		if (accountId != null) {
			getPresenter().onSelectAccount(accountId);
		}
	}

	public void onSelectAccount(AccountIdProxy accountId) {
		getPresenter().onSelectAccount(accountId);
	}

	/**
	 * Every binding is dropped first, so that a property the chosen branch does not rebind (the
	 * registered-units label outside holdings) stops following the previous table. Cnotes are
	 * checked before orders, and holdings is the fallback when neither is expanded. getSearchType
	 * uses the same order.
	 */
	private void updateContents() {

		exportButton.disableProperty().unbind();
		emailsButton.disableProperty().unbind();

		totalRegisteredUnits.setVisible(false);
		totalUnits.translateXProperty().unbind();
		totalUnits.prefWidthProperty().unbind();
		totalRegisteredUnits.translateXProperty().unbind();
		totalRegisteredUnits.prefWidthProperty().unbind();

		if (cnotesTitledPane.isExpanded()) {
			contentBorderPane.setCenter(cnotesTable);
			exportButton.disableProperty().bind(Bindings.isEmpty(cnotesTable.getItems()));
			emailsButton.disableProperty().bind(Bindings.isEmpty(cnotesTable.getItems()));
			totalUnits.translateXProperty().bind(cnotesTable.totalUnitsXProperty());
			totalUnits.prefWidthProperty().bind(cnotesTable.totalUnitsWidthProperty());
			displayTotals(cnotesTable.getResult());
			// Refreshes the shared selection from the table now shown, so the context menu and
			// presenter never act on a row from a hidden table.
			setSelectionDetails(cnotesTable.getSelectionModel().getSelectedItem());
		} else if (ordersTitledPane.isExpanded()) {
			contentBorderPane.setCenter(ordersTable);
			exportButton.disableProperty().bind(Bindings.isEmpty(ordersTable.getItems()));
			emailsButton.disableProperty().bind(Bindings.isEmpty(ordersTable.getItems()));
			totalUnits.translateXProperty().bind(ordersTable.totalUnitsXProperty());
			totalUnits.prefWidthProperty().bind(ordersTable.totalUnitsWidthProperty());
			displayTotals(ordersTable.getResult());
			setSelectionDetails(ordersTable.getSelectionModel().getSelectedItem());
		} else {
			contentBorderPane.setCenter(holdingsTable);
			exportButton.disableProperty().bind(Bindings.isEmpty(holdingsTable.getItems()));
			emailsButton.disableProperty().bind(Bindings.isEmpty(holdingsTable.getItems()));
			totalUnits.translateXProperty().bind(holdingsTable.totalUnitsXProperty());
			totalUnits.prefWidthProperty().bind(holdingsTable.totalUnitsWidthProperty());
			totalRegisteredUnits.translateXProperty().bind(holdingsTable.registeredUnitsXProperty());
			totalRegisteredUnits.prefWidthProperty().bind(holdingsTable.registeredUnitsWidthProperty());
			// Only holdings show the registered-units total. It was hidden at the top for the
			// other panes.
			totalRegisteredUnits.setVisible(true);
			displayTotals(holdingsTable.getResult());
			setSelectionDetails(holdingsTable.getSelectionModel().getSelectedItem());
		}
	}

	private void setSelectionDetails(BrokerHoldingEnquiryProxy newValue) {
		if (newValue != null) {
			// A missing available-units value counts as zero. SelectionDetails later truncates the
			// amount to a whole number, so 150.75 becomes 150.
			BigDecimal units = newValue.availableUnitsProperty().get() != null ? newValue.availableUnitsProperty().get() : BigDecimal.ZERO;
			selectionDetailsProperty.setValue(new SelectionDetails(newValue.organisationCodeProperty().getValue(),
			                                                       newValue.accountNumberProperty().getValue(),
			                                                       newValue.securityCodeProperty().getValue(),
			                                                       units));
		} else {
			selectionDetailsProperty.setValue(null);
		}
	}

	private void setSelectionDetails(BrokerCnoteProxy newValue) {
		if (newValue != null) {
			// Cnote units are converted with BigDecimal.valueOf, with null treated as zero.
			BigDecimal units = newValue.unitsProperty().getValue() != null ? BigDecimal.valueOf(newValue.unitsProperty().getValue()) : BigDecimal.ZERO;
			selectionDetailsProperty.setValue(new SelectionDetails(newValue.organisationCodeProperty().getValue(),
			                                                       newValue.accountNoProperty().getValue().toString(),
			                                                       newValue.securityCodeProperty().getValue(),
			                                                       units));

		} else {
			selectionDetailsProperty.setValue(null);
		}
	}

	private void setSelectionDetails(BrokerOrderDetailProxy newValue) {
		if (newValue != null) {
			// Order units are cut to an int before conversion, so any fraction is lost here
			// already. Null counts as zero.
			BigDecimal units = newValue.unitsProperty().getValue() != null ? BigDecimal.valueOf(newValue.unitsProperty().getValue().intValue()) : BigDecimal.ZERO;
			selectionDetailsProperty.setValue(new SelectionDetails(newValue.organisationCodeProperty().getValue(),
			                                                       newValue.accountNoProperty().getValue().toString(),
			                                                       newValue.secCodeProperty().getValue(),
			                                                       units));
		} else {
			selectionDetailsProperty.setValue(null);
		}
	}

	/**
	 * The pattern "#,##0" groups thousands and drops decimals, with DecimalFormat's half-even
	 * rounding: 1234567.8 shows as "1,234,568". A null result blanks both labels, which
	 * clearToolbar uses to reset them.
	 */
	public void displayTotals(BrokerScanResultProxy<?> result) {
		if (result != null) {
			DecimalFormat format = new DecimalFormat("#,##0");
			totalUnits.setText(format.format(result.getTotalUnits()));
			totalRegisteredUnits.setText(format.format(result.getTotalRegisteredUnits()));
		} else {
			totalUnits.setText("");
			totalRegisteredUnits.setText("");
		}
	}

	@FXML
	public void onSearch(ActionEvent actionEvent) {
		getPresenter().performSearch(getSearchType());
	}


	/**
	 * Follows the same priority as updateContents, so the search always matches the table that is
	 * shown.
	 */
	public SearchType getSearchType() {
		if (cnotesTitledPane.isExpanded()) return SearchType.CNOTES;
		if (ordersTitledPane.isExpanded()) return SearchType.ORDERS;
		return SearchType.HOLDINGS;
	}

	public BrokerScanHoldingTable getHoldingsTable() {
		return holdingsTable;
	}

	public BrokerScanCnoteTable getCnotesTable() {
		return cnotesTable;
	}

	public BrokerScanOrderTable getOrdersTable() {
		return ordersTable;
	}

	@FXML
	public void onExport(ActionEvent actionEvent) {
		getPresenter().onExport();
	}

	@FXML
	public void onShowEmails(ActionEvent actionEvent) {
		getPresenter().onShowEmails();
	}

	/**
	 * Clearing table items can fire the selection listeners and set the shared selection to null.
	 * updateContents runs last to rebuild the bindings, totals and selection from the visible
	 * table.
	 */
	@FXML
	public void onClear(ActionEvent actionEvent) {
		clearToolbar();
		clearHoldingsPane();
		clearCnotesPane();
		clearOrdersPane();
		updateContents();
	}

	/**
	 * Resets every toolbar filter to the value it had at startup, and blanks the totals.
	 */
	private void clearToolbar() {
		exchangeCode.setValue(null);
		securityCode.setText("");
		adviserCode.clear();
		branch.clear();
		accountNumbers.setText("");
		unitsComparisonType.setValue(ComparisonTypeProxy.GREATER_THAN);
		units.setText("");
		minimumCmt.setText("");
		displayTotals(null);
	}

	private void clearHoldingsPane() {
		holdingTypeBox.getSelectionModel().select(0);
		holdingsTable.getItems().clear();
	}

	private void clearCnotesPane() {
		configureDateRange(cnoteFromDate, cnoteToDate);
		cnoteSideBox.setValue(null);
		cnotesTable.getItems().clear();
	}

	private void clearOrdersPane() {
		configureDateRange(orderFromDate, orderToDate);
		orderStatusBox.getSelectionModel().select(0);
		orderSideBox.setValue(null);
		ordersTable.getItems().clear();
	}

	/**
	 * Returns null for blank text or anything Integer.valueOf rejects: "12.5", "1,000" and " 5"
	 * (the text is not trimmed) all give null, while "+5" gives 5.
	 */
	public Integer getUnits() {
		try {
			return Integer.valueOf(units.getText());
		} catch (NumberFormatException ignored) {
			return null;
		}
	}

	public ComparisonTypeProxy getUnitComparisonType() {
		return unitsComparisonType.getValue();
	}

	public HoldingTypeProxy getHoldingType() {
		return holdingTypeBox.getValue();
	}

	public String getSecurityCode() {
		// Upper-cases the text and returns null when it is empty, so "bhp" becomes "BHP".
		// Whitespace-only text stays as it is.
		return Strings.emptyToNull(securityCode.getText().toUpperCase());
	}

	public String getExchange() {
		return exchangeCode.getValue();
	}

	/**
	 * Maps the chosen branch items to their branch keys. The result is empty when none are chosen.
	 */
	public List<String> getBranches() {
		List<BrokerBranchProxy> items = branch.getUnderlyingItems();
		List<String> branches = new ArrayList<>();
		for (BrokerBranchProxy item : items) {
			branches.add(item.getBranch());
		}
		return branches;
	}

	public List<String> getAdvisers() {
		List<BrokerAdviserCodeProxy> items = adviserCode.getUnderlyingItems();
		List<String> adviserCodes = new ArrayList<>();
		for (BrokerAdviserCodeProxy item : items) {
			adviserCodes.add(item.getAdviserCode());
		}
		return adviserCodes;
	}

	public BigDecimal getMinimumCmtBalance() {
		BigDecimal min;
		try {
			// Empty or malformed text throws NumberFormatException and yields null, meaning no
			// minimum. "1000.50" parses exactly.
			min = new BigDecimal(minimumCmt.getText());
		} catch (NumberFormatException e) {
			min = null;
		}
		return min;
	}

	public BuySellTypeProxy getCnoteSide() {
		String value = cnoteSideBox.getValue();
		// A null choice means no side filter and maps to ALL.
		return (value != null) ? BuySellTypeProxy.valueOf(value.toUpperCase()) : BuySellTypeProxy.ALL;
	}

	public Date getCnoteFromDate() {
		return cnoteFromDate.getDateValue();
	}

	public Date getCnoteToDate() {
		return cnoteToDate.getDateValue();
	}

	public BuySellTypeProxy getOrderSide() {
		String value = orderSideBox.getValue();
		return (value != null) ? BuySellTypeProxy.valueOf(value.toUpperCase()) : BuySellTypeProxy.ALL;
	}

	public Date getOrderFromDate() {
		return orderFromDate.getDateValue();
	}

	public Date getOrderToDate() {
		return orderToDate.getDateValue();
	}

	public String getOrderStatus() {
		BrokerCodeProxy status = orderStatusBox.getValue();
		// Sends the status code value, not its description. The "All" entry is null, so it gives
		// null.
		return (status != null) ? status.codeValueProperty().getValue() : null;
	}

	/**
	 * Splits on single spaces only, trims each part and skips empties, so "123  456 " gives [123,
	 * 456]. Tab- or comma-separated input stays one entry. Empty or null text gives an empty list.
	 */
	public List<String> getAccounts() {
		List<String> accountIds = new ArrayList<>();
		String spaceSeparatedAccountNumbers = accountNumbers.getText();
		if (!Strings.isNullOrEmpty(spaceSeparatedAccountNumbers)) {
			for (String accountNumber : Splitter.on(' ').omitEmptyStrings().trimResults().split(spaceSeparatedAccountNumbers)) {
				accountIds.add(accountNumber);
			}
			return accountIds;
		} else {
			return accountIds;
		}
	}

	// Calendar lookup run through the time provider aspect's closure
	static final Calendar createCalendar(BrokerScanView view, JoinPoint point) {
		// Returns Calendar.getInstance(), the current time in the default time zone and locale.
		// The parameters match the state slots that BrokerScanCalendarClosure passes in.
		return Calendar.getInstance();
	}

	/**
	 * Builds the static join point, a method call to Calendar.getInstance, that configureDateRange
	 * turns into a runtime join point for each call.
	 */
	private static void initJoinPoints() {
		Factory factory = new Factory("BrokerScanView.java", BrokerScanView.class);
		calendarCallPoint = factory.makeSJP("method-call",
				factory.makeMethodSig("9", "getInstance", "java.util.Calendar", "", "", "", "java.util.Calendar"), 357);
	}

	//	==========================================================================================================
	//	Inner Classes and Enums
	//	==========================================================================================================
	public enum SearchType {
		/**
		 * Passed to the presenter's performSearch to pick which query runs.
		 */
		HOLDINGS, CNOTES, ORDERS
	}

	/**
	 * Snapshot of the selected row. Instances are never changed after construction, and equals and
	 * hashCode cover all four fields, so the selection property notifies only on a real change.
	 */
	protected static class SelectionDetails {

		private final String organisationCode;
		private final String accountNumber;
		private final String securityCode;
		private final Integer units;

		private SelectionDetails(String organisationCode, String accountNumber, String securityCode, BigDecimal units) {
			this.organisationCode = organisationCode;
			this.accountNumber = accountNumber;
			this.securityCode = securityCode;
			// The constructor needs non-null units, and every caller substitutes BigDecimal.ZERO.
			// intValue() drops any fraction, and for values beyond the int range it keeps only the
			// low-order bits.
			this.units = units.intValue();
		}

		public String getOrganisationCode() {
			return organisationCode;
		}

		public String getAccountNumber() {
			return accountNumber;
		}

		public AccountIdProxy getAccountId() {
			// Builds a new BROKER account id on each call from the stored organisation code and
			// account number.
			return AccountIdProxy.Util.create(AccountSourceProxy.BROKER, organisationCode, accountNumber);
		}

		public String getSecurityCode() {
			return securityCode;
		}

		public Integer getUnits() {
			return units;
		}


		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			SelectionDetails that = (SelectionDetails) o;

			if (organisationCode != null ? !organisationCode.equals(that.organisationCode) : that.organisationCode != null)
				return false;
			if (accountNumber != null ? !accountNumber.equals(that.accountNumber) : that.accountNumber != null)
				return false;
			if (securityCode != null ? !securityCode.equals(that.securityCode) : that.securityCode != null)
				return false;
			// Units are compared last, so two rows for the same account and security with
			// different unit counts are not equal.
			return units != null ? units.equals(that.units) : that.units == null;
		}

		@Override
		public int hashCode() {
			// Combines the same four fields as equals, with a multiplier of 31 and null counted as
			// 0, so equal instances always hash alike.
			int result = organisationCode != null ? organisationCode.hashCode() : 0;
			result = 31 * result + (accountNumber != null ? accountNumber.hashCode() : 0);
			result = 31 * result + (securityCode != null ? securityCode.hashCode() : 0);
			result = 31 * result + (units != null ? units.hashCode() : 0);
			return result;
		}
	}
}
