/*
 * Callbacks for firing, success with a typed result, failure, and completion.
 */
package au.com.bravitro.trademax.client.context;

import com.dionglobal.trademax.shared.InvocationFailure;

public interface Receiver<T> {
  void onFire();

  void onSuccess(T result);

  void onFailure(InvocationFailure failure);

  void onComplete();
}
