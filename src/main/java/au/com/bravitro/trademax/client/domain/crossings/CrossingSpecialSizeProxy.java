/*
 * Pairs a number of contracts, as a nullable Integer, with a BigDecimal premium, each as a
 * bindable JavaFX property.
 */
package au.com.bravitro.trademax.client.domain.crossings;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import javafx.beans.property.ObjectProperty;

public interface CrossingSpecialSizeProxy extends BaseEntityProxy {
    ObjectProperty<Integer> numberOfContractsProperty();
    ObjectProperty<BigDecimal> premiumProperty();
}
