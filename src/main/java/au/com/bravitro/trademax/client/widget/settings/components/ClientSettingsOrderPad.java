/*
 * Settings tab for order entry defaults. One choice box picks between indicative and theoretical
 * option valuation. Two others pick a default order style for option and non-option orders, each
 * allowing no default. The constructor reads stored text into these boxes, and applySettings
 * converts the selections back to text under the same settings keys. Enum values are stored as
 * lowercase names and read back by uppercasing, so the two directions must stay in step.
 */
package au.com.bravitro.trademax.client.widget.settings.components;

import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.settings.ClientSetting;
import au.com.bravitro.trademax.client.settings.ClientSettings;
import au.com.bravitro.trademax.client.support.converter.EnumStringConverter;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.widget.settings.ClientSettingsComponent;

import com.google.inject.Inject;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.StackPane;
import javafx.util.StringConverter;

public class ClientSettingsOrderPad extends StackPane implements ClientSettingsComponent {

    private final ClientSettings clientSettings;

    @FXML
    private ChoiceBox<Boolean> optionValuationChoiceBox;

    @FXML
    private ChoiceBox<Order.OrderStyleType> optionOperationChoiceBox;

    @FXML
    private ChoiceBox<Order.OrderStyleType> nonOptionOperationChoiceBox;

    @Inject
    public ClientSettingsOrderPad(ClientSettings clientSettings) {
        this.clientSettings = clientSettings;
        FXBinder.bindRootUi(this);
        configureOptionValuationChoiceBox();
        // The same helper configures both order style boxes; only the box and the settings key
        // differ.
        configureOrderOperationChoiceBox(optionOperationChoiceBox, ClientSetting.ORDER_PAD_DEFAULT_ORDER_OPERTAION_OPTIONS);
        configureOrderOperationChoiceBox(nonOptionOperationChoiceBox, ClientSetting.ORDER_PAD_DEFAULT_ORDER_OPERTAION_NON_OPTIONS);
    }

    private void configureOptionValuationChoiceBox() {
        optionValuationChoiceBox.setItems(FXCollections.observableArrayList(true, false));
        optionValuationChoiceBox.setConverter(new StringConverter<Boolean>() {
            @Override
            public String toString(Boolean aBoolean) {
                // true means indicative value and false theoretical value; the same mapping is
                // used when reading and writing the setting.
                return aBoolean ? "Indicative Value" : "Theoretical Value";
            }

            @Override
            public Boolean fromString(String s) {
                throw new UnsupportedOperationException();
            }
        });

        // Any stored text other than indicativeValue, including theoreticalValue, selects false;
        // the fallback when reading is indicativeValue.
        String enabled = clientSettings.get(ClientSetting.ORDER_PAD_OPTION_VALUATION_TYPE, "indicativeValue");
        if (enabled.equals("indicativeValue"))
            optionValuationChoiceBox.setValue(true);
        else
            optionValuationChoiceBox.setValue(false);
    }

    private void configureOrderOperationChoiceBox(ChoiceBox<Order.OrderStyleType> choiceBox, ClientSetting clientSetting) {
        choiceBox.getItems().setAll(Order.OrderStyleType.values());
        // A null entry is inserted first so the user can choose no default style.
        choiceBox.getItems().add(0, null);
        choiceBox.setConverter(new EnumStringConverter<Order.OrderStyleType>("-"));

        String orderOperation = clientSettings.get(clientSetting, null);
        // Values are saved as lowercase enum names, so uppercasing restores the constant name
        // before valueOf; a null setting leaves the box on the empty first item.
        Order.OrderStyleType orderStyleType = orderOperation != null ?  Order.OrderStyleType.valueOf(orderOperation.toUpperCase()) : null;
        choiceBox.setValue(orderStyleType);
    }

    @Override
    public String getName() {
        return "Order Entry";
    }

    @Override
    public Node getNode() {
        return this;
    }

    @Override
    public void applySettings() {
        Boolean optionValuationType = optionValuationChoiceBox.getValue();
        // A true selection is saved as indicativeValue and false as theoreticalValue, matching the
        // check made when the box is configured.
        clientSettings.set(ClientSetting.ORDER_PAD_OPTION_VALUATION_TYPE, optionValuationType ? "indicativeValue" : "theoreticalValue");
        applyOrderOperationSetting(optionOperationChoiceBox, ClientSetting.ORDER_PAD_DEFAULT_ORDER_OPERTAION_OPTIONS);
        applyOrderOperationSetting(nonOptionOperationChoiceBox, ClientSetting.ORDER_PAD_DEFAULT_ORDER_OPERTAION_NON_OPTIONS);
    }

    private void applyOrderOperationSetting(ChoiceBox<Order.OrderStyleType> choiceBox, ClientSetting clientSetting) {
        Order.OrderStyleType orderStyleType = choiceBox.getValue();
        // The empty choice stores null, which loads back as no default; otherwise the constant
        // name is lowercased, the reverse of the uppercasing on load.
        clientSettings.set(clientSetting, orderStyleType != null ? orderStyleType.name().toLowerCase() : null);
    }
}
