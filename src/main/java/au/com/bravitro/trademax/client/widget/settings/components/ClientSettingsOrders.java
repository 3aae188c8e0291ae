/*
 * Settings tab for order display. A check box controls whether unsolicited orders are shown, and a
 * choice box picks which order and trade notifications appear. The constructor loads both from
 * ClientSettings, with the check box default depending on the enabled back offices. applySettings
 * writes both back and posts an OrderSettingsUpdatedEvent carrying only the unsolicited orders
 * flag.
 */
package au.com.bravitro.trademax.client.widget.settings.components;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.accounts.BackOffice;
import au.com.bravitro.trademax.client.events.OrderSettingsUpdatedEvent;
import au.com.bravitro.trademax.client.settings.ClientSetting;
import au.com.bravitro.trademax.client.settings.ClientSettings;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.widget.settings.ClientSettingsComponent;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

public class ClientSettingsOrders extends VBox implements ClientSettingsComponent {

    @FXML
    CheckBox showUnsolicitedOrdersCheckBox;

    @FXML
    ChoiceBox<DisplayNotification> displayOrderTradeNotificationsBox;

    private final ClientSettings clientSettings;
    private final EventBus eventBus;

    /**
     * Each constant carries the label shown in the choice box and stored in settings; DEFAULT,
     * with an empty label, marks an unrecognised or absent value and is not offered as a choice.
     */
    public enum DisplayNotification {
        ALL_ORDERS("All Orders"),
        MY_ORDERS("My Orders"),
        DISABLED("Disabled"),
        DEFAULT("");

        private final String value;

        DisplayNotification(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Matches by the stored label, not the constant name, so fromValue("My Orders") gives
         * MY_ORDERS while fromValue("MY_ORDERS") and null both give DEFAULT.
         */
        public static DisplayNotification fromValue(String value) {
            if (value != null) {
                for (DisplayNotification e : DisplayNotification.values()) {
                    if (e.value.equals(value)) return e;
                }
            }
            return DEFAULT;
        }
    }

    @Inject
    public ClientSettingsOrders(ClientSettings clientSettings, EventBus eventBus, AppContext appContext) {
        this.clientSettings = clientSettings;
        this.eventBus = eventBus;
        FXBinder.bindRootUi(this);
        // Unsolicited orders default to shown only when the GENERIC back office is enabled; a
        // stored value takes precedence over this default.
        boolean defaultShowUnsolicitedOrders = appContext.getEnabledBackOffices().contains(BackOffice.GENERIC);
        showUnsolicitedOrdersCheckBox.setSelected(clientSettings.get(ClientSetting.SHOW_UNSOLICITED_ORDERS, Boolean.toString(defaultShowUnsolicitedOrders)).equals("true"));

        // Items appear in this order, Disabled first; DEFAULT is left out, so the user cannot pick
        // it.
        displayOrderTradeNotificationsBox.setItems(FXCollections.observableArrayList(DisplayNotification.DISABLED,
            DisplayNotification.MY_ORDERS, DisplayNotification.ALL_ORDERS));
        displayOrderTradeNotificationsBox.setConverter(new StringConverter<DisplayNotification>() {
            @Override
            public String toString(DisplayNotification displayNotification) {
                return displayNotification.getValue();
            }
            @Override
            public DisplayNotification fromString(String s) {
                return DisplayNotification.fromValue(s);
            }
        });
        DisplayNotification notifyVal = DisplayNotification.fromValue(clientSettings.get(ClientSetting.DISPLAY_ORDER_TRADE_NOTIFICATIONS));
        // An absent or unknown stored label maps to DEFAULT, which is replaced here, making All
        // Orders the effective default.
        if (notifyVal == DisplayNotification.DEFAULT) notifyVal = DisplayNotification.ALL_ORDERS;

        displayOrderTradeNotificationsBox.setValue(notifyVal);
    }

    @Override
    public String getName() {
        return "Orders";
    }

    @Override
    public Node getNode() {
        return this;
    }

    @Override
    public void applySettings() {
        boolean showUnsolicitedOrders = showUnsolicitedOrdersCheckBox.isSelected();
        clientSettings.set(ClientSetting.SHOW_UNSOLICITED_ORDERS, String.valueOf(showUnsolicitedOrders));
        DisplayNotification displayOrderTradeNotifications = displayOrderTradeNotificationsBox.getValue();
        // The label text, such as My Orders, is what gets stored, so renaming a label changes the
        // saved form and older stored labels would then load as All Orders.
        clientSettings.set(ClientSetting.DISPLAY_ORDER_TRADE_NOTIFICATIONS, displayOrderTradeNotifications.getValue());
        // Only the unsolicited flag travels in the event; the notification choice is kept only in
        // ClientSettings.
        eventBus.post(new OrderSettingsUpdatedEvent(showUnsolicitedOrders));
    }
}
