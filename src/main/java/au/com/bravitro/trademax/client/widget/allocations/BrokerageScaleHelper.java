/*
 * Builds, for each brokerage scale type, a lookup from brokerage code to description, which
 * brokerage cells use to label codes. setBrokerageScales first gives every scale type a fresh
 * empty map and then files each scale under its own type, or under all types when its type is
 * null. For example, scales (A, "X", "d1") then (null, "Y", "d2") give type A {X=d1, Y=d2} and
 * every other type {Y=d2}. A repeated code within a type keeps the later description.
 */
package au.com.bravitro.trademax.client.widget.allocations;

import au.com.bravitro.trademax.client.domain.orderpad.OrderPadBrokerageScaleProxy;
import au.com.bravitro.trademax.client.domain.types.OrderPadBrokerageScaleTypeProxy;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BrokerageScaleHelper {
    /**
     * Stays empty until setBrokerageScales runs, so lookups made before then return null.
     */
    private final Map<OrderPadBrokerageScaleTypeProxy, Map<String, String>> descriptionsPerScaleType = Maps.newHashMap();
    
    public void setBrokerageScales(List<OrderPadBrokerageScaleProxy> brokerageScales) {
        for (OrderPadBrokerageScaleTypeProxy scaleTypeProxy : OrderPadBrokerageScaleTypeProxy.values()) {
            // Replacing every map drops the results of any earlier call before the new list is
            // applied.
            descriptionsPerScaleType.put(scaleTypeProxy, new HashMap<String, String>());
        }
        
        for (OrderPadBrokerageScaleProxy brokerageScale : brokerageScales) {
            
            if (brokerageScale.scaleTypeProperty().getValue() != null) {
                Map<String, String> descriptions = descriptionsPerScaleType.get(brokerageScale.scaleTypeProperty().getValue());
                descriptions.put(brokerageScale.brokerageCodeProperty().getValue(), brokerageScale.descriptionProperty().getValue());
            } else {
                // if for some reason, the scale type was not set, assume this description is shared across all scale types
                for (OrderPadBrokerageScaleTypeProxy scaleTypeProxy : OrderPadBrokerageScaleTypeProxy.values()) {
                    Map<String, String> descriptions = descriptionsPerScaleType.get(scaleTypeProxy);
                    descriptions.put(brokerageScale.brokerageCodeProperty().getValue(), brokerageScale.descriptionProperty().getValue());
                }
            }
        }
    }
    
    /**
     * Returns the internal map itself, not a copy, so a later setBrokerageScales call doesn't
     * change a map that was already returned; it puts new maps in its place.
     */
    public Map<String, String> getDescriptionForBrokerageCode(OrderPadBrokerageScaleTypeProxy scaleType) {
        return descriptionsPerScaleType.get(scaleType);
    }
}
