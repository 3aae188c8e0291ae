/*
 * Immutable holder for one order attribute key and its typed value, converted from a protocol
 * push. The constructor is private, so fromPush is the only way to create one. Each of the four
 * value slots may be null.
 */
package au.com.bravitro.trademax.client.orders;

import au.com.bravitro.trademax.client.domain.types.AttributeKeyProxy;

import com.dionglobal.trademax.client.protocol.TCAttributeValue;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;

import java.math.BigDecimal;
import java.util.Date;

public class AttributeValue {
    private final AttributeKeyProxy attributeKey;
    private final Boolean booleanValue;
    private final BigDecimal numberValue;
    private final String stringValue;
    private final Date timestampValue;

    private AttributeValue(AttributeKeyProxy attributeKey, Boolean booleanValue, BigDecimal numberValue, String stringValue, Date timestampValue) {
        this.attributeKey = attributeKey;
        this.booleanValue = booleanValue;
        this.numberValue = numberValue;
        this.stringValue = stringValue;
        this.timestampValue = timestampValue;
    }

    public AttributeKeyProxy getAttributeKey() {
        return attributeKey;
    }

    public Boolean getBooleanValue() {
        return booleanValue;
    }

    public BigDecimal getNumberValue() {
        return numberValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    public Date getTimestampValue() {
        return timestampValue;
    }

    /**
     * Boolean and string values use the push's has-checks, so an absent field becomes null rather
     * than a protocol default. Number and timestamp have no such check, so how an absent value
     * turns out depends on the DataTypeUtils decoders.
     */
    public static AttributeValue fromPush(final TCAttributeValue push) {
        final AttributeKeyProxy attributeKey = AttributeKeyProxy.valueOf(push.getAttributeKeyName());

        final Boolean booleanValue = push.hasBooleanValue() ? Boolean.valueOf(push.getBooleanValue()) : null;
        final BigDecimal numberValue = DataTypeUtils.decodeBigDecimal(push.getNumberValue());
        final String stringValue = push.hasStringValue() ? push.getStringValue() : null;
        final Date timestampValue = DataTypeUtils.decodeDate(push.getTimestampValue());

        return new AttributeValue(attributeKey, booleanValue, numberValue, stringValue, timestampValue);
    }
}
