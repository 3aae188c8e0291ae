/*
 * Settings tab that toggles the memory usage display. The stored flag sets a check box, and
 * applySettings saves the check box state and posts a MemorySettingsUpdateEvent so listeners can
 * update.
 */
package au.com.bravitro.trademax.client.widget.settings.components;

import au.com.bravitro.trademax.client.events.MemorySettingsUpdateEvent;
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

public class ClientSettingsMemory extends VBox implements ClientSettingsComponent {

    @FXML
    CheckBox showMemoryUsageCheckBox;

    private final ClientSettings clientSettings;
    private EventBus eventBus;

    @Inject
    public ClientSettingsMemory(ClientSettings clientSettings, EventBus eventBus) {
        this.clientSettings = clientSettings;
        this.eventBus = eventBus;
        FXBinder.bindRootUi(this);
        // Ticked when the stored value, or the fallback true, is exactly the text true; any other
        // text leaves it clear.
        showMemoryUsageCheckBox.setSelected(clientSettings.get(ClientSetting.SHOW_MEMORY, "true").equals("true"));
    }

    @Override
    public String getName() {
        return "Memory";
    }

    @Override
    public Node getNode() {
        return this;
    }

    @Override
    public void applySettings() {

        boolean showMemoryUsage = showMemoryUsageCheckBox.isSelected();
        // The setting is written before the event is posted, so a subscriber that reads
        // ClientSettings while handling the event sees the new value.
        clientSettings.set(ClientSetting.SHOW_MEMORY, String.valueOf(showMemoryUsage));
        eventBus.post(new MemorySettingsUpdateEvent(showMemoryUsage));
    }
}
