/*
 * A JavaFX screen for searching order instruction history. Criterion controls are bound to a
 * criteria proxy passed in from outside, and the results appear in a table with one column per
 * instruction field. Choosing a row asks the presenter for that order's audit events, which then
 * fill a second table below. Four criteria use suggest boxes: each one maps the chosen object to
 * an id property on the proxy through a pair of listeners, and a per-pair flag stops each write
 * from echoing back. The proxy must be detached with unbindCriteriaProxy, using the same instance
 * that was bound.
 */
package au.com.bravitro.trademax.client.widget.instructionhistory;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.AccountTypeIdProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeIdProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeProxy;
import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.domain.UserProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.trading.OrderAuditEventProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderInstructionHistoryBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderInstructionHistoryCriteriaProxy;
import au.com.bravitro.trademax.client.domain.trading.SideAndTransactionType;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderInstructionTypeProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.domain.types.StrategyTypeProxy;
import au.com.bravitro.trademax.client.marketdata.support.OrderLegsUtil;
import au.com.bravitro.trademax.client.orders.HasOrderLegs;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.EnumCellFactory;
import au.com.bravitro.trademax.client.support.cell.PlainNumberCellFactory;
import au.com.bravitro.trademax.client.support.cell.PreciseDollarCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.converter.EnumStringConverter;
import au.com.bravitro.trademax.client.support.daterange.DateRange;
import au.com.bravitro.trademax.client.support.daterange.DateRangeWidget;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.common.bind.SideAndTransactionTypeBinding;
import au.com.bravitro.trademax.client.widget.common.cell.ClientOrderTypeProxyCellFactory;
import au.com.bravitro.trademax.client.widget.common.cell.ExchangeMarketCellFactory;
import au.com.bravitro.trademax.client.widget.common.cell.LegsCellFactory;
import au.com.bravitro.trademax.client.widget.common.cell.OrderDestinationCellFactory;
import au.com.bravitro.trademax.client.widget.common.cell.SideAndTransactionTypeProxyCellFactory;
import au.com.bravitro.trademax.client.widget.common.cell.StrategyTypeCellFactory;
import au.com.bravitro.trademax.client.widget.common.cell.TimeValidityProxyAndExpiryDateCellFactory;
import au.com.bravitro.trademax.client.widget.orders.audit.OrderAuditEventTableWidget;

import com.google.inject.Inject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;

import javax.validation.ValidatorFactory;

/**
 * The view half of an MVP pair. User actions go to the presenter through getPresenter(), and the
 * presenter drives the view through the package-private and public methods below.
 */
public class OrderInstructionHistoryView extends AbstractFXView<OrderInstructionHistoryPresenter> {
	
	@FXML private TextField accountNumberCriterion;
	@FXML private TextField adviserCodeCriterion;
	@FXML private TextField orderNumberCriterion;
	@FXML private TextField clientReferenceCriterion;
	@FXML private TextField orderOriginCriterion;
	@FXML private TextField intermediaryIdCriterion;
	/**
	 * Index 0 holds null so the user can choose "no side filter"; configureSideCriterion adds the
	 * enum values after it.
	 */
	@FXML private ChoiceBox<SideTypeProxy> sideCriterion;
	@FXML private CheckBox includePendingInstructionsCriterion;
	@FXML private TextField securityCriterion;
	/**
	 * onSearchAction validates this range before any search is run.
	 */
	@FXML private DateRangeWidget dateRangeCriterion;
	@FXML private TextField takenByCriterion;
	
	/**
	 * The results table. The export button stays disabled while it has no items, and a change of
	 * selection loads the audit events for the chosen row.
	 */
	@FXML private TableView<OrderInstructionHistoryBeanProxy> instructionsTable;
	
	@FXML private TableColumn<OrderInstructionHistoryBeanProxy, Date> orderDateColumn;
	@FXML private TableColumn<OrderInstructionHistoryBeanProxy, OrderInstructionTypeProxy> instructionTypeColumn;
	@FXML private TableColumn<OrderInstructionHistoryBeanProxy, Integer> orderNumberColumn;
	
	@FXML private TableColumn<OrderInstructionHistoryBeanProxy, String> accountNumberColumn;
	@FXML private TableColumn<OrderInstructionHistoryBeanProxy, String> adviserCodeColumn;
	
	/**
	 * Holds the legs view built by OrderLegsUtil.convert rather than a single bean property.
	 */
	@FXML private TableColumn<OrderInstructionHistoryBeanProxy, HasOrderLegs> securityCodeColumn;
	@FXML private TableColumn<OrderInstructionHistoryBeanProxy, SideAndTransactionType> sideColumn;
	@FXML private TableColumn<OrderInstructionHistoryBeanProxy, String> descriptionColumn;
	@FXML private TableColumn<OrderInstructionHistoryBeanProxy, String> userColumn;
	@FXML private TableColumn<OrderInstructionHistoryBeanProxy, String> accountTypeColumn;
	@FXML private TableColumn<OrderInstructionHistoryBeanProxy, String> clientReferenceColumn;
	@FXML private TableColumn<OrderInstructionHistoryBeanProxy, Date> placedTimeColumn;
	@FXML private TableColumn<OrderInstructionHistoryBeanProxy, String> takenByColumn;
	@FXML private TableColumn<OrderInstructionHistoryBeanProxy, String> placerColumn;
	@FXML private TableColumn<OrderInstructionHistoryBeanProxy, BigDecimal> priceColumn;
	
