/*
 * Turns client-side attribute values into new AttributeValueBeanProxy instances, one proxy per
 * value, through a single static method on a class that cannot be instantiated.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared.helper;

import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.AttributeValueBeanProxy;
import au.com.bravitro.trademax.client.orders.AttributeValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts {@link AttributeValue} instances into proxy instances (AttributeValueBean).
 */
public final class AttributeValuesHelper {
    private AttributeValuesHelper() {
        // NOP
    }

    /**
     * Copies the key and all four typed values (boolean, number, string, timestamp) field by field
     * and keeps list order. An empty list gives an empty result.
     */
    public static List<AttributeValueBeanProxy> asProxies(List<AttributeValue> attributeValues) {
        List<AttributeValueBeanProxy> result = new ArrayList<>(attributeValues.size());
        for (AttributeValue attributeValue : attributeValues) {
            AttributeValueBeanProxy proxy = EntityProxy.createProxy(AttributeValueBeanProxy.class);
            proxy.attributeKeyProperty().setValue(attributeValue.getAttributeKey());
            proxy.booleanValueProperty().setValue(attributeValue.getBooleanValue());
            proxy.numberValueProperty().setValue(attributeValue.getNumberValue());
            proxy.stringValueProperty().setValue(attributeValue.getStringValue());
            proxy.timestampValueProperty().setValue(attributeValue.getTimestampValue());

            result.add(proxy);
        }
        return result;
    }
}
