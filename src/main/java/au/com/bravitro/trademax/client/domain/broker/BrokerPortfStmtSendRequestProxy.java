/*
 * Holds the options of a request to send a portfolio statement, each as a bindable JavaFX string
 * property.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.StringProperty;

public interface BrokerPortfStmtSendRequestProxy extends BaseEntityProxy {
    StringProperty includeChargeProperty();
    StringProperty industryGrpSecurityProperty();
    StringProperty industryGrpSummaryProperty();
    StringProperty portfolioIdProperty();
    StringProperty recipientTypeProperty();
    StringProperty securitySummaryProperty();
    StringProperty supressCostProperty();
    /**
     * Even the valuation date is text, not a Date.
     */
    StringProperty valuationDateProperty();
}
