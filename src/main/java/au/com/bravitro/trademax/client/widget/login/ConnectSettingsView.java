/*
 * Connection-settings dialog view whose controls are injected from FXML. The constructor binds the
 * UI first, then sets the choice-box converters and makes each proxy checkbox follow its mode.
 * Save and cancel pass straight to the presenter, which also fills the controls through the
 * getters.
 */
package au.com.bravitro.trademax.client.widget.login;

import au.com.bravitro.trademax.client.support.converter.EnumStringConverter;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;

public class ConnectSettingsView extends AbstractFXView<ConnectSettingsPresenter> {

  @FXML
  private TextField portSecondary;
  @FXML
  private TextField serverSecondary;
  @FXML
  private CheckBox useProxySecondary;
  @FXML
  private ChoiceBox<ConnectionMode> connectModeSecondary;
  @FXML
  private ChoiceBox<ConnectionMode> connectMode;
  @FXML
  private TextField port;
  @FXML
  private TextField server;
  @FXML
  private CheckBox useProxy;
  @FXML
  private TextField compression;

  public ConnectSettingsView() {
    // Binding fills the @FXML fields, so it must run before any line below uses them.
    initWidget(FXBinder.createAndBindUi(this));

    // Sets how ConnectionMode values are shown as text in both choice boxes.
    connectMode.setConverter(new EnumStringConverter());
    connectModeSecondary.setConverter(new EnumStringConverter());
    // The proxy option only applies to HTTP connections
    connectMode.valueProperty().addListener(new ChangeListener<ConnectionMode>() {
      @Override
      public void changed(ObservableValue<? extends ConnectionMode> observableValue, ConnectionMode oldValue, ConnectionMode connectionMode) {
        useProxy.setVisible(connectionMode == ConnectionMode.HTTP);
      }
    });
    // Same rule for the secondary server; listeners fire only when the value changes, including
    // when the presenter sets the loaded mode.
    connectModeSecondary.valueProperty().addListener(new ChangeListener<ConnectionMode>() {
      @Override
      public void changed(ObservableValue<? extends ConnectionMode> observableValue, ConnectionMode oldValue, ConnectionMode connectionMode) {
        useProxySecondary.setVisible(connectionMode == ConnectionMode.HTTP);
      }
    });
  }

  /**
   * Sends every field in the order saveSettings expects; a hidden proxy checkbox still passes its
   * selected state.
   */
  public void onSave() {
    getPresenter().saveSettings(server.getText(), useProxy.isSelected(), port.getText(), connectMode.getValue(),
                                serverSecondary.getText(), useProxySecondary.isSelected(), portSecondary.getText(), connectModeSecondary.getValue(),
                                compression.getText()
    );
  }

  public void onCancel() {
    getPresenter().settingsCancelled();
  }

  /**
   * The presenter uses these getters to fill and set the controls when the dialog opens.
   */
  public ChoiceBox<ConnectionMode> getConnectMode() {
    return connectMode;
  }

  public ChoiceBox<ConnectionMode> getConnectModeSecondary() {
    return connectModeSecondary;
  }

  public TextField getServer() {
    return server;
  }

  public CheckBox getUseProxy() {
    return useProxy;
  }

  public TextField getPort() {
    return port;
  }

  public TextField getPortSecondary() {
    return portSecondary;
  }

  public TextField getServerSecondary() {
    return serverSecondary;
  }

  public CheckBox getUseProxySecondary() {
    return useProxySecondary;
  }

  public TextField getCompression() {
    return compression;
  }
}
