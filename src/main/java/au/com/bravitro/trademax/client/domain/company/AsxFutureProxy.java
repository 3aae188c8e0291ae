/*
 * Adds no members; it only gives BaseEntityProxy a distinct type.
 */
package au.com.bravitro.trademax.client.domain.company;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;

public interface AsxFutureProxy extends BaseEntityProxy {

}
