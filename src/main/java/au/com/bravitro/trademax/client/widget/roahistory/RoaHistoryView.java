/*
 * Builds a record-of-advice history search screen: criteria controls for account, adviser code,
 * instrument, date range and side above a results table of RoaHistoryBeanProxy rows spread over
 * many columns. The constructor loads the FXML-backed fields through FXBinder, configures every
 * column, wraps three text fields in suggest boxes and disables export while the table is empty.
 * bindCriteriaProxy links the controls to a RecordOfAdviceCriteriaProxy: date range and side are
 * bound both ways, while each suggest box pushes its selection's id into the proxy and only
 * accepts a clearing back, with one flag per pair to stop echoes. unbindCriteriaProxy reverses
 * that for the same proxy. Button handlers delegate to the presenter, and the advice and
 * disclosure columns show hyperlink cells that open a comments popup built through the
 * PresenterFactory.
 */
package au.com.bravitro.trademax.client.widget.roahistory;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.AccountTypeIdProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeIdProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeProxy;
import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.domain.advice.DisclosureCategoryProxy;
import au.com.bravitro.trademax.client.domain.advice.DisclosureUsageProxy;
import au.com.bravitro.trademax.client.domain.advice.RecordOfAdviceCriteriaProxy;
import au.com.bravitro.trademax.client.domain.advice.RoaHistoryBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.trading.SideAndTransactionType;
import au.com.bravitro.trademax.client.domain.types.ContactInitiatedByTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderMethodTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderStyleTypeProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.domain.types.TimeValidityTypeProxy;
import au.com.bravitro.trademax.client.marketdata.support.OrderLegsUtil;
import au.com.bravitro.trademax.client.orders.HasOrderLegs;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.EnumCellFactory;
import au.com.bravitro.trademax.client.support.cell.HyperlinkCellFactory;
import au.com.bravitro.trademax.client.support.cell.PlainNumberCellFactory;
import au.com.bravitro.trademax.client.support.cell.YesNoCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.converter.EnumStringConverter;
import au.com.bravitro.trademax.client.support.daterange.DateRange;
import au.com.bravitro.trademax.client.support.daterange.DateRangeWidget;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.common.bind.SideAndTransactionTypeBinding;
import au.com.bravitro.trademax.client.widget.common.cell.ExchangeMarketCellFactory;
import au.com.bravitro.trademax.client.widget.common.cell.LegsCellFactory;
import au.com.bravitro.trademax.client.widget.common.cell.SideAndTransactionTypeProxyCellFactory;

import com.dionglobal.trademax.common.util.EnumUtil;
import com.google.common.base.Strings;
import com.google.inject.Inject;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.util.Callback;
import javafx.util.StringConverter;

import javax.annotation.Nonnull;
import javax.validation.ValidatorFactory;

/**
 * The type argument makes getPresenter() return a RoaHistoryPresenter, which receives the clear,
 * search and export calls from the FXML handlers near the end of the class.
 */
