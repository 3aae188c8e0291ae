/*
 * Declares one bar of charted price data: a date plus open, high, low, close, value and volume as
 * BigDecimal object properties, each reading null until set under EntityProxy.
 */
package au.com.bravitro.trademax.client.domain.ris;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.ObjectProperty;

public interface ChartingPriceDataProxy extends BaseEntityProxy {
    ObjectProperty<BigDecimal> closeProperty();
    ObjectProperty<Date> dateProperty();
    ObjectProperty<BigDecimal> highProperty();
    ObjectProperty<BigDecimal> lowProperty();
    ObjectProperty<BigDecimal> openProperty();
    ObjectProperty<BigDecimal> valueProperty();
    ObjectProperty<BigDecimal> volumeProperty();
}
