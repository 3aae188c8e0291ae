/*
 * Settings tab that edits the default browser URL. The constructor loads the stored value into a
 * text field, falling back to a built-in address, and applySettings writes the field's text back.
 */
package au.com.bravitro.trademax.client.widget.settings.components;

import au.com.bravitro.trademax.client.settings.ClientSetting;
import au.com.bravitro.trademax.client.settings.ClientSettings;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.widget.settings.ClientSettingsComponent;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

public class ClientSettingsBrowser extends VBox implements ClientSettingsComponent {

    @FXML
    TextField defaultUrlTextField;

    private final ClientSettings clientSettings;

    @Inject
    public ClientSettingsBrowser(ClientSettings clientSettings, EventBus eventBus) {
        this.clientSettings = clientSettings;
        // Binding must come before the text field is used, since the field is filled in by the
        // FXML binding.
        FXBinder.bindRootUi(this);
        defaultUrlTextField.setText(clientSettings.get(ClientSetting.DEFAULT_URL, "www.broker.example"));
    }

    @Override
    public String getName() {
        return "Browser";
    }

    @Override
    public Node getNode() {
        return this;
    }

    @Override
    public void applySettings() {

        // The text is stored as typed, without trimming or any check on its form.
        String defaultUrl = defaultUrlTextField.getText();
        clientSettings.set(ClientSetting.DEFAULT_URL, defaultUrl);
    }
}
