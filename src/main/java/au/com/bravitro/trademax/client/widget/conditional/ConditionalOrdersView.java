/*
 * Shows conditional orders in a JavaFX table with filter controls above it and action buttons that
 * act on the selected row, as the passive half of a presenter pair. The presenter reads the
 * filters through the exposed properties (side and status choices, an only-mine checkbox, and
 * account, instrument and adviser suggest boxes) and fills the rows through
 * getConditionalOrdersTable. Each button handler passes the current selection to the presenter.
 * Which buttons are enabled depends on the selection, two Shiro permissions, and bindings to the
 * selected order's status and order id. Column arrangement, sort and widths are saved to and
 * restored from a WidgetContext under keys that start with "orders-conditional-".
 */
package au.com.bravitro.trademax.client.widget.conditional;

import static au.com.bravitro.trademax.client.support.style.Styles.alignHeaderLeft;
import static au.com.bravitro.trademax.client.support.style.Styles.alignHeaderRight;
import static au.com.bravitro.trademax.client.widget.orders.ButtonMenuItemBinder.asMenuItems;

import au.com.bravitro.trademax.client.conditional.ClientAccount;
import au.com.bravitro.trademax.client.conditional.ClientAccountId;
import au.com.bravitro.trademax.client.conditional.ClientConditionalOrder;
import au.com.bravitro.trademax.client.conditional.ClientConditionalOrder.ConditionalOrderComparisonType;
import au.com.bravitro.trademax.client.conditional.ClientConditionalOrder.ConditionalOrderPriceTriggerType;
import au.com.bravitro.trademax.client.conditional.ClientConditionalOrder.ConditionalOrderReferencePriceType;
import au.com.bravitro.trademax.client.conditional.ClientConditionalOrder.ConditionalOrderStatusType;
import au.com.bravitro.trademax.client.conditional.ClientConditionalOrder.OffsetTypeAndValue;
import au.com.bravitro.trademax.client.conditional.ClientOrderLeg;
import au.com.bravitro.trademax.client.conditional.ConditionalOrdersData;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeProxy;
import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.Order.SideAndTransactionType;
import au.com.bravitro.trademax.client.orders.TimeValidityAndExpiryDate;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.CompactDateCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.EnumCellFactory;
import au.com.bravitro.trademax.client.support.cell.MultiLineCellWidget;
import au.com.bravitro.trademax.client.support.cell.TimeCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.converter.EnumStringConverter;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.MyTableView;
import au.com.bravitro.trademax.client.support.table.TableViewSortUtil;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.common.cell.ExchangeMarketCellFactory;
import au.com.bravitro.trademax.client.widget.conditional.cell.ClientLegsCellFactory;
import au.com.bravitro.trademax.client.widget.conditional.cell.ComparisonTypeCellFactory;
import au.com.bravitro.trademax.client.widget.conditional.cell.InstrumentIdCellFactory;
import au.com.bravitro.trademax.client.widget.conditional.cell.OffsetTypeAndValueCellFactory;
import au.com.bravitro.trademax.client.widget.conditional.cell.OrderTypeParamsCellFactory;
import au.com.bravitro.trademax.client.widget.conditional.cell.RelationshipTypeCellFactory;
import au.com.bravitro.trademax.client.widget.orders.SideAndTransactionTypeCellFactory;
import au.com.bravitro.trademax.client.widget.orders.TimeValidityAndExpiryDateCellFactory;

import com.google.inject.Inject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenuBuilder;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;
import javafx.util.StringConverter;

import javax.annotation.Nonnull;

import org.apache.shiro.SecurityUtils;

public class ConditionalOrdersView extends AbstractFXView<ConditionalOrdersPresenter> {

    /**
     * These suffixes are appended to getWidgetContextPrefix() to form user-data keys; for example,
     * SORTING_KEY becomes "orders-conditional-ColumnSort".
     */
    private static final String SORTING_KEY = "ColumnSort";
    private static final String HEADING_ORDERING_KEY = "HeadingOrderSort";
    private static final String ORDER_ORDERING_KEY = "OrderOrderSort";
    private static final String TRIGGER_ORDERING_KEY = "TriggerOrderSort";
    private static final String WIDTH_KEY = "ColumnWidth";