	@FXML private TableColumn<OrderInstructionHistoryBeanProxy, String> currencyColumn;
	@FXML private TableColumn<OrderInstructionHistoryBeanProxy, String> settlementCurrencyCodeColumn;
	@FXML private TableColumn<OrderInstructionHistoryBeanProxy, BigDecimal> unitsColumn;
	@FXML private TableColumn<OrderInstructionHistoryBeanProxy, BigDecimal> valueColumn;
	/**
	 * Each cell value here is a snapshot object that combines two bean fields; see
	 * initOrderInstructionColumns.
	 */
	@FXML private TableColumn<OrderInstructionHistoryBeanProxy, TimeValidityProxyAndExpiryDateCellFactory.Value> validityColumn;
	@FXML private TableColumn<OrderInstructionHistoryBeanProxy, ClientOrderTypeProxyCellFactory.Value> orderTypeColumn;
	@FXML private TableColumn<OrderInstructionHistoryBeanProxy, OrderDestinationTypeProxy> orderDestinationColumn;
	@FXML private TableColumn<OrderInstructionHistoryBeanProxy, ExchangeMarket> exchangeMarketColumn;
	@FXML private TableColumn<OrderInstructionHistoryBeanProxy, StrategyTypeProxy> strategyColumn;
	
	
	/**
	 * The lower table of audit events for the selected instruction. Its contents are managed only
	 * by the show/set/clear methods near the end of the class.
	 */
	@FXML private OrderAuditEventTableWidget orderAuditEventsTable;
	
	@FXML private Button exportInstructionsButton;
	
	@FXML private TitledPane eventsTitledPane;
	
	/**
	 * Its disable state is bound in bindSearchButton, so it must not be set directly once that
	 * binding is in place.
	 */
	@FXML private Button searchButton;
	
	/**
	 * One suggest box for each lookup criterion. The selected object lives in the box, and only
	 * its id reaches the criteria proxy.
	 */
	private final SuggestBox<AccountProxy> accountSuggestBox;
	private final SuggestBox<AdviserCodeProxy> adviserCodeSuggestBox;
	private final SuggestBox<InstrumentSearchResultProxy> instrumentSuggestBox;
	private final SuggestBox<UserProxy> takenBySuggestBox;
	// Keep track if property is programmatically changing
	private boolean takenByChanging = false;
	/**
	 * Each flag is true only while one listener of its pair is writing to the other side. The
	 * change that write fires is then ignored, instead of looping back or reaching the "Only
	 * allows clearing" check.
	 */
	private boolean instrumentChanging = false;
	private boolean accountChanging = false;
	private boolean adviserCodeChanging = false;
	// Keep track of the listeners so they can be removed when unbinding criteria
	private ChangeListener<InstrumentSearchResultProxy> instrumentListener;
	/**
	 * The id-side listeners are attached to the criteria proxy, not to the view, so they must be
	 * removed with the same proxy they were added to.
	 */
	private ChangeListener<Integer> instrumentIdListener;
	private ChangeListener<AccountProxy> accountListener;
	private ChangeListener<AccountIdProxy> accountIdListener;
	private ChangeListener<UserProxy> takenByListener;
	private ChangeListener<Integer> takenByIdListener;
	private ChangeListener<AdviserCodeProxy> adviserCodeListener;
	private ChangeListener<AdviserCodeIdProxy> adviserCodeIdListener;

