/*
 * Event carrying the organisation id whose exposure should be shown; the risk dashboard posts it
 * when a margin summary row is double-clicked.
 */
package au.com.bravitro.trademax.client.widget.risk.events;

import au.com.bravitro.trademax.client.domain.OrganisationIdProxy;

public class RiskShowExposureEvent {
    private final OrganisationIdProxy organisationId;

    public RiskShowExposureEvent(OrganisationIdProxy organisationId) {
        this.organisationId = organisationId;
    }

    public OrganisationIdProxy getOrganisationId() {
        return organisationId;
    }
}