    /**
     * Replace, cancel, clone, show-events and show-order are also passed to asMenuItems to build
     * the table's context menu. The create button is not.
     */
    @FXML
    private Button replaceButton;
    @FXML
    private Button cancelButton;
    @FXML
    private Button cloneButton;
    @FXML
    private Button createButton;
    @FXML
    private Button showEvents;
    @FXML
    private Button showOrder;
    /**
     * Holds a leading null entry, then every status value except UNKNOWN; see
     * configureStatusChoice.
     */
    @FXML
    private ChoiceBox<ConditionalOrderStatusType> statusChoice;
    /**
     * Holds a leading null entry, shown as "B/S", followed by every side value; see
     * configureSideChoice.
     */
    @FXML
    private ChoiceBox<Order.SideType> sideChoice;
    /**
     * The checkbox's selected property is handed out directly by
     * onlyMyConditionalOrdersFlagProperty.
     */
    @FXML
    private CheckBox onlyMyConditionalOrdersCheckBox;
    /**
     * The constructor wraps this field and the two criterion fields below it in suggest boxes.
     */
    @FXML
    private TextField accountNumberCriterion;
    @FXML
    private TextField instrumentIdCriterion;
    @FXML
    private TextField adviserCodeCriterion;
    @FXML
    private TableView<ClientConditionalOrder> conditionalOrdersTable;
    /**
     * Every column below gets its value from one property of the row order and its rendering from
     * a matching cell factory, both set in configureConditionalOrdersTable.
     */
    @FXML
    private TableColumn<ClientConditionalOrder, ConditionalOrderStatusType> statusColumn;
    @FXML
    private TableColumn<ClientConditionalOrder, Date> createdTimestampColumn;
    @FXML
    private TableColumn<ClientConditionalOrder, Date> modifiedTimestampColumn;
    @FXML
    private TableColumn<ClientConditionalOrder, ExchangeMarket> triggerExchangeMarketColumn;
    /**
     * Holds the row's integer instrument id; InstrumentIdCellFactory renders it using the
     * instrument subscription manager.
     */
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
    @FXML
    private TableColumn<ClientConditionalOrder, ClientAccount> accountColumn;
    @FXML
    private TableColumn<ClientConditionalOrder, SideAndTransactionType> sideColumn;
    @FXML
    private TableColumn<ClientConditionalOrder, ExchangeMarket> exchangeMarketColumn;
    /**
     * Holds the order's full list of legs rather than a single instrument; ClientLegsCellFactory
     * renders the list.
     */
    @FXML
    private TableColumn<ClientConditionalOrder, List<ClientOrderLeg>> instrumentColumn;
    @FXML
    private TableColumn<ClientConditionalOrder, BigDecimal> unitsColumn;
    @FXML
    private TableColumn<ClientConditionalOrder, BigDecimal> priceColumn;
    @FXML
    private TableColumn<ClientConditionalOrder, ClientConditionalOrder.OrderTypeParamsAndExchangeMarket> orderTypeColumn;
    @FXML
    private TableColumn<ClientConditionalOrder, TimeValidityAndExpiryDate> timeValidityColumn;
    /**
     * Declared with String values, but its value comes from relationshipIdProperty through a raw
     * cast.
     */
    @FXML
    private TableColumn<ClientConditionalOrder, String> relationshipTypeColumn;

    /**
     * Built in the constructor over the three criterion text fields. Their searches arrive later
     * through the setXSearch methods, and their selections are exposed through the criterion
     * properties.
     */
    private final SuggestBox<AccountProxy> accountSuggestBox;
    private final SuggestBox<InstrumentSearchResultProxy> instrumentSuggestBox;
    private final SuggestBox<AdviserCodeProxy> adviserSuggestBox;

    /**
     * Displays an account's name above its account number in a two-line cell.
     *
     * @param <T> the table row type
     */
    public static class AccountCellFactory<T> implements
            Callback<TableColumn<T, ClientAccount>, TableCell<T, ClientAccount>> {

        /**
         * Returns a new cell on each call, so every cell owns its own two-line widget.
         */
        @Override
        public TableCell<T, ClientAccount> call(TableColumn<T, ClientAccount> tableColumn) {

            return new AbstractTableCell<T, ClientAccount>() {
                // Created once per cell and reused on every update; only its text is replaced.
                private final MultiLineCellWidget widget = new MultiLineCellWidget(Pos.TOP_LEFT);

                @Override
                protected void updateItemNotEmpty(@Nonnull ClientAccount account) {

                    ClientAccountId accountId = account.getAccountId();
                    String accountNumber = accountId != null ? accountId.getAccountNumber() : "";
                    String accountName = account.getAccountName();

                    widget.setFirstLineText(accountName);
                    widget.setSecondLineText(accountNumber);
                    setGraphic(widget);

                }
            };

        }

    }

    /**
     * Both start true, so replace, cancel and show-order stay disabled until a selection binds
     * them to a live binding in updateButtonState.
     */
    private final BooleanProperty buttonsDisabled = new SimpleBooleanProperty(true);
    private final BooleanProperty showOrderButtonDisabled = new SimpleBooleanProperty(true);
    private final InstrumentSubscriptionManager instrumentSubscriptionManager;
    /**
     * Kept in a field so that onStop can remove the same handler instance it added.
     */
    private EventHandler<MouseEvent> tableClickHandler;
    /**
     * Used only by the relationship column's cell factory.
     */
    private final ConditionalOrdersData conditionalOrdersData;

