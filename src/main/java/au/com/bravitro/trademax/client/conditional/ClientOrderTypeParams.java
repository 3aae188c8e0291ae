/*
 * Converts a protocol order-type message into a value object that uses local enums instead of the
 * protocol's prefixed constants. The constructor reads each field through a has/get pair and a
 * type-specific mapper. Enum and decimal fields become null when absent, while the two flags
 * default to false. Each enum mapper is a switch that turns a protocol constant into the local
 * constant of the same name without its prefix. Any other value throws IllegalArgumentException,
 * so an unrecognised protocol value fails construction instead of yielding a half-filled object.
 */
package au.com.bravitro.trademax.client.conditional;

import com.dionglobal.trademax.client.protocol.TCOrderType;
import com.dionglobal.trademax.client.protocol.TCOrderTypeParams;
import com.dionglobal.trademax.client.protocol.TCPegMoveType;
import com.dionglobal.trademax.client.protocol.TCPegOffsetType;
import com.dionglobal.trademax.client.protocol.TCPegPriceType;
import com.dionglobal.trademax.mdp.protocol.DTBDecimal;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;

import java.math.BigDecimal;

public class ClientOrderTypeParams {

    /**
     * Each constant is produced only by the matching ORDER_TYPE_ constant in mapOrderType, so
     * adding a constant here also needs a case there.
     */
    public enum OrderType {
        LIMIT,
        PEGGED,
        MARKET_ON_CLOSE,
        MARKET,
    }

    public enum PegMoveType {
        FLOATING,
        FIXED
    }

    public enum PegPriceType {
        LAST_PEG,
        MID_PRICE_PEG,
        OPENING_PEG,
        MARKET_PEG,
        PRIMARY_PEG,
        PEG_TO_VWAP,
        TRAILING_STOP_PEG,
        PEG_TO_LIMIT_PRICE
    }

    public enum PegOffsetType {
        PRICE,
        BASIS_POINTS,
        TICKS,
        PRICE_TIER_LEVEL
    }

    /**
     * The four enum fields and pegOffsetValue are null when the message did not carry them, so
     * callers must null-check before switching on or using them.
     */
    private final OrderType orderType;
    private final PegMoveType pegMoveType;
    private final PegPriceType pegPriceType;
    private final PegOffsetType pegOffsetType;
    private final BigDecimal pegOffsetValue;
    /**
     * Unlike the fields above, these flags are never null. An absent flag reads as false, so false
     * cannot distinguish "not sent" from "sent as false".
     */
    private final boolean imbalanceOnly;
    private final boolean intermarketSweep;

    /**
     * Throws IllegalArgumentException if any present enum field holds a constant the mappers do
     * not list. The argument itself must be non-null.
     */
    public ClientOrderTypeParams(TCOrderTypeParams orderTypeParams) {
        orderType = mapOrderType(orderTypeParams.hasOrderType(), orderTypeParams.getOrderType());
        pegMoveType = mapPegMoveType(orderTypeParams.hasPegMoveType(), orderTypeParams.getPegMoveType());
        pegPriceType = mapPegPriceType(orderTypeParams.hasPegPriceType(), orderTypeParams.getPegPriceType());
        pegOffsetType = mapPegOffsetType(orderTypeParams.hasPegOffsetType(), orderTypeParams.getPegOffsetType());
        pegOffsetValue = mapBigDecimal(orderTypeParams.hasPegOffsetValue(), orderTypeParams.getPegOffsetValue());
        imbalanceOnly = mapBoolean(orderTypeParams.hasImbalanceOnly(), orderTypeParams.getImbalanceOnly(), false);
        intermarketSweep = mapBoolean(orderTypeParams.hasIntermarketSweep(), orderTypeParams.getIntermarketSweep(), false);
    }

    public OrderType getOrderType() {
        return orderType;
    }

    public PegMoveType getPegMoveType() {
        return pegMoveType;
    }

    public PegPriceType getPegPriceType() {
        return pegPriceType;
    }

    public PegOffsetType getPegOffsetType() {
        return pegOffsetType;
    }

    public BigDecimal getPegOffsetValue() {
        return pegOffsetValue;
    }

    public boolean isImbalanceOnly() {
        return imbalanceOnly;
    }

    public boolean isIntermarketSweep() {
        return intermarketSweep;
    }

