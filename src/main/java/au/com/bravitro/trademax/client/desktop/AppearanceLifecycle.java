/*
 * Hooks called around a view showing and hiding, each marked with the telemetry Span annotation.
 */
package au.com.bravitro.trademax.client.desktop;

import au.com.bravitro.trademax.client.telemetry.Span;

public interface AppearanceLifecycle {
  @Span
  void viewWillShow();

  @Span
  void viewDidShow();

  @Span
  void viewWillHide();

  @Span
  void viewDidHide();
}