	@Inject
	public OrderInstructionHistoryView(ValidatorFactory validatorFactory) {
		initWidget(FXBinder.createAndBindUi(this));
		
		// The validator factory must be set before onSearchAction calls validate on this widget.
		dateRangeCriterion.init(validatorFactory);
		
		configureSideCriterion();
		initOrderInstructionColumns();
		configureOrderEventsTable();
		
		// The account lookup starts after 2 typed characters, lists up to 15 suggestions, and
		// shows them in a popup 700 pixels wide.
		accountSuggestBox = new SuggestBoxBuilder<AccountProxy>(accountNumberCriterion)
				.minimumNumberOfCharacters(2).visibleSuggestions(15).popupSuggestionsDisplay().preferredListViewWidth(700)
				.buildDisplay().build();
		// The adviser code box asks for the same 2-character minimum but uses neither
		// popupSuggestionsDisplay nor buildDisplay.
		adviserCodeSuggestBox = new SuggestBoxBuilder<AdviserCodeProxy>(adviserCodeCriterion)
				.minimumNumberOfCharacters(2).visibleSuggestions(15).build();
		// The instrument box sets no minimum length, so it relies on the builder's default.
		instrumentSuggestBox = new SuggestBoxBuilder<InstrumentSearchResultProxy>(securityCriterion)
				.visibleSuggestions(15).popupSuggestionsDisplay().buildDisplay().build();
		// Taken-by suggestions appear after a single character.
		takenBySuggestBox = new SuggestBoxBuilder<UserProxy>(takenByCriterion)
				.visibleSuggestions(15).minimumNumberOfCharacters(1).popupSuggestionsDisplay().buildDisplay().build();
		
		// Bindings.isEmpty tracks the observable item list, so the button re-enables as soon as
		// rows arrive and disables again when they are cleared.
		exportInstructionsButton.disableProperty().bind(Bindings.isEmpty(instructionsTable.getItems()));
		
		// The events export button is built in code and placed as the titled pane's header graphic
		// instead of coming from FXML.
		Button exportEventsToExcelButton = new Button("Excel");
		exportEventsToExcelButton.disableProperty().bind(Bindings.isEmpty(orderAuditEventsTable.getItems()));
		eventsTitledPane.setGraphic(exportEventsToExcelButton);
		// RIGHT places the graphic after the title text; the translateX binding below then moves
		// it further right.
		eventsTitledPane.setContentDisplay(ContentDisplay.RIGHT);
		// The exporter is fetched from the presenter on each click, not captured once at
		// construction.
		exportEventsToExcelButton.setOnAction(event -> orderAuditEventsTable.exportCsv(getPresenter().getCsvExporter()));
		// Shift the Excel button to the right edge of the title bar
		exportEventsToExcelButton.translateXProperty().bind(Bindings.createDoubleBinding(() -> 
				eventsTitledPane.getWidth() - exportEventsToExcelButton.getLayoutX() - exportEventsToExcelButton.getWidth() - 2, 
				eventsTitledPane.widthProperty()));
	}
	
