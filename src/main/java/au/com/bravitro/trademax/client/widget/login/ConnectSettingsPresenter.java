/*
 * Loads the primary and secondary connection settings into the connect dialog and writes them back
 * on save. The constructor fills both mode choice boxes with every ConnectionMode, then copies
 * each stored setting into its control. saveSettings stores each value, persists them all with
 * save() and closes the dialog, while cancel only closes it. Modes are stored in lowercase and
 * upper-cased again to find the enum constant.
 */
package au.com.bravitro.trademax.client.widget.login;

import au.com.bravitro.trademax.client.settings.ClientSetting;
import au.com.bravitro.trademax.client.settings.ClientSettings;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;

import com.google.inject.Inject;

import javafx.collections.FXCollections;

public class ConnectSettingsPresenter extends AbstractDialogFXPresenter<ConnectSettingsView> {
  private final ClientSettings clientSettings;

  @Inject
  public ConnectSettingsPresenter(ConnectSettingsView view, SceneFactory sceneFactory, ClientSettings clientSettings) {
    super(view, sceneFactory);
    this.clientSettings = clientSettings;
    view.getConnectMode().setItems(FXCollections.observableArrayList(ConnectionMode.values()));
    view.getConnectModeSecondary().setItems(FXCollections.observableArrayList(ConnectionMode.values()));
    view.getServer().setText(clientSettings.get(ClientSetting.CONNECT_SERVER));
    // parseBoolean gives false for null or any text other than "true" in any case, so a missing
    // setting leaves the proxy box unchecked.
    view.getUseProxy().setSelected(Boolean.parseBoolean(clientSettings.get(ClientSetting.CONNECT_USE_PROXY)));
    view.getPort().setText(clientSettings.get(ClientSetting.CONNECT_PORT));
    String connectModeSetting = clientSettings.get(ClientSetting.CONNECT_MODE);
    if (connectModeSetting != null) {
      // A stored "http" becomes HTTP; text that matches no constant makes valueOf throw
      // IllegalArgumentException, and a missing setting falls back to DIRECT.
      view.getConnectMode().setValue(ConnectionMode.valueOf(connectModeSetting.toUpperCase()));
    } else {
      view.getConnectMode().setValue(ConnectionMode.DIRECT);
    }

    view.getServerSecondary().setText(clientSettings.get(ClientSetting.CONNECT_SERVER_SECONDARY));
    view.getUseProxySecondary().setSelected(Boolean.parseBoolean(clientSettings.get(ClientSetting.CONNECT_USE_PROXY_SECONDARY)));
    view.getPortSecondary().setText(clientSettings.get(ClientSetting.CONNECT_PORT_SECONDARY));
    String connectModeSettingSecondary = clientSettings.get(ClientSetting.CONNECT_MODE_SECONDARY);
    if (connectModeSettingSecondary != null) {
      view.getConnectModeSecondary().setValue(ConnectionMode.valueOf(connectModeSettingSecondary.toUpperCase()));
    } else {
      view.getConnectModeSecondary().setValue(ConnectionMode.DIRECT);
    }

    view.getCompression().setText(clientSettings.get(ClientSetting.CONNECT_COMPRESSION));
  }

  /**
   * Both modes must be non-null, since name() is called on them. Ports and compression are stored
   * as the raw text given, and save() runs only after every value is set.
   */
  public void saveSettings(final String serverName, boolean useProxy, final String serverPort, final ConnectionMode connectMode,
                           final String serverNameSecondary, boolean useProxySecondary, final String serverPortSecondary, final ConnectionMode connectModeSecondary,
                           final String compression) {
    clientSettings.set(ClientSetting.CONNECT_SERVER, serverName);
    clientSettings.set(ClientSetting.CONNECT_USE_PROXY, String.valueOf(useProxy));
    clientSettings.set(ClientSetting.CONNECT_PORT, serverPort);
    // Stored in lowercase, the form the constructor upper-cases when reading it back.
    clientSettings.set(ClientSetting.CONNECT_MODE, connectMode.name().toLowerCase());
    clientSettings.set(ClientSetting.CONNECT_SERVER_SECONDARY, serverNameSecondary);
    clientSettings.set(ClientSetting.CONNECT_USE_PROXY_SECONDARY, String.valueOf(useProxySecondary));
    clientSettings.set(ClientSetting.CONNECT_PORT_SECONDARY, serverPortSecondary);
    clientSettings.set(ClientSetting.CONNECT_MODE_SECONDARY, connectModeSecondary.name().toLowerCase());
    clientSettings.set(ClientSetting.CONNECT_COMPRESSION, compression);
    clientSettings.save();
    dismiss();
  }

  public void settingsCancelled() {
    dismiss();
  }
}
