/*
 * A read-only branch record: code, name and the org code it belongs to.
 */
package au.com.bravitro.trademax.client.domain.summit;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;

public interface SummitBranchProxy extends BaseEntityProxy {
    String getBranchCode();
    String getBranchName();
    String getOrgCode();
}
