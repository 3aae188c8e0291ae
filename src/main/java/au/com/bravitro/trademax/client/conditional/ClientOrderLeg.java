/*
 * Immutable client-side view of one leg of an order, built from a protocol order leg in the
 * constructor. Each optional field becomes null when its presence flag is false. Side and position
 * also become null for protocol values that have no matching case, so no field has a non-null
 * default.
 */
package au.com.bravitro.trademax.client.conditional;

import au.com.bravitro.trademax.client.orders.Order;

import com.dionglobal.trademax.client.protocol.TCOrderLeg;
import com.dionglobal.trademax.mdp.protocol.DTBDecimal;
import com.dionglobal.trademax.mdp.protocol.DTPosition;
import com.dionglobal.trademax.mdp.protocol.DTSide;
import com.dionglobal.trademax.mdp.protocol.MDPInstrumentId;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;

import java.math.BigDecimal;

public class ClientOrderLeg {

    public enum PositionType {
        OPEN,
        CLOSE
    }

    /**
     * Taken from the id nested inside the protocol instrument id, so it is null if either the
     * outer instrument id or its inner id is absent.
     */
    private final Integer instrumentId;
    private final Integer ratio;
    private final Order.SideType side;
    private final PositionType position;
    private final BigDecimal price;

    public ClientOrderLeg(TCOrderLeg data) {
        instrumentId = mapInstrumentId(data.hasInstrumentId(), data.getInstrumentId());
        ratio = mapInteger(data.hasRatio(), data.getRatio());
        side = mapSide(data.hasSide(), data.getSide());
        position = mapPositionType(data.hasPosition(), data.getPosition());
        price = mapBigDecimal(data.hasPrice(), data.getPrice());
    }

    public Integer getRatio() {
        return ratio;
    }

    public Order.SideType getSide() {
        return side;
    }

    public PositionType getPosition() {
        return position;
    }

    public BigDecimal getPrice() {
        return price;
    }

    /**
     * Returns null for an absent position and for any protocol constant other than OPEN or CLOSE,
     * so callers of getPosition must handle null.
     */
    private PositionType mapPositionType(boolean hasValue, DTPosition value) {
        if (!hasValue) {
            return null;
        }
        switch (value) {
            case OPEN:
                return PositionType.OPEN;
            case CLOSE:
                return PositionType.CLOSE;
            default:
                return null;
        }
    }

    /**
     * There are two levels of presence here. hasData guards the instrument id message itself, and
     * that message's own hasId flag then decides between the boxed id and null.
     */
    private Integer mapInstrumentId(boolean hasData, MDPInstrumentId data) {
        if (hasData) {
            return mapInteger(data.hasId(), data.getId());
        }
        return null;
    }

    /**
     * Decoding is skipped for an absent price, which then stays null instead of zero.
     */
    private BigDecimal mapBigDecimal(boolean hasData, DTBDecimal data) {
        if (!hasData) {
            return null;
        }
        return DataTypeUtils.decodeBigDecimal(data);
    }

    /**
     * As with position, an absent side and any constant other than BUY or SELL both give null.
     */
    private Order.SideType mapSide(boolean hasValue, DTSide value) {
        if (!hasValue) {
            return null;
        }
        switch (value) {
            case BUY:
                return Order.SideType.BUY;
            case SELL:
                return Order.SideType.SELL;
            default:
                return null;
        }
    }

    /**
     * Boxing lets an absent ratio or id be null, while a present 0 stays 0.
     */
    private Integer mapInteger(boolean hasValue, int value) {
        return hasValue ? Integer.valueOf(value) : null;
    }

    public Integer getInstrumentId() {
        return instrumentId;
    }
}
