/*
 * Presents a hybrid security's terms as fourteen string properties, covering trading figures,
 * issue details, coupon margin, franking, frequency and reset date. Prices and dates are text too,
 * so any arithmetic or date comparison must parse them first.
 */
package au.com.bravitro.trademax.client.domain.company;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.StringProperty;

public interface HybridSecurityDetailsProxy extends BaseEntityProxy {
    StringProperty asxCodeProperty();
    StringProperty companyNameProperty();
    StringProperty lastTradedDateProperty();
    StringProperty lastTradedPriceProperty();
    StringProperty nextExDivDateProperty();
    StringProperty valueOnIssueProperty();
    StringProperty securityTypeProperty();
    StringProperty contractStyleProperty();
    StringProperty couponMarginProperty();
    StringProperty issuePriceProperty();
    StringProperty issueDateProperty();
    StringProperty frankingProperty();
    StringProperty frequencyProperty();
    StringProperty resetDateProperty();
}