    @Override
    public String toString() {
        // With only a limit order type set, the result is "ClientOrderTypeParams{orderType=LIMIT,
        // pegMoveType=null, pegPriceType=null, pegOffsetType=null, pegOffsetValue=null,
        // imbalanceOnly=false, intermarketSweep=false}".
        final StringBuilder sb = new StringBuilder("ClientOrderTypeParams{");
        sb.append("orderType=").append(orderType);
        sb.append(", pegMoveType=").append(pegMoveType);
        sb.append(", pegPriceType=").append(pegPriceType);
        sb.append(", pegOffsetType=").append(pegOffsetType);
        sb.append(", pegOffsetValue=").append(pegOffsetValue);
        sb.append(", imbalanceOnly=").append(imbalanceOnly);
        sb.append(", intermarketSweep=").append(intermarketSweep);
        sb.append('}');
        return sb.toString();
    }

    /**
     * For example, has=false with value=true and defaultValue=false returns false; has=true with
     * value=true returns true.
     */
    private boolean mapBoolean(boolean has, boolean value, boolean defaultValue) {
        return has ? value : defaultValue;
    }

    /**
     * decodeBigDecimal is called only when the field is present, so an absent decimal is never
     * decoded and maps straight to null.
     */
    private BigDecimal mapBigDecimal(boolean has, DTBDecimal value) {
        return has ? DataTypeUtils.decodeBigDecimal(value) : null;
    }

    private PegOffsetType mapPegOffsetType(boolean has, TCPegOffsetType value) {
        if (!has) {
            return null;
        }

        // Reached only for a present field. A null value here would make the switch throw
        // NullPointerException rather than reach the default.
        switch (value) {
            case PEG_OFFSET_TYPE_PRICE:
                return PegOffsetType.PRICE;
            case PEG_OFFSET_TYPE_BASIS_POINTS:
                return PegOffsetType.BASIS_POINTS;
            case PEG_OFFSET_TYPE_TICKS:
                return PegOffsetType.TICKS;
            case PEG_OFFSET_TYPE_PRICE_TIER_LEVEL:
                return PegOffsetType.PRICE_TIER_LEVEL;
            default:
                // The exception message is the constant's name from String.valueOf, which
                // identifies the unmapped protocol value.
                throw new IllegalArgumentException(String.valueOf(value));
        }
    }

    private PegPriceType mapPegPriceType(boolean has, TCPegPriceType value) {
        if (!has) {
            return null;
        }

        // Same pattern as the offset mapper: the prefix PEG_PRICE_TYPE_ is dropped to find the
        // local constant, so PEG_PRICE_TYPE_PEG_TO_VWAP becomes PEG_TO_VWAP.
        switch (value) {
            case PEG_PRICE_TYPE_LAST_PEG:
                return PegPriceType.LAST_PEG;
            case PEG_PRICE_TYPE_MID_PRICE_PEG:
                return PegPriceType.MID_PRICE_PEG;
            case PEG_PRICE_TYPE_OPENING_PEG:
                return PegPriceType.OPENING_PEG;
            case PEG_PRICE_TYPE_MARKET_PEG:
                return PegPriceType.MARKET_PEG;
            case PEG_PRICE_TYPE_PRIMARY_PEG:
                return PegPriceType.PRIMARY_PEG;
            case PEG_PRICE_TYPE_PEG_TO_VWAP:
                return PegPriceType.PEG_TO_VWAP;
            case PEG_PRICE_TYPE_TRAILING_STOP_PEG:
                return PegPriceType.TRAILING_STOP_PEG;
            case PEG_PRICE_TYPE_PEG_TO_LIMIT_PRICE:
                return PegPriceType.PEG_TO_LIMIT_PRICE;
            default:
                throw new IllegalArgumentException(String.valueOf(value));
        }
    }

    private PegMoveType mapPegMoveType(boolean has, TCPegMoveType value) {
        if (!has) {
            return null;
        }

        // Only the two move types are mapped, so any other protocol constant falls to the default
        // and aborts construction.
        switch (value) {
            case PEG_MOVE_TYPE_FLOATING:
                return PegMoveType.FLOATING;
            case PEG_MOVE_TYPE_FIXED:
                return PegMoveType.FIXED;
            default:
                throw new IllegalArgumentException(String.valueOf(value));
        }
    }

    private OrderType mapOrderType(boolean has, TCOrderType value) {
        if (!has) {
            return null;
        }

        // An absent order type already returned null above, so the default is reached only for a
        // present but unmapped constant.
        switch (value) {
            case ORDER_TYPE_LIMIT:
                return OrderType.LIMIT;
            case ORDER_TYPE_PEGGED:
                return OrderType.PEGGED;
            case ORDER_TYPE_MARKET_ON_CLOSE:
                return OrderType.MARKET_ON_CLOSE;
            case ORDER_TYPE_MARKET:
                return OrderType.MARKET;
            default:
                throw new IllegalArgumentException(String.valueOf(value));
        }
    }
}
