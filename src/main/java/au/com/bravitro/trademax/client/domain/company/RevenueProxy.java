/*
 * Gives one revenue segment as three string properties: its name, a breakdown and the revenue
 * figure itself.
 */
package au.com.bravitro.trademax.client.domain.company;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.StringProperty;

public interface RevenueProxy extends BaseEntityProxy {
    StringProperty segmentNameProperty();
    StringProperty revenueBreakdownProperty();
    StringProperty revenueProperty();
}