    @Inject
    public ConditionalOrdersView(
            InstrumentSubscriptionManager instrumentSubscriptionManager, ConditionalOrdersData conditionalOrdersData) {
        this.instrumentSubscriptionManager = instrumentSubscriptionManager;
        this.conditionalOrdersData = conditionalOrdersData;

        // Creates and binds the UI for this view, then installs it as the widget. The configure
        // calls and suggest-box builders below read the @FXML fields, so this call must come
        // first.
        initWidget(FXBinder.createAndBindUi(this));
        configureSideChoice();
        configureStatusChoice();
        // The account suggest box starts searching at 2 typed characters and uses a 700-pixel-wide
        // list. The adviser box starts at 1 character, and the instrument box keeps the builder's
        // default minimum. All three show 15 suggestions in a popup.
        accountSuggestBox = new SuggestBoxBuilder(accountNumberCriterion).minimumNumberOfCharacters(2).visibleSuggestions(15).popupSuggestionsDisplay().preferredListViewWidth(700).buildDisplay()
                .build();
        instrumentSuggestBox = new SuggestBoxBuilder(instrumentIdCriterion).visibleSuggestions(15).popupSuggestionsDisplay().buildDisplay().build();
        adviserSuggestBox = new SuggestBoxBuilder(adviserCodeCriterion).minimumNumberOfCharacters(1).visibleSuggestions(15).popupSuggestionsDisplay().buildDisplay().build();
        configureConditionalOrdersTable();
        // This runs with an empty selection, so clone and show-events start disabled. Create
        // starts enabled only with both entry permissions.
        bindOrderButtonsToSelection();
    }

    /**
     * Inserts null at index 0 to mean no side filter, then the side values. The converter labels
     * null "B/S", BUY "B", SELL "S", and any other value an empty string.
     */
    private void configureSideChoice() {
        sideChoice.getItems().add(0, null);
        sideChoice.getItems().addAll(Order.SideType.values());
        sideChoice.setConverter(new StringConverter<Order.SideType>() {
            @Override
            public String toString(Order.SideType sideType) {
                if (sideType == null) {
                    return "B/S";
                }
                switch (sideType) {
                    case BUY:
                        return "B";
                    case SELL:
                        return "S";

                    default:
                        return "";
                }
            }

            @Override
            public Order.SideType fromString(String s) {
                throw new UnsupportedOperationException();
            }
        });
    }

    /**
     * Copies the status values, drops UNKNOWN, and prepends null as the no-filter entry. For
     * example, the list comes out as null, then each remaining value in declaration order. The
     * converter is built with "All" as its argument.
     */
    private void configureStatusChoice() {
        List<ConditionalOrderStatusType> items = new ArrayList<>();
        for (ConditionalOrderStatusType conditionalOrderStatusType : ConditionalOrderStatusType.values()) {
            items.add(conditionalOrderStatusType);
        }
        items.remove(ConditionalOrderStatusType.UNKNOWN);
        statusChoice.getItems().add(0, null);
        statusChoice.getItems().addAll(items);
        statusChoice.setConverter(new EnumStringConverter("All"));
    }

    /**
     * Each handler passes the current selection straight to the presenter, or null if nothing is
     * selected. The enabling done in updateButtonState is what keeps most of these buttons from
     * firing with no selection.
     */
    public void handleReplace(ActionEvent event) {
        getPresenter().replaceConditionalOrder(getSelectedConditionalOrder());
    }

    public void handleCancel(ActionEvent event) {
        getPresenter().cancelConditionalOrder(getSelectedConditionalOrder());
    }

    public void handleClone(ActionEvent event) {
        getPresenter().cloneConditionalOrder(getSelectedConditionalOrder());
    }

    /**
     * Create is the only action that does not depend on a selected row.
     */
    public void handleCreate(ActionEvent event) {
        getPresenter().createConditionalOrder();
    }

    public void handleShowEvents(ActionEvent event) {
        getPresenter().showEvents(getSelectedConditionalOrder());
    }

    public void handleShowOrder(ActionEvent event) {
        getPresenter().showOrder(getSelectedConditionalOrder());
    }

    /**
     * Returns null when no row is selected.
     */
    private ClientConditionalOrder getSelectedConditionalOrder() {
        return conditionalOrdersTable.getSelectionModel().getSelectedItem();
    }

