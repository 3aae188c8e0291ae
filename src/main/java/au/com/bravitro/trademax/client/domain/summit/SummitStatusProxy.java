/*
 * A status code and its description as plain String getters.
 */
package au.com.bravitro.trademax.client.domain.summit;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;

public interface SummitStatusProxy extends BaseEntityProxy {
    String getStatus();
    String getDescription();
}
