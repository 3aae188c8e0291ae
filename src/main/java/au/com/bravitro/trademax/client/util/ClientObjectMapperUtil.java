/*
 * Converts order attributes between the enums nested in Order and the separate proxy enums, with
 * one static method per type and direction. Client order type and side convert both ways, time
 * validity only from proxy to Order, and position only from Order to proxy. Each method returns
 * null for null input and maps its listed constants explicitly. Apart from time validity, any
 * other constant falls back to a lookup of the constant with the same name. The methods share no
 * state and can be called in any order.
 */
package au.com.bravitro.trademax.client.util;

import au.com.bravitro.trademax.client.domain.types.ClientOrderTypeProxy;
import au.com.bravitro.trademax.client.domain.types.PositionTypeProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.domain.types.TimeValidityTypeProxy;
import au.com.bravitro.trademax.client.orders.Order;

import javax.annotation.Nullable;

public class ClientObjectMapperUtil {

    /**
     * Map the ClientOrderTypeProxy from ClientOrderType type.
     * 
     * @param value
     *          The ClientOrderType value.
     * @return 
     *          The ClientOrderTypeProxy value.
     */
    @Nullable
    public static ClientOrderTypeProxy mapClientOrderTypeProxy(@Nullable Order.ClientOrderType value) {
        // Starts as null and stays null when value is null, so a null input returns null without
        // reaching the switch.
        ClientOrderTypeProxy proxy = null;
        if (value != null) {
            switch (value) {
                case LIMIT:
                    proxy = ClientOrderTypeProxy.LIMIT;
                    break;
                case MARKET_TO_LIMIT:
                    proxy = ClientOrderTypeProxy.MARKET_TO_LIMIT;
                    break;
                case PEGGED_BEST_LIMIT:
                    proxy = ClientOrderTypeProxy.PEGGED_BEST_LIMIT;
                    break;
                case IMBALANCE:
                    proxy = ClientOrderTypeProxy.IMBALANCE;
                    break;
                case LIMIT_SWEEP:
                    proxy = ClientOrderTypeProxy.LIMIT_SWEEP;
                    break;
                case MARKET_TO_LIMIT_SWEEP:
                    proxy = ClientOrderTypeProxy.MARKET_TO_LIMIT_SWEEP;
                    break;
                case PEGGED_NEAR:
                    proxy = ClientOrderTypeProxy.PEGGED_NEAR;
                    break;
                case PEGGED_MID:
                    proxy = ClientOrderTypeProxy.PEGGED_MID;
                    break;
                case PEGGED_FAR:
                    proxy = ClientOrderTypeProxy.PEGGED_FAR;
                    break;
                case MARKET_ON_CLOSE:
                    proxy = ClientOrderTypeProxy.MARKET_ON_CLOSE;
                    break;
                case MARKET:
                    proxy = ClientOrderTypeProxy.MARKET;
                    break;
                case DARK_LIMIT:
                    proxy = ClientOrderTypeProxy.DARK_LIMIT;
                    break;
                default:
                    // A constant that is not listed maps to the proxy constant with the same name;
                    // valueOf throws IllegalArgumentException if the proxy enum has no constant of
                    // that name.
                    proxy = ClientOrderTypeProxy.valueOf(value.name());
                    break;
            }
        }
        return proxy;
    }    
    
