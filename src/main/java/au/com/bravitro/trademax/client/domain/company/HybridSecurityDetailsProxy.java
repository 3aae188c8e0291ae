package au.com.bravitro.trademax.client.domain.company;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface HybridSecurityDetailsProxy extends BaseEntityProxy {
    StringProperty asxCodeProperty();
    StringProperty companyNameProperty();
    ObjectProperty<Date> lastTradedDateProperty();
    ObjectProperty<BigDecimal> lastTradedPriceProperty();
    ObjectProperty<Date> nextExDivDateProperty();
    ObjectProperty<BigDecimal> valueOnIssueProperty();
    StringProperty securityTypeProperty();
    StringProperty contractStyleProperty();
    ObjectProperty<BigDecimal> couponMarginProperty();
    ObjectProperty<BigDecimal> issuePriceProperty();
    ObjectProperty<Date> issueDateProperty();
    ObjectProperty<BigDecimal> frankingProperty();
    StringProperty frequencyProperty();
    ObjectProperty<Date> resetDateProperty();
}
