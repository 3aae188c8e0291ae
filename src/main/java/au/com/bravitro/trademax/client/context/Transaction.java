/*
 * RequestContext that can take in further contexts and returns a Transaction, so calls can chain.
 */
package au.com.bravitro.trademax.client.context;

public interface Transaction extends RequestContext {
  Transaction append(RequestContext... contexts);
}
