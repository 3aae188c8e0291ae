/*
 * Returned when a request is fired; cancels it and reports whether it was cancelled.
 */
package au.com.bravitro.trademax.client.context;

public interface RequestHandle {
  void cancel();

  boolean isCancelled();
}
