/*
 * Immutable client-side record of the brokerage terms for one order leg, converted field by field
 * from a protocol message in the constructor. Absent optional fields become null, with two
 * exceptions: priceAveraged defaults to true, and the adviser code id is wrapped in a
 * ClientAdviserCodeId only when present. The brokerage value type is the only field whose
 * conversion can make construction fail, because an unrecognised value throws
 * IllegalArgumentException.
 */
package au.com.bravitro.trademax.client.conditional;

import au.com.bravitro.trademax.client.domain.types.BrokerageValueTypeProxy;

import com.dionglobal.trademax.client.protocol.TCAdviserCodeId;
import com.dionglobal.trademax.client.protocol.TCOrderLegBrokerage;
import com.dionglobal.trademax.mdp.protocol.DTBDecimal;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;

import java.math.BigDecimal;

public class ClientOrderLegBrokerage {

    private final Integer instrumentId;
    private final String brokerageCode;
    private final BigDecimal brokerageValue;
    private final BrokerageValueTypeProxy brokerageValueType;
    /**
     * Primitive, so an absent flag cannot be null; the constructor supplies true through
     * mapBoolean instead.
     */
    private final boolean priceAveraged;
    private final ClientAdviserCodeId brokerageAdviserCodeId;
    private final String brokerageClass;
    private final String gstType;
    private final String stampDutyType;
    private final BigDecimal minimumBrokerage;
    private final String adminFeeCode;

    /**
     * The brokerage value type arrives as a string and is matched against enum names. A bad value
     * there throws before the later fields are set, so no partly built object is returned.
     */
    public ClientOrderLegBrokerage(TCOrderLegBrokerage data) {
        instrumentId = mapInteger(data.hasInstrumentId(), data.getInstrumentId());
        brokerageCode = mapString(data.hasBrokerageCode(), data.getBrokerageCode());
        brokerageValue = mapBigDecimal(data.hasBrokerageValue(), data.getBrokerageValue());
        brokerageValueType = mapBrokerageValueType(data.hasBrokerageValueType(), data.getBrokerageValueType());
        // A missing priceAveraged flag counts as true, not false.
        priceAveraged = mapBoolean(data.hasPriceAveraged(), data.getPriceAveraged(), true);
        brokerageAdviserCodeId = mapAdviserCodeId(data.hasBrokerageAdviserCodeId(), data.getBrokerageAdviserCodeId());
        brokerageClass = mapString(data.hasBrokerageClass(), data.getBrokerageClass());
        gstType = mapString(data.hasGstType(), data.getGstType());
        stampDutyType = mapString(data.hasStampDutyType(), data.getStampDutyType());
        minimumBrokerage = mapBigDecimal(data.hasMinimumBrokerage(), data.getMinimumBrokerage());
        adminFeeCode = mapString(data.hasAdminFeeCode(), data.getAdminFeeCode());
    }

    /**
     * An absent type is allowed and gives null. A present value must match a constant name exactly
     * and with the same case: "PERCENTAGE" gives PERCENTAGE, while "percentage" or any other text
     * throws IllegalArgumentException with the value as its message.
     */
    private BrokerageValueTypeProxy mapBrokerageValueType(boolean hasBrokerageValueType, String value) {

        if (!hasBrokerageValueType) {
            return null;
        }

        if (BrokerageValueTypeProxy.AMOUNT.name().equals(value)) {
            return BrokerageValueTypeProxy.AMOUNT;
        }

        if (BrokerageValueTypeProxy.PERCENTAGE.name().equals(value)) {
            return BrokerageValueTypeProxy.PERCENTAGE;
        }

        throw new IllegalArgumentException(value);
    }

    private String mapString(boolean hasValue, String value) {
        return hasValue ? value : null;
    }

    /**
     * Unlike the other mappers, this one never returns null; the caller chooses the fallback used
     * when the flag is absent.
     */
    private boolean mapBoolean(boolean hasValue, boolean value, boolean defaultValue) {
        return hasValue ? value : defaultValue;
    }

    /**
     * Absent decimals, such as the brokerage value or the minimum brokerage, stay null instead of
     * being decoded.
     */
    private BigDecimal mapBigDecimal(boolean hasData, DTBDecimal data) {
        if (!hasData) {
            return null;
        }
        return DataTypeUtils.decodeBigDecimal(data);
    }

    /**
     * The nested adviser code message is wrapped only when its flag is set, so an absent one stays
     * null.
     */
    private ClientAdviserCodeId mapAdviserCodeId(boolean hasData, TCAdviserCodeId data) {
        return hasData ? new ClientAdviserCodeId(data) : null;
    }

    /**
     * Boxing lets an absent instrument id be null, while a present 0 stays 0.
     */
    private Integer mapInteger(boolean hasValue, int value) {
        return hasValue ? Integer.valueOf(value) : null;
    }

    public Integer getInstrumentId() {
        return instrumentId;
    }

    public String getBrokerageCode() {
        return brokerageCode;
    }

    public BigDecimal getBrokerageValue() {
        return brokerageValue;
    }

    public BrokerageValueTypeProxy getBrokerageValueType() {
        return brokerageValueType;
    }

    public boolean isPriceAveraged() {
        return priceAveraged;
    }

    public ClientAdviserCodeId getBrokerageAdviserCodeId() {
        return brokerageAdviserCodeId;
    }

    public String getBrokerageClass() {
        return brokerageClass;
    }

    public String getGstType() {
        return gstType;
    }

    public String getStampDutyType() {
        return stampDutyType;
    }

    public BigDecimal getMinimumBrokerage() {
        return minimumBrokerage;
    }

    public String getAdminFeeCode() {
        return adminFeeCode;
    }

}
