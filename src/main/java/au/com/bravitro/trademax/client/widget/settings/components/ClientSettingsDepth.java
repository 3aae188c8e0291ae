/*
 * Settings tab for price range highlighting in depth. A check box reflects the stored flag, and
 * applySettings stores the new state and posts a PriceRangeHighLightSettingUpdateEvent on the
 * shared EventBus so subscribers can react.
 */
package au.com.bravitro.trademax.client.widget.settings.components;

import au.com.bravitro.trademax.client.events.PriceRangeHighLightSettingUpdateEvent;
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

public class ClientSettingsDepth extends VBox implements ClientSettingsComponent {

    @FXML
    CheckBox showPriceRangeHighlighting;

    private final ClientSettings clientSettings;
    private final EventBus eventBus;
    @Inject
    public ClientSettingsDepth(ClientSettings clientSettings, EventBus eventBus) {
        this.clientSettings = clientSettings;
        this.eventBus = eventBus;
        FXBinder.bindRootUi(this);
        // The box is ticked when the stored value, or the fallback true, equals exactly true;
        // other text such as TRUE leaves it clear.
        showPriceRangeHighlighting.setSelected(clientSettings.get(ClientSetting.PRICE_RANGE_HIGHLIGHTING, "true").equals("true"));
    }

    @Override
    public String getName() {
        return "Depth";
    }

    @Override
    public Node getNode() {
        return this;
    }

    @Override
    public void applySettings() {

        boolean showHighlighting = showPriceRangeHighlighting.isSelected();
        // Stored as the text true or false, the same form the constructor compares against.
        clientSettings.set(ClientSetting.PRICE_RANGE_HIGHLIGHTING, String.valueOf(showHighlighting));
        // Posting after the set means a subscriber reading ClientSettings while handling the event
        // already sees the new value.
        eventBus.post(new PriceRangeHighLightSettingUpdateEvent(showHighlighting));
    }
}
