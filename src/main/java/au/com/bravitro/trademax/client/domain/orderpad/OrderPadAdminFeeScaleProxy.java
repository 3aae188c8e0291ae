/*
 * Describes an admin fee scale as three observable strings; parentBrokerageId is held as text, not
 * as a linked object.
 */
package au.com.bravitro.trademax.client.domain.orderpad;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.StringProperty;

public interface OrderPadAdminFeeScaleProxy extends BaseEntityProxy {
    StringProperty adminFeeCodeProperty();
    StringProperty descriptionProperty();
    StringProperty parentBrokerageIdProperty();
}
