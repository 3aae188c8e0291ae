/*
 * Gives two crossing time limits in seconds as nullable Integer properties: a maximum wait and a
 * maximum time span.
 */
package au.com.bravitro.trademax.client.domain.crossings;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.ObjectProperty;

public interface CrossingInfoProxy extends BaseEntityProxy {
    ObjectProperty<Integer> maxWaitTimeSecondsProperty();
    ObjectProperty<Integer> maxTimeSpanSecondsProperty();
}
