/*
 * An industry group, as an id and a name that match the industry group fields of a stress
 * condition.
 */
package au.com.bravitro.trademax.client.domain.risk;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface StressTestIndustryGroupProxy extends BaseEntityProxy {
    ObjectProperty<Integer> idProperty();
    StringProperty nameProperty();
}
