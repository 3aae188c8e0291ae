/*
 * Holds the field rules for the BEST order pad. No quantity field is offered, preference-only is
 * offered for any order type, and the validities on offer depend on the resting destination and
 * the GTC flag. The no-arg constructor registers three order types, and subclasses can narrow that
 * list through the protected constructor.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared.helper.rules;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.Order.ClientOrderType;
import au.com.bravitro.trademax.client.orders.Order.TimeValidityType;

import java.util.EnumSet;
import java.util.Set;

class BestOrderPadFieldRules extends OrderPadFieldRules.Rule {

    /**
     * Shared instance covering LIMIT, PEGGED_BEST_LIMIT and MARKET_TO_LIMIT.
     */
    static final BestOrderPadFieldRules INSTANCE = new BestOrderPadFieldRules();

    /**
     * The rules for whatever order types are passed as arguments.
     *
     * @param supportedOrderTypes order types for which these rules apply
     */
    protected BestOrderPadFieldRules(final ClientOrderType... supportedOrderTypes) {
        super(supportedOrderTypes);
    }

    BestOrderPadFieldRules() {
       this(ClientOrderType.LIMIT,
            ClientOrderType.PEGGED_BEST_LIMIT,
            ClientOrderType.MARKET_TO_LIMIT);
    }

    @Override
    public boolean supportsMinimumExecutionQuantity( final ClientOrderType clientOrderType,
                                                     final TimeValidityType validity) {
        return false;
     }

    @Override
    public boolean supportsSingleFillMinimumQuantity( final ClientOrderType clientOrderType,
                                                      final TimeValidityType validity) {
       return false;
    }

    @Override
    public boolean supportsPreferenceOnly( final ClientOrderType clientOrderType) {
       // The order type is not checked, so preference-only is offered for every type these rules
       // are asked about.
       return true;
    }

    @Override
    public boolean supportsDisplayedQuantity( final ClientOrderType clientOrderType,
                                              final TimeValidityType validity) {
       return false;
    }

    @Override
    public boolean supportsUndisclosed( final ClientOrderType clientOrderType,
                                        final TimeValidityType validity) {
       return false;
    }

    @Override
   public Set<TimeValidityType> getSupportedValidities( final ClientOrderType clientOrderType,
                                                        final boolean      cxaGtcEnabled,
                                                        final ExchangeMarket restingDestination ) {

       // Only the combination of a non-ASX destination (null included) and the flag switched off
       // gives the short list. For example, CXA with the flag false gives day and IOC, while CXA
       // with the flag true gives all four.
       if( restingDestination != ExchangeMarket.ASX && !cxaGtcEnabled) {
          // Without ASX resting or GTC support only day and IOC are offered
          EnumSet<TimeValidityType> returnValue = EnumSet.of(
             TimeValidityType.GOOD_FOR_DAY,
             TimeValidityType.IMMEDIATE_OR_CANCEL
             );
          return returnValue;
       }

       // FILL_OR_KILL is offered in neither branch.
       return EnumSet.of(
          TimeValidityType.GOOD_FOR_DAY,
          TimeValidityType.IMMEDIATE_OR_CANCEL,
          TimeValidityType.GOOD_TIL_CANCEL,
          TimeValidityType.DATE
          );
    }

    @Override
    public Order.TimeValidityType getDefaultValidity( final ClientOrderType clientOrderType,
                                                      final boolean         cxaGtcEnabled,
                                                      final ExchangeMarket  restingDestination ) {
       // When the destination is not ASX but the flag is on, the default is still day, even though
       // GTC is offered then.
       if( restingDestination == ExchangeMarket.ASX ) {
          // Orders resting on ASX default to GTC
          return Order.TimeValidityType.GOOD_TIL_CANCEL;
       }

       return Order.TimeValidityType.GOOD_FOR_DAY;
    }
 }