    /**
     * The unchecked suppression covers the raw ObservableValue cast in the relationship column.
     */
    @SuppressWarnings("unchecked")
    private void configureConditionalOrdersTable() {
        conditionalOrdersTable.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());

        // Notifies the presenter only for clicks that land in a row, passing whatever is selected
        // after the click. Selection changes made without a mouse click do not reach the presenter
        // through this handler; they only refresh the buttons.
        tableClickHandler = new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                if (MyTableView.isInARow(mouseEvent)) {
                    getPresenter().onSelectedConditionalOrderChanged(conditionalOrdersTable.getSelectionModel().getSelectedItem());
                }
            }
        };

        conditionalOrdersTable.addEventHandler(MouseEvent.MOUSE_CLICKED, tableClickHandler);

        // Each column follows the same three steps: a value factory returning the row's property,
        // a cell factory for rendering, and header alignment. Numeric columns align right and all
        // others align left.
        statusColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrder, ConditionalOrderStatusType>() {

            @Override
            protected ObservableValue<ConditionalOrderStatusType> getObservableValue(ClientConditionalOrder value) {
                return value.statusProperty();
            }
        });
        statusColumn.setCellFactory(new EnumCellFactory<ClientConditionalOrder, ConditionalOrderStatusType>());
        alignHeaderLeft(statusColumn);
        createdTimestampColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrder, Date>() {
            @Override
            protected ObservableValue<Date> getObservableValue(ClientConditionalOrder value) {
                return value.createdTimestampProperty();
            }
        });
        // The date cell factory is given a full date-time pattern and a time-only pattern. The
        // modified column below uses the same pair.
        createdTimestampColumn.setCellFactory(new CompactDateCellFactory("dd/MM/yy HH:mm", "HH:mm"));
        alignHeaderLeft(createdTimestampColumn);
        modifiedTimestampColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrder, Date>() {
            @Override
            protected ObservableValue<Date> getObservableValue(ClientConditionalOrder value) {
                return value.modifiedTimestampProperty();
            }
        });
        modifiedTimestampColumn.setCellFactory(new CompactDateCellFactory("dd/MM/yy HH:mm", "HH:mm"));
        alignHeaderLeft(modifiedTimestampColumn);
        // The trigger market column reads exchangeMarketProperty, while the order market column
        // further down reads paramsExchangeMarketProperty. Both render through
        // ExchangeMarketCellFactory.
        triggerExchangeMarketColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrder, ExchangeMarket>() {
            @Override
            protected ObservableValue<ExchangeMarket> getObservableValue(ClientConditionalOrder value) {
                return value.exchangeMarketProperty();
            }
        });
        triggerExchangeMarketColumn.setCellFactory(new ExchangeMarketCellFactory<ClientConditionalOrder>());
        alignHeaderLeft(triggerExchangeMarketColumn);
        triggerInstrumentColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrder, Integer>() {
            @Override
            protected ObservableValue<Integer> getObservableValue(ClientConditionalOrder value) {
                return value.instrumentIdProperty();
            }
        });
        triggerInstrumentColumn.setCellFactory(new InstrumentIdCellFactory<ClientConditionalOrder>(instrumentSubscriptionManager));
        alignHeaderLeft(triggerInstrumentColumn);
        priceComparisonTypeColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrder, ConditionalOrderComparisonType>() {
            @Override
            protected ObservableValue<ConditionalOrderComparisonType> getObservableValue(ClientConditionalOrder value) {
                return value.priceComparisonTypeProperty();
            }
        });
        priceComparisonTypeColumn.setCellFactory(new ComparisonTypeCellFactory<ClientConditionalOrder>());
        alignHeaderLeft(priceComparisonTypeColumn);
        priceTriggerTypeColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrder, ConditionalOrderPriceTriggerType>() {
            @Override
            protected ObservableValue<ConditionalOrderPriceTriggerType> getObservableValue(ClientConditionalOrder value) {
                return value.priceTriggerTypeProperty();
            }
        });
        priceTriggerTypeColumn.setCellFactory(new EnumCellFactory<ClientConditionalOrder, ConditionalOrderPriceTriggerType>());
        alignHeaderLeft(priceTriggerTypeColumn);
        offsetColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrder, OffsetTypeAndValue>() {
            @Override
            protected ObservableValue<OffsetTypeAndValue> getObservableValue(ClientConditionalOrder value) {
                return value.offsetTypeAndValueProperty();
            }
        });
        offsetColumn.setCellFactory(new OffsetTypeAndValueCellFactory<ClientConditionalOrder>());
        alignHeaderLeft(offsetColumn);
        referencePriceTypeColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrder, ConditionalOrderReferencePriceType>() {
            @Override
            protected ObservableValue<ConditionalOrderReferencePriceType> getObservableValue(ClientConditionalOrder value) {
                return value.referencePriceTypeProperty();
            }
        });
        referencePriceTypeColumn.setCellFactory(new EnumCellFactory<ClientConditionalOrder, ConditionalOrderReferencePriceType>());
        alignHeaderLeft(referencePriceTypeColumn);
        referencePriceColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrder, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(ClientConditionalOrder value) {
                return value.referencePriceProperty();
            }
        });
        // Prices use CURRENCY_FORMAT and volumes use UNITS_FORMAT. The same split applies to the
        // price and units columns further down.
        referencePriceColumn.setCellFactory(new BigDecimalCellFactory(Formats.CURRENCY_FORMAT));
        alignHeaderRight(referencePriceColumn);
        volumeComparisonTypeColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrder, ConditionalOrderComparisonType>() {
            @Override
            protected ObservableValue<ConditionalOrderComparisonType> getObservableValue(ClientConditionalOrder value) {
                return value.volumeComparisonTypeProperty();
            }
        });
        volumeComparisonTypeColumn.setCellFactory(new ComparisonTypeCellFactory<ClientConditionalOrder>());
        alignHeaderLeft(volumeComparisonTypeColumn);
        referenceVolumeColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrder, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(ClientConditionalOrder value) {
                return value.referenceVolumeProperty();
            }
        });
        referenceVolumeColumn.setCellFactory(new BigDecimalCellFactory(Formats.UNITS_FORMAT));
        alignHeaderRight(referenceVolumeColumn);
        triggerExpiryDateColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrder, Date>() {
            @Override
            protected ObservableValue<Date> getObservableValue(ClientConditionalOrder value) {
                return value.triggerExpiryTimestampProperty();
            }
        });
        triggerExpiryDateColumn.setCellFactory(new DateCellFactory());
        alignHeaderLeft(triggerExpiryDateColumn);
        triggerStartTimeColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrder, Date>() {
            @Override
            protected ObservableValue<Date> getObservableValue(ClientConditionalOrder value) {
                return value.triggerStartTimeProperty();
            }
        });
        // Each time column gets its own SimpleDateFormat instance with the "HH:mm" pattern.
        triggerStartTimeColumn.setCellFactory(new TimeCellFactory(new SimpleDateFormat("HH:mm")));
        alignHeaderLeft(triggerStartTimeColumn);
        triggerStopTimeColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrder, Date>() {
            @Override
            protected ObservableValue<Date> getObservableValue(ClientConditionalOrder value) {
                return value.triggerStopTimeProperty();
            }
        });
        triggerStopTimeColumn.setCellFactory(new TimeCellFactory(new SimpleDateFormat("HH:mm")));
        alignHeaderLeft(triggerStopTimeColumn);
        accountColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrder, ClientAccount>() {
            @Override
            protected ObservableValue<ClientAccount> getObservableValue(ClientConditionalOrder value) {
                return value.accountProperty();
            }
        });
        accountColumn.setCellFactory(new AccountCellFactory<ClientConditionalOrder>());
        alignHeaderLeft(accountColumn);
        sideColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrder, SideAndTransactionType>() {
            @Override
            protected ObservableValue<SideAndTransactionType> getObservableValue(ClientConditionalOrder value) {
                return value.sideAndTransactionTypeProperty();
            }
        });
        sideColumn.setCellFactory(new SideAndTransactionTypeCellFactory<ClientConditionalOrder>());
        alignHeaderLeft(sideColumn);
        exchangeMarketColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrder, ExchangeMarket>() {
            @Override
            protected ObservableValue<ExchangeMarket> getObservableValue(ClientConditionalOrder value) {
                return value.paramsExchangeMarketProperty();
            }
        });
        exchangeMarketColumn.setCellFactory(new ExchangeMarketCellFactory<ClientConditionalOrder>());
        alignHeaderLeft(exchangeMarketColumn);
        instrumentColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrder, List<ClientOrderLeg>>() {
            @Override
            protected ObservableValue<List<ClientOrderLeg>> getObservableValue(ClientConditionalOrder value) {
                return value.legsProperty();
            }
        });
        instrumentColumn.setCellFactory(new ClientLegsCellFactory<ClientConditionalOrder>(instrumentSubscriptionManager));
        alignHeaderLeft(instrumentColumn);
        unitsColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrder, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(ClientConditionalOrder value) {
                return value.unitsProperty();
            }
        });
        unitsColumn.setCellFactory(new BigDecimalCellFactory(Formats.UNITS_FORMAT));
        alignHeaderRight(unitsColumn);
        priceColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrder, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(ClientConditionalOrder value) {
                return value.priceProperty();
            }
        });
        priceColumn.setCellFactory(new BigDecimalCellFactory(Formats.CURRENCY_FORMAT));
        alignHeaderRight(priceColumn);
        orderTypeColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrder, ClientConditionalOrder.OrderTypeParamsAndExchangeMarket>() {
            @Override
            protected ObservableValue<ClientConditionalOrder.OrderTypeParamsAndExchangeMarket> getObservableValue(ClientConditionalOrder value) {
                return value.orderTypeParamsAndExchangeMarketProperty();
            }
        });
        orderTypeColumn.setCellFactory(new OrderTypeParamsCellFactory<ClientConditionalOrder>());
        alignHeaderLeft(orderTypeColumn);
        timeValidityColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrder, TimeValidityAndExpiryDate>() {
            @Override
            protected ObservableValue<TimeValidityAndExpiryDate> getObservableValue(ClientConditionalOrder value) {
                return value.timeValidityAndExpiryDateProperty();
            }
        });
        timeValidityColumn.setCellFactory(new TimeValidityAndExpiryDateCellFactory<ClientConditionalOrder>());
        alignHeaderLeft(timeValidityColumn);
        relationshipTypeColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrder, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(ClientConditionalOrder value) {
                // The relationship id property is cast raw to fit the column's String value type.
                // RelationshipTypeCellFactory, given conditionalOrdersData, renders it.
                return (ObservableValue) value.relationshipIdProperty();
            }
        });
        relationshipTypeColumn.setCellFactory(new RelationshipTypeCellFactory<ClientConditionalOrder>(conditionalOrdersData));
        alignHeaderLeft(relationshipTypeColumn);

        // Puts the five row-level action buttons into the table's right-click menu. Create is left
        // out because it needs no selection.
        conditionalOrdersTable.setContextMenu(ContextMenuBuilder.create().items(
                asMenuItems(replaceButton, cancelButton, cloneButton, showEvents, showOrder)).build());
    }

    /**
     * The presenter uses this to fill and read the rows.
     */
    public TableView<ClientConditionalOrder> getConditionalOrdersTable() {
        return conditionalOrdersTable;
    }

    public void onStart() {
    }

    /**
     * Undoes the start-up wiring. It removes the row click handler, clears the rows, and unbinds
     * the two disable properties from the bindings created in updateButtonState.
     */
    public void onStop() {
        conditionalOrdersTable.removeEventHandler(MouseEvent.MOUSE_CLICKED, tableClickHandler);
        conditionalOrdersTable.getItems().clear();
        buttonsDisabled.unbind();
        showOrderButtonDisabled.unbind();
    }

    /**
     * The replace, cancel and show-order buttons are bound once to the two BooleanProperty fields.
     * The selection listener then rebinds those fields to bindings on each newly selected order.
     * The final call sets the initial state.
     */
    private void bindOrderButtonsToSelection() {
        replaceButton.disableProperty().bind(buttonsDisabled);
        cancelButton.disableProperty().bind(buttonsDisabled);
        showOrder.disableProperty().bind(showOrderButtonDisabled);
        conditionalOrdersTable.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<ClientConditionalOrder>() {
            @Override
            public void changed(ObservableValue<? extends ClientConditionalOrder> observableValue, ClientConditionalOrder oldValue, ClientConditionalOrder newValue) {
                updateButtonState();

            }
        });
        updateButtonState();
    }

    /**
     * Recomputes button enabling from the current selection and the subject's permissions. It runs
     * at construction and on every selection change.
     */
    private void updateButtonState() {

        // Order entry counts as permitted only when the subject holds both
        // TRADE_ACCESS_ORDER_ENTRY and TRADE_ACCESS_CONDITIONAL_ORDER_ENTRY.
        boolean orderEntryPermitted = SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_ACCESS_ORDER_ENTRY)
                && SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_ACCESS_CONDITIONAL_ORDER_ENTRY);

        ClientConditionalOrder selectedItem = conditionalOrdersTable.getSelectionModel().getSelectedItem();
        // Clone needs both a selection and permission, show-events needs only a selection, and
        // create needs only permission.
        cloneButton.setDisable(selectedItem == null || !orderEntryPermitted);
        showEvents.setDisable(selectedItem == null);
        createButton.setDisable(!orderEntryPermitted);

        // The old bindings must be unbound before new ones are attached, because binding an
        // already bound property replaces the old binding.
        buttonsDisabled.unbind();
        showOrderButtonDisabled.unbind();

        if (selectedItem != null) {
            // Replace and cancel now track the selected order's status live, and show-order tracks
            // its order id. A status change on the selected row therefore updates the buttons
            // without a new selection.
            buttonsDisabled.bind(new ButtonDisabledBinding(selectedItem));
            showOrderButtonDisabled.bind(new ShowOrderButtonDisabledBinding(selectedItem));
        }
    }

    /**
     * This prefix namespaces all of this view's keys in the widget context.
     */
    public String getWidgetContextPrefix() {
        return "orders-conditional-";
    }

    /**
     * Reads five saved specs and applies each one only if it is present, in this order: top-level
     * column arrangement, arrangement inside column 0 and column 1, sort, and widths. For example,
     * the top-level arrangement is read from "orders-conditional-HeadingOrderSort".
     */
    public void initWidgetContext(WidgetContext widgetContext) {
        final String contextPrefix = getWidgetContextPrefix();
        final String sortSpec = widgetContext.getUserData(contextPrefix + SORTING_KEY);

        final String headingArrangementSpec = widgetContext.getUserData(contextPrefix + HEADING_ORDERING_KEY);
        final String orderArrangementSpec = widgetContext.getUserData(contextPrefix + ORDER_ORDERING_KEY);
        final String triggerArrangementSpec = widgetContext.getUserData(contextPrefix + TRIGGER_ORDERING_KEY);

        final String widthSpec = widgetContext.getUserData(contextPrefix + WIDTH_KEY);

        if (headingArrangementSpec != null) {
            TableViewSortUtil.setOrderSpec(conditionalOrdersTable, headingArrangementSpec);
        }

        if (orderArrangementSpec != null) {
            // Column 0 and column 1 are treated as the order and trigger groups, so each one's
            // inner column arrangement is restored separately.
            TableColumn<ClientConditionalOrder, ?> orderColumn = conditionalOrdersTable.getColumns().get(0);
            TableViewSortUtil.setOrderSpec(orderColumn, orderArrangementSpec);
        }

        if (triggerArrangementSpec != null) {
            TableColumn<ClientConditionalOrder, ?> triggerColumn = conditionalOrdersTable.getColumns().get(1);
            TableViewSortUtil.setOrderSpec(triggerColumn, triggerArrangementSpec);
        }

        if (sortSpec != null) {
            TableViewSortUtil.setSortSpec(conditionalOrdersTable, sortSpec);
        }

        if (widthSpec != null) {
            TableViewSortUtil.setWidthSpec(conditionalOrdersTable, widthSpec);
        }
    }

    /**
     * Mirrors initWidgetContext by writing all five specs under the same keys. It calls
     * getColumns().get(1), so the table must have at least two top-level columns, or an
     * IndexOutOfBoundsException is thrown.
     */
    public void widgetContextWillSave(WidgetContext widgetContext) {
        final String sortSpec = TableViewSortUtil.getSortSpec(conditionalOrdersTable);

        final String headingArrangementSpec = TableViewSortUtil.getOrderSpec(conditionalOrdersTable);
        TableColumn<ClientConditionalOrder, ?> orderColumn = conditionalOrdersTable.getColumns().get(0);
        final String orderArrangementSpec = TableViewSortUtil.getOrderSpec(orderColumn);
        TableColumn<ClientConditionalOrder, ?> triggerColumn = conditionalOrdersTable.getColumns().get(1);
        final String triggerArrangementSpec = TableViewSortUtil.getOrderSpec(triggerColumn);

        final String widthSpec = TableViewSortUtil.getWidthSpec(conditionalOrdersTable);

        final String contextPrefix = getWidgetContextPrefix();
        widgetContext.setUserData(contextPrefix + SORTING_KEY, sortSpec);

        widgetContext.setUserData(contextPrefix + HEADING_ORDERING_KEY, headingArrangementSpec);
        widgetContext.setUserData(contextPrefix + ORDER_ORDERING_KEY, orderArrangementSpec);
        widgetContext.setUserData(contextPrefix + TRIGGER_ORDERING_KEY, triggerArrangementSpec);

        widgetContext.setUserData(contextPrefix + WIDTH_KEY, widthSpec);
    }

    /**
     * Evaluates to true, meaning disabled, unless the order's status is ACTIVE, INACTIVE or
     * DISABLED. A null status also disables the button. For example, status ACTIVE gives false, so
     * replace and cancel are enabled.
     */
    private static class ButtonDisabledBinding extends BooleanBinding {

        private final ClientConditionalOrder conditionalOrder;

        public ButtonDisabledBinding(ClientConditionalOrder conditionalOrder) {
            this.conditionalOrder = conditionalOrder;
            // Listening to the status property invalidates this binding whenever the status
            // changes, so computeValue runs again on the next read.
            bind(conditionalOrder.statusProperty());
        }

        @Override
        public void dispose() {
            // Stops listening to the order's status so that the order holds no reference to this
            // binding.
            unbind(conditionalOrder.statusProperty());
            super.dispose();
        }

        @Override
        protected boolean computeValue() {
            ClientConditionalOrder.ConditionalOrderStatusType status = conditionalOrder.statusProperty().getValue();
            return status != ClientConditionalOrder.ConditionalOrderStatusType.ACTIVE &&
                    status != ClientConditionalOrder.ConditionalOrderStatusType.INACTIVE &&
                    status != ClientConditionalOrder.ConditionalOrderStatusType.DISABLED;
        }
    }

    /**
     * Evaluates to true, meaning disabled, while the order has no order id. It turns false as soon
     * as orderIdProperty receives a non-null value.
     */
    private static class ShowOrderButtonDisabledBinding extends BooleanBinding {

        private final ClientConditionalOrder conditionalOrder;

        public ShowOrderButtonDisabledBinding(ClientConditionalOrder conditionalOrder) {
            this.conditionalOrder = conditionalOrder;
            bind(conditionalOrder.orderIdProperty());
        }

        @Override
        public void dispose() {
            // Removes the listener on the order id, mirroring the bind in the constructor.
            unbind(conditionalOrder.orderIdProperty());
            super.dispose();
        }

        @Override
        protected boolean computeValue() {
            if (conditionalOrder.getOrderId() == null) return true;
            return false;
        }
    }

    /**
     * Forces a re-sort by clearing the sort order and putting back only its first column. Any
     * secondary sort columns are dropped, so a sort on two columns becomes a sort on the primary
     * column alone. Nothing happens if no sort is active.
     */
    public void reSortConditionalOrdersTable() {
        // keep it to revert back its old state
        final ObservableList<TableColumn<ClientConditionalOrder, ?>> sortOrderList = conditionalOrdersTable.getSortOrder();
        if (sortOrderList.size() > 0) {
            final TableView.TableViewSelectionModel<ClientConditionalOrder> selectionModel = conditionalOrdersTable.getSelectionModel();
            // remember selection
            final ClientConditionalOrder selectedItem = selectionModel.getSelectedItem();
            final TableColumn<ClientConditionalOrder, ?> sortOrder = sortOrderList.get(0);
            sortOrderList.clear();
            // re-adding the primary sort column forces the table to sort again
            if (sortOrder != null) {
                sortOrderList.add(sortOrder);
                // Marks the primary column sortable again after it is put back.
                sortOrder.setSortable(true);
            }
            if (selectedItem != null) {
                // Clearing and then reselecting restores the row after sorting. The selection
                // listener fires, and updateButtonState runs again.
                selectionModel.clearSelection();
                selectionModel.select(selectedItem);
            }
        }
    }

    /**
     * A null value means the leading no-filter entry, shown as "B/S", is chosen.
     */
    public ReadOnlyProperty<Order.SideType> sideProperty() {
        return sideChoice.getSelectionModel().selectedItemProperty();
    }

    /**
     * A null value means the leading no-filter entry is chosen; UNKNOWN can never be selected
     * because it is not in the list.
     */
    public ReadOnlyProperty<ConditionalOrderStatusType> statusProperty() {
        return statusChoice.getSelectionModel().selectedItemProperty();
    }

    /**
     * Each suggest box is given a single-element list holding exactly one search category.
     */
    public void setAccountSearch(SuggestBoxSearchCategory<AccountProxy> accountSearch) {
        this.accountSuggestBox.setSearches(Arrays.asList(accountSearch));
    }

    public void setInstrumentSearch(SuggestBoxSearchCategory<InstrumentSearchResultProxy> instrumentSearch) {
        this.instrumentSuggestBox.setSearches(Arrays.asList(instrumentSearch));
    }

    public void setAdviserSearch(SuggestBoxSearchCategory<AdviserCodeProxy> adviserSearch) {
        this.adviserSuggestBox.setSearches(Arrays.asList(adviserSearch));
    }

    /**
     * Read-only, so the presenter can observe the chosen account but not set it. The adviser
     * property below is returned as a writable ObjectProperty.
     */
    public ReadOnlyObjectProperty<AccountProxy> accountFilterProperty() {
        return accountSuggestBox.selectedObjectProperty();
    }

    public ReadOnlyObjectProperty<InstrumentSearchResultProxy> instrumentCriterionProperty() {
        return instrumentSuggestBox.selectedObjectProperty();
    }

    /**
     * Returns the checkbox's own selected property, so both the presenter and the user can change
     * it.
     */
    public BooleanProperty onlyMyConditionalOrdersFlagProperty() {
        return onlyMyConditionalOrdersCheckBox.selectedProperty();
    }

    public ObjectProperty<AdviserCodeProxy> adviserCriterionProperty() {
        return adviserSuggestBox.selectedObjectProperty();
    }
}
