/*
 * One period of an estimate: its number, which links measure values to it, and a calendar period
 * label.
 */
package au.com.bravitro.trademax.client.domain.tr;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface TRPeriodBeanProxy extends BaseEntityProxy {
    ObjectProperty<Integer> periodNumberProperty();
    StringProperty calendarPeriodProperty();
}