public class RoaHistoryView extends AbstractFXView<RoaHistoryPresenter>{
	/**
	 * The three criterion text fields are wrapped by suggest boxes in the constructor. The boxes'
	 * selected objects, not the raw text, are what reach the criteria proxy.
	 */
	@FXML private TextField accountNumberCriterion;
	@FXML private TextField adviserCodeCriterion;
	@FXML private HBox dateRangeContainer;
	@FXML private TextField securityCriterion;
	@FXML private TextField toDateCriterion;
	/**
	 * Needs init(validatorFactory) before onSearchAction can call validate on it.
	 */
	@FXML private DateRangeWidget dateRangeCriterion;
	/**
	 * Holds a leading null entry ahead of the SideTypeProxy values. Choosing that entry binds null
	 * into the proxy's side property.
	 */
	@FXML private ChoiceBox<SideTypeProxy> sideCriterion;
	@FXML private Button searchButton;
	/**
	 * Its items list drives the disabled state of exportRecordsButton. Other package code reaches
	 * it through getAdviceTable.
	 */
	@FXML private TableView<RoaHistoryBeanProxy> adviceTable;
	@FXML private TableColumn<RoaHistoryBeanProxy, Date> adviceTimestampColumn;
	@FXML private TableColumn<RoaHistoryBeanProxy, Integer> adviceIdColumn;
	@FXML private TableColumn<RoaHistoryBeanProxy, String> adviceTypeStringColumn;
	@FXML private TableColumn<RoaHistoryBeanProxy, String> accountNumberColumn;
	@FXML private TableColumn<RoaHistoryBeanProxy, String> adviserCodeColumn;
	@FXML private TableColumn<RoaHistoryBeanProxy, HasOrderLegs> securityCodeColumn;
	@FXML private TableColumn<RoaHistoryBeanProxy, SideAndTransactionType> sideColumn;
	@FXML private TableColumn<RoaHistoryBeanProxy, String> descriptionColumn;
	@FXML private TableColumn<RoaHistoryBeanProxy, String> userColumn;
	@FXML private TableColumn<RoaHistoryBeanProxy, String> accountTypeColumn;
	@FXML private TableColumn<RoaHistoryBeanProxy, BigDecimal> priceColumn;
	@FXML private TableColumn<RoaHistoryBeanProxy, BigDecimal> unitsColumn;
	@FXML private TableColumn<RoaHistoryBeanProxy, String> timeValidityColumn;
	@FXML private TableColumn<RoaHistoryBeanProxy, Integer> orderNumberColumn;
	@FXML private TableColumn<RoaHistoryBeanProxy, String> orderTypeColumn;
	@FXML private TableColumn<RoaHistoryBeanProxy, OrderMethodTypeProxy> orderMethodColumn;
	@FXML private TableColumn<RoaHistoryBeanProxy, OrderStyleTypeProxy> orderStyleColumn;
	@FXML private TableColumn<RoaHistoryBeanProxy, String> clientReferenceColumn;
	@FXML private TableColumn<RoaHistoryBeanProxy, String> takenByColumn;
	@FXML private TableColumn<RoaHistoryBeanProxy, Date> placedTimeColumn;
	@FXML private TableColumn<RoaHistoryBeanProxy, String> placerColumn;
	@FXML private TableColumn<RoaHistoryBeanProxy, String> baseCurrencyColumn;
	@FXML private TableColumn<RoaHistoryBeanProxy, OrderDestinationTypeProxy> destinationColumn;
	@FXML private TableColumn<RoaHistoryBeanProxy, ExchangeMarket> exchangeMarketColumn;
	@FXML private TableColumn<RoaHistoryBeanProxy, String> brokerageCodeColumn;
	@FXML private TableColumn<RoaHistoryBeanProxy, BigDecimal> brokerageValueColumn;
	@FXML private TableColumn<RoaHistoryBeanProxy, String> brokerageClassColumn;
	@FXML private TableColumn<RoaHistoryBeanProxy, String> gstTypeColumn;
	@FXML private TableColumn<RoaHistoryBeanProxy, String> stampDutyTypeColumn;
	@FXML private TableColumn<RoaHistoryBeanProxy, BigDecimal> minimumBrokerageColumn;
	@FXML private TableColumn<RoaHistoryBeanProxy, String> adminFeeCodeColumn;
	@FXML private TableColumn<RoaHistoryBeanProxy, String> srnColumn;
	@FXML private TableColumn<RoaHistoryBeanProxy, String> cnoteCommentColumn;
	@FXML private TableColumn<RoaHistoryBeanProxy, String> boInstructionColumn;
	@FXML private TableColumn<RoaHistoryBeanProxy, Boolean> noAdviceGivenColumn;
	@FXML private TableColumn<RoaHistoryBeanProxy, Boolean> bestInterestColumn;
	@FXML private TableColumn<RoaHistoryBeanProxy, Boolean> circumstancesChangedColumn;
	@FXML private TableColumn<RoaHistoryBeanProxy, String> natureOfContactColumn;
	@FXML private TableColumn<RoaHistoryBeanProxy, ContactInitiatedByTypeProxy> contactInitiatedByColumn;
	@FXML private TableColumn<RoaHistoryBeanProxy, String> contactColumn;
	@FXML private TableColumn<RoaHistoryBeanProxy, String> personalAdviceUsagesColumn;
	@FXML private TableColumn<RoaHistoryBeanProxy, String> generalAdviceUsagesColumn;
	@FXML private TableColumn<RoaHistoryBeanProxy, String> disclosuresColumn;
	@FXML private Button exportRecordsButton;

	/**
	 * Each box gets its search category later through the matching set...Search method.
	 * bindCriteriaProxy watches each box's selectedObjectProperty.
	 */
	private final SuggestBox<AccountProxy> accountSuggestBox;
	private final SuggestBox<AdviserCodeProxy> adviserCodeSuggestBox;
	private final SuggestBox<InstrumentSearchResultProxy> instrumentSuggestBox;
	/**
	 * Within this class it is used only by showCommentsPopup to create a comments presenter on
	 * each hyperlink click.
	 */
	private final PresenterFactory presenterFactory;

	@Inject
	public RoaHistoryView(ValidatorFactory validatorFactory, PresenterFactory presenterFactory) {

		this.presenterFactory = presenterFactory;
		initWidget(FXBinder.createAndBindUi(this));
		// The date range widget keeps this factory for the validate call made in onSearchAction.
		dateRangeCriterion.init(validatorFactory);
		// Column setup runs before the suggest boxes are built. It touches only the table and its
		// columns.
		initOrderInstructionColumns();
		//enable url link style in adviceTable
		adviceTable.getStyleClass().add("table-with-links");

		// Account suggestions start after 2 typed characters and list up to 15 entries in a popup
		// with a 700 wide list. The adviser box uses the same thresholds but the builder's default
		// display. The instrument box sets no minimum, so the builder default applies to it.
		this.accountSuggestBox = new SuggestBoxBuilder<AccountProxy>(accountNumberCriterion).minimumNumberOfCharacters(2).visibleSuggestions(15).popupSuggestionsDisplay().preferredListViewWidth(700).buildDisplay().build();
		this.adviserCodeSuggestBox = new SuggestBoxBuilder<AdviserCodeProxy>(adviserCodeCriterion).minimumNumberOfCharacters(2).visibleSuggestions(15).build();
		this.instrumentSuggestBox = new SuggestBoxBuilder<InstrumentSearchResultProxy>(securityCriterion).visibleSuggestions(15).popupSuggestionsDisplay().buildDisplay().build();

		// While the table's items list has no rows, for example before any search has filled it,
		// the export button is disabled. Adding rows re-enables it through the binding without any
		// explicit call.
		exportRecordsButton.disableProperty().bind(Bindings.isEmpty(adviceTable.getItems()));

		configureSideCriterion();
	}

	/*
	   Feedback flags to prevent cyclic propagation of changes
	 */
	private boolean instrumentChanging = false;
	/**
	 * Each flag covers one pair of listeners. It is set just before one side writes to the other
	 * and reset just after, so the change event fired by that write is ignored by the opposite
	 * listener.
	 */
	private boolean accountChanging = false;
	private boolean adviserCodeChanging = false;
	/**
	 * The listener instances are kept so the remove...Listeners helpers can detach exactly these
	 * objects. Anonymous listeners could not be removed otherwise.
	 */
	private ChangeListener<InstrumentSearchResultProxy> instrumentListener;
	private ChangeListener<Integer> instrumentIdListener;
	private ChangeListener<AccountProxy> accountListener;
	private ChangeListener<AccountIdProxy> accountIdListener;
	private ChangeListener<AdviserCodeProxy> adviserCodeListener;
	private ChangeListener<AdviserCodeIdProxy> adviserCodeIdListener;

