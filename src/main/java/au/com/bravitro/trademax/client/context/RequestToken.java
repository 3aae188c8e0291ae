/*
 * Tells whether a request is still the current one.
 */
package au.com.bravitro.trademax.client.context;

public interface RequestToken {
  boolean isCurrent();
}
