/*
 * Holds the Instinet order pad rules for LIMIT and MARKET orders. Minimum execution quantity is
 * always offered and every other optional field is always refused. Only day and GTC validities are
 * offered, with GTC as the default, whatever the order type, flag or destination.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared.helper.rules;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.Order.ClientOrderType;

import java.util.EnumSet;
import java.util.Set;

/**
 * Instinet order pad rules.
 */
class InstinetOrderPadFieldRules extends OrderPadFieldRules.Rule {

   /**
    * Shared instance; unlike the other rule classes, the constructor here is public and takes no
    * list.
    */
   static final InstinetOrderPadFieldRules INSTANCE = new InstinetOrderPadFieldRules();

   public InstinetOrderPadFieldRules() {
      super(ClientOrderType.LIMIT,
            ClientOrderType.MARKET);
   }

   @Override
   public boolean supportsMinimumExecutionQuantity(
         final ClientOrderType clientOrderType,
         final Order.TimeValidityType validity) {
      // Minimum execution quantity is offered without the single-fill variant, because the method
      // below always returns false.
      return true;
   }

   @Override
   public boolean supportsSingleFillMinimumQuantity(
         final ClientOrderType clientOrderType,
         final Order.TimeValidityType validity) {
      return false;
   }

   @Override
   public boolean supportsPreferenceOnly(final ClientOrderType clientOrderType) {
      return false;
   }

   @Override
   public boolean supportsDisplayedQuantity(
         final ClientOrderType clientOrderType,
         final Order.TimeValidityType validity) {
      return false;
   }

   @Override
   public boolean supportsUndisclosed(
         final ClientOrderType clientOrderType,
         final Order.TimeValidityType validity) {
      return false;
   }

   @Override
   public Set<Order.TimeValidityType> getSupportedValidities(
         final ClientOrderType clientOrderType,
         final boolean cxaGtcEnabled,
         final ExchangeMarket restingDestination) {

      // A new set on each call; its contents ignore every argument.
      return EnumSet.of(
         Order.TimeValidityType.GOOD_FOR_DAY,
         Order.TimeValidityType.GOOD_TIL_CANCEL
         );
   }

   @Override
   public Order.TimeValidityType getDefaultValidity(
         final ClientOrderType clientOrderType,
         final boolean cxaGtcEnabled,
         final ExchangeMarket restingDestination) {

         // GTC is one of the two validities offered above, so the default is always selectable.
         return Order.TimeValidityType.GOOD_TIL_CANCEL;
   }
}
