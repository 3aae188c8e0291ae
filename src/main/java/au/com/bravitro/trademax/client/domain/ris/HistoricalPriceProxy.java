/*
 * One dated price record for a security, as observable properties: first, high, low and valuation
 * prices, vwap, and the total sales value and volume for that date.
 */
package au.com.bravitro.trademax.client.domain.ris;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.ObjectProperty;

public interface HistoricalPriceProxy extends BaseEntityProxy {
    ObjectProperty<BigDecimal> firstProperty();
    ObjectProperty<BigDecimal> highProperty();
    ObjectProperty<BigDecimal> lowProperty();
    ObjectProperty<Date> priceDateProperty();
    /**
     * The sales totals are BigDecimal like the prices, so volume is not held as an integer count.
     */
    ObjectProperty<BigDecimal> totalSalesValueProperty();
    ObjectProperty<BigDecimal> totalSalesVolumeProperty();
    ObjectProperty<BigDecimal> valuationPriceProperty();
    ObjectProperty<BigDecimal> vwapProperty();
}
