/*
 * Parameters for cancelling an order as setters only. Each of its eight setters has a match of the
 * same name and type in the amendment parameters, with no price, units or routing fields.
 */
package au.com.bravitro.trademax.client.domain.trading;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import au.com.bravitro.trademax.client.domain.UserProxy;
import au.com.bravitro.trademax.client.domain.types.OrderMethodTypeProxy;
import com.dionglobal.trademax.shared.EntityId;
import com.dionglobal.trademax.shared.VersionedEntityId;
import java.util.Date;

public interface CancelOrderParametersProxy extends BaseEntityProxy {
    void setOpInstruction(String opInstruction);
    /**
     * A versioned order id, so a cancel targets one version of the order.
     */
    void setOrderId(VersionedEntityId<OrderProxy> orderId);
    void setOrderInstructionAdvice(AdviceBeanProxy orderInstructionAdvice);
    void setOrderMethod(OrderMethodTypeProxy orderMethod);
    void setOrderPlacer(String orderPlacer);
    void setPlacedTimestamp(Date placedTimestamp);
    void setSettlementDetails(OrderSettlementDetailsProxy settlementDetails);
    void setTakenById(EntityId<UserProxy> takenById);
}
