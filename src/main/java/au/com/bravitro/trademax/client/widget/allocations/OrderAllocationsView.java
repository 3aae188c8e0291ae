/*
 * Shows one order's details and lets the user split its units across accounts, each allocation row
 * pairing an account, a unit count and a placer with brokerage figures. The read-only fields are
 * filled by showOrderDetails, and the table and buttons send every user action to the presenter.
 * The presenter loads an allocation into the edit row with editAllocation, checks it with
 * areEditFieldsValid, then writes it back with updateEditedAllocationProxy. Both editAllocation
 * and bindUnallocatedUnits must run before updateEditedAllocationProxy, which reads
 * editedAllocation and unallocatedUnitsProperty.
 */
package au.com.bravitro.trademax.client.widget.allocations;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadBrokerageScaleProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderAllocationBeanProxy;
import au.com.bravitro.trademax.client.orders.ClientOrderTypeUtils;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.search.BackOfficeAccountSuggestion;
import au.com.bravitro.trademax.client.search.PlacerSuggestBoxSearch;
import au.com.bravitro.trademax.client.support.StyleClassUtils;
import au.com.bravitro.trademax.client.support.bind.NumberFormatBinding;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.support.validation.AdHocErrorVisualizer;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.FormatHelper;
import au.com.bravitro.trademax.client.widget.orders.OrderStatus;

import com.google.inject.Inject;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;

import org.apache.shiro.util.StringUtils;

public class OrderAllocationsView extends AbstractFXView<OrderAllocationsPresenter> {

    @FXML
    private GridPane orderPane;
    @FXML
    private TextField securityCode;
    @FXML
    private TextField sideType;
    @FXML
    private TextField createdTsp;
    @FXML
    private TextField units;
    @FXML
    private TextField price;
    @FXML
    private TextField orderStatus;
    @FXML
    private TextField filledUnits;
    @FXML
    private TextField orderType;
    @FXML
    private TextField crossRef;

    @FXML
    private AllocationsTableView allocationsTable;
    @FXML
    private Button newAllocationButton;
    @FXML
    private Button removeAllocationButton;
    @FXML
    private Button overrideAdviceButton;
    @FXML
    private Button calculateBrokerageButton;

    @FXML
    private Label unallocatedUnitsLabel;
    @FXML
    private TextField accountNumberTextField;
    @FXML
    private TextField unitsTextField;
    @FXML
    private TextField placerTextField;
    @FXML
    private Button addAllocationButton;

    /**
     * Both suggest boxes are built in the constructor over the text fields beneath them, and
     * destroy sets them to null.
     */
    private SuggestBox<AccountProxy> accountSuggestBox;
    private SuggestBox<String> placerSuggestBox;

    /**
     * Used only to build the OrderStatus text in showOrderDetails.
     */
    private final AppContext appContext;

    /**
     * Each visualizer is tied to its field's text property and shows its message above the field.
     */
    private final AdHocErrorVisualizer unitsError;
    private final AdHocErrorVisualizer accountError;
    private final AdHocErrorVisualizer placerError;

    // Allocation currently being edited
    private OrderAllocationBeanProxy editedAllocation;
    /**
     * Set by bindUnallocatedUnits, and used as the default unit count when the units field is left
     * empty.
     */
    private ObservableValue<BigDecimal> unallocatedUnitsProperty;

    /**
     * The same helper is handed to the table, so scales set through setBrokerageScales reach the
     * table's brokerage figures.
     */
    private BrokerageScaleHelper brokerageScaleHelper;

    @Inject
    public OrderAllocationsView(AppContext appContext) {
        this.appContext = appContext;
        // Created first because allocationsTable.init takes it a few lines below.
        brokerageScaleHelper = new BrokerageScaleHelper();

        // The fields annotated @FXML are used from the next line on, so this binding has to come
        // before them.
        initWidget(FXBinder.createAndBindUi(this));
        allocationsTable.init(brokerageScaleHelper);
        // Remove and override-advice stay disabled while no row is selected, so their handlers
        // always send a selected row.
        removeAllocationButton.disableProperty().bind(Bindings.isNull(allocationsTable.getSelectionModel().selectedItemProperty()));
        overrideAdviceButton.disableProperty().bind(Bindings.isNull(allocationsTable.getSelectionModel().selectedItemProperty()));

        // Account suggestions show 15 at a time in a popup list 700 pixels wide.
        accountSuggestBox = new SuggestBoxBuilder<AccountProxy>(accountNumberTextField).visibleSuggestions(15).popupSuggestionsDisplay().preferredListViewWidth(700).buildDisplay().build();
        // Placer suggestions start after one character, and with forceSelection off a typed placer
        // that matches no suggestion is kept as text.
        placerSuggestBox = new SuggestBoxBuilder<String>(placerTextField).visibleSuggestions(15).minimumNumberOfCharacters(1).popupSuggestionsDisplay().buildDisplay().forceSelection(false).build();

        unitsError = new AdHocErrorVisualizer(unitsTextField, unitsTextField.textProperty(), Side.TOP);
        accountError = new AdHocErrorVisualizer(accountNumberTextField, accountNumberTextField.textProperty(), Side.TOP);
        placerError = new AdHocErrorVisualizer(placerTextField, placerTextField.textProperty(), Side.TOP);

        // newSelection is null when the selection is cleared, and the presenter receives it as is.
        allocationsTable.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<AllocationAndLegBrokerage>() {
            @Override
            public void changed(ObservableValue<? extends AllocationAndLegBrokerage> observableValue, AllocationAndLegBrokerage oldSelection, AllocationAndLegBrokerage newSelection) {
                getPresenter().onSelectionChanged(newSelection);
            }
        });
        
