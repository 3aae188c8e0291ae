/*
 * Six relative-limit choices for a VWAP order parameter.
 */
package au.com.bravitro.trademax.client.widget.orderpad.params.instinet;

public enum InstinetVwapRelativeLimitType {
  AP, AVG, LAST, REL, VWAP, RELPNC;
}
