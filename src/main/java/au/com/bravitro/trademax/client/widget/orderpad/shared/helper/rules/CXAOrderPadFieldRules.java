/*
 * Holds the field rules for the CXA order pad: which optional quantity fields each order type and
 * validity allow, and which validities are offered. Enum sets of order types drive the boolean
 * answers. Any IOC or FOK validity unlocks the two minimum quantity fields for every type but
 * blocks displayed and undisclosed quantity. Offered validities depend only on the GTC flag, and
 * the default is always day.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared.helper.rules;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.Order.ClientOrderType;
import au.com.bravitro.trademax.client.orders.Order.TimeValidityType;

import java.util.EnumSet;
import java.util.Set;

class CXAOrderPadFieldRules extends OrderPadFieldRules.Rule {

    /**
     * Shared instance covering the seven types in the no-arg constructor.
     */
    static final CXAOrderPadFieldRules INSTANCE = new CXAOrderPadFieldRules();
    private final EnumSet<Order.ClientOrderType> ORDER_TYPES_SUPPORTING_MEQ =
                                        EnumSet.of( Order.ClientOrderType.PEGGED_FAR,
                                                    Order.ClientOrderType.PEGGED_NEAR,
                                                    Order.ClientOrderType.PEGGED_MID,
                                                    Order.ClientOrderType.MARKET_ON_CLOSE);
    /**
     * Same members as the MEQ set, so the two minimum quantity methods always agree; changing one
     * set alone would split them.
     */
    private final EnumSet<Order.ClientOrderType> ORDER_TYPES_SUPPORTING_MEQSE =
                                        EnumSet.of( Order.ClientOrderType.PEGGED_FAR,
                                                    Order.ClientOrderType.PEGGED_NEAR,
                                                    Order.ClientOrderType.PEGGED_MID,
                                                    Order.ClientOrderType.MARKET_ON_CLOSE);
    private final EnumSet<Order.ClientOrderType> ORDER_TYPES_SUPPORTING_DISPL_QTY =
                                        EnumSet.of( Order.ClientOrderType.LIMIT,
                                                    Order.ClientOrderType.MARKET_TO_LIMIT,
                                                    Order.ClientOrderType.PEGGED_BEST_LIMIT );
    private final EnumSet<Order.ClientOrderType> ORDER_TYPES_SUPPORTING_UNDISCLOSED =
                                        EnumSet.of( Order.ClientOrderType.LIMIT,
                                                    Order.ClientOrderType.MARKET_TO_LIMIT,
                                                    Order.ClientOrderType.PEGGED_BEST_LIMIT );
    /**
     * An empty set, so supportsPreferenceOnly is false for every type.
     */
    private final EnumSet<Order.ClientOrderType> ORDER_TYPES_SUPPORTING_PREF_ONLY =
                                        EnumSet.noneOf( Order.ClientOrderType.class);
    /**
     * The rules for whatever order types are passed as arguments.
     *
     * @param supportedOrderTypes order types for which these rules apply
     */
    protected CXAOrderPadFieldRules(final ClientOrderType... supportedOrderTypes) {
        super(supportedOrderTypes);
    }

    CXAOrderPadFieldRules() {
       // MARKET_ON_CLOSE and the three pegged types match the minimum quantity sets; the first
       // three match the displayed and undisclosed sets.
       this(ClientOrderType.LIMIT,
            ClientOrderType.MARKET_TO_LIMIT,
            ClientOrderType.PEGGED_BEST_LIMIT,
            ClientOrderType.PEGGED_NEAR,
            ClientOrderType.PEGGED_MID,
            ClientOrderType.PEGGED_FAR,
            ClientOrderType.MARKET_ON_CLOSE);
    }

    @Override
    public boolean supportsMinimumExecutionQuantity( final ClientOrderType clientOrderType,
                                                     final Order.TimeValidityType validity) {

        // False only when the validity is neither IOC nor FOK and the type is outside the set. For
        // example, LIMIT with GOOD_FOR_DAY gives false, while LIMIT with IOC, or PEGGED_MID with
        // any validity, gives true.
        if( (validity != Order.TimeValidityType.IMMEDIATE_OR_CANCEL
              &&
             validity != Order.TimeValidityType.FILL_OR_KILL)
            &&
             !ORDER_TYPES_SUPPORTING_MEQ.contains(clientOrderType)) {
           return false;
        }

        return true;
     }

    @Override
    public boolean supportsSingleFillMinimumQuantity( final ClientOrderType clientOrderType,
                                                      final Order.TimeValidityType validity) {

        // Same logic as minimum execution quantity, using the duplicate set.
        if( (validity != Order.TimeValidityType.IMMEDIATE_OR_CANCEL
              &&
             validity != Order.TimeValidityType.FILL_OR_KILL)
            &&
             !ORDER_TYPES_SUPPORTING_MEQSE.contains(clientOrderType)) {
            return false;
        }

        return true;

    }

    @Override
    public boolean supportsPreferenceOnly( final ClientOrderType clientOrderType) {
        return ORDER_TYPES_SUPPORTING_PREF_ONLY.contains(clientOrderType);
    }

    @Override
    public boolean supportsDisplayedQuantity( final ClientOrderType clientOrderType,
                                              final Order.TimeValidityType validity) {
        // The reverse of the minimum quantity test: IOC or FOK always refuses, and a null validity
        // passes through to the set check.
        if( (validity != Order.TimeValidityType.IMMEDIATE_OR_CANCEL
              &&
              validity != Order.TimeValidityType.FILL_OR_KILL)
            &&
            ORDER_TYPES_SUPPORTING_DISPL_QTY.contains( clientOrderType )) {
            return true;
        }
        return false;
    }

    @Override
    public boolean supportsUndisclosed( final ClientOrderType clientOrderType,
                                        final Order.TimeValidityType validity) {
        if( (validity != Order.TimeValidityType.IMMEDIATE_OR_CANCEL
              &&
              validity != Order.TimeValidityType.FILL_OR_KILL)
            &&
             ORDER_TYPES_SUPPORTING_UNDISCLOSED.contains( clientOrderType )) {
           return true;
        }
        return false;
    }

    @Override
   public Set<TimeValidityType> getSupportedValidities( final ClientOrderType clientOrderType,
                                                        final boolean      cxaGtcEnabled,
                                                        final ExchangeMarket restingDestination ) {

       // The order type and destination are ignored; only the flag adds GTC and DATE.
       if( cxaGtcEnabled ) {
          EnumSet<TimeValidityType> returnValue = EnumSet.of(
             TimeValidityType.GOOD_FOR_DAY,
             TimeValidityType.IMMEDIATE_OR_CANCEL,
             TimeValidityType.FILL_OR_KILL,
             TimeValidityType.GOOD_TIL_CANCEL,
             TimeValidityType.DATE
             );
          return returnValue;
       }

       return EnumSet.of(
          TimeValidityType.GOOD_FOR_DAY,
          TimeValidityType.IMMEDIATE_OR_CANCEL,
          TimeValidityType.FILL_OR_KILL
          );
    }

    @Override
    public Order.TimeValidityType getDefaultValidity( final ClientOrderType clientOrderType,
                                                      final boolean         cxaGtcEnabled,
                                                      final ExchangeMarket  restingDestination ) {
       // Day appears in both validity sets, so this default is always offered.
       return Order.TimeValidityType.GOOD_FOR_DAY;
    }
}
