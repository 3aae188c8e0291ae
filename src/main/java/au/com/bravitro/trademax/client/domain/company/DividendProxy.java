package au.com.bravitro.trademax.client.domain.company;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface DividendProxy extends BaseEntityProxy {
    ObjectProperty<BigDecimal> amountProperty();
    ObjectProperty<BigDecimal> frankedPercentageProperty();
    ObjectProperty<Date> recordDateProperty();
    ObjectProperty<Date> paymentDateProperty();
    StringProperty typeProperty();
    StringProperty notesProperty();
    ObjectProperty<Date> exDividendDateProperty();
}
