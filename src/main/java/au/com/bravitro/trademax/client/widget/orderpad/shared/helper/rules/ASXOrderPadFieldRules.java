/*
 * Holds the field rules for the ASX order pad: for each client order type (and sometimes
 * validity), it says which optional quantity and routing fields apply and which time validities
 * are offered. Fixed enum sets decide the boolean answers, and order-type branches decide the
 * validity set and its default. The no-arg constructor registers eight order types with the base
 * Rule, and subclasses can pass a narrower list to the protected constructor while keeping every
 * rule method. The GTC flag and resting destination parameters are accepted but not read here.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared.helper.rules;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.Order.ClientOrderType;
import au.com.bravitro.trademax.client.orders.Order.TimeValidityType;

import java.util.EnumSet;
import java.util.Set;

class ASXOrderPadFieldRules extends OrderPadFieldRules.Rule {

    /**
     * Shared instance built from the no-arg constructor, so it covers all eight order types listed
     * there.
     */
    static final ASXOrderPadFieldRules INSTANCE = new ASXOrderPadFieldRules();
    /**
     * One set drives both minimum execution quantity and single-fill minimum quantity, so for ASX
     * those two fields are always offered together.
     */
    private final EnumSet<Order.ClientOrderType> ORDER_TYPES_SUPPORTING_MEQ =
                                        EnumSet.of( Order.ClientOrderType.PEGGED_MID,
                                                    Order.ClientOrderType.DARK_LIMIT,
                                                    Order.ClientOrderType.LIMIT_SWEEP );
    /**
     * LIMIT_SWEEP is in this set but not in the undisclosed set below, so a sweep order can take a
     * displayed quantity but never be undisclosed.
     */
    private final EnumSet<Order.ClientOrderType> ORDER_TYPES_SUPPORTING_DISPL_QTY =
                                        EnumSet.of( Order.ClientOrderType.LIMIT,
                                                    Order.ClientOrderType.MARKET_TO_LIMIT,
                                                    Order.ClientOrderType.PEGGED_BEST_LIMIT,
                                                    Order.ClientOrderType.LIMIT_SWEEP );
    private final EnumSet<Order.ClientOrderType> ORDER_TYPES_SUPPORTING_UNDISCLOSED =
                                        EnumSet.of( Order.ClientOrderType.LIMIT,
                                                    Order.ClientOrderType.MARKET_TO_LIMIT,
                                                    Order.ClientOrderType.PEGGED_BEST_LIMIT );
    /**
     * MARKET_TO_LIMIT_SWEEP appears only here, so preference-only is the one optional field it
     * supports.
     */
    private final EnumSet<Order.ClientOrderType> ORDER_TYPES_SUPPORTING_PREF_ONLY =
                                        EnumSet.of( Order.ClientOrderType.PEGGED_MID,
                                                    Order.ClientOrderType.DARK_LIMIT,
                                                    Order.ClientOrderType.LIMIT_SWEEP,
                                                    Order.ClientOrderType.MARKET_TO_LIMIT_SWEEP );
    /**
     * These same two types are the ones limited to day, IOC and FOK in getSupportedValidities, so
     * their day default is always an offered choice.
     */
    private final EnumSet<Order.ClientOrderType> ORDER_TYPES_WITH_DAY_DEFAULT =
                                        EnumSet.of( Order.ClientOrderType.PEGGED_MID,
                                                    Order.ClientOrderType.DARK_LIMIT );
    /**
     * The rules for whatever order types are passed as arguments.
     *
     * @param supportedOrderTypes order types for which these rules apply
     */
    protected ASXOrderPadFieldRules(final ClientOrderType... supportedOrderTypes) {
        // The given list goes straight to the base Rule; this class keeps no copy of it.
        super(supportedOrderTypes);
    }

    ASXOrderPadFieldRules() {
       // IMBALANCE and DARK_LIMIT are included here; the Iress 4.4 subclass leaves them out.
       this( ClientOrderType.LIMIT,
             ClientOrderType.MARKET_TO_LIMIT,
             ClientOrderType.PEGGED_BEST_LIMIT,
             ClientOrderType.IMBALANCE,
             ClientOrderType.LIMIT_SWEEP,
             ClientOrderType.MARKET_TO_LIMIT_SWEEP,
             ClientOrderType.PEGGED_MID,
             ClientOrderType.DARK_LIMIT);
    }

    @Override
    public boolean supportsMinimumExecutionQuantity( final ClientOrderType clientOrderType,
                                                     final Order.TimeValidityType validity) {
        // Validity is not checked, so PEGGED_MID with FILL_OR_KILL gives true, while LIMIT with
        // any validity gives false.
        return ORDER_TYPES_SUPPORTING_MEQ.contains(clientOrderType);
     }

    @Override
    public boolean supportsSingleFillMinimumQuantity( final ClientOrderType clientOrderType,
                                                      final Order.TimeValidityType validity) {
        return ORDER_TYPES_SUPPORTING_MEQ.contains(clientOrderType);
    }

    @Override
    public boolean supportsPreferenceOnly( final ClientOrderType clientOrderType) {
        return ORDER_TYPES_SUPPORTING_PREF_ONLY.contains(clientOrderType);
    }

    /**
     * Displayed quantity is not available for IMMEDIATE_OR_CANCEL or FILL_OR_KILL validities.
     */
    @Override
    public boolean supportsDisplayedQuantity( final ClientOrderType clientOrderType,
                                              final Order.TimeValidityType validity) {
        // A null validity is neither IOC nor FOK and so passes the first test. For example,
        // LIMIT_SWEEP with GOOD_TIL_CANCEL gives true, and with IMMEDIATE_OR_CANCEL gives false.
        if( (validity != Order.TimeValidityType.IMMEDIATE_OR_CANCEL
              &&
              validity != Order.TimeValidityType.FILL_OR_KILL)
            &&
            ORDER_TYPES_SUPPORTING_DISPL_QTY.contains( clientOrderType )) {
            return true;
        }
        return false;
    }

    /**
     * Undisclosed is not available for IMMEDIATE_OR_CANCEL or FILL_OR_KILL validities.
     */
    @Override
    public boolean supportsUndisclosed( final ClientOrderType clientOrderType,
                                        final Order.TimeValidityType validity) {
        // Same validity test as displayed quantity, with a set that leaves out LIMIT_SWEEP, so
        // LIMIT_SWEEP gives false under every validity.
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
        // Each call builds a new EnumSet, so a caller can change the result without affecting
        // later calls.
        if( clientOrderType == ClientOrderType.PEGGED_MID ||
            clientOrderType == ClientOrderType.DARK_LIMIT) {
            return EnumSet.of( TimeValidityType.GOOD_FOR_DAY,
                               TimeValidityType.IMMEDIATE_OR_CANCEL,
                               TimeValidityType.FILL_OR_KILL);
        }

        // Imbalance orders only allow immediate-or-cancel
        if( clientOrderType == ClientOrderType.IMBALANCE ) {
            return EnumSet.of( TimeValidityType.IMMEDIATE_OR_CANCEL );
        }

        // Any other type, null included, gets every TimeValidityType constant.
        return EnumSet.allOf(TimeValidityType.class);
    }

    @Override
    public Order.TimeValidityType getDefaultValidity( final ClientOrderType clientOrderType,
                                                      final boolean         cxaGtcEnabled,
                                                      final ExchangeMarket  restingDestination ) {

        // Each branch picks a default that is inside the set getSupportedValidities returns for
        // that type: day for the two dark types, IOC for imbalance, and GTC for the rest, where
        // all validities are allowed.
        if( ORDER_TYPES_WITH_DAY_DEFAULT.contains( clientOrderType )) {
            return Order.TimeValidityType.GOOD_FOR_DAY;
        }

        if( clientOrderType == ClientOrderType.IMBALANCE ) {
            return Order.TimeValidityType.IMMEDIATE_OR_CANCEL;
        }

        return Order.TimeValidityType.GOOD_TIL_CANCEL;
    }
}
