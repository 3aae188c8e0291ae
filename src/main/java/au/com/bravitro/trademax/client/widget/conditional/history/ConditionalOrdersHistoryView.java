/*
 * Builds the conditional-order history screen: search criteria inputs at the top, a table of
 * matching conditional orders, and a table of events for the order currently selected. The
 * constructor binds the markup, configures the suggest boxes, side choice and both tables, then
 * links them by a selection listener that refills the events table whenever the selected order
 * changes. The presenter supplies the search categories through the setters, reads the criteria
 * through the exposed properties, and drives searching and clearing through the two action
 * handlers. Searches are blocked unless the date range passes its past-only validation.
 */
package au.com.bravitro.trademax.client.widget.conditional.history;

import au.com.bravitro.trademax.client.conditional.ClientAccount;
import au.com.bravitro.trademax.client.conditional.ClientAccountId;
import au.com.bravitro.trademax.client.conditional.ClientConditionalOrder;
import au.com.bravitro.trademax.client.conditional.ClientConditionalOrder.ConditionalOrderComparisonType;
import au.com.bravitro.trademax.client.conditional.ClientConditionalOrder.ConditionalOrderPriceTriggerType;
import au.com.bravitro.trademax.client.conditional.ClientConditionalOrder.ConditionalOrderReferencePriceType;
import au.com.bravitro.trademax.client.conditional.ClientConditionalOrder.ConditionalOrderStatusType;
import au.com.bravitro.trademax.client.conditional.ClientConditionalOrder.OffsetTypeAndValue;
import au.com.bravitro.trademax.client.conditional.ClientConditionalOrder.OrderTypeParamsAndExchangeMarket;
import au.com.bravitro.trademax.client.conditional.ClientConditionalOrderEvent;
import au.com.bravitro.trademax.client.conditional.ClientConditionalOrderEvent.ConditionalOrderEventType;
import au.com.bravitro.trademax.client.conditional.ClientOrderLeg;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeProxy;
import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.Order.SideAndTransactionType;
import au.com.bravitro.trademax.client.orders.Order.SideType;
import au.com.bravitro.trademax.client.orders.TimeValidityAndExpiryDate;
import au.com.bravitro.trademax.client.service.OrderPadContext;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.CompactDateCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.EnumCellFactory;
import au.com.bravitro.trademax.client.support.cell.MultiLineCellWidget;
import au.com.bravitro.trademax.client.support.cell.TableCellAlignmentDecorator;
import au.com.bravitro.trademax.client.support.cell.TimeCellFactory;
import au.com.bravitro.trademax.client.support.cell.WrappingTextCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.date.DateUtil;
import au.com.bravitro.trademax.client.support.daterange.DateRange;
import au.com.bravitro.trademax.client.support.daterange.DateRangeWidget;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.widget.common.cell.ExchangeMarketCellFactory;
import au.com.bravitro.trademax.client.widget.conditional.cell.ClientLegsCellFactory;
import au.com.bravitro.trademax.client.widget.conditional.cell.ComparisonTypeCellFactory;
import au.com.bravitro.trademax.client.widget.conditional.cell.InstrumentIdCellFactory;
import au.com.bravitro.trademax.client.widget.conditional.cell.OffsetTypeAndValueCellFactory;
import au.com.bravitro.trademax.client.widget.conditional.cell.OrderTypeParamsCellFactory;
import au.com.bravitro.trademax.client.widget.conditional.cell.UserIdCellFactory;
import au.com.bravitro.trademax.client.widget.orders.SideAndTransactionTypeCellFactory;
import au.com.bravitro.trademax.client.widget.orders.TimeValidityAndExpiryDateCellFactory;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TableView.TableViewSelectionModel;
import javafx.scene.control.TextField;
import javafx.util.Callback;
import javafx.util.StringConverter;

import javax.annotation.Nonnull;
import javax.validation.ValidatorFactory;

/**
 * Conditional orders history view.
 */
public class ConditionalOrdersHistoryView extends AbstractFXView<ConditionalOrdersHistoryPresenter> {

