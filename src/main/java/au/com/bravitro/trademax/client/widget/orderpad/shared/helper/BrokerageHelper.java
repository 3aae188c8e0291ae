/*
 * Drives the brokerage section of an order pad. It keeps the brokerage value field and scale list
 * enabled to suit the selected brokerage type, narrows the admin fees to the chosen scale, applies
 * account defaults, and builds per-leg brokerage beans from the form. configureData must run
 * before any scale selection fires or updateBrokerage runs, because both paths read orderPadData.
 * configureDefaultValues applies brokerage, order style and settlement currency defaults and then
 * clears the view's dirty flags. createOrderBrokerage later reads the form together with the GST,
 * stamp duty and class strings that updateBrokerage stored.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared.helper;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadAdminFeeScaleProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadBrokerageScaleProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadDefaultsProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderLegBrokerageBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderLegProxy;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;
import au.com.bravitro.trademax.client.domain.types.BrokerageType;
import au.com.bravitro.trademax.client.domain.types.BrokerageValueTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderPadBrokerageScaleTypeProxy;
import au.com.bravitro.trademax.client.orders.Order.OrderStyleType;
import au.com.bravitro.trademax.client.settings.ClientSetting;
import au.com.bravitro.trademax.client.settings.ClientSettings;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.widget.orderpad.shared.BrokerageView;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

public class BrokerageHelper  {

    private final BrokerageView view;
    private final MessageBox messageBox;
    private final ClientSettings clientSettings;

    private final ChangeListener<BrokerageType> brokerageTypeChangeListener;
    private final ChangeListener<OrderPadBrokerageScaleProxy> brokerageScaleChangeListener;

    /**
     * Copied from the defaults by updateBrokerage and written into every bean; they stay null
     * until defaults have been applied.
     */
    private String gstType;
    private String stampDutyType;
    private String brokerageClass;
    /**
     * Scale type whose scales the list now holds, compared by identity to spot a change. It starts
     * null, so the first non-null type from the defaults counts as a change.
     */
    private OrderPadBrokerageScaleTypeProxy currentBrokerageScaleType;
    /**
     * Set only on the updateBrokerage path with no positive value; it keeps the scale list
     * disabled when SCALE is picked for defaults that do not support scales.
     */
    private boolean supportsScale = true;

    /**
     * Null until configureData runs; filterAdminFees and updateBrokerage dereference it.
     */
    private OrderPadData orderPadData;

    public BrokerageHelper(BrokerageView view, MessageBox messageBox, ClientSettings clientSettings) {
        this.view = view;
        this.messageBox = messageBox;
        this.clientSettings = clientSettings;

        this.brokerageTypeChangeListener = new ChangeListener<BrokerageType>() {
            @Override
            public void changed(ObservableValue<? extends BrokerageType> observableValue, BrokerageType oldValue, BrokerageType newValue) {
                updateBrokerageType();
            }
        };

        this.brokerageScaleChangeListener = new ChangeListener<OrderPadBrokerageScaleProxy>() {
            @Override
            public void changed(ObservableValue<? extends OrderPadBrokerageScaleProxy> observableValue, OrderPadBrokerageScaleProxy oldValue, OrderPadBrokerageScaleProxy newValue) {
                filterAdminFees(newValue);
            }
        };
        getView().getBrokerageType().getSelectionModel().selectedItemProperty().addListener(brokerageTypeChangeListener);
        // Runs once by hand so the fields match the type selected at construction. It comes before
        // the scale listener is added, so clearing the scale selection here cannot call
        // filterAdminFees while orderPadData is still null.
        updateBrokerageType();
        getView().getBrokerageValueList().getSelectionModel().selectedItemProperty().addListener(brokerageScaleChangeListener);
    }

    /**
     * Clears the scale selection, which through the scale listener refilters admin fees with no
     * scale. It then enables only the input that belongs to the selected type. For example, SCALE
     * disables the value field and enables the list only if supportsScale is set; no type disables
     * both.
     */
    private void updateBrokerageType(){
        ComboBox<BrokerageType> brokerageType = getView().getBrokerageType();
        TextField brokerageValue = getView().getBrokerageValue();
        ComboBox<OrderPadBrokerageScaleProxy> brokerageValueList = getView().getBrokerageValueList();

        brokerageValueList.getSelectionModel().clearSelection();

        BrokerageType brokerageTypeValue = brokerageType.getSelectionModel().getSelectedItem();

        if (brokerageTypeValue!=null) {
            switch (brokerageTypeValue) {
                case SCALE:
                    brokerageValue.setDisable(true);
                    brokerageValueList.setDisable(!supportsScale);
                    break;
                case VALUE:
                case PERCENTAGE:
                    brokerageValue.setDisable(false);
                    brokerageValueList.setDisable(true);
                    break;
                default:
                    // NOP
            }
        }else{
            brokerageValue.setDisable(true);
            brokerageValueList.setDisable(true);
        }

        // Runs on every type change, so text typed for VALUE does not carry over into PERCENTAGE;
        // callers that set a type must set the text afterwards.
        brokerageValue.setText("");
    }

    /**
     * Rebuilds the admin fee list for the given scale. A fee with a null parent id is always kept,
     * and a blank parent id is never kept. A fee with any other parent id is kept only when it
     * equals the scale's brokerage code, and never when the scale is null.
     */
    private void filterAdminFees(OrderPadBrokerageScaleProxy brokerageScale){
        List<OrderPadAdminFeeScaleProxy> adminFees = orderPadData.getAdminFeeScales();
        List<OrderPadAdminFeeScaleProxy> filteredAdminFees = new ArrayList<>();

        for(OrderPadAdminFeeScaleProxy adminFee : adminFees){

            String parentBrokerageCode = null;
            if(adminFee != null && adminFee.parentBrokerageIdProperty() != null){
                parentBrokerageCode = adminFee.parentBrokerageIdProperty().get();
            }

            if(brokerageScale == null || parentBrokerageCode == null || parentBrokerageCode.trim().isEmpty()){
                if(parentBrokerageCode == null){
                    filteredAdminFees.add(adminFee);
                }
            }else if( parentBrokerageCode.equals(brokerageScale.brokerageCodeProperty().get())){
                filteredAdminFees.add(adminFee);
            }
        }

        // update view

        ComboBox<OrderPadAdminFeeScaleProxy> adminFeeBox = getView().getAdminFee();
        adminFeeBox.getSelectionModel().clearSelection();
        adminFeeBox.getItems().setAll(filteredAdminFees);

        // Shows at most 10 rows; when the list holds at most one fee, index 0 is selected so a
        // single fee is chosen without user action.
        int displayRows = Math.min(10, filteredAdminFees.size());
        adminFeeBox.setVisibleRowCount(displayRows);
        if(displayRows <= 1) {
            adminFeeBox.getSelectionModel().select(0);
        }
    }

    /**
     * Loads the scale list with no scale type given and shows only the admin fees that have no
     * parent.
     */
    public void configureData(OrderPadData orderPadData) {
        this.orderPadData = orderPadData;

        view.getBrokerageValueList().getItems().setAll(orderPadData.getBrokerageScales(null));
        filterAdminFees(null);
    }

    private BrokerageView getView() {
        return view;
    }

    /**
     * Makes one bean per leg, in leg order. Each bean copies the same form values and differs only
     * in instrument id; an empty list gives an empty result.
     */
    public List<OrderLegBrokerageBeanProxy> createOrderBrokerage(List<OrderLegProxy> legs) {
        List<OrderLegBrokerageBeanProxy> legBrokerage = new ArrayList<>();
        for (OrderLegProxy leg : legs) {
            Integer instrumentId = leg.instrumentIdProperty().getValue();
            legBrokerage.add(createOrderLegBrokerage(instrumentId));
        }

        return legBrokerage;
    }

    /**
     * Fills the bean from the type: SCALE sends only the selected scale's code, VALUE sends the
     * typed value as AMOUNT, and PERCENTAGE sends it as PERCENTAGE. With no type, value, value
     * type and code are all null. The admin fee code, minimum brokerage and stored strings are
     * sent for every type, and priceAveraged is always TRUE.
     */
    private OrderLegBrokerageBeanProxy createOrderLegBrokerage(final Integer instrumentId) {
        OrderLegBrokerageBeanProxy orderBrokerage = EntityProxy.createProxy(OrderLegBrokerageBeanProxy.class);
        orderBrokerage.instrumentIdProperty().setValue(instrumentId);

        final BrokerageType brokerageType = getView().getBrokerageType().getValue();
        final OrderPadAdminFeeScaleProxy selectedAdminFee = getView().getAdminFee().getValue();
        // Parsed for every type but used only by VALUE and PERCENTAGE.
        final BigDecimal brokerageValue = FormatHelper.toBigDecimal(getView().getBrokerageValue().getText(), false);
        BigDecimal brokVal = null;
        String brokCode = null;
        BrokerageValueTypeProxy valueType = null;

        if(brokerageType != null) {
            switch (brokerageType) {
                case SCALE:
                    OrderPadBrokerageScaleProxy selectedBrokerageScale = getView().getBrokerageValueList().getValue();
                    brokCode = (selectedBrokerageScale != null ? selectedBrokerageScale.brokerageCodeProperty().get() : null);
                    break;
                case VALUE:
                    brokVal = brokerageValue;
                    valueType = BrokerageValueTypeProxy.AMOUNT;
                    break;
                case PERCENTAGE:
                    brokVal = brokerageValue;
                    valueType = BrokerageValueTypeProxy.PERCENTAGE;
                    break;
                default:
                    // NOP
            }
        }

        orderBrokerage.brokerageClassProperty().set(brokerageClass);
        orderBrokerage.gstTypeProperty().set(gstType);
        orderBrokerage.stampDutyTypeProperty().set(stampDutyType);
        orderBrokerage.brokerageValueProperty().setValue(brokVal);
        orderBrokerage.brokerageValueTypeProperty().setValue(valueType);
        orderBrokerage.brokerageCodeProperty().setValue(brokCode);
        orderBrokerage.adminFeeCodeProperty().setValue((selectedAdminFee != null ? selectedAdminFee.adminFeeCodeProperty().get() : null));

        orderBrokerage.minimumBrokerageProperty().setValue(FormatHelper.toBigDecimal(getView().getMinBrokerage().getText(), false));

        orderBrokerage.priceAveragedProperty().setValue(Boolean.TRUE);

        return orderBrokerage;
    }

    /**
     * With updateBrokerage true the brokerage defaults are always reapplied. Otherwise they are
     * reapplied only when the scale type differs for a non-broker account. Order style and
     * settlement currency are updated every time.
     */
    public void configureDefaultValues(AccountIdProxy accountId, OrderPadDefaultsProxy defaults, String currencyCode, boolean updateBrokerage) {

        if (updateBrokerage) {
            this.gstType = null;
            this.stampDutyType = null;
            this.brokerageClass = null;
        }

        final OrderPadBrokerageScaleTypeProxy brokerageScaleType = defaults.brokerageScaleTypeProperty().getValue();

        // A null account counts as a broker. For brokers the scale type never counts as changed,
        // so their brokerage is reapplied only on request.
        boolean isBroker = (accountId == null || accountId.getAccountSource() == AccountSourceProxy.BROKER);
        boolean brokerageScaleTypeChanged = (brokerageScaleType != null && currentBrokerageScaleType != brokerageScaleType && !isBroker);

        // Warns either when a scale-type change forces new defaults, or when a requested update
        // would replace brokerage fields the user has edited.
        if ((!updateBrokerage && brokerageScaleTypeChanged) || updateBrokerage && getView().areBrokerageFieldsDirty()) {
            messageBox.showMessage(getView().asNode(), "Warning", "Selected Brokerage has been overridden with new defaults.");
        }

        if (updateBrokerage || brokerageScaleTypeChanged) {
            updateBrokerage(defaults, accountId);
        }

        updateOrderStyleType(defaults);
        updateSettlementCurrencyCode(defaults, currencyCode);

        // Cleared last so the values just applied are not taken as user edits on the next call.
        getView().clearBrokerageDirty();
    }

    /**
     * Stores the fee strings, sets the minimum brokerage if one is given, and reloads the scales
     * when the type changed. It then picks VALUE, PERCENTAGE or SCALE from the defaults, and last
     * picks the admin fee from whatever list the scale choice left.
     */
    public void updateBrokerage(OrderPadDefaultsProxy defaults, AccountIdProxy accountId) {

        this.gstType = defaults.gstTypeProperty().get();
        this.stampDutyType = defaults.stampDutyTypeProperty().get();
        this.brokerageClass = defaults.brokerageClassProperty().get();

        final BigDecimal minBrokerage = defaults.minimumBrokerageProperty().getValue();
        if (minBrokerage != null) {
            getView().getMinBrokerage().setText(FormatHelper.bigDecimalToString(minBrokerage));
        }

        final OrderPadBrokerageScaleTypeProxy brokerageScaleType = defaults.brokerageScaleTypeProperty().getValue();
        // Reloading the list replaces any user choice, so the dirty flag is cleared and the new
        // type is remembered.
        if (brokerageScaleType != null && currentBrokerageScaleType != brokerageScaleType) {
            view.getBrokerageValueList().getItems().setAll(orderPadData.getBrokerageScales(brokerageScaleType));
            getView().clearBrokerageDirty();
            currentBrokerageScaleType = brokerageScaleType;
        }

        final ComboBox<BrokerageType> brokerageTypeField = getView().getBrokerageType();

        OrderPadBrokerageScaleProxy defaultBrokerageScale;
        BigDecimal brokerageValue = defaults.brokerageValueProperty().getValue();
        // Only a strictly positive value selects VALUE; zero or a negative value falls through to
        // code handling.
        if (brokerageValue != null && brokerageValue.signum()==1) {
            // Setting the type fires the type listener, which blanks the text, so the text must be
            // set after it.
            brokerageTypeField.setValue(BrokerageType.VALUE);
            getView().getBrokerageValue().setText(FormatHelper.bigDecimalToString(brokerageValue));
        } else {
            defaultBrokerageScale = null;
            final String brokerageCode = defaults.brokerageCodeProperty().get();
            if (brokerageCode != null) {
                for (OrderPadBrokerageScaleProxy brokerageScale : getView().getBrokerageValueList().getItems()) {
                    if (brokerageScale != null && brokerageCode.equals(brokerageScale.brokerageCodeProperty().get())) {
                        defaultBrokerageScale = brokerageScale;
                        break;
                    }
                }
            }

            supportsScale = defaults.supportsScaleProperty().get();
            getView().getBrokerageValueList().setDisable(!supportsScale);
            boolean setAsScale = true;

            boolean isBroker = (accountId == null || accountId.getAccountSource() == AccountSourceProxy.BROKER);
            // For a broker or no account, a code that matches no scale is tried as a number. For
            // example, a code "0.5" becomes PERCENTAGE with text 0.5, while a null or non-numeric
            // code throws, is caught, and the type is left as it was.
            if (defaultBrokerageScale == null && brokerageTypeField.getItems().contains(BrokerageType.PERCENTAGE) && isBroker) {
                try {
                    brokerageValue = new BigDecimal(brokerageCode);
                    brokerageTypeField.setValue(BrokerageType.PERCENTAGE);
                    getView().getBrokerageValue().setText(FormatHelper.bigDecimalToString(brokerageValue));
                    setAsScale = false;
                } catch (Exception e) {
                    setAsScale = true;
                }
            }

            if (setAsScale && defaultBrokerageScale != null) {
                // The type is set before the scale because the type listener clears the scale
                // selection. Selecting the scale then fires filterAdminFees, so the admin fee
                // search below sees only this scale's fees.
                brokerageTypeField.setValue(BrokerageType.SCALE);
                getView().getBrokerageValueList().setValue(defaultBrokerageScale);
            }
        }

        // update admin fee
        OrderPadAdminFeeScaleProxy defaultAdminFeeScale = null;
        final ComboBox<OrderPadAdminFeeScaleProxy> adminFeeBox = getView().getAdminFee();
        final String adminFeeCode = defaults.adminFeeCodeProperty().get();
        if (adminFeeCode != null) {
            for (OrderPadAdminFeeScaleProxy adminFeeScale : adminFeeBox.getItems()) {
                if (adminFeeScale != null && adminFeeCode.equals(adminFeeScale.adminFeeCodeProperty().get())) {
                    defaultAdminFeeScale = adminFeeScale;
                    break;
                }
            }
        }

        adminFeeBox.getSelectionModel().clearSelection();

        // With at most one fee, index 0 is selected whatever the default. Otherwise the matched
        // fee is set, or null when no fee code matches.
        if(adminFeeBox.getItems().size()<=1){
            adminFeeBox.getSelectionModel().select(0);
        }else {
            adminFeeBox.setValue(defaultAdminFeeScale);
        }
    }

    /**
     * Leaves the order style alone once the user has changed it. The client setting for option or
     * non-option orders takes priority. When that gives nothing, the style comes from the
     * defaults' order style, and STANDARD is used when that is null or matches no case.
     */
    void updateOrderStyleType(OrderPadDefaultsProxy defaults) {
        if (!getView().isOrderStyleDirty()) {
            OrderStyleType value;
            if (defaults.optionProperty().get()) {
                value = getOrderStyleSetting(ClientSetting.ORDER_PAD_DEFAULT_ORDER_OPERTAION_OPTIONS);
            } else {
                value = getOrderStyleSetting(ClientSetting.ORDER_PAD_DEFAULT_ORDER_OPERTAION_NON_OPTIONS);
            }

            if (value == null) {
                value = OrderStyleType.STANDARD;
                if (defaults.orderStyleProperty().getValue() != null) {
                    // derive order style from the defaults
                    switch (defaults.orderStyleProperty().getValue()) {
                        case STANDARD:
                            value = OrderStyleType.STANDARD;
                            break;
                        case ADVISER_WORKING:
                            value = OrderStyleType.ADVISER_WORKING;
                            break;
                        case BACK_OFFICE:
                            value = OrderStyleType.BACK_OFFICE;
                            break;
                        case OPERATOR_WORKING:
                            value = OrderStyleType.OPERATOR_WORKING;
                            break;
                    }
                }
            }

            getView().getOrderOperation().setValue(value);
            getView().clearOrderStyleDirty();
        }
    }

    /**
     * Does nothing when the view has no currency box. The passed currency code is chosen if
     * offered, otherwise the current choice if still offered, otherwise an element of the set in
     * HashSet order. For example, offered codes AUD and USD, a null code and current USD keep USD.
     * The box is disabled with fewer than two codes.
     */
    private void updateSettlementCurrencyCode(OrderPadDefaultsProxy defaults, String currencyCode) {
        final ComboBox<String> comboBox = getView().getSettlementCurrencyCode();
        if (comboBox != null) {
            final String currentSelection = comboBox.getValue();
            // A set, so duplicate codes from the defaults appear once.
            final Set<String> settlementCurrencyCodes = new HashSet<>();
            if (defaults.settlementCurrencyCodesProperty() != null) {
                settlementCurrencyCodes.addAll(defaults.settlementCurrencyCodesProperty());
            }

            String newSelection = null;
            if (currencyCode != null && settlementCurrencyCodes.contains(currencyCode)) {
                newSelection = currencyCode;
            } else if (currentSelection != null && settlementCurrencyCodes.contains(currentSelection)) {
                newSelection = currentSelection;
            } else if (!settlementCurrencyCodes.isEmpty()) {
                newSelection = settlementCurrencyCodes.iterator().next();
            }

            comboBox.getItems().clear();
            comboBox.getItems().addAll(settlementCurrencyCodes);
            comboBox.setValue(newSelection);
            comboBox.setDisable(settlementCurrencyCodes.size() < 2);
        }
    }

    /**
     * Upper-cases the stored setting and matches it to a style name; a missing or unknown setting
     * makes valueOf or toUpperCase throw, which gives null.
     */
    private OrderStyleType getOrderStyleSetting(ClientSetting clientSetting) {
        final String setting = clientSettings.get(clientSetting);
        try {
            return OrderStyleType.valueOf(setting.toUpperCase());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Removes the listener on the brokerage type selection.
     */
    public void destroy() {
        getView().getBrokerageType().getSelectionModel().selectedItemProperty().removeListener(brokerageTypeChangeListener);
    }
}
