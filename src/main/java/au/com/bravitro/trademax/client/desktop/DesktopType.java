/*
 * Declares three desktop kinds as plain constants without fields or behaviour.
 */
package au.com.bravitro.trademax.client.desktop;

public enum DesktopType {
    STANDARD,
    ACCOUNTS,
    RISK
}