    @Nullable
    public static Order.TimeValidityType mapTimeValidityType(@Nullable TimeValidityTypeProxy proxy) {
        // Null in gives null out, matching the other mappers, so callers can pass optional fields
        // straight through.
        if (proxy == null) {
            return null;
        }

        switch (proxy) {
            case IMMEDIATE_OR_CANCEL:
                return Order.TimeValidityType.IMMEDIATE_OR_CANCEL;
            case FILL_OR_KILL:
                return Order.TimeValidityType.FILL_OR_KILL;
            case GOOD_FOR_DAY:
                return Order.TimeValidityType.GOOD_FOR_DAY;
            case DATE:
                return Order.TimeValidityType.DATE;
            case GOOD_TIL_CANCEL:
                return Order.TimeValidityType.GOOD_TIL_CANCEL;
            default:
                // Unlike the other mappers, this one has no name-based fallback, so an unlisted
                // proxy constant fails at once with an IllegalArgumentException that names the
                // constant.
                throw new IllegalArgumentException("Unsupported value " + proxy);
        }
    }    
    
    
    @Nullable
    public static Order.ClientOrderType mapClientOrderType(@Nullable ClientOrderTypeProxy proxy) {
        if (proxy == null) {
            return null;
        }
        
        // Mirrors mapClientOrderTypeProxy for the same twelve constants, so a round trip returns
        // the starting constant, for example PEGGED_MID to ClientOrderTypeProxy.PEGGED_MID and
        // back to Order.ClientOrderType.PEGGED_MID.
        switch (proxy) {
            case LIMIT:
                return Order.ClientOrderType.LIMIT;
            case LIMIT_SWEEP:
                return Order.ClientOrderType.LIMIT_SWEEP;
            case IMBALANCE:
                return Order.ClientOrderType.IMBALANCE;
            case MARKET_TO_LIMIT:
                return Order.ClientOrderType.MARKET_TO_LIMIT;
            case MARKET_TO_LIMIT_SWEEP:
                return Order.ClientOrderType.MARKET_TO_LIMIT_SWEEP;
            case PEGGED_BEST_LIMIT:
                return Order.ClientOrderType.PEGGED_BEST_LIMIT;
            case PEGGED_NEAR:
                return Order.ClientOrderType.PEGGED_NEAR;
            case PEGGED_MID:
                return Order.ClientOrderType.PEGGED_MID;
            case PEGGED_FAR:
                return Order.ClientOrderType.PEGGED_FAR;
            case MARKET_ON_CLOSE:
                return Order.ClientOrderType.MARKET_ON_CLOSE;
            case MARKET:
                return Order.ClientOrderType.MARKET;
            case DARK_LIMIT:
                return Order.ClientOrderType.DARK_LIMIT;
            default:
                // Name-based fallback; it throws IllegalArgumentException when
                // Order.ClientOrderType has no constant with the proxy's name.
                return Order.ClientOrderType.valueOf(proxy.name());
        }
    }    
    
    @Nullable
    public static Order.SideType mapClientOrderSideType(@Nullable SideTypeProxy sideTypeProxy) {
        if (sideTypeProxy == null) {
            return null;
        }
        // BUY and SELL map directly, and any other constant is looked up by name, which throws if
        // Order.SideType has no constant with that name.
        switch (sideTypeProxy) {
            case BUY:
                return Order.SideType.BUY;
            case SELL:
                return Order.SideType.SELL;
            default:
                return Order.SideType.valueOf(sideTypeProxy.name());
        }
    }    

    @Nullable
    public static SideTypeProxy mapClientOrderSideTypeProxy(@Nullable Order.SideType sideType) {
        if (sideType == null) {
            return null;
        }
        // Inverse of mapClientOrderSideType: BUY maps to BUY and SELL to SELL, and any other
        // constant goes by name.
        switch (sideType) {
            case BUY:
                return SideTypeProxy.BUY;
            case SELL:
                return SideTypeProxy.SELL;
            default:
                return SideTypeProxy.valueOf(sideType.name());
        }
    } 
    
    @Nullable
    public static PositionTypeProxy mapPositionTypeProxy(@Nullable Order.PositionType positionType) {
        if (positionType == null) {
            return null;
        }
        
        // Only the Order-to-proxy direction exists for position. OPEN and CLOSE map directly, and
        // other constants go by name through valueOf.
        switch (positionType) {
            case OPEN:
                return PositionTypeProxy.OPEN;
            case CLOSE:
                return PositionTypeProxy.CLOSE;
            default:
                return PositionTypeProxy.valueOf(positionType.name());
        }
    }    

    /**
     * Private so the class, which holds only static mappers, cannot be instantiated.
     */
    private ClientObjectMapperUtil() {

    }
}
