/*
 * Shows a table of broker orders with search inputs above it and a right-click menu on each row.
 * The constructor binds the FXML fields, formats the date inputs, fills and labels the combo
 * boxes, wires every column to one property of the row's BrokerOrderProxy, installs the row menu,
 * and finally hands the finished table to the column order manager. Work beyond display goes to
 * the presenter from getPresenter(): the search in findOrders and the four menu actions, each
 * receiving the order shown in the clicked row.
 */
package au.com.bravitro.trademax.client.widget.broker.orders;

import au.com.bravitro.trademax.client.TableColumnOrderManager;
import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerExchangeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerOrderProxy;
import au.com.bravitro.trademax.client.domain.types.BuySellTypeProxy;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.support.ComboBoxStringConverter;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.BuySellCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.IntegerCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.IntegerCellValueFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.widget.broker.BrokerWidgetTableConfig;
import au.com.bravitro.trademax.client.widget.common.util.UpperCaseChangeListener;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;

import javafx.beans.value.ObservableIntegerValue;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.util.Callback;

import javax.annotation.Nonnull;

import org.apache.shiro.SecurityUtils;

public class BrokerOrdersView extends AbstractFXView<BrokerOrdersPresenter> {

    /**
     * The table the constructor's last step registers with the column order manager; its row
     * factory supplies the context menus.
     */
    @FXML
    TableView<BrokerOrderProxy> ordersTableView;

    @FXML
    TableColumn<BrokerOrderProxy, Integer> orderNumberColumn;

    @FXML
    TableColumn<BrokerOrderProxy, Date> orderDateColumn;

    @FXML
    TableColumn<BrokerOrderProxy, String> orderTimeColumn;

    @FXML
    TableColumn<BrokerOrderProxy, String> orderSecurityColumn;
    
    /**
     * Private, unlike the other columns, so only this class can reach it.
     */
    @FXML
    private TableColumn<BrokerOrderProxy, String> orderExchangeCodeColumn;    

    @FXML
    TableColumn<BrokerOrderProxy, String> orderBuySellColumn;

    @FXML
    TableColumn<BrokerOrderProxy, String> orderTakerColumn;

    @FXML
    TableColumn<BrokerOrderProxy, Integer> orderOriginalUnitsColumn;

    @FXML
    TableColumn<BrokerOrderProxy, Integer> orderOpenUnitsColumn;

    @FXML
    TableColumn<BrokerOrderProxy, BigDecimal> orderConsiderationColumn;

    @FXML
    TableColumn<BrokerOrderProxy, BigDecimal> orderLimitColumn;

    @FXML
    TableColumn<BrokerOrderProxy, String> orderStatusColumn;

    @FXML
    TableColumn<BrokerOrderProxy, BigDecimal> orderBrokerageColumn;

    @FXML
    TableColumn<BrokerOrderProxy, String> orderFORConditionColumn;

    @FXML
    TableColumn<BrokerOrderProxy, String> orderSettleTypeColumn;

    @FXML
    TableColumn<BrokerOrderProxy, String> orderFinSettleTypeColumn;

    @FXML
    TableColumn<BrokerOrderProxy, String> orderOperationInstructionsColumn;

    @FXML
    TableColumn<BrokerOrderProxy, String> orderAdviceGivenColumn;

    @FXML
    TableColumn<BrokerOrderProxy, String> orderBasisOfRecommendColumn;

    @FXML
    TableColumn<BrokerOrderProxy, String> orderShortSellColumn;

    @FXML
    TableColumn<BrokerOrderProxy, String> orderShortSellTypeColumn;

    @FXML
    TableColumn<BrokerOrderProxy, String> orderBuyBackRefColumn;

    /**
     * Search inputs; this class only formats and fills them, and findOrders passes none of their
     * values to the presenter itself.
     */
    @FXML
    TextField accountNumber;

    @FXML
    TextField accountName;

    @FXML
    DateTextField fromDate;

    @FXML
    DateTextField toDate;

    @FXML
    TextField adviser;

