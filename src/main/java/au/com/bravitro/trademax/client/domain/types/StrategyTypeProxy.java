/*
 * Lists the algorithm strategies and maps the pushed protocol strategy type onto them. Each
 * strategy has a display name and a suffix for its order type.
 */
package au.com.bravitro.trademax.client.domain.types;

import com.dionglobal.trademax.client.protocol.TCStrategyType;

/**
 * The algorithm strategies an order can be given to a destination with.
 */
public enum StrategyTypeProxy {
    INSTINET_VWAP("Instinet VWAP", "VWAP");

    private final String displayName;
    private final String orderTypeSuffix;

    StrategyTypeProxy(final String displayName, final String orderTypeSuffix) {
        this.displayName = displayName;
        this.orderTypeSuffix = orderTypeSuffix;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** Shown after the order type, in parentheses. */
    public String getOrderTypeSuffix() {
        return orderTypeSuffix;
    }

    /**
     * A null protocol type maps to null. Any protocol value without a case here throws
     * IllegalArgumentException with that value as its message, so each new protocol strategy needs
     * a matching constant and case, or its conversion fails.
     */
    public static StrategyTypeProxy fromPush(final TCStrategyType strategyType) {
        if (strategyType == null)
            return null;
        switch (strategyType) {
        case STRATEGY_TYPE_INSTINET_VWAP:
            return INSTINET_VWAP;
        default:
            throw new IllegalArgumentException(String.valueOf(strategyType));
        }
    }
}
