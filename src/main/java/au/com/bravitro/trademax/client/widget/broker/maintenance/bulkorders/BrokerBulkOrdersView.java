/*
 * Builds a form for entering broker orders one at a time and a table that collects them into a
 * batch that is sent together. Listeners keep related inputs consistent. Once an account, side,
 * exchange and security are all chosen outside edit mode, the view asks the presenter for
 * defaults, and setOrder keeps a default order as currentRow and fills in fields the user has not
 * touched, as tracked by the dirty flags. onAddOrder copies the form into currentRow's order and,
 * if the presenter's documents check succeeds, appends the row or finishes an edit. Current times
 * are read through the time provider aspect.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.bulkorders;

import au.com.bravitro.trademax.client.TableColumnOrderManager;
import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAdviserCodeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerExchangeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerOrderNewProxy;
import au.com.bravitro.trademax.client.domain.broker.SecurityCodeInfoProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadBrokerageScaleProxy;
import au.com.bravitro.trademax.client.domain.types.BuySellTypeProxy;
import au.com.bravitro.trademax.client.search.BrokerAccountSuggestBoxSearch;
import au.com.bravitro.trademax.client.search.BrokerAdviserCodeSuggestBoxSearch;
import au.com.bravitro.trademax.client.search.SecurityCodeSuggestBoxSearch;
import au.com.bravitro.trademax.client.support.ComboBoxStringConverter;
import au.com.bravitro.trademax.client.support.ComboBoxYesNoConverter;
import au.com.bravitro.trademax.client.support.StyleClassUtils;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.ColoredCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.widget.broker.BrokerWidgetTableConfig;

import com.dionglobal.trademax.common.util.EnumUtil;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;
import javafx.util.StringConverter;

import javax.annotation.Nonnull;

import org.apache.shiro.util.StringUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class BrokerBulkOrdersView extends AbstractFXView<BrokerBulkOrdersPresenter> {
    /**
     * Style class that the units and limit price listeners put on a field that does not parse;
     * onAddOrder refuses to add while either field has it.
     */
    public static final String VALIDATION_ERROR_STYLE = "validation-error";
    /**
     * Style classes that colour the security code field and the table rows by buy or sell side.
     */
    private static final String BUY_BULK_ORDER = "buyBulkOrder";
    private static final String SELL_BULK_ORDER = "sellBulkOrder";

    @FXML Button submitOrderButton;
    @FXML Button clearOrderButton;
    @FXML Button sendOrdersButton;
    @FXML Button editRowButton;
    @FXML Button removeRowButton;

    @FXML TextField accountNumberTextField;
    @FXML ComboBox<BuySellTypeProxy> buySellTypeComboBox;
    @FXML ComboBox<BrokerExchangeProxy> exchangeTypeComboBox;
    @FXML TextField securityCodeTextField;
    @FXML TextField unitsTextField;
    @FXML ComboBox<BulkOrderPriceType> priceTypeComboBox;
    @FXML TextField limitPriceTextField;
    @FXML ComboBox<OrderPadBrokerageScaleProxy> brokerageTypeComboBox;
    @FXML TextField flatFeeTextField;
    @FXML TextField srnTextField;
    @FXML ComboBox<String> orderGiverComboBox;
    @FXML TextField orderTakerTextField;
    @FXML TextField xrefNumberTextField;
    @FXML TextField boqTextField;
    @FXML DateTextField orderDateTextField;
    @FXML DateTextField expiryDateTextField;
    @FXML ComboBox<OptionHoldingType> optionHoldingTypeComboBox;
    @FXML TextField clientOrderNumberTextField;
    @FXML TextField commentsTextField;
    @FXML TextField tmcRefTextField;
    @FXML ComboBox<Boolean> shortSellAllowedComboBox;
    @FXML ComboBox<BrokerCodeProxy> shortSellTypeComboBox;
    @FXML TextField backOfficeOrderRefTextField;

    @FXML TableView<BulkOrderRow> bulkOrderTableView;
    @FXML TableColumn<BulkOrderRow, BigDecimal> accountNumberColumn;
    @FXML TableColumn<BulkOrderRow, String> buySellTypeColumn;
    @FXML TableColumn<BulkOrderRow, String> securityCodeColumn;
    @FXML TableColumn<BulkOrderRow, BigDecimal> unitsColumn;
    @FXML TableColumn<BulkOrderRow, BigDecimal> priceTypeColumn;
    @FXML TableColumn<BulkOrderRow, BigDecimal> limitPriceColumn;
    @FXML TableColumn<BulkOrderRow, String> brokerageTypeColumn;
    @FXML TableColumn<BulkOrderRow, BigDecimal> flatFeeColumn;
    @FXML TableColumn<BulkOrderRow, String> srnColumn;
    @FXML TableColumn<BulkOrderRow, String> orderGiverColumn;
    @FXML TableColumn<BulkOrderRow, String> orderTakerColumn;
    @FXML TableColumn<BulkOrderRow, String> orderReferenceNumberColumn;
    @FXML TableColumn<BulkOrderRow, String> orderTimeColumn;
    @FXML TableColumn<BulkOrderRow, String> expiryDateColumn;
    @FXML TableColumn<BulkOrderRow, String> optionHoldingTypeColumn;
    @FXML TableColumn<BulkOrderRow, String> clientOrderNumberColumn;
    @FXML TableColumn<BulkOrderRow, String> commentsColumn;
    @FXML TableColumn<BulkOrderRow, String> tmcReferenceNumberColumn;
    @FXML TableColumn<BulkOrderRow, String> shortSellAllowedColumn;
    @FXML TableColumn<BulkOrderRow, String> shortSellTypeColumn;
    @FXML TableColumn<BulkOrderRow, String> backOfficeOrderReferenceNumberColumn;
    @FXML TableColumn<BulkOrderRow, String> errorMessageColumn;
    @FXML TableColumn<BulkOrderRow, String> gstTypeColumn;

    /**
     * Row whose order is being filled in: set by setOrder or editOrder and cleared after an add,
     * clear, send or removal of the edited row. While it is null, onAddOrder does nothing.
     */
    private BulkOrderRow currentRow;
    private SuggestBox<AccountProxy> accountSuggestBox;
    private SuggestBox<SecurityCodeInfoProxy> securityCodeSuggestBox;
    /**
     * Package-private, unlike the other suggest boxes.
     */
    SuggestBox<BrokerAdviserCodeProxy> orderTakerSuggestBox;

    /**
     * True while an existing table row is loaded into the form. It relabels the submit and clear
     * buttons and stops the input listeners from requesting defaults, so loading a row does not
     * replace its values.
     */
    private BooleanProperty isEditMode;
    /**
     * Set by invalidation listeners on each change to the matching input, including programmatic
     * ones, so code that fills these fields resets the flags afterwards. While a flag is set,
     * setOrder leaves that field alone.
     */
    private boolean unitsDirty = false;
    private boolean limitPriceDirty = false;
    private boolean priceTypeDirty = false;

    // join points for the time provider aspect, which applies the server time offset
    private static JoinPoint.StaticPart resetCalendarJoinPoint;
    /**
     * Join point for the order date fallback in editOrder.
     */
    private static JoinPoint.StaticPart orderDateJoinPoint;
    /**
     * Join point for the expiry date fallback in editOrder.
     */
    private static JoinPoint.StaticPart expiryCalendarJoinPoint;

    static {
        // Join points are built once per class, before any view is created, because resetInputs
        // needs them during construction.
        initJoinPoints();
    }

    @Inject
    public BrokerBulkOrdersView(@Named("BrokerTableColumnOrderManager") TableColumnOrderManager brokerTableColumnOrderManager) {
        isEditMode = new SimpleBooleanProperty(false);
        isEditMode.addListener(new ChangeListener<Boolean>() {
            @Override public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    submitOrderButton.setText("Save");
                    clearOrderButton.setText("Cancel");
                } else {
                    submitOrderButton.setText("Add Order");
                    clearOrderButton.setText("Clear");
                }
            }
        });
        initWidget(FXBinder.createAndBindUi(this));
        initInputs();
        initTable();
        sendOrdersButton.disableProperty().bind(Bindings.isEmpty(bulkOrderTableView.getItems()));
        removeRowButton.disableProperty().bind(Bindings.isNull(bulkOrderTableView.getSelectionModel().selectedItemProperty()));
        editRowButton.disableProperty().bind(Bindings.isNull(bulkOrderTableView.getSelectionModel().selectedItemProperty()));

        brokerTableColumnOrderManager.orderColumnsAndRegister(BrokerWidgetTableConfig.BROKER_BULK_ORDER_BULK_ORDER_TABLE_ORDERING_KEY.getValue(), bulkOrderTableView);
    }

    /**
     * Creates the three suggest boxes and wires listeners that link related inputs, then resets
     * the form. resetInputs must run last, because it relies on the suggest boxes and the
     * dirty-flag listeners created here.
     */
    private void initInputs() {
        accountSuggestBox = new SuggestBoxBuilder(accountNumberTextField)
                .visibleSuggestions(15)
                .popupSuggestionsDisplay()
                .preferredListViewWidth(700)
                .buildDisplay()
                .build();
        // This listener also fires when editOrder selects the row's account. In that case edit
        // mode is already set, so no defaults are requested.
        accountSuggestBox.selectedObjectProperty().addListener(new ChangeListener<AccountProxy>() {
            @Override public void changed(ObservableValue<? extends AccountProxy> observableValue, AccountProxy oldValue, AccountProxy newValue) {
                getPresenter().setInputsForAccount(newValue, null);
                // if the account was selected from a edit table row, don't bother looking for defaults
                if (!isEditMode.get()) {
                    findDefaults();
                }
            }
        });

        orderTakerSuggestBox = new SuggestBoxBuilder(orderTakerTextField)
                .visibleSuggestions(15)
                .minimumNumberOfCharacters(1)
                .popupSuggestionsDisplay()
                .buildDisplay()
                .build();

        securityCodeSuggestBox = new SuggestBoxBuilder(securityCodeTextField)
                .visibleSuggestions(10)
                .popupSuggestionsDisplay()
                .preferredListViewWidth(300)
                .buildDisplay()
                .build();
        // Requests defaults and then enables or disables the option holding choice for the chosen
        // security.
        securityCodeSuggestBox.selectedObjectProperty().addListener(new ChangeListener<SecurityCodeInfoProxy>() {
            @Override public void changed(ObservableValue<? extends SecurityCodeInfoProxy> observableValue, SecurityCodeInfoProxy oldValue, SecurityCodeInfoProxy newValue) {
                if (!isEditMode.get()) {
                    findDefaults();
                }
                setSecurityCode(newValue);
            }
        });

        // BUY is added first, so selectFirst in resetInputs makes Buy the default side.
        buySellTypeComboBox.getItems().addAll(BuySellTypeProxy.BUY, BuySellTypeProxy.SELL);
        buySellTypeComboBox.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<BuySellTypeProxy>() {
            @Override public void changed(ObservableValue<? extends BuySellTypeProxy> observableValue, BuySellTypeProxy oldValue, BuySellTypeProxy newValue) {
                // BUY gets the buy style, and every other value, including no selection, gets the
                // sell style.
                if (newValue == BuySellTypeProxy.BUY) {
                    StyleClassUtils.addStyleClass(securityCodeTextField, BUY_BULK_ORDER);
                    StyleClassUtils.removeStyleClass(securityCodeTextField, SELL_BULK_ORDER);
                } else {
                    StyleClassUtils.addStyleClass(securityCodeTextField, SELL_BULK_ORDER);
                    StyleClassUtils.removeStyleClass(securityCodeTextField, BUY_BULK_ORDER);
                }
            }
        });
        exchangeTypeComboBox.setConverter(new ComboBoxStringConverter<BrokerExchangeProxy>() {
            @Override public String toString(BrokerExchangeProxy brokerExchange) {
                // Shows the exchange code, or a blank for a missing exchange or code.
                return brokerExchange == null || brokerExchange.codeProperty().get() == null ? "" : brokerExchange.codeProperty().get();
            }
        });
        priceTypeComboBox.setItems(FXCollections.observableArrayList(BulkOrderPriceType.values()));
        priceTypeComboBox.setConverter(new ComboBoxStringConverter<BulkOrderPriceType>() {
            @Override public String toString(BulkOrderPriceType bulkOrderPriceType) {
                return EnumUtil.getNameAsCamelCase(bulkOrderPriceType);
            }
        });
        priceTypeComboBox.valueProperty().addListener(new ChangeListener<BulkOrderPriceType>() {
            @Override public void changed(ObservableValue<? extends BulkOrderPriceType> observableValue, BulkOrderPriceType oldPriceType, BulkOrderPriceType newPriceType) {
                // Choosing At Market writes "0" into the limit price. That sets limitPriceDirty
                // through the invalidation listener, so the flag is cleared again here.
                if (newPriceType == BulkOrderPriceType.AT_MARKET) {
                    limitPriceTextField.setText("0");
                    limitPriceDirty = false;
                }
            }
        });
        // Keeps the price type in step with the typed limit price. For example, "1.5" selects
        // Limit, "0" selects At Market and "abc" marks the field with the error style. An empty or
        // null text leaves the price type unchanged and clears the error style.
        limitPriceTextField.textProperty().addListener(new ChangeListener<String>() {
            @Override public void changed(ObservableValue<? extends String> observableValue, String oldString, String newString) {
                try {
                    if (newString != null && newString.length() > 0) {
                        float f = Float.valueOf(newString); // to ensure it is a number string
                        if (f != 0) {
                            priceTypeComboBox.setValue(BulkOrderPriceType.LIMIT);
                        } else {
                            priceTypeComboBox.setValue(BulkOrderPriceType.AT_MARKET);
                        }
                    }

                    StyleClassUtils.removeStyleClass(limitPriceTextField, VALIDATION_ERROR_STYLE);
                } catch (NumberFormatException e) {
                    StyleClassUtils.addStyleClass(limitPriceTextField, VALIDATION_ERROR_STYLE);
                }
            }
        });
        brokerageTypeComboBox.setConverter(new ComboBoxStringConverter<OrderPadBrokerageScaleProxy>() {
            @Override public String toString(OrderPadBrokerageScaleProxy scale) {
                // A scale with no brokerage code, or no scale at all, is shown as "Flat".
                return scale == null || scale.brokerageCodeProperty().get() == null ? "Flat" : scale.descriptionProperty().get();
            }
        });
        brokerageTypeComboBox.valueProperty().addListener(new ChangeListener<OrderPadBrokerageScaleProxy>() {
            @Override public void changed(ObservableValue<? extends OrderPadBrokerageScaleProxy> observableValue, OrderPadBrokerageScaleProxy oldValue, OrderPadBrokerageScaleProxy newValue) {
                // A scale without a code moves focus to the flat fee input so a fee can be typed.
                // A coded scale clears any typed fee, because the two are exclusive in onAddOrder.
                if (newValue == null || newValue.brokerageCodeProperty().get() == null) {
                    flatFeeTextField.requestFocus();
                } else {
                    flatFeeTextField.setText("");
                }
            }
        });
        flatFeeTextField.textProperty().addListener(new ChangeListener<String>() {
            @Override public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
                // Typing any non-blank fee selects the first brokerage entry, regardless of which
                // scale was chosen before.
                if (StringUtils.hasText(newValue)) {
                    brokerageTypeComboBox.getSelectionModel().selectFirst();
                }
            }
        });

        shortSellAllowedComboBox.getItems().setAll(true, false);
        shortSellAllowedComboBox.setConverter((StringConverter) new ComboBoxYesNoConverter());
        // Switching short selling off clears the short sell type, and the listener below sets the
        // allowed flag to true only when a type is chosen. Together they keep the two combo boxes
        // consistent.
        shortSellAllowedComboBox.valueProperty().addListener(new ChangeListener<Boolean>() {
            @Override public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
                if (!newValue) {
                    shortSellTypeComboBox.setValue(null);
                }
            }
        });
        shortSellTypeComboBox.setConverter(new ComboBoxStringConverter<BrokerCodeProxy>() {
            @Override public String toString(BrokerCodeProxy brokerCodeProxy) {
                return brokerCodeProxy.descriptionProperty().get();
            }
        });
        shortSellTypeComboBox.valueProperty().addListener(new ChangeListener<BrokerCodeProxy>() {
            @Override public void changed(ObservableValue<? extends BrokerCodeProxy> observableValue, BrokerCodeProxy oldValue, BrokerCodeProxy newValue) {
                shortSellAllowedComboBox.setValue(newValue != null);
            }
        });

        // A leading null entry lets the option holding be left unselected.
        optionHoldingTypeComboBox.getItems().add(null);// so it can be not selected
        optionHoldingTypeComboBox.getItems().addAll(FXCollections.observableArrayList(OptionHoldingType.values()));

        // The order date field shows the time as well as the date. onAddOrder later splits it into
        // separate date and time strings.
        orderDateTextField.setDateFormat(new SimpleDateFormat("dd/MM/yyyy HH:mm"));

        // A change of side or exchange can complete the inputs findDefaults needs, so both trigger
        // a lookup outside edit mode.
        ChangeListener inputChangeListener = new ChangeListener<Object>() {
            @Override public void changed(ObservableValue<?> observableValue, Object oldValue, Object newValue) {
                if (!isEditMode.get()) {
                    findDefaults();
                }
            }
        };
        buySellTypeComboBox.valueProperty().addListener(inputChangeListener);
        exchangeTypeComboBox.valueProperty().addListener(inputChangeListener);

        // Units must parse as an int, so "100" is accepted, while "1,000" and "12.5" are both
        // flagged with the error style. Empty text is accepted and clears the flag.
        unitsTextField.textProperty().addListener(new ChangeListener<String>() {
            @Override public void changed(ObservableValue<? extends String> observableValue, String oldString, String newString) {
                try {
                    if (newString != null && newString.length() > 0) {
                        Integer.parseInt(newString); // to ensure it is a number string
                    }
                    StyleClassUtils.removeStyleClass(unitsTextField, VALIDATION_ERROR_STYLE);
                } catch (NumberFormatException e) {
                    StyleClassUtils.addStyleClass(unitsTextField, VALIDATION_ERROR_STYLE);
                }
            }
        });
        unitsTextField.textProperty().addListener(new InvalidationListener() {
            @Override public void invalidated(Observable observable) {
                unitsDirty = true;
            }
        });
        limitPriceTextField.textProperty().addListener(new InvalidationListener() {
            @Override public void invalidated(Observable observable) {
                limitPriceDirty = true;
            }
        });
        priceTypeComboBox.valueProperty().addListener(new InvalidationListener() {
            @Override public void invalidated(Observable observable) {
                priceTypeDirty = true;
            }
        });

        resetInputs();
    }

    /**
     * Binds each column to a property of the row or its order, so edits to a row's order show in
     * the table without re-adding it. Also adds double-click editing and a row factory with a
     * context menu.
     */
    private void initTable() {
        bulkOrderTableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        accountNumberColumn.setCellValueFactory(new ObservableValueFactory<BulkOrderRow, BigDecimal>() {
            @Override protected ObservableValue<BigDecimal> getObservableValue(BulkOrderRow value) {
                return value.getOrder().accountNumberProperty();
            }
        });
        // Account numbers are shown with no grouping or decimals.
        accountNumberColumn.setCellFactory(new BigDecimalCellFactory("0"));

        buySellTypeColumn.setCellValueFactory(new ObservableValueFactory<BulkOrderRow, String>() {
            @Override protected ObservableValue<String> getObservableValue(BulkOrderRow value) {
                return value.getOrder().buySellCodeProperty();
            }
        });
        buySellTypeColumn.setCellFactory(new Callback<TableColumn<BulkOrderRow, String>, TableCell<BulkOrderRow, String>>() {
            @Override public TableCell<BulkOrderRow, String> call(TableColumn<BulkOrderRow, String> column) {
                return new AbstractTableCell<BulkOrderRow, String>() {
                    @Override protected void updateItemNotEmpty(@Nonnull String item) {
                        // "B" shows as Buy, and any other code shows as Sell.
                        setText(item.equals("B") ? "Buy" : "Sell");
                    }
                };
            }
        });

        securityCodeColumn.setCellValueFactory(new ObservableValueFactory<BulkOrderRow, String>() {
            @Override protected ObservableValue<String> getObservableValue(BulkOrderRow value) {
                return value.getOrder().securityCodeProperty();
            }
        });

        unitsColumn.setCellValueFactory(new ObservableValueFactory<BulkOrderRow, BigDecimal>() {
            @Override protected ObservableValue<BigDecimal> getObservableValue(BulkOrderRow value) {
                return value.getOrder().unitsProperty();
            }
        });
        unitsColumn.setCellFactory(new BigDecimalCellFactory("#,##0"));

        // The price type column reads the limit price: a zero price shows "At Market" and any
        // other value shows "Limit".
        priceTypeColumn.setCellValueFactory(new ObservableValueFactory<BulkOrderRow, BigDecimal>() {
            @Override protected ObservableValue<BigDecimal> getObservableValue(BulkOrderRow value) {
                return value.getOrder().limitPriceProperty();
            }
        });
        priceTypeColumn.setCellFactory(new Callback<TableColumn<BulkOrderRow, BigDecimal>, TableCell<BulkOrderRow, BigDecimal>>() {
            @Override public TableCell<BulkOrderRow, BigDecimal> call(TableColumn<BulkOrderRow, BigDecimal> column) {
                return new AbstractTableCell<BulkOrderRow, BigDecimal>() {
                    @Override protected void updateItemNotEmpty(@Nonnull BigDecimal item) {
                        setText(item.signum() == 0 ? "At Market" : "Limit");
                    }
                };
            }
        });

        limitPriceColumn.setCellValueFactory(new ObservableValueFactory<BulkOrderRow, BigDecimal>() {
            @Override protected ObservableValue<BigDecimal> getObservableValue(BulkOrderRow value) {
                return value.getOrder().limitPriceProperty();
            }
        });
        limitPriceColumn.setCellFactory(new BigDecimalCellFactory(NumberFormat.getCurrencyInstance()));

        brokerageTypeColumn.setCellValueFactory(new ObservableValueFactory<BulkOrderRow, String>() {
            @Override protected ObservableValue<String> getObservableValue(BulkOrderRow value) {
                return value.getOrder().brokerageCodeProperty();
            }
        });
        // Shows the brokerage code as the description of the scale with the same code in the
        // brokerage combo box. It falls back to "Flat" when no scale matches. If several scales
        // share a code, the last one wins.
        brokerageTypeColumn.setCellFactory(new Callback<TableColumn<BulkOrderRow, String>, TableCell<BulkOrderRow, String>>() {
            @Override public TableCell<BulkOrderRow, String> call(TableColumn<BulkOrderRow, String> column) {
            return new AbstractTableCell<BulkOrderRow, String>() {
                @Override protected void updateItemNotEmpty(@Nonnull String item) {
                    String description = null;
                    for (OrderPadBrokerageScaleProxy brokerageType : brokerageTypeComboBox.getItems()) {
                        String brokerageTypeCode = brokerageType.brokerageCodeProperty().get();
                        if (item.equals(brokerageTypeCode)) {
                            description = brokerageType.descriptionProperty().get();
                        }
                    }
                    if (description == null) {
                        description = "Flat";
                    }
                    setText(description);
                }
            };
            }
        });

        // This column is bound to the row's own brokerage value property, not to the order's
        // property that onAddOrder writes.
        flatFeeColumn.setCellValueFactory(new ObservableValueFactory<BulkOrderRow, BigDecimal>() {
            @Override protected ObservableValue<BigDecimal> getObservableValue(BulkOrderRow value) {
                return value.brokerageValueProperty();
            }
        });
        flatFeeColumn.setCellFactory(new BigDecimalCellFactory(NumberFormat.getCurrencyInstance()));

        srnColumn.setCellValueFactory(new ObservableValueFactory<BulkOrderRow, String>() {
            @Override protected ObservableValue<String> getObservableValue(BulkOrderRow value) {
                return value.getOrder().srnProperty();
            }
        });

        orderGiverColumn.setCellValueFactory(new ObservableValueFactory<BulkOrderRow, String>() {
            @Override protected ObservableValue<String> getObservableValue(BulkOrderRow value) {
                return value.getOrder().orderGiverProperty();
            }
        });

        orderTakerColumn.setCellValueFactory(new ObservableValueFactory<BulkOrderRow, String>() {
            @Override protected ObservableValue<String> getObservableValue(BulkOrderRow value) {
                return value.getOrder().orderTakerProperty();
            }
        });

        orderReferenceNumberColumn.setCellValueFactory(new ObservableValueFactory<BulkOrderRow, String>() {
            @Override protected ObservableValue<String> getObservableValue(BulkOrderRow value) {
                return value.getOrder().orderReferenceNumberProperty();
            }
        });

        // Bound to a combined date and time property of the row, not to the order's separate date
        // and time strings.
        orderTimeColumn.setCellValueFactory(new ObservableValueFactory<BulkOrderRow, String>() {
            @Override protected ObservableValue<String> getObservableValue(BulkOrderRow value) {
                return value.orderDateTimeProperty();
            }
        });

        expiryDateColumn.setCellValueFactory(new ObservableValueFactory<BulkOrderRow, String>() {
            @Override protected ObservableValue<String> getObservableValue(BulkOrderRow value) {
                return value.getOrder().expiryDateProperty();
            }
        });

        optionHoldingTypeColumn.setCellValueFactory(new ObservableValueFactory<BulkOrderRow, String>() {
            @Override protected ObservableValue<String> getObservableValue(BulkOrderRow value) {
                return value.openCloseCodeProperty();
            }
        });
        optionHoldingTypeColumn.setCellFactory(new Callback<TableColumn<BulkOrderRow, String>, TableCell<BulkOrderRow, String>>() {
            @Override public TableCell<BulkOrderRow, String> call(TableColumn<BulkOrderRow, String> column) {
                return new AbstractTableCell<BulkOrderRow, String>() {
                    @Override protected void updateItemNotEmpty(@Nonnull String item) {
                        // "O" shows as Open, and any other code shows as Closed.
                        setText("O".equals(item) ? "Open" : "Closed");
                    }
                };
            }
        });

        clientOrderNumberColumn.setCellValueFactory(new ObservableValueFactory<BulkOrderRow, String>() {
            @Override protected ObservableValue<String> getObservableValue(BulkOrderRow value) {
                return value.getOrder().clientOrderNumberProperty();
            }
        });

        commentsColumn.setCellValueFactory(new ObservableValueFactory<BulkOrderRow, String>() {
            @Override protected ObservableValue<String> getObservableValue(BulkOrderRow value) {
                return value.getOrder().comment1Property();
            }
        });

        tmcReferenceNumberColumn.setCellValueFactory(new ObservableValueFactory<BulkOrderRow, String>() {
            @Override protected ObservableValue<String> getObservableValue(BulkOrderRow value) {
                return value.getOrder().combinationRefProperty();
            }
        });

        shortSellAllowedColumn.setCellValueFactory(new ObservableValueFactory<BulkOrderRow, String>() {
            @Override protected ObservableValue<String> getObservableValue(BulkOrderRow value) {
                return value.getOrder().shortSellFlagProperty();
            }
        });

        shortSellTypeColumn.setCellValueFactory(new ObservableValueFactory<BulkOrderRow, String>() {
            @Override protected ObservableValue<String> getObservableValue(BulkOrderRow value) {
                return value.getOrder().shortSellTypeProperty();
            }
        });

        backOfficeOrderReferenceNumberColumn.setCellValueFactory(new ObservableValueFactory<BulkOrderRow, String>() {
            @Override protected ObservableValue<String> getObservableValue(BulkOrderRow value) {
                return value.getOrder().buyBackOrderReferenceNumberProperty();
            }
        });

        errorMessageColumn.setCellValueFactory(new ObservableValueFactory<BulkOrderRow, String>() {
            @Override protected ObservableValue<String> getObservableValue(BulkOrderRow value) {
                return value.errorMessageProperty();
            }
        });
        // Error messages are drawn in red. setErrorColumnVisible controls the column's width.
        errorMessageColumn.setCellFactory((Callback) new ColoredCellFactory("red"));

        gstTypeColumn.setCellValueFactory(new ObservableValueFactory<BulkOrderRow, String>() {
            @Override protected ObservableValue<String> getObservableValue(BulkOrderRow value) {
                return value.getOrder().gstTypeProperty();
            }
        });

        bulkOrderTableView.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                // Only a double click opens the selected row for editing. A single click just
                // selects it.
                if (mouseEvent.getClickCount() == 2) {
                    BulkOrderRow orderRow = bulkOrderTableView.getSelectionModel().getSelectedItem();
                    if (orderRow != null) {
                        editOrder(orderRow);
                    }
                }
            }
        });

        bulkOrderTableView.setRowFactory(new Callback<TableView<BulkOrderRow>, TableRow<BulkOrderRow>>() {
            @Override public TableRow<BulkOrderRow> call(TableView<BulkOrderRow> tableView) {
                return new BulkOrderTableRow();
            }
        });
    }

    /**
     * Finds defaults for current security code and calls the presenter's create new order method
     */
    private void findDefaults() {
        // Does nothing unless an account and a security are chosen in their suggest boxes with
        // non-blank text, and a side and an exchange are selected. The side is passed as the first
        // letter of its enum name, so BUY gives "B" and SELL gives "S".
        AccountProxy account = accountSuggestBox.getSelectedObject();
        if (account == null
                || !StringUtils.hasText(accountNumberTextField.getText())
                || buySellTypeComboBox.valueProperty().get() == null
                || exchangeTypeComboBox.valueProperty().get() == null
                || securityCodeSuggestBox.getSelectedObject() == null
                || !StringUtils.hasText(securityCodeTextField.textProperty().get())) {
            return;
        }

        getPresenter().createNewOrder(
                account.getAccountId(),
                securityCodeTextField.textProperty().get(),
                exchangeTypeComboBox.getValue().codeProperty().get(),
                buySellTypeComboBox.getValue().name().substring(0, 1)
        );
    }

    /**
     * Sets default values from an order; units and price only if they are currently not dirty
     */
    public void setOrder(final BrokerOrderNewProxy order) {
        // Replaces currentRow with a new row for the given order, even while an earlier row was
        // being edited.
        currentRow = new BulkOrderRow(order);

        // Units are taken only when they are non-zero and the user has not typed units. setText
        // marks units dirty through the listener, so the flag is cleared after it.
        if (order.unitsProperty().get() != null && order.unitsProperty().get().signum() != 0 && !unitsDirty) {
            unitsTextField.setText(String.valueOf(order.unitsProperty().get()));
            unitsDirty = false;
        }

        // Price is taken only if neither the price type nor the limit price has been touched. A
        // non-zero price selects Limit and shows it, and zero selects At Market, whose listener
        // writes "0". Both flags are cleared after these listener-driven changes.
        if (order.limitPriceProperty() != null && order.limitPriceProperty().get() != null && !limitPriceDirty && !priceTypeDirty) {
            BigDecimal limitPrice = order.limitPriceProperty().get();
            if (limitPrice.signum() != 0) {
                priceTypeComboBox.setValue(BulkOrderPriceType.LIMIT);
                limitPriceTextField.setText(limitPrice.toPlainString());
            } else {
                priceTypeComboBox.setValue(BulkOrderPriceType.AT_MARKET);
            }
            priceTypeDirty = false;
            limitPriceDirty = false;
        }

        String brokerageCode = order.brokerageCodeProperty().get();
        BigDecimal brokerageValue = order.brokerageValueProperty().get();
        // A brokerage code selects the matching scale. Without a code, a flat fee value is written
        // into the fee field instead.
        selectBrokerageType(brokerageCode, brokerageValue);

        // Each of these text fields is blanked when the order lacks the property.
        srnTextField.setText(order.srnProperty() != null ? order.srnProperty().get() : "");
        xrefNumberTextField.setText(order.orderReferenceNumberProperty() != null ? order.orderReferenceNumberProperty().get() : "");
        boqTextField.setText(order.basisQuoteProperty() != null ? order.basisQuoteProperty().get() : "");
        clientOrderNumberTextField.setText(order.clientOrderNumberProperty() != null ? order.clientOrderNumberProperty().get() : "");
        commentsTextField.setText(order.comment1Property() != null ? order.comment1Property().get() : "");
    }

    public void initFocus() {
        accountNumberTextField.requestFocus();
    }

    /**
     * Enables the option holding choice only for securities with an option type. "C" maps to
     * Closed, and any other type maps to Open. A missing security or option type clears and
     * disables the choice.
     */
    private void setSecurityCode(SecurityCodeInfoProxy securityCodeInfo) {
        if (securityCodeInfo == null || securityCodeInfo.optionTypeProperty().get() == null) {
            optionHoldingTypeComboBox.setValue(null);
            optionHoldingTypeComboBox.setDisable(true);
        } else {
            String optionTypeString = securityCodeInfo.optionTypeProperty().get();
            OptionHoldingType optionHoldingType = optionTypeString.equals("C") ? OptionHoldingType.CLOSED : OptionHoldingType.OPEN;
            optionHoldingTypeComboBox.setDisable(false);
            optionHoldingTypeComboBox.setValue(optionHoldingType);
        }
    }

    /**
     * Restores every input to its blank default and clears all three dirty flags after the fields
     * they track are set. It leaves currentRow and edit mode unchanged, so callers handle those
     * themselves.
     */
    private void resetInputs() {
        accountNumberTextField.setText("");
        buySellTypeComboBox.getSelectionModel().selectFirst();
        selectASX();
        securityCodeTextField.setText("");
        unitsTextField.setText("");
        unitsDirty = false;
        priceTypeComboBox.setValue(BulkOrderPriceType.AT_MARKET);
        priceTypeDirty = false;
        limitPriceTextField.setText("");
        limitPriceDirty = false;
        brokerageTypeComboBox.getSelectionModel().selectFirst();
        flatFeeTextField.setText("");
        srnTextField.setText("");
        orderGiverComboBox.setDisable(true);
        orderGiverComboBox.getItems().clear();
        orderTakerSuggestBox.clear();
        xrefNumberTextField.setText("");
        boqTextField.setText("");
        // Calendar.getInstance is run through the time provider aspect, so the default order time
        // is the current time with the aspect's server time offset.
        JoinPoint point = Factory.makeJP(resetCalendarJoinPoint, this, null);
        TimeProviderAspect aspect = TimeProviderAspect.aspectOf();
        Object[] closureState = new Object[2];
        closureState[0] = this;
        closureState[1] = point;
        Calendar calendar = (Calendar) aspect.serverTimeOffsetCalendar(new CurrentCalendarClosure(closureState)
                .linkClosureAndJoinPoint(4096));
        orderDateTextField.setDateValue(calendar.getTime());
        // getTime returns a separate Date, so moving the calendar five days forward for the
        // default expiry does not change the order date already set.
        calendar.add(Calendar.DAY_OF_WEEK, 5);
        expiryDateTextField.setDateValue(calendar.getTime());
        optionHoldingTypeComboBox.setValue(null);
        optionHoldingTypeComboBox.setDisable(true);
        clientOrderNumberTextField.setText("");
        commentsTextField.setText("");
        tmcRefTextField.setText("");
        shortSellAllowedComboBox.setValue(false);
        shortSellAllowedComboBox.setDisable(true);
        shortSellTypeComboBox.setValue(null);
        shortSellTypeComboBox.setDisable(true);
        backOfficeOrderRefTextField.setText("");
        initFocus();
    }

    /**
     * Selects the exchange whose code is "ASX" and returns whether one was found. While the combo
     * box is still empty, as when the view is first built, it selects nothing and returns false.
     */
    protected boolean selectASX() {
        for (BrokerExchangeProxy exchange : exchangeTypeComboBox.getItems()) {
            if (exchange.codeProperty().get().equals("ASX")) {
                exchangeTypeComboBox.getSelectionModel().select(exchange);
                return true;
            }
        }
        return false;
    }

    @FXML public void onAddOrder(final ActionEvent event) {
        // currentRow is null until defaults have been supplied or a row is opened for editing, so
        // Add does nothing before that.
        if (currentRow == null) {
            return;
        }
        // Units or a limit price that its field flags stop the Add before the row is changed, so
        // the flagged field stays for the user to correct.
        if (unitsTextField.getStyleClass().contains(VALIDATION_ERROR_STYLE)
                || limitPriceTextField.getStyleClass().contains(VALIDATION_ERROR_STYLE)) {
            return;
        }
        // The form values are written into currentRow's order before the documents check. For a
        // row being edited, the table shows the changes at once, because its cells are bound to
        // these properties.
        AccountProxy account = accountSuggestBox.getSelectedObject();
        AccountIdProxy accountId = account.getAccountId();
        String accountNumber = accountId.getAccountNumber();
        currentRow.setAccount(account);

        SecurityCodeInfoProxy securityCodeInfo = securityCodeSuggestBox.getSelectedObject();
        currentRow.setSecurityCodeInfo(securityCodeInfo);

        BrokerOrderNewProxy order = currentRow.getOrder();
        order.accountNumberProperty().setValue(new BigDecimal(accountNumber));
        // Side and option holding are stored as single-letter codes: "B" or "S", and "O" or "C".
        order.buySellCodeProperty().setValue(buySellTypeComboBox.getValue().equals(BuySellTypeProxy.BUY) ? "B" : "S");
        order.exchangeCodeProperty().setValue(exchangeTypeComboBox.getValue().codeProperty().get());
        order.securityCodeProperty().setValue(securityCodeInfo.securityCodeProperty().get());
        order.orderGiverProperty().set(orderGiverComboBox.getValue());
        OptionHoldingType optionHoldingType = optionHoldingTypeComboBox.getValue();
        if (optionHoldingType != null) {
            order.openCloseCodeProperty().set(optionHoldingType == OptionHoldingType.OPEN ? "O" : "C");
        } else {
            order.openCloseCodeProperty().set(null);
        }
        order.combinationRefProperty().set(tmcRefTextField.getText());
        order.buyBackOrderReferenceNumberProperty().setValue(backOfficeOrderRefTextField.getText());

        // Empty units keep the value the row already had, such as the default from setOrder.
        try {
            order.unitsProperty().set(new BigDecimal(unitsTextField.getText()));
        } catch (NumberFormatException ignore) {
        }
        // At Market is stored as a zero limit price. This matches the price type column, which
        // shows a zero price as At Market.
        if (priceTypeComboBox.getValue() == BulkOrderPriceType.AT_MARKET) {
            order.limitPriceProperty().set(BigDecimal.ZERO);
        } else {
            order.limitPriceProperty().set(new BigDecimal(limitPriceTextField.getText()));
        }

        OrderPadBrokerageScaleProxy brokerageType = brokerageTypeComboBox.getValue();
        // Flat brokerage stores no code and the typed fee, falling back to zero when the fee text
        // does not parse, for example when it is blank. A coded scale stores its code and no
        // value.
        if (brokerageType == null || brokerageType.brokerageCodeProperty().get() == null) {
            order.brokerageCodeProperty().set(null);
            try {
                BigDecimal flatFee = new BigDecimal(flatFeeTextField.getText());
                order.brokerageValueProperty().set(flatFee);
            } catch (NumberFormatException e) {
                order.brokerageValueProperty().set(new BigDecimal(0));
            }
        } else {
            order.brokerageCodeProperty().set(brokerageType.brokerageCodeProperty().get());
            order.brokerageValueProperty().set(null);
        }
        order.srnProperty().set(srnTextField.getText());

        BrokerAdviserCodeProxy orderTaker = orderTakerSuggestBox.selectedObjectProperty().getValue();
        currentRow.setTakenBy(orderTaker);
        order.orderTakerProperty().set(orderTaker != null ? orderTaker.getAdviserCode() : null);
        order.orderReferenceNumberProperty().set(xrefNumberTextField.getText());

        // The single order date field is stored as a "dd/MM/yyyy" date plus an "HH:mm" time.
        // editOrder joins them back together to restore the field.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        order.orderDateProperty().set(dateFormat.format(orderDateTextField.getDateValue()));
        order.orderTimeProperty().set(new SimpleDateFormat("HH:mm").format(orderDateTextField.getDateValue()));
        order.expiryDateProperty().set(dateFormat.format(expiryDateTextField.getDateValue()));
        order.clientOrderNumberProperty().set(clientOrderNumberTextField.getText());
        order.comment1Property().set(commentsTextField.getText());

        // Short selling is stored as "Y" or "N". A short sell type code is kept only when short
        // selling is allowed and a type is chosen.
        order.shortSellFlagProperty().set(shortSellAllowedComboBox.getValue() ? "Y" : "N");
        if (shortSellAllowedComboBox.getValue() && shortSellTypeComboBox.getValue() != null) {
            order.shortSellTypeProperty().set(shortSellTypeComboBox.getValue().codeValueProperty().get());
        } else {
            order.shortSellTypeProperty().set(null);
        }

        // The row is only added or finished when the presenter's documents check reports success.
        // Otherwise the form keeps its inputs and currentRow.
        getPresenter().documentsCheck(accountId, securityCodeInfo, new BrokerBulkOrdersPresenter.DocumentsCheckCallback() {
            @Override public void call(boolean success) {
                if (success) {
                    doAddOrder();
                }
            }
        });
    }

    /**
     * A new row is appended to the table. In edit mode, the row is already in the table and was
     * updated in place, so only its error is cleared and edit mode ends. Either way the form is
     * reset and currentRow dropped.
     */
    private void doAddOrder() {
        if (!isEditMode.get()) {
            bulkOrderTableView.getItems().add(currentRow);
            resetInputs();
        } else { // if we're in edit mode, then we don't add a new row, instead update the current row, and exit edit mode.
            currentRow.errorMessageProperty().setValue(null); // and clear the error message.
            bulkOrderTableView.getSelectionModel().clearSelection();
            isEditMode.setValue(false);
            resetInputs();
        }
        currentRow = null;
    }

    /**
     * Edit mode is switched on before any input changes, so the listeners skip default lookups
     * while the row is loaded. Values that depend on the account are set in a callback that runs
     * after the presenter has loaded that account's choices.
     */
    private void editOrder(BulkOrderRow row) {
        isEditMode.setValue(true);
        resetInputs(); // completely reset inputs to ensure they update passed in values
        currentRow = row;
        final BrokerOrderNewProxy order = row.getOrder();// need to make final so we can reference inside runnable
        if (row.getTakenBy() != null) {
            orderTakerSuggestBox.setSelectedSuggestion(new BrokerAdviserCodeSuggestBoxSearch.BrokerAdviserCodeSuggestion(row.getTakenBy(), 1));
        } else {
            orderTakerSuggestBox.clear();
        }
        accountSuggestBox.setSelectedSuggestion(new BrokerAccountSuggestBoxSearch.AccountSuggestion(row.getAccount(), 0));
        getPresenter().setInputsForAccount(row.getAccount(), new Runnable() {
            @Override public void run() { // run only once the inputs are actually loaded for selected account
                orderGiverComboBox.setValue(order.orderGiverProperty().get());
                // Short sell and option holding values are restored only if short selling is
                // enabled for the account. The option holding is set again below regardless.
                if (!shortSellAllowedComboBox.isDisabled()) {
                    String shortSellFlag = order.shortSellFlagProperty().get();
                    shortSellAllowedComboBox.setValue(shortSellFlag.equals("Y"));

                    String shortSellType = order.shortSellTypeProperty().get();
                    for (BrokerCodeProxy brokerCode : shortSellTypeComboBox.getItems()) {
                        if (brokerCode != null && brokerCode.codeValueProperty().get().equals(shortSellType)) {
                            shortSellTypeComboBox.setValue(brokerCode);
                            break;
                        }
                    }
                    String openCloseCode = order.openCloseCodeProperty().get();
                    if (openCloseCode != null) {
                        optionHoldingTypeComboBox.setValue(openCloseCode.equals("O") ? OptionHoldingType.OPEN : OptionHoldingType.CLOSED);
                    }
                }
            }
        });
        // Any side code other than "B" restores Sell. The exchange is matched by code, and if no
        // match is found the selection from resetInputs stays.
        buySellTypeComboBox.setValue(order.buySellCodeProperty().get().equals("B")? BuySellTypeProxy.BUY : BuySellTypeProxy.SELL);
        String exchangeCode = order.exchangeCodeProperty().get();
        for (BrokerExchangeProxy brokerExchange : exchangeTypeComboBox.getItems()) {
            if (brokerExchange.codeProperty().get().equals(exchangeCode)) {
                exchangeTypeComboBox.setValue(brokerExchange);
                break;
            }
        }
        securityCodeSuggestBox.setSelectedSuggestion(new SecurityCodeSuggestBoxSearch.SecuritySuggestion(row.getSecurityCodeInfo()));
        setSecurityCode(row.getSecurityCodeInfo());
        unitsTextField.setText(order.unitsProperty().get() != null ? String.valueOf(order.unitsProperty().get()) : "");
        // The dirty flags are cleared after the units and price inputs are filled, because filling
        // them sets the flags through the listeners.
        unitsDirty = false;
        BigDecimal limitPrice = order.limitPriceProperty().get();
        if (limitPrice != null && limitPrice.signum() != 0) {
            priceTypeComboBox.setValue(BulkOrderPriceType.LIMIT);
            limitPriceTextField.setText(limitPrice.toString());
        } else {
            priceTypeComboBox.setValue(BulkOrderPriceType.AT_MARKET);
            limitPriceTextField.setText("");
        }
        priceTypeDirty = false;
        limitPriceDirty = false;
        String brokerageCode = order.brokerageCodeProperty().get();
        BigDecimal flatFee = order.brokerageValueProperty().get();
        selectBrokerageType(brokerageCode, flatFee);
        srnTextField.setText(order.srnProperty().get());
        xrefNumberTextField.setText(order.orderReferenceNumberProperty().get());
        boqTextField.setText(order.basisQuoteProperty().get());
        // Rebuilds the order date from the stored date and time strings. If parsing fails, the
        // field falls back to the current date through the time provider aspect.
        try {
            String dateString = order.orderDateProperty().get() + " " + order.orderTimeProperty().get();
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            orderDateTextField.setDateValue(dateFormat.parse(dateString));
        } catch (Exception e) {
            JoinPoint point = Factory.makeJP(orderDateJoinPoint, this, null);
            TimeProviderAspect aspect = TimeProviderAspect.aspectOf();
            Object[] closureState = new Object[2];
            closureState[0] = this;
            closureState[1] = point;
            orderDateTextField.setDateValue((Date) aspect.serverTimeOffsetDate(new CurrentDateClosure(closureState)
                    .linkClosureAndJoinPoint(4096)));
        }

        // If the stored expiry does not parse, the expiry falls back to five days after the
        // current time, read through the time provider aspect.
        try {
            String expiryDateString = order.expiryDateProperty().get();
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            expiryDateTextField.setDateValue(dateFormat.parse(expiryDateString));
        } catch (ParseException e) {
            JoinPoint point = Factory.makeJP(expiryCalendarJoinPoint, this, null);
            TimeProviderAspect aspect = TimeProviderAspect.aspectOf();
            Object[] closureState = new Object[2];
            closureState[0] = this;
            closureState[1] = point;
            Calendar calendar = (Calendar) aspect.serverTimeOffsetCalendar(new ExpiryCalendarClosure(closureState)
                    .linkClosureAndJoinPoint(4096));
            calendar.add(Calendar.DAY_OF_YEAR, 5);
            expiryDateTextField.setDateValue(calendar.getTime());
        }

        String openCloseCode = order.openCloseCodeProperty().get();
        if (openCloseCode == null) {
            optionHoldingTypeComboBox.setValue(null);
        } else {
            optionHoldingTypeComboBox.setValue(openCloseCode.equals("O") ? OptionHoldingType.OPEN : OptionHoldingType.CLOSED);
        }
        clientOrderNumberTextField.setText(order.clientOrderNumberProperty().get());
        commentsTextField.setText(order.comment1Property().get());
        tmcRefTextField.setText(order.combinationRefProperty().get());
        backOfficeOrderRefTextField.setText(order.buyBackOrderReferenceNumberProperty().get());
    }

    /**
     * Removing the row that is being edited also leaves edit mode, resets the form and drops
     * currentRow. The selection is cleared before the row is removed.
     */
    private void removeOrder(BulkOrderRow order) {
        if (order != null) {
            if (isEditMode.get() && (order == currentRow)) {
                isEditMode.setValue(false);
                resetInputs();
                currentRow = null;
            }
            bulkOrderTableView.getSelectionModel().clearSelection();
            bulkOrderTableView.getItems().remove(order);
        }
    }

    /**
     * A code selects the scale with the same code and returns. If nothing matches, the current
     * selection stays. Without a code, a non-null flat fee is written to the fee field in plain
     * notation, for example "12.50".
     */
    private void selectBrokerageType(String brokerageCode, BigDecimal flatFee) {
        if (brokerageCode != null) {
            for (OrderPadBrokerageScaleProxy brokerageType : brokerageTypeComboBox.getItems()) {
                if (brokerageType.brokerageCodeProperty().get() != null && brokerageType.brokerageCodeProperty().get().equals(brokerageCode)) {
                    brokerageTypeComboBox.getSelectionModel().select(brokerageType);
                    return;
                }
            }
        } else if (flatFee != null) {
            flatFeeTextField.setText(flatFee.toPlainString());
        }
    }

    /**
     * Leaves edit mode without changing the edited row, then clears the selection, resets the form
     * and drops currentRow.
     */
    @FXML public void onClear(final ActionEvent event) {
        if (isEditMode.get()) {
            isEditMode.setValue(false);
        }
        bulkOrderTableView.getSelectionModel().clearSelection();
        resetInputs();
        currentRow = null;
    }

    @FXML public void onRemoveRow(final ActionEvent event) {
        BulkOrderRow selectedItem = bulkOrderTableView.getSelectionModel().getSelectedItem();
        if (selectedItem != null) {
            removeOrder(selectedItem);
        }
    }

    @FXML public void onEditRow(final ActionEvent event) {
        BulkOrderRow selectedItem = bulkOrderTableView.getSelectionModel().getSelectedItem();
        if (selectedItem != null) {
            editOrder(selectedItem);
        }
    }

    @FXML public void onSendOrders(final ActionEvent event) {
        // Any edit in progress is abandoned before the presenter sends the batch. Changes already
        // written into the row are kept.
        if (isEditMode.get()) { // if we're in edit mode and the user clicks the send orders button, clean that up.
            resetInputs();
            currentRow = null;
            isEditMode.set(false);
        }
        getPresenter().onSendOrders();
    }

    void setAccountSearches(List<SuggestBoxSearchCategory<AccountProxy>> searches) {
        accountSuggestBox.setSearches(searches);
    }

    void setSecurityCodeSearches(List<SuggestBoxSearchCategory<SecurityCodeInfoProxy>> searches) {
        securityCodeSuggestBox.setSearches(searches);
    }

    void setAdviserCodeSearches(List<SuggestBoxSearchCategory<BrokerAdviserCodeProxy>> searches) {
        orderTakerSuggestBox.setSearches(searches);
    }

    /**
     * The error column is shown or hidden by setting both its minimum and preferred width to 250
     * or to 0.
     */
    public void setErrorColumnVisible(boolean visible) {
        errorMessageColumn.setMinWidth(visible ? 250 : 0);
        errorMessageColumn.setPrefWidth(visible ? 250 : 0);
    }

    /**
     * Plain system time sources. The closures call them so that the time provider aspect can wrap
     * the call and apply its offset.
     */
    static final Calendar currentCalendar(BrokerBulkOrdersView view, JoinPoint point) {
        return Calendar.getInstance();
    }

    static final Date currentDate(BrokerBulkOrdersView view, JoinPoint point) {
        return new Date();
    }

    static final Calendar expiryCalendar(BrokerBulkOrdersView view, JoinPoint point) {
        return Calendar.getInstance();
    }

    /**
     * Builds the static join point descriptions once. resetInputs and editOrder combine them with
     * the view instance each time they read the current time.
     */
    private static void initJoinPoints() {
        Factory factory = new Factory("BrokerBulkOrdersView.java", BrokerBulkOrdersView.class);
        resetCalendarJoinPoint = factory.makeSJP("method-call",
                factory.makeMethodSig("9", "getInstance", "java.util.Calendar", "", "", "", "java.util.Calendar"), 728);
        orderDateJoinPoint = factory.makeSJP("constructor-call", factory.makeConstructorSig("1", "java.util.Date", "", "", ""),
                919);
        expiryCalendarJoinPoint = factory.makeSJP("method-call",
                factory.makeMethodSig("9", "getInstance", "java.util.Calendar", "", "", "", "java.util.Calendar"), 926);
    }

    /** Table row styled by its buy/sell code, with an edit/remove context menu. */
    private class BulkOrderTableRow extends TableRow<BulkOrderRow> {
        /**
         * The menu items are shared by the row across items, and updateItem points their actions
         * at the current item.
         */
        private final MenuItem edit = new MenuItem("Edit Order");
        private final MenuItem remove = new MenuItem("Remove Order");
        private final ContextMenu contextMenu = new ContextMenu(edit, remove);
        private final ChangeListener<String> buySellListener = new ChangeListener<String>() {
            @Override public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
                applyBuySellCodeStyle(newValue);
            }
        };
        /**
         * The row keeps a strong reference to buySellListener, so the weak wrapper works for as
         * long as the row exists, while the items themselves do not keep the row alive.
         */
        private WeakChangeListener<String> buySellWeakListener = new WeakChangeListener<String>(buySellListener);

        private BulkOrderTableRow() {
            // keep the row style in sync with the buy/sell code of the current item
            itemProperty().addListener(new ChangeListener<BulkOrderRow>() {
                @Override public void changed(ObservableValue<? extends BulkOrderRow> observableValue, BulkOrderRow oldValue, BulkOrderRow newValue) {
                    if (oldValue != null) {
                        oldValue.buySellCodeProperty().removeListener(buySellWeakListener);
                    }
                    if (newValue != null) {
                        newValue.buySellCodeProperty().addListener(buySellWeakListener);
                    }
                    applyBuySellCodeStyle(newValue != null ? newValue.buySellCodeProperty().getValue() : null);
                }
            });
        }

        @Override protected void updateItem(final BulkOrderRow item, boolean empty) {
            super.updateItem(item, empty);
            // Empty rows get no context menu. Filled rows get the shared menu, with actions bound
            // to the item shown now.
            if (empty || item == null) {
                setContextMenu(null);
            } else {
                edit.setOnAction(new EventHandler<ActionEvent>() {
                    @Override public void handle(ActionEvent event) {
                        editOrder(item);
                    }
                });

                remove.setOnAction(new EventHandler<ActionEvent>() {
                    @Override public void handle(ActionEvent event) {
                        removeOrder(item);
                    }
                });
                setContextMenu(contextMenu);
            }
        }

        private void applyBuySellCodeStyle(String buySellCode) {
            // "B" gets the buy style, any other code gets the sell style, and null removes both.
            if (buySellCode != null) {
                if ("B".equals(buySellCode)) {
                    StyleClassUtils.addStyleClass(this, BUY_BULK_ORDER);
                    StyleClassUtils.removeStyleClass(this, SELL_BULK_ORDER);
                } else {
                    StyleClassUtils.addStyleClass(this, SELL_BULK_ORDER);
                    StyleClassUtils.removeStyleClass(this, BUY_BULK_ORDER);
                }
            } else {
                StyleClassUtils.removeStyleClass(this, SELL_BULK_ORDER);
                StyleClassUtils.removeStyleClass(this, BUY_BULK_ORDER);
            }
        }
    }
}
