/*
 * The figures of one measure for one period: whether it is actual, the reported value, mean,
 * median, high, low, smart estimate and the estimate count.
 */
package au.com.bravitro.trademax.client.domain.tr;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;

public interface TREstimatePeriodValueBeanProxy extends BaseEntityProxy {
    /**
     * Plain Integer that TREstimateMeasureBeanProxy.Util compares with equals to select this
     * value.
     */
    Integer getPeriodNumber();
    BooleanProperty actualProperty();
    ObjectProperty<BigDecimal> reportedProperty();
    ObjectProperty<BigDecimal> meanProperty();
    ObjectProperty<BigDecimal> highProperty();
    ObjectProperty<BigDecimal> lowProperty();
    ObjectProperty<BigDecimal> medianProperty();
    ObjectProperty<BigDecimal> smartEstimateProperty();
    ObjectProperty<Integer> numberOfEstimatesProperty();
}
