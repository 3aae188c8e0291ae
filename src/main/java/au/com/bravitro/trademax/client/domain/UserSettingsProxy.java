/*
 * Exposes one user setting as a single read-only string value.
 */
package au.com.bravitro.trademax.client.domain;

public interface UserSettingsProxy extends BaseEntityProxy {
    String getValue();
}
