/*
 * Margin use for one organisation, listed in a RiskDashboardDataBeanProxy. The cbpl, cmm, total
 * margin and wcs measures each come as a value, a limit and a buffer, all BigDecimal.
 */
package au.com.bravitro.trademax.client.domain.risk;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import au.com.bravitro.trademax.client.domain.OrganisationIdProxy;
import java.math.BigDecimal;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface OrganisationMarginSummaryBeanProxy extends BaseEntityProxy {
    ObjectProperty<BigDecimal> cbplBufferProperty();
    ObjectProperty<BigDecimal> cbplLimitProperty();
    ObjectProperty<BigDecimal> cbplValueProperty();
    ObjectProperty<BigDecimal> cmmBufferProperty();
    ObjectProperty<BigDecimal> cmmLimitProperty();
    ObjectProperty<BigDecimal> cmmValueProperty();
    ObjectProperty<OrganisationIdProxy> organisationIdProperty();
    StringProperty organisationNameProperty();
    ObjectProperty<BigDecimal> totalMarginBufferProperty();
    ObjectProperty<BigDecimal> totalMarginLimitProperty();
    ObjectProperty<BigDecimal> totalMarginValueProperty();
    ObjectProperty<BigDecimal> wcsBufferProperty();
    ObjectProperty<BigDecimal> wcsLimitProperty();
    /**
     * wcsTotalShortage is the one figure outside those value, limit and buffer groups.
     */
    ObjectProperty<BigDecimal> wcsTotalShortageProperty();
    ObjectProperty<BigDecimal> wcsValueProperty();
}
