/*
 * Declares no members of its own; it only extends BaseEntityProxy.
 */
package au.com.bravitro.trademax.client.domain.types;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;

public interface OrderValidityProxy extends BaseEntityProxy {

}
