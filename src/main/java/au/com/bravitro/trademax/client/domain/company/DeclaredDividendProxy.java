package au.com.bravitro.trademax.client.domain.company;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface DeclaredDividendProxy extends BaseEntityProxy {
    StringProperty companyNameProperty();
    StringProperty companyCodeProperty();
    StringProperty currencyProperty();
    ObjectProperty<Date> exDividendDateProperty();
    ObjectProperty<Date> dividendPayableDateProperty();
    ObjectProperty<BigDecimal> dividendAmountProperty();
    ObjectProperty<BigDecimal> frankingRateProperty();
}
