/*
 * Value holder for one connection target: server name, proxy flag, port and connection mode, all
 * set in the constructor and read through getters, with no setters.
 */
package au.com.bravitro.trademax.client.widget.login;

public class ConnectSpec {
  private final String serverName;
  private boolean useProxy;
  /**
   * A boxed Integer, so the port can be null as well as a number.
   */
  private final Integer serverPort;
  private final ConnectionMode connectionMode;

  public ConnectSpec(String serverName, boolean useProxy, Integer serverPort, ConnectionMode connectionMode) {
    this.serverName = serverName;
    this.useProxy = useProxy;
    this.serverPort = serverPort;
    this.connectionMode = connectionMode;
  }

  public String getServerName() {
    return serverName;
  }

  public boolean isUseProxy() {
    return useProxy;
  }

  public Integer getServerPort() {
    return serverPort;
  }

  public ConnectionMode getConnectionMode() {
    return connectionMode;
  }
}
