/*
 * Pairs an index name with a weight, both held as bindable string properties.
 */
package au.com.bravitro.trademax.client.domain.company;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.StringProperty;

public interface IndexWeightProxy extends BaseEntityProxy {
    StringProperty indexProperty();
    StringProperty weightProperty();
}
