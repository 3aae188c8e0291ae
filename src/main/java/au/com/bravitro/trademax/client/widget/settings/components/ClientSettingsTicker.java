/*
 * Settings panel with two checkboxes, one for showing the ticker and one for showing prices in it.
 * The constructor reads both flags from ClientSettings as strings, with "false" as the ticker
 * default and "true" as the prices default. applySettings writes them back as "true" or "false"
 * and then posts a TickerSettingsUpdatedEvent carrying both flags.
 */
package au.com.bravitro.trademax.client.widget.settings.components;

import au.com.bravitro.trademax.client.events.TickerSettingsUpdatedEvent;
import au.com.bravitro.trademax.client.settings.ClientSetting;
import au.com.bravitro.trademax.client.settings.ClientSettings;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.widget.settings.ClientSettingsComponent;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.VBox;

public class ClientSettingsTicker extends VBox implements ClientSettingsComponent {
    @FXML
    CheckBox showTickerCheckBox;
    @FXML
    CheckBox showPricesCheckBox;
    private final ClientSettings clientSettings;
    private EventBus eventBus;

    @Inject
    public ClientSettingsTicker(final ClientSettings clientSettings, EventBus eventBus) {
        this.clientSettings = clientSettings;
        this.eventBus = eventBus;
        // Binding assigns the @FXML checkboxes, so it has to run before they are read on the next
        // lines.
        FXBinder.bindRootUi(this);
        // The comparison is exact and case-sensitive: a stored "TRUE" or "yes" leaves the box
        // unchecked.
        showTickerCheckBox.setSelected(clientSettings.get(ClientSetting.TICKER_VISIBLE, "false").equals("true"));
        showPricesCheckBox.setSelected(clientSettings.get(ClientSetting.TICKER_PRICES_VISIBLE, "true").equals("true"));
    }

    @Override
    public String getName() {
        return "Ticker";
    }

    @Override
    public Node getNode() {
        return this;
    }

    /**
     * String.valueOf(boolean) yields exactly "true" or "false", which the constructor's
     * equals("true") reads back. Both values are stored before the event is posted.
     */
    @Override
    public void applySettings() {
        boolean showTicker = showTickerCheckBox.isSelected();
        boolean showPrices = showPricesCheckBox.isSelected();
        clientSettings.set(ClientSetting.TICKER_VISIBLE, String.valueOf(showTicker));
        clientSettings.set(ClientSetting.TICKER_PRICES_VISIBLE, String.valueOf(showPrices));
        eventBus.post(new TickerSettingsUpdatedEvent(showTicker, showPrices));
    }
}
