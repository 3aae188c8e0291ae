/*
 * Groups requests: it creates entity proxies, fires them with an optional Receiver, and can be
 * reset.
 */
package au.com.bravitro.trademax.client.context;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;

public interface RequestContext {
  <T extends BaseEntityProxy> T create(Class<T> proxyClass);

  RequestHandle fire();

  RequestHandle fire(Receiver<Void> receiver);

  void reset();
}