        EventHandler<KeyEvent> enterPressedHandler = new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent keyEvent) {
                // The handler is registered for every key event, so it acts only on the KEY_TYPED
                // event whose character is a carriage return, that is Enter in the units field.
                if (keyEvent.getEventType() == KeyEvent.KEY_TYPED && keyEvent.getCharacter().equals("\r")) {
                    onAddAllocation();
                }
            }
        };
        unitsTextField.addEventHandler(KeyEvent.ANY, enterPressedHandler);
    }

    /**
     * Fills the read-only fields. An absent price shows as empty, units use the default locale's
     * number format, and the timestamp shows day/month/year with a 12-hour clock and an AM/PM
     * marker.
     */
    public void showOrderDetails(Order order, String securityAndExchangeCode) {
        ObservableValue<Order.SideType> side = order.sideAndTransactionTypeProperty().getValue().orderSideProperty();
        sideType.setText(side.getValue().name());
        buySellColor(side.getValue());
        securityCode.setText(securityAndExchangeCode);
        orderType.setText(ClientOrderTypeUtils.getOrderTypeText(order.exchangeMarketProperty().getValue(), order.orderTypeProperty().getValue()));
        price.setText(order.priceProperty().getValue() != null ? Formats.CURRENCY_FORMAT.format(order.priceProperty().getValue()) : "");
        units.setText(DecimalFormat.getNumberInstance().format(order.unitsProperty().getValue()));
        filledUnits.setText(DecimalFormat.getNumberInstance().format(order.filledUnitsProperty().getValue()));
        crossRef.setText(order.clientReferenceProperty().getValue());
        createdTsp.setText(new SimpleDateFormat("dd/MM/yyyy h:mm a").format(order.orderTimestampProperty().getValue()));
        orderStatus.setText(new OrderStatus(order, appContext).getValue());
    }

    /**
     * Both classes are removed first so repeated calls leave exactly one, and any side other than
     * SELL gets the buy style.
     */
    private void buySellColor(Order.SideType sideType) {
        StyleClassUtils.removeAllStyleClasses(orderPane, "buyOrderPad", "sellOrderPad");
        if (sideType == Order.SideType.SELL) {
            StyleClassUtils.addStyleClass(orderPane, "sellOrderPad");
        } else {
            StyleClassUtils.addStyleClass(orderPane, "buyOrderPad");
        }
    }

    public void setAccountSearches(List<SuggestBoxSearchCategory<AccountProxy>> accountSearches) {
        accountSuggestBox.setSearches(accountSearches);
    }

    public ObservableValue<AccountProxy> selectedAccountProperty() {
        return accountSuggestBox.selectedObjectProperty();
    }

    public void setPlacerSearchers(List<SuggestBoxSearchCategory<String>> placerSearches) {
        placerSuggestBox.setSearches(placerSearches);
    }

    /**
     * Units are shown as a whole number through intValue, so 150.75 would appear as "150". A
     * missing account or placer clears that box, the button reads Add or Update, and old errors
     * are cleared.
     */
    public void editAllocation(OrderAllocationBeanProxy allocation, boolean isNew) {
        editedAllocation = allocation;
        unitsTextField.setText(allocation.unitsProperty() != null && allocation.unitsProperty().getValue() != null ? Integer.toString(allocation.unitsProperty().getValue().intValue()) : "");
        accountSuggestBox.setSelectedSuggestion(allocation.accountProperty() != null && allocation.accountProperty().getValue() != null ? new BackOfficeAccountSuggestion(allocation.accountProperty().getValue(), 0.0f) : null);
        placerSuggestBox.setSelectedSuggestion(allocation.placerProperty() != null && allocation.placerProperty().get() != null ? new PlacerSuggestBoxSearch.PlacerSuggestion(allocation.placerProperty().get()) : null);
        addAllocationButton.setText(isNew ? "Add" : "Update");
        accountError.clear();
        unitsError.clear();
        placerError.clear();
    }

    public TableView<AllocationAndLegBrokerage> getAllocationsTable() {
        return allocationsTable;
    }

    /**
     * The label shows the formatted unallocated units. Any binding left on the new-allocation
     * button by an earlier call is dropped before the new one is set.
     */
    public void bindUnallocatedUnits(ObservableObjectValue<BigDecimal> unallocatedUnitsProperty) {
        this.unallocatedUnitsProperty = unallocatedUnitsProperty;
        unallocatedUnitsLabel.textProperty().bind(new NumberFormatBinding<BigDecimal>(unallocatedUnitsProperty, Formats.UNITS_FORMAT));

        newAllocationButton.disableProperty().unbind();
        newAllocationButton.disableProperty().bind(new ObjectBinding<Boolean>()
        {{ bind(unallocatedUnitsProperty); }
            @Override
            protected Boolean computeValue() {
                // compareTo is used instead of equals so that 0.00 counts as zero too, disabling
                // the button once every unit is allocated.
                if (BigDecimal.ZERO.compareTo(OrderAllocationsView.this.unallocatedUnitsProperty.getValue()) == 0) {
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Reached both from the button and from Enter in the units field.
     */
    @FXML
    public void onAddAllocation() {
        getPresenter().addAllocation();
    }

    public OrderAllocationBeanProxy updateEditedAllocationProxy() {
        // An empty units field takes all remaining units, so with 500 unallocated it sets 500. The
        // placer is taken from the raw field text, not from a selected suggestion.
        editedAllocation.unitsProperty().setValue(unitsTextField.getText().length() > 0 ? FormatHelper.toBigDecimal(unitsTextField.getText(), false) : unallocatedUnitsProperty.getValue());
        editedAllocation.accountProperty().setValue(accountSuggestBox.getSelectedObject());
        editedAllocation.placerProperty().setValue(placerTextField.getText());
        return editedAllocation;
    }

    /**
     * All three checks run even after one fails, so every error shows at once. An empty units
     * field passes because it later defaults to the unallocated units.
     */
    public boolean areEditFieldsValid() {
        boolean valid = true;
        unitsError.clear();
        if (unitsTextField.getText().length() > 0) {
            // "1.5" or "3000000000" fail the integer parse and show "Invalid number", while "0" or
            // "-5" parse and then fail the sign check.
            if (isValidIntegerValue(unitsTextField.getText())) {
                BigDecimal units = new BigDecimal(unitsTextField.getText());
                if (units.signum() <= 0) {
                    unitsError.showError("Please enter a positive number");
                    valid = false;
                }
            } else {
                unitsError.showError("Invalid number");
                valid = false;
            }
        }

        if (accountSuggestBox.getSelectedObject() != null) {
            if (containsAccount(accountSuggestBox.getSelectedObject())) {
                accountError.showError("Units have already been allocated to this account. Select allocation to modify.");
                valid = false;
            } else {
                accountError.clear();
            }
        } else {
            accountError.showError("Select an account");
            valid = false;
        }

        // The placer passes if either the field holds text or a suggestion is selected.
        if (!StringUtils.hasText(placerTextField.getText()) && !StringUtils.hasText(placerSuggestBox.getSelectedObject())) {
            valid = false;
            placerError.showError("Placer required");
        } else {
            placerError.clear();
        }
        return valid;
    }

    /**
     * parseInt accepts a leading sign but rejects decimals, blanks and values outside the int
     * range.
     */
    private boolean isValidIntegerValue(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Accounts are matched by account number. The row holding the allocation being edited is
     * skipped by identity, so updating an allocation does not clash with its own account.
     */
    private boolean containsAccount(AccountProxy accountToCheck) {
        String accountNumberToCheck = accountToCheck.getAccountId().getAccountNumber();
        for (AllocationAndLegBrokerage allocationProxy : allocationsTable.getItems()) {
            if (allocationProxy.getAllocation() != editedAllocation) {
                if (allocationProxy.accountProperty() != null && allocationProxy.accountProperty().getValue().getAccountId().getAccountNumber().equals(accountNumberToCheck)) {
                    return true;
                }
            }
        }
        return false;
    }

    @FXML
    public void onCancel() {
        getPresenter().cancel();
    }

    @FXML
    public void onRemoveAllocation() {
        // The button is disabled when nothing is selected, so a row is passed here.
        getPresenter().removeAllocation(allocationsTable.getSelectionModel().getSelectedItem());
    }

    @FXML
    public void onNewAllocation() {
        getPresenter().onNewAllocation();
    }

    @FXML
    public void onOverrideAdvice() { getPresenter().onOverrideAdvice(allocationsTable.getSelectionModel().getSelectedItem()); }

    /**
     * Passes every row in the table, not just the selected one.
     */
    @FXML
    public void onCalculateBrokerage() { getPresenter().calculateBrokerage(allocationsTable.getItems()); }

    @FXML
    public void onSave() { getPresenter().onSave(); }

    @FXML
    public void onSubmit() { getPresenter().onSubmit(); }

    public void setBrokerageScales(List<OrderPadBrokerageScaleProxy> brokerageScales) {
        brokerageScaleHelper.setBrokerageScales(brokerageScales);
    }

    /**
     * Releases both suggest boxes and sets them to null, so the view is not meant to be used after
     * this.
     */
    public void destroy() {
        accountSuggestBox.destroy();
        placerSuggestBox.destroy();
        accountSuggestBox = null;
        placerSuggestBox = null;
    }

}
