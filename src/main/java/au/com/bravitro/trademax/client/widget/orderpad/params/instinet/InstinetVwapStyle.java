/*
 * Three VWAP style choices: normal, opportunistic or strict.
 */
package au.com.bravitro.trademax.client.widget.orderpad.params.instinet;

public enum InstinetVwapStyle {
  NORMAL, OPPORTUNISTIC, STRICT;
}
