package au.com.bravitro.trademax.client.domain.ris;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.ObjectProperty;

/**
 * A dividend of a company. The dividends table reads its columns by property name ("dividendDate", "value").
 */
public interface DividendInfoProxy extends BaseEntityProxy {
    ObjectProperty<Date> dividendDateProperty();
    ObjectProperty<BigDecimal> valueProperty();
}
