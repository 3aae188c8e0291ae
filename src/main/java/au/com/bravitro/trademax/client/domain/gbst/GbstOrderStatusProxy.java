/*
 * Wraps an order status as a base entity with one observable description string.
 */
package au.com.bravitro.trademax.client.domain.gbst;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.StringProperty;

public interface GbstOrderStatusProxy extends BaseEntityProxy {
    StringProperty descriptionProperty();
}
