/*
 * One row of a margin breakdown: a key, the margin as an amount and a percentage, and a map of
 * extra string data.
 */
package au.com.bravitro.trademax.client.domain.risk;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import java.util.Map;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface MarginDistributionProxy extends BaseEntityProxy {
    ObjectProperty<BigDecimal> asxMarginAbsoluteProperty();
    ObjectProperty<BigDecimal> asxMarginPercentageProperty();
    /**
     * The property holds a whole Map, so changing an entry inside it fires no change event; only
     * setting a different map does.
     */
    ObjectProperty<Map<String, String>> dataProperty();
    StringProperty keyProperty();
}