	/**
	 * Callers pass the proxy that holds the search criteria. Each suggest box gets two listeners:
	 * selection to id property on the proxy, and id property to clearing the box. The remove
	 * helpers run before each pair is created, so calling this again on the same proxy leaves one
	 * active pair per box instead of stacking duplicates.
	 */
	void bindCriteriaProxy(final RecordOfAdviceCriteriaProxy criteriaProxy) {
		dateRangeCriterion.fromProperty().bindBidirectional(criteriaProxy.fromDateProperty());
		dateRangeCriterion.toProperty().bindBidirectional(criteriaProxy.toDateProperty());
		sideCriterion.valueProperty().bindBidirectional(criteriaProxy.sideProperty());

		// Detaches any instrument listeners left from a previous call before new ones are created.
		removeInstrumentListeners(criteriaProxy);
		instrumentListener = new ChangeListener<InstrumentSearchResultProxy>(){
			@Override
			public void changed(ObservableValue<? extends InstrumentSearchResultProxy> observableValue, InstrumentSearchResultProxy oldValue, InstrumentSearchResultProxy newValue){
				if(!instrumentChanging){
					instrumentChanging = true;
					// A cleared box (null selection) writes null and so removes the instrument
					// filter. Otherwise only the instrument id is copied from the search result.
					// The flag set just above makes instrumentIdListener skip the change event
					// this write fires.
					criteriaProxy.instrumentIdProperty().setValue(newValue != null ? newValue.getInstrumentId() : null);
					instrumentChanging = false;
				}
			}
		};
		instrumentSuggestBox.selectedObjectProperty().addListener(instrumentListener);
		instrumentIdListener = new ChangeListener<Integer>(){
			@Override
			public void changed(ObservableValue<? extends Integer> observableValue, Integer oldValue, Integer newValue){
				// The proxy-to-box direction only supports clearing. When the flag is down, a
				// change to a non-null id throws, because this listener has no path that selects
				// an object from an id. For example, setting instrumentIdProperty to null
				// elsewhere clears the box, and setting it to 42 throws
				// UnsupportedOperationException.
				if(!instrumentChanging){
					if(newValue != null){
						throw new UnsupportedOperationException("Only allows clearing");
					}

					instrumentChanging = true;
					// Clearing the box can change its selected object. The flag set just above
					// makes instrumentListener ignore that, so the proxy id is not written again.
					instrumentSuggestBox.clear();
					instrumentChanging = false;
				}
			}
		};
		criteriaProxy.instrumentIdProperty().addListener(instrumentIdListener);

		// The same pattern for accounts: the AccountProxy selection is reduced to its
		// AccountIdProxy.
		removeAccountListeners(criteriaProxy);
		accountListener = new ChangeListener<AccountProxy>(){
			@Override
			public void changed(ObservableValue<? extends AccountProxy> observableValue, AccountProxy oldValue, AccountProxy newValue){
				if(!accountChanging){
					accountChanging = true;
					criteriaProxy.accountIdProperty().setValue(newValue != null ? newValue.getAccountId() : null);
					accountChanging = false;
				}
			}
		};
		accountSuggestBox.selectedObjectProperty().addListener(accountListener);
		accountIdListener = new ChangeListener<AccountIdProxy>(){
			@Override
			public void changed(ObservableValue<? extends AccountIdProxy> observableValue, AccountIdProxy oldValue, AccountIdProxy newValue){
				// As with instruments, only a change to null from outside this pair is accepted. A
				// non-null AccountIdProxy throws.
				if(!accountChanging){
					if(newValue != null){
						throw new UnsupportedOperationException("Only allows clearing");
					}

					accountChanging = true;
					accountSuggestBox.clear();
					accountChanging = false;
				}
			}
		};
		criteriaProxy.accountIdProperty().addListener(accountIdListener);

		// The same pattern for adviser codes, storing the AdviserCodeIdProxy of the selection.
		removeAdviserCodeListeners(criteriaProxy);
		adviserCodeListener = new ChangeListener<AdviserCodeProxy>(){
			@Override
			public void changed(ObservableValue<? extends AdviserCodeProxy> observableValue, AdviserCodeProxy oldValue, AdviserCodeProxy newValue){
				if(!adviserCodeChanging){
					adviserCodeChanging = true;
					criteriaProxy.adviserCodeIdProperty().setValue(newValue != null ? newValue.getAdviserCodeId() : null);
					adviserCodeChanging = false;
				}
			}
		};
		adviserCodeSuggestBox.selectedObjectProperty().addListener(adviserCodeListener);
		adviserCodeIdListener = new ChangeListener<AdviserCodeIdProxy>(){
			@Override
			public void changed(ObservableValue<? extends AdviserCodeIdProxy> observableValue, AdviserCodeIdProxy oldValue, AdviserCodeIdProxy newValue){
				// Only a change to null from outside this pair is accepted. It clears the adviser
				// code box, and any other value throws.
				if(!adviserCodeChanging){
					if(newValue != null){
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
	 * Each listener is removed only if present, and its field is then nulled. That makes a second
	 * call, or a call before any binding, do nothing. The id listener is removed from the
	 * criteriaProxy argument, so that argument must be the proxy it was added to for the removal
	 * to take effect.
	 */
	private void removeInstrumentListeners(final RecordOfAdviceCriteriaProxy criteriaProxy){
		if(instrumentListener != null){
			instrumentSuggestBox.selectedObjectProperty().removeListener(instrumentListener);
			instrumentListener = null;
		}
		if(instrumentIdListener != null){
			criteriaProxy.instrumentIdProperty().removeListener(instrumentIdListener);
			instrumentIdListener = null;
		}
	}

	/**
	 * Same null-guarded removal for the account pair, with the same rule that criteriaProxy is the
	 * proxy the id listener was added to.
	 */
	private void removeAccountListeners(final RecordOfAdviceCriteriaProxy criteriaProxy){
		if(accountListener != null){
			accountSuggestBox.selectedObjectProperty().removeListener(accountListener);
			accountListener = null;
		}
		if(accountIdListener != null){
			criteriaProxy.accountIdProperty().removeListener(accountIdListener);
			accountIdListener = null;
		}
	}

	/**
	 * Same null-guarded removal for the adviser code pair.
	 */
	private void removeAdviserCodeListeners(final RecordOfAdviceCriteriaProxy criteriaProxy){
		if(adviserCodeListener != null){
			adviserCodeSuggestBox.selectedObjectProperty().removeListener(adviserCodeListener);
			adviserCodeListener = null;
		}
		if(adviserCodeIdListener != null){
			criteriaProxy.adviserCodeIdProperty().removeListener(adviserCodeIdListener);
			adviserCodeIdListener = null;
		}
	}

	/**
	 * Reverses bindCriteriaProxy for the same proxy. unbindBidirectional has to receive the same
	 * property pairs used when binding, and the listener removals need the same proxy instance.
	 * The controls keep whatever values they show but stop updating the proxy.
	 */
	void unbindCriteriaProxy(final RecordOfAdviceCriteriaProxy criteriaProxy){
		dateRangeCriterion.fromProperty().unbindBidirectional(criteriaProxy.fromDateProperty());
		dateRangeCriterion.toProperty().unbindBidirectional(criteriaProxy.toDateProperty());
		sideCriterion.valueProperty().unbindBidirectional(criteriaProxy.sideProperty());

		removeInstrumentListeners(criteriaProxy);
		removeAccountListeners(criteriaProxy);
		removeAdviserCodeListeners(criteriaProxy);
	}

	/**
	 * Inserting null at index 0 before adding the enum values puts the blank choice first. The
	 * EnumStringConverter supplies the text shown for each item.
	 */
	private void configureSideCriterion(){
		sideCriterion.getItems().add(0, null);
		sideCriterion.getItems().addAll(SideTypeProxy.values());
		sideCriterion.setConverter(new EnumStringConverter<SideTypeProxy>());
	}

	/**
	 * Each column gets a cell value factory that maps a row to an observable value, plus a cell
	 * factory where it needs special rendering. Columns that return the row's own property follow
	 * later changes to that row. Those that build a new SimpleStringProperty hold a value computed
	 * when the cell value is requested, and it does not track later edits.
	 */
	private void initOrderInstructionColumns(){
		// With the unconstrained policy, columns keep their own widths and the table can scroll
		// sideways instead of squeezing this many columns into the visible width.
		adviceTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);

		adviceTimestampColumn.setCellValueFactory(new ObservableValueFactory<RoaHistoryBeanProxy, Date>(){
			@Override protected ObservableValue<Date> getObservableValue(RoaHistoryBeanProxy value){return value.adviceTimestampProperty();}
		});
		// The pattern renders day/month/year and a 24-hour time with seconds. placedTimeColumn
		// uses the same pattern.
		adviceTimestampColumn.setCellFactory(new DateCellFactory("dd/MM/yyyy HH:mm:ss"));

		adviceIdColumn.setCellValueFactory(new ObservableValueFactory<RoaHistoryBeanProxy, Integer>(){
			@Override protected ObservableValue<Integer> getObservableValue(RoaHistoryBeanProxy value){return value.adviceIdProperty();}
		});
		adviceIdColumn.setCellFactory(new PlainNumberCellFactory<RoaHistoryBeanProxy>());

		adviceTypeStringColumn.setCellValueFactory(new ObservableValueFactory<RoaHistoryBeanProxy, String>(){
			@Override protected ObservableValue<String> getObservableValue(RoaHistoryBeanProxy value){ return value.adviceTypeStringProperty();}
		});

		accountNumberColumn.setCellValueFactory(new ObservableValueFactory<RoaHistoryBeanProxy, String>(){
			@Override protected ObservableValue<String> getObservableValue(RoaHistoryBeanProxy value){
				// A row without an account id yields null rather than failing on the nested
				// accountNumberProperty.
				AccountIdProxy accountId = value.accountIdProperty().getValue();
				return (accountId != null)? accountId.accountNumberProperty() : null;
			}
		});

		adviserCodeColumn.setCellValueFactory(new ObservableValueFactory<RoaHistoryBeanProxy, String>(){
			@Override protected ObservableValue<String> getObservableValue(RoaHistoryBeanProxy value){
				AdviserCodeIdProxy adviserCodeId = value.adviserCodeIdProperty().get();
				return (adviserCodeId != null)? adviserCodeId.adviserCodeProperty() : null;
			}
		});

		sideColumn.setCellValueFactory(new ObservableValueFactory<RoaHistoryBeanProxy, SideAndTransactionType>(){
			// Side and transaction type are combined into one value per row, so a single cell can
			// render both.
			@Override protected ObservableValue<SideAndTransactionType> getObservableValue(RoaHistoryBeanProxy value){return new SideAndTransactionTypeBinding(value.sideProperty(), value.transactionTypeProperty());}
		});
		sideColumn.setCellFactory(new SideAndTransactionTypeProxyCellFactory<>());

		securityCodeColumn.setCellValueFactory(new ObservableValueFactory<RoaHistoryBeanProxy, HasOrderLegs>(){
			// OrderLegsUtil.convert adapts the row into the HasOrderLegs value that
			// LegsCellFactory renders.
			@Override protected ObservableValue<HasOrderLegs> getObservableValue(RoaHistoryBeanProxy value){ return OrderLegsUtil.convert(value);}
		});
		securityCodeColumn.setCellFactory(new LegsCellFactory<RoaHistoryBeanProxy>());

		descriptionColumn.setCellValueFactory(new ObservableValueFactory<RoaHistoryBeanProxy, String>(){
			@Override protected ObservableValue<String> getObservableValue(RoaHistoryBeanProxy value){return value.instructionDescriptionProperty();}
		});

		userColumn.setCellValueFactory(new ObservableValueFactory<RoaHistoryBeanProxy, String>(){
			@Override protected ObservableValue<String> getObservableValue(RoaHistoryBeanProxy value){return value.usernameProperty();}
		});

		orderNumberColumn.setCellValueFactory(new ObservableValueFactory<RoaHistoryBeanProxy, Integer>(){
			@Override protected ObservableValue<Integer> getObservableValue(RoaHistoryBeanProxy value){return value.orderNumberProperty();}
		});
		// Order numbers are aligned top-left. The advice id column uses the factory's no-argument
		// form.
		orderNumberColumn.setCellFactory(new PlainNumberCellFactory<RoaHistoryBeanProxy>(Pos.TOP_LEFT));

		accountTypeColumn.setCellValueFactory(new ObservableValueFactory<RoaHistoryBeanProxy, String>(){
			@Override protected ObservableValue<String> getObservableValue(RoaHistoryBeanProxy value){
				// Same null guard as the account column: no account type id gives null instead of
				// a nested property.
				AccountTypeIdProxy accountTypeId = value.accountTypeIdProperty().get();
				return (accountTypeId != null) ? accountTypeId.accountTypeProperty() : null;
			}
		});

		clientReferenceColumn.setCellValueFactory(new ObservableValueFactory<RoaHistoryBeanProxy, String>(){
			@Override protected ObservableValue<String> getObservableValue(RoaHistoryBeanProxy value){return value.clientReferenceProperty();}
		});

		placedTimeColumn.setCellValueFactory(new ObservableValueFactory<RoaHistoryBeanProxy, Date>(){
			@Override protected ObservableValue<Date> getObservableValue(RoaHistoryBeanProxy value){return value.placedTimeProperty();}
		});
		placedTimeColumn.setCellFactory(new DateCellFactory("dd/MM/yyyy HH:mm:ss"));

		timeValidityColumn.setCellValueFactory(new ObservableValueFactory<RoaHistoryBeanProxy, String>(){
			@Override protected ObservableValue<String> getObservableValue(RoaHistoryBeanProxy value){
				TimeValidityTypeProxy timeValidityType = value.timeValidityTypeProperty().get();
				// A DATE validity shows the expiry date as dd/MM/yyyy, or an empty string when
				// there is no expiry date. Any other type, null included, is passed to
				// EnumUtil.getNameAsCamelCase. The result is a fixed snapshot, so later changes to
				// validity or expiry on the row are not reflected.
				if(timeValidityType == TimeValidityTypeProxy.DATE){
					DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
					Date expiryDate = value.expiryDateProperty().get();
					return new SimpleStringProperty((expiryDate != null)? dateFormat.format(expiryDate) : "");
				} else {
					return new SimpleStringProperty(EnumUtil.getNameAsCamelCase(timeValidityType));
				}
			}
		});

		takenByColumn.setCellValueFactory(new ObservableValueFactory<RoaHistoryBeanProxy, String>(){
			@Override protected ObservableValue<String> getObservableValue(RoaHistoryBeanProxy value){return value.takenByProperty();}
		});

		placerColumn.setCellValueFactory(new ObservableValueFactory<RoaHistoryBeanProxy, String>(){
			@Override protected ObservableValue<String> getObservableValue(RoaHistoryBeanProxy value){return value.placerProperty();}
		});

		priceColumn.setCellValueFactory(new ObservableValueFactory<RoaHistoryBeanProxy, BigDecimal>(){
			@Override protected ObservableValue<BigDecimal> getObservableValue(RoaHistoryBeanProxy value){return value.priceProperty();}
		});
		// Price uses the dedicated price factory. Units, brokerage value and minimum brokerage use
		// the no-argument BigDecimalCellFactory.
		priceColumn.setCellFactory(BigDecimalCellFactory.<RoaHistoryBeanProxy>priceCellFactory());

		unitsColumn.setCellValueFactory(new ObservableValueFactory<RoaHistoryBeanProxy, BigDecimal>(){
			@Override protected ObservableValue<BigDecimal> getObservableValue(RoaHistoryBeanProxy value){return value.unitsProperty();}
		});
		unitsColumn.setCellFactory(new BigDecimalCellFactory<RoaHistoryBeanProxy>());

		orderTypeColumn.setCellValueFactory(new ObservableValueFactory<RoaHistoryBeanProxy, String>(){
			@Override protected ObservableValue<String> getObservableValue(RoaHistoryBeanProxy value){return value.orderTypeTextProperty();}
		});
		orderMethodColumn.setCellValueFactory(new ObservableValueFactory<RoaHistoryBeanProxy, OrderMethodTypeProxy>(){
			@Override protected ObservableValue<OrderMethodTypeProxy> getObservableValue(RoaHistoryBeanProxy value){return value.orderMethodProperty();}
		});
		orderMethodColumn.setCellFactory(new EnumCellFactory<RoaHistoryBeanProxy, OrderMethodTypeProxy>());

		orderStyleColumn.setCellValueFactory(new ObservableValueFactory<RoaHistoryBeanProxy, OrderStyleTypeProxy>(){
			@Override protected ObservableValue<OrderStyleTypeProxy> getObservableValue(RoaHistoryBeanProxy value){return value.orderStyleProperty();}
		});
		orderStyleColumn.setCellFactory(new EnumCellFactory<RoaHistoryBeanProxy, OrderStyleTypeProxy>());

		brokerageCodeColumn.setCellValueFactory(new ObservableValueFactory<RoaHistoryBeanProxy, String>(){
			@Override protected ObservableValue<String> getObservableValue(RoaHistoryBeanProxy value){return value.brokerageCodeTextProperty();}
		});
		brokerageValueColumn.setCellValueFactory(new ObservableValueFactory<RoaHistoryBeanProxy, BigDecimal>(){
			@Override protected ObservableValue<BigDecimal> getObservableValue(RoaHistoryBeanProxy value){return value.brokerageValueProperty();}
		});
		brokerageValueColumn.setCellFactory(new BigDecimalCellFactory<RoaHistoryBeanProxy>());
		brokerageClassColumn.setCellValueFactory(new ObservableValueFactory<RoaHistoryBeanProxy, String>(){
			@Override protected ObservableValue<String> getObservableValue(RoaHistoryBeanProxy value){return value.brokerageClassProperty();}
		});
		gstTypeColumn.setCellValueFactory(new ObservableValueFactory<RoaHistoryBeanProxy, String>(){
			@Override protected ObservableValue<String> getObservableValue(RoaHistoryBeanProxy value){return value.gstTypeProperty();}
		});
		stampDutyTypeColumn.setCellValueFactory(new ObservableValueFactory<RoaHistoryBeanProxy, String>(){
			@Override protected ObservableValue<String> getObservableValue(RoaHistoryBeanProxy value){return value.stampDutyTypeProperty();}
		});
		minimumBrokerageColumn.setCellValueFactory(new ObservableValueFactory<RoaHistoryBeanProxy, BigDecimal>(){
			@Override protected ObservableValue<BigDecimal> getObservableValue(RoaHistoryBeanProxy value){return value.minimumBrokerageProperty();}
		});
		minimumBrokerageColumn.setCellFactory(new BigDecimalCellFactory<RoaHistoryBeanProxy>());
		adminFeeCodeColumn.setCellValueFactory(new ObservableValueFactory<RoaHistoryBeanProxy, String>(){
			@Override protected ObservableValue<String> getObservableValue(RoaHistoryBeanProxy value){return value.adminFeeCodeTextProperty();}
		});
		srnColumn.setCellValueFactory(new ObservableValueFactory<RoaHistoryBeanProxy, String>(){
			@Override protected ObservableValue<String> getObservableValue(RoaHistoryBeanProxy value){return value.srnProperty();}
		});
		cnoteCommentColumn.setCellValueFactory(new ObservableValueFactory<RoaHistoryBeanProxy, String>(){
			@Override protected ObservableValue<String> getObservableValue(RoaHistoryBeanProxy value){return value.cnoteCommentProperty();}
		});
		boInstructionColumn.setCellValueFactory(new ObservableValueFactory<RoaHistoryBeanProxy, String>(){
			@Override protected ObservableValue<String> getObservableValue(RoaHistoryBeanProxy value){return value.boInstructionProperty();}
		});
		noAdviceGivenColumn.setCellValueFactory(new ObservableValueFactory<RoaHistoryBeanProxy, Boolean>(){
			@Override protected ObservableValue<Boolean> getObservableValue(RoaHistoryBeanProxy value){return value.noAdviceGivenProperty();}
		});
		// The three boolean advice flags share YesNoCellFactory for rendering.
		noAdviceGivenColumn.setCellFactory(new YesNoCellFactory<RoaHistoryBeanProxy>());
		bestInterestColumn.setCellValueFactory(new ObservableValueFactory<RoaHistoryBeanProxy, Boolean>(){
			@Override protected ObservableValue<Boolean> getObservableValue(RoaHistoryBeanProxy value){return value.bestInterestProperty();}
		});
		bestInterestColumn.setCellFactory(new YesNoCellFactory<RoaHistoryBeanProxy>());
		circumstancesChangedColumn.setCellValueFactory(new ObservableValueFactory<RoaHistoryBeanProxy, Boolean>(){
			@Override protected ObservableValue<Boolean> getObservableValue(RoaHistoryBeanProxy value){return value.circumstancesChangedProperty();}
		});
		circumstancesChangedColumn.setCellFactory(new YesNoCellFactory<RoaHistoryBeanProxy>());
		natureOfContactColumn.setCellValueFactory(new ObservableValueFactory<RoaHistoryBeanProxy, String>(){
			@Override protected ObservableValue<String> getObservableValue(RoaHistoryBeanProxy value){return value.natureOfContactTextProperty();}
		});
		contactInitiatedByColumn.setCellValueFactory(new ObservableValueFactory<RoaHistoryBeanProxy, ContactInitiatedByTypeProxy>(){
			@Override protected ObservableValue<ContactInitiatedByTypeProxy> getObservableValue(RoaHistoryBeanProxy value){return value.contactInitiatedByProperty();}
		});
		contactInitiatedByColumn.setCellFactory(new EnumCellFactory<RoaHistoryBeanProxy,ContactInitiatedByTypeProxy>());
		contactColumn.setCellValueFactory(new ObservableValueFactory<RoaHistoryBeanProxy, String>(){
			@Override protected ObservableValue<String> getObservableValue(RoaHistoryBeanProxy value){return value.contactProperty();}
		});
		personalAdviceUsagesColumn.setCellValueFactory(new ObservableValueFactory<RoaHistoryBeanProxy, String>(){
			@Override protected ObservableValue<String> getObservableValue(RoaHistoryBeanProxy value){
				// Cell text is the single-line form. For example, usages "A, B" and comments
				// "note" give "Categories: A, B. Comments: note".
				return new SimpleStringProperty(createAdviceString(value.personalAdviceUsagesProperty(), value.personalAdviceCommentsProperty(), false));
			}
		});
		// HyperlinkCellFactory is given two callbacks. The first runs with the row to open the
		// popup using the multi-line form. The second returns false only when both personal
		// comments and usages are null or empty, and true otherwise.
		personalAdviceUsagesColumn.setCellFactory(new HyperlinkCellFactory<RoaHistoryBeanProxy>(new Callback<RoaHistoryBeanProxy, Void>(){
			@Override
			public Void call(RoaHistoryBeanProxy roaHistoryBean){
				// The popup title carries the advice id, so id 17 gives "Personal Advice #17".
				showCommentsPopup("Personal Advice #".concat(String.valueOf(roaHistoryBean.adviceIdProperty().get())), createAdviceString(roaHistoryBean.personalAdviceUsagesProperty(), roaHistoryBean.personalAdviceCommentsProperty(), true));
				return null;
			}
		}, new Callback<RoaHistoryBeanProxy, Boolean>(){
			@Override
			public Boolean call(RoaHistoryBeanProxy roaHistoryBeanProxy){
				if(Strings.isNullOrEmpty(roaHistoryBeanProxy.personalAdviceCommentsProperty().get()) && Strings.isNullOrEmpty(roaHistoryBeanProxy.personalAdviceUsagesProperty().get())){
					return false;
				}
				return true;
			}
		}));
		generalAdviceUsagesColumn.setCellValueFactory(new ObservableValueFactory<RoaHistoryBeanProxy, String>(){
			@Override protected ObservableValue<String> getObservableValue(RoaHistoryBeanProxy value){
				// Same single-line form as the personal column, built from the general usages and
				// comments.
				return new SimpleStringProperty(createAdviceString(value.generalAdviceUsagesProperty(), value.generalAdviceCommentsProperty(), false));
			}
		});
		// Mirrors the personal advice column with the general usages and comments and a "General
		// Advice #" title.
		generalAdviceUsagesColumn.setCellFactory(new HyperlinkCellFactory<RoaHistoryBeanProxy>(new Callback<RoaHistoryBeanProxy, Void>(){
			@Override
			public Void call(RoaHistoryBeanProxy roaHistoryBean){
				showCommentsPopup("General Advice #".concat(String.valueOf(roaHistoryBean.adviceIdProperty().get())), createAdviceString(roaHistoryBean.generalAdviceUsagesProperty(), roaHistoryBean.generalAdviceCommentsProperty(), true));
				return null;
			}
		}, new Callback<RoaHistoryBeanProxy, Boolean>(){
			@Override
			public Boolean call(RoaHistoryBeanProxy roaHistoryBeanProxy){
				if(Strings.isNullOrEmpty(roaHistoryBeanProxy.generalAdviceCommentsProperty().get()) && Strings.isNullOrEmpty(roaHistoryBeanProxy.generalAdviceUsagesProperty().get())){
					return false;
				}
				return true;
			}
		}));
		disclosuresColumn.setCellValueFactory(new ObservableValueFactory<RoaHistoryBeanProxy, String>(){
			@Override protected ObservableValue<String> getObservableValue(RoaHistoryBeanProxy value){
				// The single-line disclosure text is a snapshot of the list at the time the cell
				// value is requested.
				return new SimpleStringProperty(createDisclosuresString(value.disclosureUsagesProperty(), false));
			}
		});
		// The popup uses the form with one line per disclosure under a fixed "Disclosures" title.
		// The second callback returns true only for a non-empty disclosure list.
		disclosuresColumn.setCellFactory(new HyperlinkCellFactory<RoaHistoryBeanProxy>(new Callback<RoaHistoryBeanProxy, Void>(){
			@Override
			public Void call(RoaHistoryBeanProxy roaHistoryBeanProxy){
				showCommentsPopup("Disclosures", createDisclosuresString(roaHistoryBeanProxy.disclosureUsagesProperty().get(), true));
				return null;
			}
		}, new Callback<RoaHistoryBeanProxy, Boolean>(){
			@Override
			public Boolean call(RoaHistoryBeanProxy roaHistoryBeanProxy){
				if(roaHistoryBeanProxy.disclosureUsagesProperty().get().size() > 0){
					return true;
				}
				return false;
			}
		}));

		destinationColumn.setCellValueFactory(new ObservableValueFactory<RoaHistoryBeanProxy, OrderDestinationTypeProxy>(){
			@Override protected ObservableValue<OrderDestinationTypeProxy> getObservableValue(RoaHistoryBeanProxy value){return value.orderDestinationProperty();}
		});
		// A custom cell shows the destination's display name. The item parameter is declared
		// @Nonnull, so this override relies on AbstractTableCell calling it only with a present
		// value.
		destinationColumn.setCellFactory(new Callback<TableColumn<RoaHistoryBeanProxy, OrderDestinationTypeProxy>, TableCell<RoaHistoryBeanProxy, OrderDestinationTypeProxy>>(){
			@Override public TableCell<RoaHistoryBeanProxy, OrderDestinationTypeProxy> call(TableColumn<RoaHistoryBeanProxy, OrderDestinationTypeProxy> roaHistoryBeanProxyOrderDestinationTypeProxyTableColumn){
				return new AbstractTableCell<RoaHistoryBeanProxy, OrderDestinationTypeProxy>(){
					@Override
					protected void updateItemNotEmpty(@Nonnull OrderDestinationTypeProxy item){
						setText(item.getDisplayName());
					}
				};
			}
		});
		baseCurrencyColumn.setCellValueFactory(new ObservableValueFactory<RoaHistoryBeanProxy, String>(){
			@Override protected ObservableValue<String> getObservableValue(RoaHistoryBeanProxy value){return value.baseCurrencyProperty();}
		});
		exchangeMarketColumn.setCellValueFactory(new ObservableValueFactory<RoaHistoryBeanProxy, ExchangeMarket>(){
			@Override protected ObservableValue<ExchangeMarket> getObservableValue(RoaHistoryBeanProxy value){return value.exchangeMarketProperty();}
		});
		// The exchange market column uses its own shared cell factory. The currency column above
		// uses default cells.
		exchangeMarketColumn.setCellFactory(new ExchangeMarketCellFactory<RoaHistoryBeanProxy>());

	}

	/**
	 * Package-level access to the results table, whose items list also drives the export button.
	 */
	TableView<RoaHistoryBeanProxy> getAdviceTable(){
		return adviceTable;
	}

	/**
	 * A new comments presenter is created on every click and started with this view's root node
	 * from asNode().
	 */
	private void showCommentsPopup(String title, String fullComments){
		presenterFactory.getRoaCommentsPresenter(title, fullComments).start(asNode());
	}

	/**
	 * Both properties must be non-null, since only their values are null-checked. Traces: usages
	 * "X" and comments "Y" give "Categories: X\nComments: Y" with a line break, or "Categories: X.
	 * Comments: Y" without. Usages alone without a line break give "Categories: X. " with the
	 * separator still attached. Both empty give "".
	 */
	private String createAdviceString(SimpleStringProperty usagesProperty, SimpleStringProperty commentsProperty, boolean withLineBreak){
		String advice = "";
		String usages = usagesProperty.get();
		if(!Strings.isNullOrEmpty(usages)){
			advice = advice.concat("Categories: ").concat(usages);
			if(withLineBreak){
				advice = advice.concat("\n");
			}else{
				advice = advice.concat(". ");
			}
		}
		String comments = commentsProperty.get();
		if(!Strings.isNullOrEmpty(comments)){
			advice = advice.concat("Comments: ").concat(comments);
		}
		return advice;
	}

	/**
	 * Each usage becomes its category name in double quotes, then " - " and the comments when
	 * non-empty, then a separator. For example, categories Fees (no comment) and Risk (comment
	 * "verbal") without line breaks give "Fees". "Risk" - verbal. in quotes, each followed by ".
	 * ". Every usage must have a non-null advice category, because its name is read directly. An
	 * empty list gives "".
	 */
	private String createDisclosuresString(List<DisclosureUsageProxy> disclosureUsages, boolean withLineBreaks){
		StringBuilder string = new StringBuilder();
		for(DisclosureUsageProxy disclosureUsage : disclosureUsages){
			string.append('"').append(disclosureUsage.adviceCategoryProperty().getValue().nameProperty().get()).append('"');
			if(!Strings.isNullOrEmpty(disclosureUsage.commentsProperty().get())){
				string.append(" - ").append(disclosureUsage.commentsProperty().get());
			}
			if(withLineBreaks){
				string.append("\n");
			}else{
				string.append(". ");
			}
		}
		return string.toString();
	}

	/**
	 * Clearing is left to the presenter. If that sets the proxy's id properties to null, the id
	 * listeners from bindCriteriaProxy clear the matching suggest boxes, while a non-null value
	 * would throw there.
	 */
	@FXML
	public void onClearAction(ActionEvent event){
		getPresenter().clearCriteria();
	}

	@FXML
	public void onSearchAction(ActionEvent event){
		// The presenter's search runs only if the date range passes validate for
		// DateRange.MustBeInPast. On failure the handler returns without touching the presenter.
		if(!dateRangeCriterion.validate(DateRange.MustBeInPast.class))return;
		getPresenter().search();
	}

	@FXML
	public void onExportRecords(ActionEvent e){
		// The button is only enabled while the table has rows, through the binding set in the
		// constructor.
		getPresenter().exportRecordsOfAdvice();
	}

	/**
	 * Package-level access to the security column, which is configured with LegsCellFactory in
	 * initOrderInstructionColumns.
	 */
	TableColumn<RoaHistoryBeanProxy, HasOrderLegs> getSecurityCodeColumn(){
		return securityCodeColumn;
	}

	/**
	 * Package-level access to the side column built on SideAndTransactionTypeBinding.
	 */
	TableColumn<RoaHistoryBeanProxy, SideAndTransactionType> getSideColumn(){
		return sideColumn;
	}

	/**
	 * Each of these setters hands its suggest box a one-element list holding the given category.
	 * The boxes are created in the constructor, so these can be called any time after
	 * construction.
	 */
	public void setAccountSearch(SuggestBoxSearchCategory<AccountProxy> accountSearch){
		accountSuggestBox.setSearches(Arrays.asList(accountSearch));
	}

	public void setAdviserCodeSearch(SuggestBoxSearchCategory<AdviserCodeProxy> adviserCodeSearch){
		adviserCodeSuggestBox.setSearches(Arrays.asList(adviserCodeSearch));
	}

	public void setInstrumentSearch(SuggestBoxSearchCategory<InstrumentSearchResultProxy> instrumentSearch){
		instrumentSuggestBox.setSearches(Arrays.asList(instrumentSearch));
	}

	/**
	 * After this the button's disabled state follows the given value and cannot be set directly. A
	 * later call binds it to the new value instead.
	 */
	void bindSearchButton(ObservableValue<Boolean> observableValue){
		searchButton.disableProperty().bind(observableValue);
	}
}
