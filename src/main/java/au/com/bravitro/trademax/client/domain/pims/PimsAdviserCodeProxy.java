/*
 * Exposes only setters, for an adviser code and an organisation code, with no getters or
 * properties.
 */
package au.com.bravitro.trademax.client.domain.pims;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;

public interface PimsAdviserCodeProxy extends BaseEntityProxy {
    void setAdviserCode(String adviserCode);
    void setOrganisationCode(String organisationCode);
}