  /**
   * Suggest boxes wrap the account, instrument and adviser text fields; they have no searches
   * until the matching setter supplies a category, and their selected objects are what the
   * presenter reads as criteria.
   */
  private final SuggestBox<AccountProxy> accountSuggestBox;
  private final SuggestBox<InstrumentSearchResultProxy> instrumentSuggestBox;
  private final SuggestBox<AdviserCodeProxy> adviserSuggestBox;
  /**
   * Handed to the trigger instrument and legs cell factories so those columns can render
   * instrument ids.
   */
  private final InstrumentSubscriptionManager instrumentSubscriptionManager;
  /**
   * Kept as a Guice Provider and passed unchanged to the user id cell factory of the events table.
   */
  private final Provider<OrderPadContext> orderPadContextProvider;

  // Order criteria.
  @FXML
  private TextField accountNumberCriterion;
  @FXML
  private TextField adviserCodeCriterion;
  @FXML
  private ChoiceBox<Order.SideType> sideChoice;
  @FXML
  private TextField instrumentId;
  @FXML
  private DateRangeWidget dateRangeCriterion;

  // Conditional orders table.
  @FXML
  private TableView<ClientConditionalOrder> conditionalOrdersTable;
  @FXML
  private TableColumn<ClientConditionalOrder, ConditionalOrderStatusType> statusColumn;
  @FXML
  private TableColumn<ClientConditionalOrder, Date> createdTimestampColumn;
  @FXML
  private TableColumn<ClientConditionalOrder, Date> modifiedTimestampColumn;
  @FXML
  private TableColumn<ClientConditionalOrder, ExchangeMarket> triggerExchangeMarketColumn;
  @FXML
  private TableColumn<ClientConditionalOrder, Integer> triggerInstrumentColumn;
  @FXML
  private TableColumn<ClientConditionalOrder, ConditionalOrderComparisonType> priceComparisonTypeColumn;
  @FXML
  private TableColumn<ClientConditionalOrder, ConditionalOrderComparisonType> volumeComparisonTypeColumn;
  @FXML
  private TableColumn<ClientConditionalOrder, ConditionalOrderPriceTriggerType> priceTriggerTypeColumn;
  @FXML
  private TableColumn<ClientConditionalOrder, OffsetTypeAndValue> offsetColumn;
  @FXML
  private TableColumn<ClientConditionalOrder, ConditionalOrderReferencePriceType> referencePriceTypeColumn;
  @FXML
  private TableColumn<ClientConditionalOrder, BigDecimal> referencePriceColumn;
  @FXML
  private TableColumn<ClientConditionalOrder, BigDecimal> referenceVolumeColumn;
  @FXML
  private TableColumn<ClientConditionalOrder, Date> triggerExpiryDateColumn;
  @FXML
  private TableColumn<ClientConditionalOrder, Date> triggerStartTimeColumn;
  @FXML
  private TableColumn<ClientConditionalOrder, Date> triggerStopTimeColumn;

  // Conditional orders table order params.
  @FXML
  private TableColumn<ClientConditionalOrder, ClientAccount> accountColumn;
  @FXML
  private TableColumn<ClientConditionalOrder, SideAndTransactionType> sideColumn;
  @FXML
  private TableColumn<ClientConditionalOrder, ExchangeMarket> exchangeMarketColumn;
  @FXML
  private TableColumn<ClientConditionalOrder, List<ClientOrderLeg>> instrumentColumn;
  @FXML
  private TableColumn<ClientConditionalOrder, BigDecimal> unitsColumn;
  @FXML
  private TableColumn<ClientConditionalOrder, BigDecimal> priceColumn;
  @FXML
  private TableColumn<ClientConditionalOrder, OrderTypeParamsAndExchangeMarket> orderTypeColumn;
  @FXML
  private TableColumn<ClientConditionalOrder, TimeValidityAndExpiryDate> timeValidityColumn;