	/**
	 * Binds the eight plain criterion controls bidirectionally, then rebuilds the four suggest-box
	 * listener pairs. Each remove call only detaches id listeners from the proxy passed here. To
	 * move to a new proxy, call unbindCriteriaProxy with the old one first, or its id listeners
	 * stay attached to it.
	 */
	void bindCriteriaProxy(final OrderInstructionHistoryCriteriaProxy criteriaProxy) {
		criteriaProxy.orderNumberProperty().bindBidirectional(orderNumberCriterion.textProperty());
		criteriaProxy.fromDateProperty().bindBidirectional(dateRangeCriterion.fromProperty());
		criteriaProxy.toDateProperty().bindBidirectional(dateRangeCriterion.toProperty());
		criteriaProxy.sideProperty().bindBidirectional(sideCriterion.valueProperty());
		criteriaProxy.includePendingInstructionsProperty().bindBidirectional(includePendingInstructionsCriterion.selectedProperty());
		criteriaProxy.clientReferenceProperty().bindBidirectional(clientReferenceCriterion.textProperty());
		criteriaProxy.orderOriginProperty().bindBidirectional(orderOriginCriterion.textProperty());
		criteriaProxy.intermediaryIdProperty().bindBidirectional(intermediaryIdCriterion.textProperty());
		
		// Taken By Suggest Box
		removeTakenByListeners(criteriaProxy);
		// A user picked in the box writes that user's id into the proxy, and a cleared box writes
		// null. With the flag set, for example, choosing a user whose id is 42 calls setValue(42).
		// That fires takenByIdListener, which sees the flag and returns instead of throwing.
		takenByListener = new ChangeListener<UserProxy>() {
			@Override
			public void changed(ObservableValue<? extends UserProxy> observableValue, UserProxy oldValue, UserProxy newValue) {
				if (!takenByChanging) {
					takenByChanging = true;		
					criteriaProxy.takenByUserIdProperty().setValue(newValue != null ? newValue.idProperty().getValue() : null);
					takenByChanging = false;
				}
			}
		};
		takenBySuggestBox.selectedObjectProperty().addListener(takenByListener);
		// An outside change to the taken-by id may only clear it. A null id empties the suggest
		// box; the flag keeps takenByListener from writing null back. Any non-null id set from
		// outside throws, because the view has no way here to turn an id into a selected user.
		takenByIdListener = new ChangeListener<Integer>() {
			@Override
			public void changed(ObservableValue<? extends Integer> observableValue, Integer oldValue, Integer newValue) {
				if (!takenByChanging) {
					if (newValue != null) {
						throw new UnsupportedOperationException("Only allows clearing");
					}
					takenByChanging = true;
					takenBySuggestBox.clear();
					takenByChanging = false;
				}
			}
		};
		criteriaProxy.takenByUserIdProperty().addListener(takenByIdListener);
		
		// Instrument suggest box
		removeInstrumentListeners(criteriaProxy);
		// The same pattern as taken-by, writing the instrument id taken from the search result, or
		// null when the selection is cleared.
		instrumentListener = new ChangeListener<InstrumentSearchResultProxy>() {
			@Override
			public void changed(ObservableValue<? extends InstrumentSearchResultProxy> observableValue, InstrumentSearchResultProxy oldValue, InstrumentSearchResultProxy newValue) {
				if (!instrumentChanging) {
					instrumentChanging = true;		
					criteriaProxy.instrumentIdProperty().setValue(newValue != null ? newValue.getInstrumentId() : null);
					instrumentChanging = false;
				}
			}
		};
		instrumentSuggestBox.selectedObjectProperty().addListener(instrumentListener);
		// The reverse direction for instruments: a null id clears the box, and a non-null id from
		// outside throws UnsupportedOperationException.
		instrumentIdListener = new ChangeListener<Integer>() {
			@Override
			public void changed(ObservableValue<? extends Integer> observableValue, Integer oldValue, Integer newValue) {
				if (!instrumentChanging) {
					if (newValue != null) {
						throw new UnsupportedOperationException("Only allows clearing");
					}
					instrumentChanging = true;
					instrumentSuggestBox.clear();
					instrumentChanging = false;
				}
			}
		};
		criteriaProxy.instrumentIdProperty().addListener(instrumentIdListener);
		
		// Account suggest box
		removeAccountListeners(criteriaProxy);
		// Writes the account's AccountIdProxy object, not a plain number, into the proxy's account
		// id property.
		accountListener = new ChangeListener<AccountProxy>() {
			@Override
			public void changed(ObservableValue<? extends AccountProxy> observableValue, AccountProxy oldValue,AccountProxy newValue) {
				if (!accountChanging) {
					accountChanging = true;		
					criteriaProxy.accountIdProperty().setValue(newValue != null ? newValue.getAccountId() : null);
					accountChanging = false;
				}
			}
		};
		accountSuggestBox.selectedObjectProperty().addListener(accountListener);
		// A null account id clears the account box; any other external value throws.
		accountIdListener = new ChangeListener<AccountIdProxy>() {
			@Override
			public void changed(ObservableValue<? extends AccountIdProxy> observableValue, AccountIdProxy oldValue,AccountIdProxy newValue) {
				if (!accountChanging) {
					if (newValue != null) {
						throw new UnsupportedOperationException("Only allows clearing");
					}
					accountChanging = true;
					accountSuggestBox.clear();
					accountChanging = false;
				}
			}
		};
		criteriaProxy.accountIdProperty().addListener(accountIdListener);
		
		// Adviser code suggest box
		removeAdviserCodeListeners(criteriaProxy);
		// Writes the adviser code's AdviserCodeIdProxy into the criteria, or null when nothing is
		// selected.
		adviserCodeListener = new ChangeListener<AdviserCodeProxy>() {
			@Override
			public void changed(ObservableValue<? extends AdviserCodeProxy> observableValue, AdviserCodeProxy oldValue, AdviserCodeProxy newValue) {
				if (!adviserCodeChanging) {
					adviserCodeChanging = true;		
					criteriaProxy.adviserCodeIdProperty().setValue(newValue != null ? newValue.getAdviserCodeId() : null);
					adviserCodeChanging = false;
				}
			}
		};
		adviserCodeSuggestBox.selectedObjectProperty().addListener(adviserCodeListener);
		// A null adviser code id clears the adviser code box; any other external value throws.
		adviserCodeIdListener = new ChangeListener<AdviserCodeIdProxy>() {
			@Override
			public void changed(ObservableValue<? extends AdviserCodeIdProxy> observableValue, AdviserCodeIdProxy oldValue, AdviserCodeIdProxy newValue) {
				if (!adviserCodeChanging) {
					if (newValue != null) {
						throw new UnsupportedOperationException("Only allows clearing");
					}
					adviserCodeChanging = true;
					adviserCodeSuggestBox.clear();
					adviserCodeChanging = false;
				}
			}
		};
		criteriaProxy.adviserCodeIdProperty().addListener(adviserCodeIdListener);
	}

	/**
	 * Each listener field is nulled after removal, so a second call does nothing. The id listener
	 * is removed only from the proxy given here.
	 */
	private void removeInstrumentListeners(final OrderInstructionHistoryCriteriaProxy criteriaProxy) {
		if (instrumentListener != null) {
			instrumentSuggestBox.selectedObjectProperty().removeListener(instrumentListener);
			instrumentListener = null;
		}
		if (instrumentIdListener != null) {
			criteriaProxy.instrumentIdProperty().removeListener(instrumentIdListener);
			instrumentIdListener = null;
		}
	}

	/**
	 * Detaches the account pair in the same way as the instrument pair.
	 */
	private void removeAccountListeners(final OrderInstructionHistoryCriteriaProxy criteriaProxy) {
		if (accountListener != null) {
			accountSuggestBox.selectedObjectProperty().removeListener(accountListener);
			accountListener = null;
		}
		if (accountIdListener != null) {
			criteriaProxy.accountIdProperty().removeListener(accountIdListener);
			accountIdListener = null;
		}
	}

