/*
 * Drives the settings dialog by collecting eight injected setting components. When started, it
 * hands each component's node and name to the view as a tab. On OK or Apply, it asks every
 * component to write its values into the shared ClientSettings and then saves once. Cancel only
 * closes the dialog, so edits made in the tabs are not written unless apply runs first.
 */
package au.com.bravitro.trademax.client.widget.settings;

import au.com.bravitro.trademax.client.settings.ClientSettings;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.widget.settings.components.ClientSettingsBrowser;
import au.com.bravitro.trademax.client.widget.settings.components.ClientSettingsDDE;
import au.com.bravitro.trademax.client.widget.settings.components.ClientSettingsDepth;
import au.com.bravitro.trademax.client.widget.settings.components.ClientSettingsMemory;
import au.com.bravitro.trademax.client.widget.settings.components.ClientSettingsOrderPad;
import au.com.bravitro.trademax.client.widget.settings.components.ClientSettingsOrders;
import au.com.bravitro.trademax.client.widget.settings.components.ClientSettingsSounds;
import au.com.bravitro.trademax.client.widget.settings.components.ClientSettingsTicker;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.stage.Stage;

public class ClientSettingsPresenter extends AbstractDialogFXPresenter<ClientSettingsView> {

    private final ClientSettings clientSettings;
    /**
     * Iteration order of this list sets both the tab order in the view and the order in which
     * applySettings runs.
     */
    private final List<ClientSettingsComponent> components = new ArrayList<>();

    @Inject
    public ClientSettingsPresenter(ClientSettingsView view, SceneFactory sceneFactory,
                                   ClientSettingsSounds sounds, ClientSettingsDDE dde, ClientSettingsOrderPad orderPad,
                                   ClientSettingsTicker ticker, ClientSettingsOrders orders, ClientSettingsMemory memory,
                                   ClientSettingsBrowser browser, ClientSettingsDepth depth,
                                   ClientSettings clientSettings) {
        super(view, sceneFactory);
        this.clientSettings = clientSettings;
        // DDE is added first, so it becomes the first tab whatever the constructor's parameter
        // order.
        components.add(dde);
        components.add(orderPad);
        components.add(sounds);
        components.add(ticker);
        components.add(orders);
        components.add(memory);
        components.add(browser);
        components.add(depth);
    }

    @Override
    public void start(Node parent) {
        super.start(parent);
        for (ClientSettingsComponent component : components)
            getView().addSettingsComponent(component.getNode(), component.getName());
    }

    @Override
    protected void configureDialogStage(Stage stage) {
        super.configureDialogStage(stage);
        stage.setTitle("Settings");
    }

    public void ok() {
        // OK is Apply followed by closing the dialog, so the values are written and saved before
        // dismiss.
        apply();
        dismiss();
    }

    public void cancel() {
        dismiss();
    }

    public void apply() {
        for (ClientSettingsComponent component : components)
            component.applySettings();
        // save runs once after all components have written, so one Apply persists every tab
        // together; an exception from any applySettings skips the save.
        clientSettings.save();
    }
}