  // Conditional order events table.
  @FXML
  protected TableView<ClientConditionalOrderEvent> eventsTable;
  @FXML
  protected TableColumn<ClientConditionalOrderEvent, Integer> userIdColumn;
  @FXML
  protected TableColumn<ClientConditionalOrderEvent, ConditionalOrderEventType> eventTypeColumn;
  @FXML
  protected TableColumn<ClientConditionalOrderEvent, Date> eventTimestampColumn;
  @FXML
  protected TableColumn<ClientConditionalOrderEvent, String> descriptionColumn;

  @FXML
  private Button searchButton;

  /**
   * Order inside the constructor matters: the markup is bound first, then widgets are configured,
   * the selection listener is attached, and the default date range is set last.
   */
  @Inject
  public ConditionalOrdersHistoryView(
      InstrumentSubscriptionManager instrumentSubscriptionManager,
      Provider<OrderPadContext> orderPadContextProvider,
      ValidatorFactory validatorFactory) {
    this.instrumentSubscriptionManager = instrumentSubscriptionManager;
    this.orderPadContextProvider = orderPadContextProvider;

    // Every @FXML field used below is read only after this call, so any configuration moved above
    // it would run against fields that are not yet bound.
    initWidget(FXBinder.createAndBindUi(this));
    // The date range widget gets the validator factory here, before onSearchAction can call
    // validate on it.
    dateRangeCriterion.init(validatorFactory);

    // Configure choice boxes.
    configureSideChoice();

    // Account lookups wait for two typed characters, show up to 15 suggestions, and use a 700-wide
    // list, wider than the other two boxes.
    accountSuggestBox = new SuggestBoxBuilder(accountNumberCriterion)
        .minimumNumberOfCharacters(2)
        .visibleSuggestions(15)
        .popupSuggestionsDisplay()
        .preferredListViewWidth(700)
        .buildDisplay()
        .build();

    // No minimum character count is set for instruments, so whatever the builder defaults to
    // applies.
    instrumentSuggestBox = new SuggestBoxBuilder(instrumentId)
        .visibleSuggestions(15)
        .popupSuggestionsDisplay()
        .buildDisplay()
        .build();

    // Adviser codes start suggesting after a single character.
    adviserSuggestBox = new SuggestBoxBuilder(adviserCodeCriterion)
        .minimumNumberOfCharacters(1)
        .visibleSuggestions(15)
        .popupSuggestionsDisplay()
        .buildDisplay()
        .build();

    configureConditionalOrdersTable();
    configureOrderEventsTable();

    // Keeps the events table in step with the selected order; each change clears first so events
    // of the previous order never accumulate.
    conditionalOrdersTable.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<ClientConditionalOrder>() {
      @Override
      public void changed(ObservableValue<? extends ClientConditionalOrder> observableValue, ClientConditionalOrder oldValue,
                          ClientConditionalOrder newValue) {
        eventsTable.getItems().clear();
        // The new value is null when the selection is cleared, which leaves the events table
        // empty.
        if (newValue != null) {
          // addAll copies the order's events at selection time; events added to the order later
          // appear only after it is selected again.
          eventsTable.getItems().addAll(newValue.getEvents());
        }
      }
    });