	/**
	 * Detaches the adviser code pair in the same way.
	 */
	private void removeAdviserCodeListeners(final OrderInstructionHistoryCriteriaProxy criteriaProxy) {
		if (adviserCodeListener != null) {
			adviserCodeSuggestBox.selectedObjectProperty().removeListener(adviserCodeListener);
			adviserCodeListener = null;
		}
		if (adviserCodeIdListener != null) {
			criteriaProxy.adviserCodeIdProperty().removeListener(adviserCodeIdListener);
			adviserCodeIdListener = null;
		}
	}

	/**
	 * Detaches the taken-by pair in the same way.
	 */
	private void removeTakenByListeners(final OrderInstructionHistoryCriteriaProxy criteriaProxy) {
		if (takenByListener != null) {
			takenBySuggestBox.selectedObjectProperty().removeListener(takenByListener);
			takenByListener = null;
		}
		if (takenByIdListener != null) {
			criteriaProxy.takenByUserIdProperty().removeListener(takenByIdListener);
			takenByIdListener = null;
		}
	}
	
	/**
	 * Must receive the proxy that was passed to bindCriteriaProxy. Bidirectional unbinding in
	 * JavaFX is symmetric, so calling it from the control side undoes the binding made from the
	 * proxy side. A different proxy would leave the originals bound.
	 */
	void unbindCriteriaProxy(final OrderInstructionHistoryCriteriaProxy criteriaProxy) {
		orderNumberCriterion.textProperty().unbindBidirectional(criteriaProxy.orderNumberProperty());
		dateRangeCriterion.fromProperty().unbindBidirectional(criteriaProxy.fromDateProperty());
		dateRangeCriterion.toProperty().unbindBidirectional(criteriaProxy.toDateProperty());
		sideCriterion.valueProperty().unbindBidirectional(criteriaProxy.sideProperty());
		includePendingInstructionsCriterion.selectedProperty().unbindBidirectional(criteriaProxy.includePendingInstructionsProperty());
		clientReferenceCriterion.textProperty().unbindBidirectional(criteriaProxy.clientReferenceProperty());
		orderOriginCriterion.textProperty().unbindBidirectional(criteriaProxy.orderOriginProperty());
		intermediaryIdCriterion.textProperty().unbindBidirectional(criteriaProxy.intermediaryIdProperty());
		
		// Only the listeners are removed; each suggest box keeps whatever it currently shows.
		removeInstrumentListeners(criteriaProxy);
		removeAccountListeners(criteriaProxy);
		removeTakenByListeners(criteriaProxy);
		removeAdviserCodeListeners(criteriaProxy);
	}
		
	/**
	 * Inserting null before the enum values makes the empty entry the first choice. The converter
	 * supplies the display text for each value.
	 */
	private void configureSideCriterion() {
		sideCriterion.getItems().add(0, null);
		sideCriterion.getItems().addAll(SideTypeProxy.values());
		sideCriterion.setConverter(new EnumStringConverter<SideTypeProxy>());
	}
	
	/**
	 * Most columns return the bean's own property, so their cells follow later changes to it.
	 * Validity and order type instead wrap new values in a fresh SimpleObjectProperty. Those cells
	 * hold what the bean had when the value was requested and do not follow later changes.
	 */
	private void initOrderInstructionColumns() {
		
		// With the unconstrained policy each column keeps its own width, and the table scrolls
		// sideways rather than squeezing the columns.
		instructionsTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
		
		orderDateColumn.setCellValueFactory(new ObservableValueFactory<OrderInstructionHistoryBeanProxy, Date>() {
			@Override
			protected ObservableValue<Date> getObservableValue(final OrderInstructionHistoryBeanProxy value) {
				return value.instructionTimestampProperty();
			}
		});
		// Shows day/month/four-digit year with 24-hour time to the second; placed time below uses
		// the same pattern.
		orderDateColumn.setCellFactory(new DateCellFactory<OrderInstructionHistoryBeanProxy>("dd/MM/yyyy HH:mm:ss"));
		
		orderNumberColumn.setCellValueFactory(new ObservableValueFactory<OrderInstructionHistoryBeanProxy, Integer>() {
			@Override
			protected ObservableValue<Integer> getObservableValue(final OrderInstructionHistoryBeanProxy value) {
				return value.orderNumberProperty();
			}
		});
		// Order numbers are shown as plain numbers aligned to the top left.
		orderNumberColumn.setCellFactory(new PlainNumberCellFactory<OrderInstructionHistoryBeanProxy>(Pos.TOP_LEFT));
		
		instructionTypeColumn.setCellValueFactory(new ObservableValueFactory<OrderInstructionHistoryBeanProxy, OrderInstructionTypeProxy>() {
			@Override
			protected ObservableValue<OrderInstructionTypeProxy> getObservableValue(final OrderInstructionHistoryBeanProxy value) {
				return value.orderInstructionTypeProperty();
			}
		});
		instructionTypeColumn.setCellFactory(new EnumCellFactory<OrderInstructionHistoryBeanProxy, OrderInstructionTypeProxy>());
		
		// No cell factory is set for this and the other string columns, so the default TableColumn
		// cell shows the text as it is.
		accountNumberColumn.setCellValueFactory(new ObservableValueFactory<OrderInstructionHistoryBeanProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(
					final OrderInstructionHistoryBeanProxy value) {
				// Reads the account id object once and returns its nested number property. The
				// value is null when the instruction has no account id.
				AccountIdProxy accountId = value.accountIdProperty().getValue();
				return accountId != null ? accountId.accountNumberProperty() : null;
			}
		});
		
