/*
 * Represents one vetting message on an order instruction as bindable properties: the vetting
 * result, the authorisation level it needs, its status, who actioned it, and its code and text.
 */
package au.com.bravitro.trademax.client.domain.trading;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import au.com.bravitro.trademax.client.domain.types.LevelTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderInstructionMessageStatusProxy;
import au.com.bravitro.trademax.client.domain.types.VettingResultTypeProxy;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface OrderInstructionMessageBeanProxy extends BaseEntityProxy {
    ObjectProperty<VettingResultTypeProxy> vettingResultTypeProperty();
    ObjectProperty<LevelTypeProxy> authorisationLevelProperty();
    /**
     * Status is NEW, ACCEPTED or REJECTED.
     */
    ObjectProperty<OrderInstructionMessageStatusProxy> statusProperty();
    StringProperty actionedByUsernameProperty();
    StringProperty codeProperty();
    StringProperty messageProperty();
}