    // Default the date range to the start of yesterday through the end of today.
    // TimeProviderAspect applies the server time offset to these constructor calls.
    GregorianCalendar from = new GregorianCalendar();
    // Calendar.add carries into larger fields, so on the first day of a year this lands on the
    // last day of the previous year; at 10:00 on any day it yields 10:00 the day before, which
    // startOfDay then moves back to midnight.
    from.add(Calendar.DAY_OF_YEAR, -1);
    dateRangeCriterion.fromProperty().setValue(DateUtil.startOfDay(from.getTime()));
    dateRangeCriterion.toProperty().setValue(DateUtil.endOfDay(new Date()));
  }

  /**
   * Fills the side filter with a leading null entry followed by every SideType constant and
   * renders each as a short label.
   */
  private void configureSideChoice() {
    // Index 0 holds null, the no-side-filter entry, so it is listed first and is what
    // setValue(null) in onClearAction selects.
    sideChoice.getItems().add(0, null);
    sideChoice.getItems().addAll(Order.SideType.values());
    sideChoice.setConverter(new StringConverter<Order.SideType>() {
      @Override
      public String toString(Order.SideType sideType) {
        // Null is the no-filter entry and reads as both sides.
        if (sideType == null) {
          return "B/S";
        }
        switch (sideType) {
          case BUY:
            return "B";
          case SELL:
            return "S";
          // Any SideType constant other than BUY or SELL shows as blank text.
          default:
            return "";
        }
      }

      @Override
      public Order.SideType fromString(String s) {
        // A ChoiceBox has no editable text to parse, so only toString is used; calling this
        // direction fails.
        throw new UnsupportedOperationException();
      }
    });
  }

  /**
   * Resets each criterion to the same defaults the constructor sets, then asks the presenter to
   * clear; the date logic is repeated here, so a change to the default window has to be made in
   * both places or Clear will restore a different range than startup.
   */
  public void onClearAction(ActionEvent event) {
    accountSuggestBox.clear();
    adviserSuggestBox.clear();
    instrumentSuggestBox.clear();
    // Null selects the B/S entry added in configureSideChoice rather than leaving the box without
    // a selection.
    sideChoice.setValue(null);
    GregorianCalendar from = new GregorianCalendar();
    from.add(Calendar.DAY_OF_YEAR, -1);
    dateRangeCriterion.fromProperty().setValue(DateUtil.startOfDay(from.getTime()));
    dateRangeCriterion.toProperty().setValue(DateUtil.endOfDay(new Date()));

    getPresenter().clear();
  }

  /**
   * The presenter performs the search from the criteria properties; this handler only gates it on
   * date validation.
   */
  public void onSearchAction(ActionEvent event) {
    // Prevent the user from searching with dates in the future.
    if (!dateRangeCriterion.validate(DateRange.MustBeInPast.class)) {
      // A failed validation returns silently here; any message comes from the date range widget
      // itself.
      return;
    }
    getPresenter().search();
  }

  /**
   * Each column pairs a value factory returning one of the order's observable properties, so cells
   * follow later changes to that property, with a cell factory that formats the value.
   */
  private void configureConditionalOrdersTable() {
    // The same fixed constrained resize policy is applied to the events table.
    conditionalOrdersTable.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
    statusColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrder, ConditionalOrderStatusType>() {
      @Override
      protected ObservableValue<ConditionalOrderStatusType> getObservableValue(ClientConditionalOrder conditionalOrders) {
        return conditionalOrders.statusProperty();
      }
    });
    statusColumn.setCellFactory(new EnumCellFactory<ClientConditionalOrder, ConditionalOrderStatusType>());
    createdTimestampColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrder, Date>() {
      @Override
      protected ObservableValue<Date> getObservableValue(ClientConditionalOrder conditionalOrders) {
        return conditionalOrders.createdTimestampProperty();
      }
    });
    // Built with both a full date-time pattern and a time-only pattern; the modified column below
    // uses the identical pair.
    createdTimestampColumn.setCellFactory(new CompactDateCellFactory("dd/MM/yy HH:mm", "HH:mm"));
    modifiedTimestampColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrder, Date>() {
      @Override
      protected ObservableValue<Date> getObservableValue(ClientConditionalOrder conditionalOrders) {
        return conditionalOrders.modifiedTimestampProperty();
      }
    });
    modifiedTimestampColumn.setCellFactory(new CompactDateCellFactory("dd/MM/yy HH:mm", "HH:mm"));
    triggerExchangeMarketColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrder, ExchangeMarket>() {
      @Override
      protected ObservableValue<ExchangeMarket> getObservableValue(ClientConditionalOrder conditionalOrders) {
        // The trigger market comes from exchangeMarketProperty, while the order-params market
        // column further down reads paramsExchangeMarketProperty, so the two market columns can
        // differ.
        return conditionalOrders.exchangeMarketProperty();
      }
    });
    triggerExchangeMarketColumn.setCellFactory(new ExchangeMarketCellFactory<ClientConditionalOrder>());
    triggerInstrumentColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrder, Integer>() {
      @Override
      protected ObservableValue<Integer> getObservableValue(ClientConditionalOrder conditionalOrders) {
        return conditionalOrders.instrumentIdProperty();
      }
    });
    // Shows the trigger instrument by id through the subscription manager, unlike the instrument
    // column, which renders the order's legs.
    triggerInstrumentColumn.setCellFactory(new InstrumentIdCellFactory<ClientConditionalOrder>(instrumentSubscriptionManager));
    priceComparisonTypeColumn.setCellValueFactory(
        new ObservableValueFactory<ClientConditionalOrder, ConditionalOrderComparisonType>() {
          @Override
          protected ObservableValue<ConditionalOrderComparisonType> getObservableValue(
              ClientConditionalOrder conditionalOrders) {
            return conditionalOrders.priceComparisonTypeProperty();
          }
        });
    priceComparisonTypeColumn.setCellFactory(new ComparisonTypeCellFactory<ClientConditionalOrder>());
    priceTriggerTypeColumn.setCellValueFactory(
        new ObservableValueFactory<ClientConditionalOrder, ConditionalOrderPriceTriggerType>() {
          @Override
          protected ObservableValue<ConditionalOrderPriceTriggerType> getObservableValue(
              ClientConditionalOrder conditionalOrders) {
            return conditionalOrders.priceTriggerTypeProperty();
          }
        });
    priceTriggerTypeColumn.setCellFactory(new EnumCellFactory<ClientConditionalOrder, ConditionalOrderPriceTriggerType>());
    offsetColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrder, OffsetTypeAndValue>() {
      @Override
      protected ObservableValue<OffsetTypeAndValue> getObservableValue(ClientConditionalOrder conditionalOrders) {
        return conditionalOrders.offsetTypeAndValueProperty();
      }
    });
    offsetColumn.setCellFactory(new OffsetTypeAndValueCellFactory<ClientConditionalOrder>());
    referencePriceTypeColumn.setCellValueFactory(
        new ObservableValueFactory<ClientConditionalOrder, ConditionalOrderReferencePriceType>() {
          @Override
          protected ObservableValue<ConditionalOrderReferencePriceType> getObservableValue(
              ClientConditionalOrder conditionalOrders) {
            return conditionalOrders.referencePriceTypeProperty();
          }
        });
    referencePriceTypeColumn.setCellFactory(new EnumCellFactory<ClientConditionalOrder, ConditionalOrderReferencePriceType>());
    referencePriceColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrder, BigDecimal>() {
      @Override
      protected ObservableValue<BigDecimal> getObservableValue(ClientConditionalOrder conditionalOrders) {
        return conditionalOrders.referencePriceProperty();
      }
    });
    // Prices use the currency format while the reference volume and units columns use the units
    // format.
    referencePriceColumn.setCellFactory(new BigDecimalCellFactory<ClientConditionalOrder>(Formats.CURRENCY_FORMAT));
    volumeComparisonTypeColumn.setCellValueFactory(
        new ObservableValueFactory<ClientConditionalOrder, ConditionalOrderComparisonType>() {
          @Override
          protected ObservableValue<ConditionalOrderComparisonType> getObservableValue(
              ClientConditionalOrder conditionalOrders) {
            return conditionalOrders.volumeComparisonTypeProperty();
          }
        });
    volumeComparisonTypeColumn.setCellFactory(new ComparisonTypeCellFactory<ClientConditionalOrder>());
    referenceVolumeColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrder, BigDecimal>() {
      @Override
      protected ObservableValue<BigDecimal> getObservableValue(ClientConditionalOrder conditionalOrders) {
        return conditionalOrders.referenceVolumeProperty();
      }
    });
    referenceVolumeColumn.setCellFactory(new BigDecimalCellFactory<ClientConditionalOrder>(Formats.UNITS_FORMAT));
    triggerExpiryDateColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrder, Date>() {
      @Override
      protected ObservableValue<Date> getObservableValue(ClientConditionalOrder conditionalOrders) {
        return conditionalOrders.triggerExpiryTimestampProperty();
      }
    });
    triggerExpiryDateColumn.setCellFactory(new DateCellFactory<ClientConditionalOrder>());
    triggerStartTimeColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrder, Date>() {
      @Override
      protected ObservableValue<Date> getObservableValue(ClientConditionalOrder conditionalOrders) {
        return conditionalOrders.triggerStartTimeProperty();
      }
    });
    // The start and stop time columns each build their own HH:mm formatter instance.
    triggerStartTimeColumn.setCellFactory(new TimeCellFactory<ClientConditionalOrder>(new SimpleDateFormat("HH:mm")));
    triggerStopTimeColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrder, Date>() {
      @Override
      protected ObservableValue<Date> getObservableValue(ClientConditionalOrder conditionalOrders) {
        return conditionalOrders.triggerStopTimeProperty();
      }
    });
    triggerStopTimeColumn.setCellFactory(new TimeCellFactory<ClientConditionalOrder>(new SimpleDateFormat("HH:mm")));

    // From here the columns describe the order that is placed once the trigger fires: account,
    // side, market, legs, units, price, type and validity.
    accountColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrder, ClientAccount>() {
      @Override
      protected ObservableValue<ClientAccount> getObservableValue(ClientConditionalOrder conditionalOrders) {
        return conditionalOrders.accountProperty();
      }
    });
    // Uses the two-line account cell defined at the bottom of this class.
    accountColumn.setCellFactory(new AccountCellFactory<ClientConditionalOrder>());
    sideColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrder, SideAndTransactionType>() {
      @Override
      protected ObservableValue<SideAndTransactionType> getObservableValue(ClientConditionalOrder conditionalOrders) {
        return conditionalOrders.sideAndTransactionTypeProperty();
      }
    });
    sideColumn.setCellFactory(new SideAndTransactionTypeCellFactory<ClientConditionalOrder>());
    exchangeMarketColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrder, ExchangeMarket>() {
      @Override
      protected ObservableValue<ExchangeMarket> getObservableValue(ClientConditionalOrder conditionalOrders) {
        return conditionalOrders.paramsExchangeMarketProperty();
      }
    });
    exchangeMarketColumn.setCellFactory(new ExchangeMarketCellFactory<ClientConditionalOrder>());
    instrumentColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrder, List<ClientOrderLeg>>() {
      @Override
      protected ObservableValue<List<ClientOrderLeg>> getObservableValue(ClientConditionalOrder conditionalOrders) {
        // The whole list of legs is one cell value, rendered by the legs cell factory.
        return conditionalOrders.legsProperty();
      }
    });
    instrumentColumn.setCellFactory(new ClientLegsCellFactory<ClientConditionalOrder>(instrumentSubscriptionManager));
    unitsColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrder, BigDecimal>() {
      @Override
      protected ObservableValue<BigDecimal> getObservableValue(ClientConditionalOrder conditionalOrders) {
        return conditionalOrders.unitsProperty();
      }
    });
    unitsColumn.setCellFactory(new BigDecimalCellFactory<ClientConditionalOrder>(Formats.UNITS_FORMAT));
    priceColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrder, BigDecimal>() {
      @Override
      protected ObservableValue<BigDecimal> getObservableValue(ClientConditionalOrder conditionalOrders) {
        return conditionalOrders.priceProperty();
      }
    });
    priceColumn.setCellFactory(new BigDecimalCellFactory<ClientConditionalOrder>(Formats.CURRENCY_FORMAT));
    orderTypeColumn.setCellValueFactory(
        new ObservableValueFactory<ClientConditionalOrder, OrderTypeParamsAndExchangeMarket>() {
          @Override
          protected ObservableValue<OrderTypeParamsAndExchangeMarket> getObservableValue(
              ClientConditionalOrder conditionalOrders) {
            return conditionalOrders.orderTypeParamsAndExchangeMarketProperty();
          }
        });
    orderTypeColumn.setCellFactory(new OrderTypeParamsCellFactory<ClientConditionalOrder>());
    timeValidityColumn.setCellValueFactory(
        new ObservableValueFactory<ClientConditionalOrder, TimeValidityAndExpiryDate>() {
          @Override
          protected ObservableValue<TimeValidityAndExpiryDate> getObservableValue(
              ClientConditionalOrder conditionalOrders) {
            return conditionalOrders.timeValidityAndExpiryDateProperty();
          }
        });
    timeValidityColumn.setCellFactory(new TimeValidityAndExpiryDateCellFactory<ClientConditionalOrder>());
  }

  /**
   * Event values are read through plain getters and wrapped in read-only wrappers, so each cell
   * shows the value present when its value was fetched instead of tracking later changes.
   */
  private void configureOrderEventsTable() {
    eventsTable.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());

    userIdColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrderEvent, Integer>() {
      @Override
      protected ObservableValue<Integer> getObservableValue(ClientConditionalOrderEvent orderEvents) {
        return new ReadOnlyObjectWrapper(orderEvents.getEventUserId());
      }
    });
    // The short columns are pinned to the top-left so they line up with the first line of a
    // description that wraps over several lines.
    userIdColumn.setCellFactory(
        TableCellAlignmentDecorator.alignCell(
            new UserIdCellFactory<ClientConditionalOrderEvent>(orderPadContextProvider), Pos.TOP_LEFT));

    eventTypeColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrderEvent, ConditionalOrderEventType>() {
      @Override
      protected ObservableValue<ConditionalOrderEventType> getObservableValue(ClientConditionalOrderEvent orderEvents) {
        return new ReadOnlyObjectWrapper(orderEvents.getEventType());
      }
    });
    eventTypeColumn.setCellFactory(
        TableCellAlignmentDecorator.alignCell(new EnumCellFactory<ClientConditionalOrderEvent, ConditionalOrderEventType>(), Pos.TOP_LEFT));

    eventTimestampColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrderEvent, Date>() {
      @Override
      protected ObservableValue<Date> getObservableValue(ClientConditionalOrderEvent conditionalOrderEvents) {
        return new ReadOnlyObjectWrapper(conditionalOrderEvents.getEventTimestamp());
      }
    });
    // Millisecond precision separates events recorded within the same second.
    eventTimestampColumn.setCellFactory(
        TableCellAlignmentDecorator.alignCell(new DateCellFactory<ClientConditionalOrderEvent>("dd/MM/yyyy HH:mm:ss.SSS"), Pos.TOP_LEFT));

    descriptionColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrderEvent, String>() {
      @Override
      protected ObservableValue<String> getObservableValue(ClientConditionalOrderEvent orderEvents) {
        return new ReadOnlyStringWrapper(orderEvents.getDescription());
      }
    });
    // The description column is not wrapped in the alignment decorator; its text wraps to the
    // column width.
    descriptionColumn.setCellFactory(new WrappingTextCellFactory<ClientConditionalOrderEvent>());

    // Sorting is turned off on every events column, so events stay in the order of the selected
    // order's event list.
    for (TableColumn<ClientConditionalOrderEvent, ?> column : eventsTable.getColumns()) {
      column.setSortable(false);
    }
  }

  /**
   * Exposes the orders table so its items and selection can be handled from outside the view.
   */
  public TableView<ClientConditionalOrder> getConditionalOrdersTable() {
    return conditionalOrdersTable;
  }

  public void onStart() {
  }

  /**
   * Empties both tables; the events table is cleared directly rather than relying on the selection
   * listener.
   */
  public void onStop() {
    conditionalOrdersTable.getItems().clear();
    eventsTable.getItems().clear();
  }

  /**
   * Forces the table to sort again after row values change by clearing the sort order and
   * re-adding only its first column, then restoring the selected row. For example, a sort order of
   * status then created becomes status alone, so any secondary sort columns are dropped.
   */
  public void reSortConditionalOrdersTable() {
    ObservableList<TableColumn<ClientConditionalOrder, ?>> sortOrderList = conditionalOrdersTable.getSortOrder();
    // An empty sort order means the table is unsorted, so there is nothing to reapply and the
    // selection is left alone.
    if (sortOrderList.size() > 0) {
      // Remember selected item.
      TableViewSelectionModel<ClientConditionalOrder> selectionModel = conditionalOrdersTable.getSelectionModel();
      ClientConditionalOrder selectedItem = selectionModel.getSelectedItem();

      // The primary column is captured before clearing, since clear empties the same list it came
      // from.
      TableColumn<ClientConditionalOrder, ?> column = sortOrderList.get(0);
      sortOrderList.clear();
      if (column != null) {
        sortOrderList.add(column);
        // Marks the column sortable again in case it was turned off, so the re-added sort takes
        // effect.
        column.setSortable(true);
      }

      // Reset selection.
      if (selectedItem != null) {
        // Clearing then selecting by object moves the selection to whatever row the item now
        // occupies; the listener fires twice, first emptying the events table, then refilling it
        // with the same order's events.
        selectionModel.clearSelection();
        selectionModel.select(selectedItem);
      }
    }
  }

  public DateRangeWidget getDateRangeCriterion() {
    return dateRangeCriterion;
  }

  /**
   * The selected side is null when the B/S entry is chosen, meaning no side filter.
   */
  public ReadOnlyProperty<SideType> sideProperty() {
    return sideChoice.getSelectionModel().selectedItemProperty();
  }

  /**
   * Replaces the account box's searches with a list holding just this one category; the instrument
   * and adviser setters below work the same way.
   */
  public void setAccountSearch(SuggestBoxSearchCategory<AccountProxy> accountSearch) {
    accountSuggestBox.setSearches(Arrays.asList(accountSearch));
  }

  public void setInstrumentSearch(SuggestBoxSearchCategory<InstrumentSearchResultProxy> instrumentSearch) {
    instrumentSuggestBox.setSearches(Arrays.asList(instrumentSearch));
  }

  public void setAdviserSearch(SuggestBoxSearchCategory<AdviserCodeProxy> adviserSearch) {
    adviserSuggestBox.setSearches(Arrays.asList(adviserSearch));
  }

  /**
   * The account and instrument selections are exposed read-only, while the adviser selection below
   * is returned as a writable ObjectProperty so a caller can also set it.
   */
  public ReadOnlyObjectProperty<AccountProxy> accountFilterProperty() {
    return accountSuggestBox.selectedObjectProperty();
  }

  public ReadOnlyObjectProperty<InstrumentSearchResultProxy> instrumentCriterionProperty() {
    return instrumentSuggestBox.selectedObjectProperty();
  }

  public ObjectProperty<AdviserCodeProxy> adviserCriterionProperty() {
    return adviserSuggestBox.selectedObjectProperty();
  }

  /**
   * While the given value is true the search button is disabled; once bound, the button's disable
   * property cannot be set directly.
   */
  void bindSearchButton(ObservableValue<Boolean> observableValue) {
    searchButton.disableProperty().bind(observableValue);
  }

  /**
   * Renders an account as two lines in one cell: the account name first and the account number
   * beneath it.
   */
  public static class AccountCellFactory<T>
      implements Callback<TableColumn<T, ClientAccount>, TableCell<T, ClientAccount>> {
    @Override
    public TableCell<T, ClientAccount> call(TableColumn<T, ClientAccount> tableColumn) {
      return new AbstractTableCell<T, ClientAccount>() {
        // One widget per cell, reused and refilled on every update instead of being rebuilt.
        private final MultiLineCellWidget widget = new MultiLineCellWidget(Pos.TOP_LEFT);

        @Override
        protected void updateItemNotEmpty(@Nonnull ClientAccount clientAccount) {
          ClientAccountId accountId = clientAccount.getAccountId();
          // An account without an id shows an empty second line rather than failing.
          String accountNumber = accountId == null ? "" : accountId.getAccountNumber();
          String accountName = clientAccount.getAccountName();
          widget.setFirstLineText(accountName);
          widget.setSecondLineText(accountNumber);
          // The text is set on the widget before it is installed as the graphic, so the cell never
          // shows it half filled.
          setGraphic(widget);
        }
      };
    }
  }
}