		adviserCodeColumn.setCellValueFactory(new ObservableValueFactory<OrderInstructionHistoryBeanProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(
					final OrderInstructionHistoryBeanProxy value) {
				// Likewise, the adviser code comes from the nested id object, or null when it is
				// absent.
				AdviserCodeIdProxy adviserCodeIdProxy = value.adviserCodeIdProperty().get();
				return adviserCodeIdProxy != null ? adviserCodeIdProxy.adviserCodeProperty() : null;
			}
		});
		
		// Builds a new binding per row that combines side and transaction type, so the cell can
		// display both together.
		sideColumn.setCellValueFactory(new ObservableValueFactory<OrderInstructionHistoryBeanProxy, SideAndTransactionType>() {
			@Override
			protected ObservableValue<SideAndTransactionType> getObservableValue(final OrderInstructionHistoryBeanProxy value) {
				return new SideAndTransactionTypeBinding(value.sideProperty(), value.transactionTypeProperty());
			}
		});
		sideColumn.setCellFactory(new SideAndTransactionTypeProxyCellFactory<OrderInstructionHistoryBeanProxy>());
		
		securityCodeColumn.setCellValueFactory(new ObservableValueFactory<OrderInstructionHistoryBeanProxy, HasOrderLegs>() {
			@Override
			protected ObservableValue<HasOrderLegs> getObservableValue(OrderInstructionHistoryBeanProxy value) {
				// Converts the bean into a HasOrderLegs value, which LegsCellFactory renders.
				return OrderLegsUtil.convert(value);
			}
		});
		securityCodeColumn.setCellFactory(new LegsCellFactory<OrderInstructionHistoryBeanProxy>());
		
		descriptionColumn.setCellValueFactory(new ObservableValueFactory<OrderInstructionHistoryBeanProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(
					final OrderInstructionHistoryBeanProxy value) {
				return value.descriptionProperty();
			}
		});
		
		userColumn.setCellValueFactory(new ObservableValueFactory<OrderInstructionHistoryBeanProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(
					final OrderInstructionHistoryBeanProxy value) {
				return value.usernameProperty();
			}
		});
		
		accountTypeColumn.setCellValueFactory(new ObservableValueFactory<OrderInstructionHistoryBeanProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(
					final OrderInstructionHistoryBeanProxy value) {
				// The account type comes from the nested id object, or null when there is none.
				AccountTypeIdProxy accountTypeIdProxy = value.accountTypeIdProperty().get();
				return accountTypeIdProxy != null ? accountTypeIdProxy.accountTypeProperty() : null;
			}
		});
		
		clientReferenceColumn.setCellValueFactory(new ObservableValueFactory<OrderInstructionHistoryBeanProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(
					final OrderInstructionHistoryBeanProxy value) {
				return value.clientReferenceProperty();
			}
		});
		
		placedTimeColumn.setCellValueFactory(new ObservableValueFactory<OrderInstructionHistoryBeanProxy, Date>() {
			@Override
			protected ObservableValue<Date> getObservableValue(final OrderInstructionHistoryBeanProxy value) {
				return value.placedTimeProperty();
			}
		});
		placedTimeColumn.setCellFactory(new DateCellFactory<OrderInstructionHistoryBeanProxy>("dd/MM/yyyy HH:mm:ss"));
		
		validityColumn.setCellValueFactory(new ObservableValueFactory<OrderInstructionHistoryBeanProxy, TimeValidityProxyAndExpiryDateCellFactory.Value>() {
			@Override
			protected ObservableValue<TimeValidityProxyAndExpiryDateCellFactory.Value> getObservableValue(OrderInstructionHistoryBeanProxy value) {
				// Reads the time validity and expiry date at this moment and packs them into one
				// value for the combined cell factory.
				final TimeValidityProxyAndExpiryDateCellFactory.Value valueBean = new TimeValidityProxyAndExpiryDateCellFactory.Value(value.timeValidityTypeProperty().get(), value.expiryDateProperty().getValue());
				return new SimpleObjectProperty<TimeValidityProxyAndExpiryDateCellFactory.Value>(valueBean);
			}
		});
		validityColumn.setCellFactory(new TimeValidityProxyAndExpiryDateCellFactory<OrderInstructionHistoryBeanProxy>());
		
		takenByColumn.setCellValueFactory(new ObservableValueFactory<OrderInstructionHistoryBeanProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(
					final OrderInstructionHistoryBeanProxy value) {
				return value.takenByProperty();
			}
		});
		
		placerColumn.setCellValueFactory(new ObservableValueFactory<OrderInstructionHistoryBeanProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(
					final OrderInstructionHistoryBeanProxy value) {
				return value.placerProperty();
			}
		});
		
		priceColumn.setCellValueFactory(new ObservableValueFactory<OrderInstructionHistoryBeanProxy, BigDecimal>() {
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(
					final OrderInstructionHistoryBeanProxy value) {
				return value.priceProperty();
			}
		});
		// Price uses the static price-specific factory; units below use a plain BigDecimal factory
		// instance.
		priceColumn.setCellFactory(BigDecimalCellFactory.<OrderInstructionHistoryBeanProxy>priceCellFactory());
		
		unitsColumn.setCellValueFactory(new ObservableValueFactory<OrderInstructionHistoryBeanProxy, BigDecimal>() {
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(
					final OrderInstructionHistoryBeanProxy value) {
				return value.unitsProperty();
			}
		});
		unitsColumn.setCellFactory(new BigDecimalCellFactory<OrderInstructionHistoryBeanProxy>());
		
		valueColumn.setCellValueFactory(new ObservableValueFactory<OrderInstructionHistoryBeanProxy, BigDecimal>() {
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(
					final OrderInstructionHistoryBeanProxy value) {
				return value.valueProperty();
			}
		});
		// Value is formatted as dollars through PreciseDollarCellFactory.
		valueColumn.setCellFactory(new PreciseDollarCellFactory<OrderInstructionHistoryBeanProxy>());
		
		orderTypeColumn.setCellValueFactory(new ObservableValueFactory<OrderInstructionHistoryBeanProxy, ClientOrderTypeProxyCellFactory.Value>() {
			@Override
			protected ObservableValue<ClientOrderTypeProxyCellFactory.Value> getObservableValue(OrderInstructionHistoryBeanProxy value) {
				// Exchange market and order type are read at this moment and paired, since
				// ClientOrderTypeProxyCellFactory needs both to render a cell.
				final ClientOrderTypeProxyCellFactory.Value orderTypeValue = new ClientOrderTypeProxyCellFactory.Value(value.exchangeMarketProperty().getValue(), value.orderTypeProperty().getValue());
				return new SimpleObjectProperty<ClientOrderTypeProxyCellFactory.Value>(orderTypeValue);
			}
		});
		orderTypeColumn.setCellFactory(new ClientOrderTypeProxyCellFactory<OrderInstructionHistoryBeanProxy>());
		
		orderDestinationColumn.setCellValueFactory(new ObservableValueFactory<OrderInstructionHistoryBeanProxy, OrderDestinationTypeProxy>() {
			@Override
			protected ObservableValue<OrderDestinationTypeProxy> getObservableValue(
					final OrderInstructionHistoryBeanProxy value) {
				return value.orderDestinationProperty();
			}
		});
		orderDestinationColumn.setCellFactory(new OrderDestinationCellFactory<OrderInstructionHistoryBeanProxy>());
		// This reads the same exchangeMarketProperty used in the order type snapshot, but as a
		// live property.
		exchangeMarketColumn.setCellValueFactory(new ObservableValueFactory<OrderInstructionHistoryBeanProxy, ExchangeMarket>() {
			@Override
			protected ObservableValue<ExchangeMarket> getObservableValue(
					final OrderInstructionHistoryBeanProxy value) {
				return value.exchangeMarketProperty();
			}
		});
		exchangeMarketColumn.setCellFactory(new ExchangeMarketCellFactory<OrderInstructionHistoryBeanProxy>());
		
		strategyColumn.setCellValueFactory(new ObservableValueFactory<OrderInstructionHistoryBeanProxy, StrategyTypeProxy>() {
			@Override
			protected ObservableValue<StrategyTypeProxy> getObservableValue(
					final OrderInstructionHistoryBeanProxy value) {
				return value.strategyTypeProperty();
			}
		});
		strategyColumn.setCellFactory(new StrategyTypeCellFactory<OrderInstructionHistoryBeanProxy>());
		
		// The instrument currency and settlement currency are separate bean fields, shown in two
		// columns.
		currencyColumn.setCellValueFactory(new ObservableValueFactory<OrderInstructionHistoryBeanProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(final OrderInstructionHistoryBeanProxy value) {
				return value.instrumentCurrencyCodeProperty();
			}
		});
		
		settlementCurrencyCodeColumn.setCellValueFactory(new ObservableValueFactory<OrderInstructionHistoryBeanProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(final OrderInstructionHistoryBeanProxy value) {
				return value.settlementCurrencyCodeProperty();
			}
		});
	}
	
	
	/**
	 * Every selection change, including a change to no selection, is passed on. The listener reads
	 * the current item from the selection model, so the presenter gets null when nothing is
	 * selected.
	 */
	private void configureOrderEventsTable() {
		getInstructionsTable().getSelectionModel().selectedItemProperty().addListener(new ChangeListener<OrderInstructionHistoryBeanProxy>() {
			@Override
			public void changed(
					ObservableValue<? extends OrderInstructionHistoryBeanProxy> observableValue,
					OrderInstructionHistoryBeanProxy oldValue,
					OrderInstructionHistoryBeanProxy newValue) {
				getPresenter().onOrderInstructionSelected(getInstructionsTable().getSelectionModel().getSelectedItem());
			}
		});
	}
	
	/**
	 * Package-private so classes in this package, such as the presenter, can reach the results
	 * table.
	 */
	TableView<OrderInstructionHistoryBeanProxy> getInstructionsTable() {
		return instructionsTable;
	}
	
	
	/**
	 * Delegates to the presenter. If it sets the suggest-box id properties to null, the id
	 * listeners clear the matching boxes, but a non-null value there would throw.
	 */
	@FXML
	public void onClearAction(final ActionEvent event) {
		getPresenter().clearCriteria();
	}
	
	/**
	 * Validates the date range using the MustBeInPast group. If validation fails, the method
	 * returns early and the presenter's search is never called.
	 */
	@FXML
	public void onSearchAction(final ActionEvent event) {
		if (!dateRangeCriterion.validate(DateRange.MustBeInPast.class)) {
			return;
		}
		getPresenter().search();
	}
	
	/**
	 * The button that fires this is disabled whenever the results table is empty.
	 */
	@FXML
	public void onExportOrderInstructions(final ActionEvent e) {
		getPresenter().exportOrderInstructions();
	}
	
	/**
	 * Clears and disables the events table while events load. setOrderAuditEvents re-enables it,
	 * so the two are expected to be called in that order.
	 */
	public void showOrderAuditEventsLoading() {
		orderAuditEventsTable.getItems().clear();
		orderAuditEventsTable.setDisable(true);
	}
	
	/**
	 * setAll replaces the whole list, so events from an earlier selection do not linger.
	 */
	public void setOrderAuditEvents(List<OrderAuditEventProxy> orderAuditEvents) {
		orderAuditEventsTable.setDisable(false);
		orderAuditEventsTable.getItems().setAll(orderAuditEvents);
	}
	
	/**
	 * Empties the table without changing its disabled state.
	 */
	public void clearOrderAuditEvents() {
		orderAuditEventsTable.getItems().clear();
	}
	
	/**
	 * Restores and saves the events table's layout spec through the widget's own methods.
	 */
	public void loadOrderAuditEventsTableSpec(final WidgetContext widgetContext) {
		orderAuditEventsTable.loadFromTableSpec(widgetContext);
	}
	
	public Map<String, String> getOrderAuditEventsTableSpec() {
		return orderAuditEventsTable.getTableSpec();
	}
	
	/**
	 * Wraps the single search category in a list, since this box accepts its searches as a list.
	 */
	public void setAccountSearch(SuggestBoxSearchCategory<AccountProxy> accountSearch) {
		accountSuggestBox.setSearches(Arrays.<SuggestBoxSearchCategory<AccountProxy>>asList(accountSearch));
	}
	
	public void setAdviserCodeSearch(SuggestBoxSearchCategory<AdviserCodeProxy> adviserCodeSearch) {
		adviserCodeSuggestBox.setSearches(Arrays.<SuggestBoxSearchCategory<AdviserCodeProxy>>asList(adviserCodeSearch));
	}
	
	public void setInstrumentSearch(SuggestBoxSearchCategory<InstrumentSearchResultProxy> instrumentSearch) {
		instrumentSuggestBox.setSearches(Arrays.<SuggestBoxSearchCategory<InstrumentSearchResultProxy>>asList(instrumentSearch));
	}
	
	public void setTakenBySearch(SuggestBoxSearchCategory<UserProxy> takenBySearch) {
		// This call passes the category directly rather than wrapping it in a list.
		takenBySuggestBox.setSearches(takenBySearch);
	}
	
	/**
	 * These accessors expose columns that other code can adjust further; the view has already set
	 * their value and cell factories.
	 */
	public TableColumn<OrderInstructionHistoryBeanProxy, HasOrderLegs> getSecurityCodeColumn() {
		return securityCodeColumn;
	}
	
	public TableColumn<OrderInstructionHistoryBeanProxy, SideAndTransactionType> getSideColumn() {
		return sideColumn;
	}

	public TableColumn<OrderInstructionHistoryBeanProxy, ClientOrderTypeProxyCellFactory.Value> getOrderTypeColumn() {
		return orderTypeColumn;
	}

	public TableColumn<OrderInstructionHistoryBeanProxy, OrderDestinationTypeProxy> getOrderDestinationColumn() {
		return orderDestinationColumn;
	}

	public TableColumn<OrderInstructionHistoryBeanProxy, ExchangeMarket> getExchangeMarketColumn() {
		return exchangeMarketColumn;
	}

	public TableColumn<OrderInstructionHistoryBeanProxy, TimeValidityProxyAndExpiryDateCellFactory.Value> getValidityColumn() {
		return validityColumn;
	}

	/**
	 * Binds the search button's disable state to the given value: true disables it. In JavaFX a
	 * later bind on the same property replaces the earlier binding.
	 */
	void bindSearchButton(ObservableValue<Boolean> observableValue) {
		searchButton.disableProperty().bind(observableValue);
	}
	
}
