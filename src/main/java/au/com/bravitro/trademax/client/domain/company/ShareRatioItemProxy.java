/*
 * Holds one named ratio row with a text value for each of two periods, period1 and period2.
 */
package au.com.bravitro.trademax.client.domain.company;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.StringProperty;

public interface ShareRatioItemProxy extends BaseEntityProxy {
    StringProperty nameProperty();
    StringProperty period1Property();
    StringProperty period2Property();
}
