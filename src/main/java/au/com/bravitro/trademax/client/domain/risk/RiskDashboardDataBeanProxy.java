/*
 * Dashboard data: one clearing participant margin summary and a list of organisation margin
 * summaries.
 */
package au.com.bravitro.trademax.client.domain.risk;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.util.List;

public interface RiskDashboardDataBeanProxy extends BaseEntityProxy {
    ClearingParticipantMarginSummaryBeanProxy getClearingParticipantMarginSummary();
    List<OrganisationMarginSummaryBeanProxy> getOrganisationMarginSummaries();
}
