/*
 * FXML-bound view of the settings dialog. Its button handlers forward to the presenter's ok,
 * cancel and apply, and the presenter fills the tab pane by calling addSettingsComponent once per
 * component.
 */
package au.com.bravitro.trademax.client.widget.settings;

import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

public class ClientSettingsView extends AbstractFXView<ClientSettingsPresenter> {

    @FXML
    private TabPane components;

    @FXML
    private Button okButton;

    @FXML
    private Button cancelButton;

    @FXML
    private Button applyButton;

    public ClientSettingsView() {
        initWidget(FXBinder.createAndBindUi(this));
    }

    public void onOk() {
        getPresenter().ok();
    }

    public void onCancel() {
        getPresenter().cancel();
    }

    public void onApply() {
        getPresenter().apply();
    }

    public void addSettingsComponent(Node node, String name) {
        // Each call appends one tab titled with the component's name, so tabs follow the order of
        // the calls.
        Tab componentTab = new Tab(name);
        componentTab.setContent(node);
        components.getTabs().add(componentTab);
    }
}
