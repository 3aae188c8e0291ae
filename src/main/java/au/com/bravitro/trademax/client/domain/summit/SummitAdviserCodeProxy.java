/*
 * A read-only adviser record: code, name and the org code it belongs to.
 */
package au.com.bravitro.trademax.client.domain.summit;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;

public interface SummitAdviserCodeProxy extends BaseEntityProxy {
    String getAdviserCode();
    String getAdviserName();
    String getOrgCode();
}
