/*
 * Typed request, fired alone or with a Receiver for its result.
 */
package au.com.bravitro.trademax.client.context;

public interface Request<T> {

  RequestHandle fire();

  RequestHandle fire(Receiver<T> receiver);

  void to(Receiver<T> receiver);

}
