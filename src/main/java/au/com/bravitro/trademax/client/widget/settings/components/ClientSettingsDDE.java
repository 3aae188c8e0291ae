/*
 * Settings tab that switches the DDE server on or off. A two-item choice box shows the stored
 * yes/no flag as Enabled or Disabled. applySettings stores the flag and immediately starts or
 * stops the ExcelServer to match. Failures from the server are logged rather than thrown, so the
 * rest of the dialog's apply continues.
 */
package au.com.bravitro.trademax.client.widget.settings.components;

import au.com.bravitro.trademax.client.settings.ClientSetting;
import au.com.bravitro.trademax.client.settings.ClientSettings;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.widget.dde.ExcelServer;
import au.com.bravitro.trademax.client.widget.settings.ClientSettingsComponent;

import com.google.inject.Inject;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.StackPane;
import javafx.util.StringConverter;

public class ClientSettingsDDE extends StackPane implements ClientSettingsComponent {

    private final ClientSettings clientSettings;
    private final ExcelServer excelServer;
    private final Logger logger = Logger.getLogger(getClass().getName());

    @FXML
    private ChoiceBox<Boolean> enabledChoiceBox;

    @Inject
    public ClientSettingsDDE(ClientSettings clientSettings, ExcelServer excelServer) {
        this.clientSettings = clientSettings;
        this.excelServer = excelServer;
        // Binding fills enabledChoiceBox, which configureChoiceBox needs, so these two calls must
        // stay in this order.
        FXBinder.bindRootUi(this);
        configureChoiceBox();
    }

    private void configureChoiceBox() {
        enabledChoiceBox.setItems(FXCollections.observableArrayList(true, false));
        enabledChoiceBox.setConverter(new StringConverter<Boolean>() {
            @Override
            public String toString(Boolean aBoolean) {
                return aBoolean ? "Enabled" : "Disabled";
            }

            @Override
            public Boolean fromString(String s) {
                return "Enabled".equals(s);
            }
        });

        // Only the exact string yes selects Enabled; the fallback is no, and any other stored text
        // also shows Disabled.
        String enabled = clientSettings.get(ClientSetting.DDE_ENABLED, "no");
        if (enabled.equals("yes"))
            enabledChoiceBox.setValue(true);
        else enabledChoiceBox.setValue(false);
    }


    @Override
    public String getName() {
        return "DDE";
    }

    @Override
    public Node getNode() {
        return this;
    }

    @Override
    public void applySettings() {
        Boolean enabled = enabledChoiceBox.getValue();
        // The flag is stored before the server is touched, so it is kept even if start or stop
        // fails.
        clientSettings.set(ClientSetting.DDE_ENABLED, enabled ? "yes" : "no");


        try {
            // Start or stop runs on every apply, even when the choice did not change.
            if (enabled)
                excelServer.start();
            else
                excelServer.stop();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to start/stop ExcelServer (DDE)", e);
        }
    }
}
