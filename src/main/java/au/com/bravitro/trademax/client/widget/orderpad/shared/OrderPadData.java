/*
 * Holds one organisation's order pad settings on top of the advice configuration inherited from
 * AdviceConfigData. It is filled field by field through its setters as responses arrive.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared;

import au.com.bravitro.trademax.client.domain.UserProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadAdminFeeScaleProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadBrokerageScaleProxy;
import au.com.bravitro.trademax.client.domain.types.OrderPadBrokerageScaleTypeProxy;
import au.com.bravitro.trademax.client.widget.advice.AdviceConfigData;

import java.util.ArrayList;
import java.util.List;

public class OrderPadData extends AdviceConfigData {
    // contents
    private List<OrderPadBrokerageScaleProxy> brokerageScales;
    /**
     * May begin with a null entry, depending on the account source it was loaded for.
     */
    private List<OrderPadAdminFeeScaleProxy> adminFeeScales;
    private UserProxy takenBy;
    private boolean copyOrderPlacer;

    public List<OrderPadAdminFeeScaleProxy> getAdminFeeScales() {
        return adminFeeScales;
    }

    public void setAdminFeeScales(List<OrderPadAdminFeeScaleProxy> adminFeeScales) {
        this.adminFeeScales = adminFeeScales;
    }

    /**
     * Builds a new list that always starts with a null entry, followed by each scale whose type is
     * null or the same instance as the requested type; a null type matches every scale. For
     * example, with scales A(type X), B(no type) and C(type Y), asking for X gives [null, A, B].
     * brokerageScales must already be set, or the loop throws a NullPointerException.
     */
    public List<OrderPadBrokerageScaleProxy> getBrokerageScales(OrderPadBrokerageScaleTypeProxy type) {
        List<OrderPadBrokerageScaleProxy> matches = new ArrayList<>();
        matches.add(null);
        for (OrderPadBrokerageScaleProxy brokerageScale : brokerageScales) {
            if (((type == null) || (brokerageScale.scaleTypeProperty().getValue() == null)
                    || (brokerageScale.scaleTypeProperty().getValue() == type))) {
                matches.add(brokerageScale);
            }
        }
        return matches;
    }

    /**
     * Returns the stored list itself, with no leading null entry and no type filtering.
     */
    public List<OrderPadBrokerageScaleProxy> getAllBrokerageScales() {
        return brokerageScales;
    }

    public void setBrokerageScales(List<OrderPadBrokerageScaleProxy> brokerageScales) {
        this.brokerageScales = brokerageScales;
    }

    public UserProxy getTakenBy() {
        return takenBy;
    }

    public void setTakenBy(UserProxy takenBy) {
        this.takenBy = takenBy;
    }

    public boolean isCopyOrderPlacer() {
        return copyOrderPlacer;
    }

    /**
     * Primitive, so it reads as false until a value is set.
     */
    public void setCopyOrderPlacer(boolean copyOrderPlacer) {
        this.copyOrderPlacer = copyOrderPlacer;
    }

}