    /**
     * Filled with every BuySellTypeProxy constant, and the first is selected at startup.
     */
    @FXML
    ComboBox<BuySellTypeProxy> buySellType;

    /**
     * Only its display converter is set here, not its items; a null value is shown as "ALL".
     */
    @FXML
    ComboBox<BrokerCodeProxy> orderStatusType;

    /**
     * As with the status box, only the converter is set here, and a null value or a null code
     * shows "ALL".
     */
    @FXML
    ComboBox<BrokerExchangeProxy> exchangeType;

    @FXML
    TextField securityCode;

    @FXML
    Button findOrdersButton;
    
    /**
     * Guice supplies the manager through the named binding, which selects the broker variant.
     */
    @Inject
    public BrokerOrdersView(@Named("BrokerTableColumnOrderManager") TableColumnOrderManager brokerTableColumnOrderManager) {
        // Must run first, because every later step dereferences the injected FXML fields.
        initWidget(FXBinder.createAndBindUi(this));

        // Both ends of the date range use the same day-month-year format.
        fromDate.setDateFormat(Formats.DD_MM_YYYY);
        toDate.setDateFormat(Formats.DD_MM_YYYY);

        initChoiceBoxes();
        initTableView();
        initContextMenu();
        
        // Runs after the table is fully configured, so the manager receives complete columns; the
        // key identifies this table's stored column order.
        brokerTableColumnOrderManager.orderColumnsAndRegister(BrokerWidgetTableConfig.BROKER_ORDERS_ORDERS_TABLE_ORDERING_KEY.getValue(), ordersTableView);
    }

    /**
     * Maps each column to one observable property of the row's order, then installs cell factories
     * for the columns that need special formatting. Integer columns use IntegerCellValueFactory
     * because their properties are ObservableIntegerValue rather than ObservableValue<Integer>.
     */
    private void initTableView() {

        ordersTableView.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());

        orderNumberColumn.setCellValueFactory(new IntegerCellValueFactory<BrokerOrderProxy>() {
            @Override
            protected ObservableIntegerValue getObservableValue(BrokerOrderProxy value) {
                return value.orderNoProperty();
            }
        });

        orderDateColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderProxy, Date>() {
            @Override
            protected ObservableValue<Date> getObservableValue(BrokerOrderProxy value) {
                return value.orderDateProperty();
            }
        });

        orderTimeColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerOrderProxy value) {
                return value.orderTimeProperty();
            }
        });

        orderSecurityColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerOrderProxy value) {
                return value.secCodeProperty();
            }
        });

        orderExchangeCodeColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerOrderProxy value) {
                return value.exchCodeProperty();
            }
        });
        // The column holds the description text, which BuySellCellFactory below renders.
        orderBuySellColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerOrderProxy value) {
                return value.buySellDescrProperty();
            }
        });

        orderTakerColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerOrderProxy value) {
                return value.orderTakerProperty();
            }
        });


        // Original units come from unitsProperty, and open units from openUnitsProperty in the
        // next column.
        orderOriginalUnitsColumn.setCellValueFactory(new IntegerCellValueFactory<BrokerOrderProxy>() {

            @Override
            protected ObservableIntegerValue getObservableValue(BrokerOrderProxy value) {
                return value.unitsProperty();
            }
        });

        orderOpenUnitsColumn.setCellValueFactory(new IntegerCellValueFactory<BrokerOrderProxy>() {

            @Override
            protected ObservableIntegerValue getObservableValue(BrokerOrderProxy value) {
                return value.openUnitsProperty();
            }
        });

        orderLimitColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(BrokerOrderProxy value) {
                return value.limitPriceProperty();
            }
        });

        orderConsiderationColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(BrokerOrderProxy value) {
                return value.considerationProperty();
            }
        });

        orderBrokerageColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(BrokerOrderProxy value) {
                return value.brokerageProperty();
            }
        });

        orderStatusColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerOrderProxy value) {
                return value.orderStatusDescrProperty();
            }
        });

        // The FOR condition column reads forGuaranteedProperty.
        orderFORConditionColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerOrderProxy value) {
                return value.forGuaranteedProperty();
            }
        });

        orderSettleTypeColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerOrderProxy value) {
                return value.settlementTypeProperty();
            }
        });

        orderAdviceGivenColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerOrderProxy value) {
                return value.adviceGivenDescrProperty();
            }
        });

        // The basis-of-recommendation column reads basisOfAdviceProperty.
        orderBasisOfRecommendColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerOrderProxy value) {
                return value.basisOfAdviceProperty();
            }
        });

        orderShortSellColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerOrderProxy value) {
                return value.shortSellFlagProperty();
            }
        });

        orderShortSellTypeColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerOrderProxy value) {
                return value.shortSellTypeProperty();
            }
        });

        orderFinSettleTypeColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerOrderProxy value) {
                return value.finSettTypeProperty();
            }
        });

        orderBuyBackRefColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerOrderProxy value) {
                return value.buybackOrderRefNoProperty();
            }
        });

        // The operation instructions column reads operatorInstructionsProperty.
        orderOperationInstructionsColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerOrderProxy value) {
                return value.operatorInstructionsProperty();
            }
        });


        // Columns left without a cell factory keep JavaFX's default cell, which shows the value's
        // toString.
        orderDateColumn.setCellFactory(new DateCellFactory());
        orderBuySellColumn.setCellFactory(new BuySellCellFactory());
        orderOriginalUnitsColumn.setCellFactory(new IntegerCellFactory());
        orderOpenUnitsColumn.setCellFactory(new IntegerCellFactory());

        // JavaFX calls this once per cell it creates, so each limit cell gets its own NumberFormat
        // and can change that format's settings without affecting other cells.
        orderLimitColumn.setCellFactory(new Callback<TableColumn<BrokerOrderProxy, BigDecimal>, TableCell<BrokerOrderProxy, BigDecimal>>() {

            @Override
            public TableCell<BrokerOrderProxy, BigDecimal> call(TableColumn<BrokerOrderProxy, BigDecimal> tableColumn) {
                // Currency format for the default locale, mutated on each update below.
                final NumberFormat currencyFormat = DecimalFormat.getCurrencyInstance();

                return new AbstractTableCell<BrokerOrderProxy, BigDecimal>() {
                    {
                        // Instance initialiser: each limit cell is right-aligned from creation.
                        setAlignment(Pos.CENTER_RIGHT);
                    }

                    @Override
                    protected void updateItemNotEmpty(@Nonnull BigDecimal quantity) {
                        // The comparison is strict, so a limit of exactly 1 takes the two-digit
                        // branch.
                        if (quantity.compareTo(BigDecimal.ONE) < 0) {
                            currencyFormat.setMinimumFractionDigits(4);
                        } else {
                            currencyFormat.setMinimumFractionDigits(2);
                        }
                        setText(currencyFormat.format(quantity));
                    }
                };
            }
        });

        // Each column gets its own currency format instance for the default locale.
        orderBrokerageColumn.setCellFactory(new BigDecimalCellFactory(NumberFormat.getCurrencyInstance()));
        orderConsiderationColumn.setCellFactory(new BigDecimalCellFactory(NumberFormat.getCurrencyInstance()));

        // The listener is given the same text property it observes, so it can write the changed
        // text back into the field.
        securityCode.textProperty().addListener(new UpperCaseChangeListener(securityCode.textProperty()));

        // Marks the table editable; a given cell can edit only if its cell factory supports
        // editing.
        ordersTableView.setEditable(true);
    }

    /**
     * Sets the combo boxes' contents and how their values are shown as text.
     */
    private void initChoiceBoxes() {
        // setAll replaces any existing items with the constants in declaration order, which
        // decides which one selectFirst picks below.
        buySellType.getItems().setAll(BuySellTypeProxy.values());
        orderStatusType.setConverter(new ComboBoxStringConverter<BrokerCodeProxy>() {
            @Override
            public String toString(BrokerCodeProxy brokerCodeProxy) {
                // A null value, such as an empty selection, is labelled "ALL".
                if (brokerCodeProxy == null) {
                    return "ALL";
                } else {
                    // The match ignores case, so "CLOSED" or "closed" displays as "Complete"; any
                    // other description, such as "Open", is shown unchanged.
                    if ("Closed".equalsIgnoreCase(brokerCodeProxy.descriptionProperty().get())) {
                        return "Complete";
                    }
                    return brokerCodeProxy.descriptionProperty().get();
                }
            }
        });
        exchangeType.setConverter(new ComboBoxStringConverter<BrokerExchangeProxy>() {
            @Override
            public String toString(BrokerExchangeProxy exchange) {
                // Checking the code as well as the exchange avoids returning null for an exchange
                // that has no code.
                if (exchange == null || exchange.codeProperty().get() == null) {
                    return "ALL";
                } else {
                    return exchange.codeProperty().get();
                }
            }
        });
        // Runs after the items are set; on an empty list it would select nothing.
        buySellType.getSelectionModel().selectFirst();
    }

    /**
     * Calls the presenter with a null argument; this method reads none of the search fields.
     */
    public void findOrders() {
        getPresenter().findOrders(null);
    }

    /**
     * Each table row gets its own context menu, and JavaFX reuses a row for different orders as
     * the user scrolls.
     */
    private void initContextMenu() {
        ordersTableView.setRowFactory(new Callback<TableView<BrokerOrderProxy>, TableRow<BrokerOrderProxy>>() {
            @Override
            public TableRow<BrokerOrderProxy> call(TableView<BrokerOrderProxy> tableView) {
                return new TableRow<BrokerOrderProxy>() {

                    // The menu and its items are built once per row and reused on every update,
                    // not rebuilt for each order.
                    final MenuItem history = new MenuItem("History");
                    final MenuItem bookingDetails = new MenuItem("Booking Details");
                    final MenuItem contract = new MenuItem("Contract");
                    final MenuItem amend = new MenuItem("Amend");
                    final ContextMenu contextMenu = new ContextMenu(history, bookingDetails, contract, amend);

                    @Override
                    protected void updateItem(final BrokerOrderProxy order, boolean empty) {
                        // The superclass call must come first so the row's item and empty state
                        // are current before the menu is decided.
                        super.updateItem(order, empty);
                        // Empty rows, such as the blank space below the last order, get no menu,
                        // so right-clicking there shows nothing.
                        if (empty || order == null) {
                            setContextMenu(null);
                        } else {
                            // Handlers are reassigned on every update because a reused row shows a
                            // different order; each handler captures the order being shown now.
                            history.setOnAction(new EventHandler<ActionEvent>(){
                                @Override
                                public void handle(ActionEvent actionEvent) {
                                    getPresenter().showOrderHistory(order);
                                }
                            });

                            bookingDetails.setOnAction(new EventHandler<ActionEvent>(){
                                @Override
                                public void handle(ActionEvent actionEvent) {
                                    getPresenter().showBookingDetails(order);
                                }
                            });

                            contract.setOnAction(new EventHandler<ActionEvent>(){
                                @Override
                                public void handle(ActionEvent actionEvent) {
                                    getPresenter().showContractDetails(order);
                                }
                            });

                            amend.setOnAction(new EventHandler<ActionEvent>(){
                                @Override
                                public void handle(ActionEvent actionEvent) {
                                    getPresenter().amendOrder(order);
                                }
                            });

                            // Checked on every update against the current Shiro subject, so the
                            // Amend item follows the logged-in user's permission.
                            amend.setDisable(!SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_EDIT_AMEND_ORDER));

                            // This can only disable the item, so it must come after the permission
                            // line or that line would overwrite it. Permitted and open gives
                            // enabled; permitted but closed, or open but not permitted, gives
                            // disabled.
                            if (order.closedForAmendProperty().get())
                                amend.setDisable(true);

                            // Attached only after the handlers and the Amend state have been set
                            // for this order.
                            setContextMenu(contextMenu);
                        }
                    }
                };
            }
        });
    }

}
