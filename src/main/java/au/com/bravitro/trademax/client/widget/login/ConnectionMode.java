/*
 * Connection modes offered in the settings dialog; HTTP alone shows the proxy option.
 */
package au.com.bravitro.trademax.client.widget.login;

public enum ConnectionMode {
  DIRECT, HTTP
}
