package au.com.bravitro.trademax.client.domain.company;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface UpcomingFloatProxy extends BaseEntityProxy {
    StringProperty nameProperty();
    StringProperty tickerProperty();
    StringProperty phoneNumberProperty();
    StringProperty urlProperty();
    ObjectProperty<BigDecimal> marketCapitalProperty();
    StringProperty issueTypeProperty();
    StringProperty principalActivityProperty();
    ObjectProperty<BigDecimal> issuePriceProperty();
    ObjectProperty<Date> closeDateProperty();
    ObjectProperty<Date> proposedListingDateProperty();
}
