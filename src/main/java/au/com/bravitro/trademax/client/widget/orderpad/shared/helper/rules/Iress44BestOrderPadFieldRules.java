/*
 * Narrows the BEST rules to LIMIT and MARKET_TO_LIMIT, dropping PEGGED_BEST_LIMIT, and keeps all
 * inherited rule methods.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared.helper.rules;

import au.com.bravitro.trademax.client.orders.Order.ClientOrderType;

/**
 * Iress 4.4 BEST order pad rules.
 */
public class Iress44BestOrderPadFieldRules extends BestOrderPadFieldRules {

   /**
    * Shared instance; this class is public, unlike its parent.
    */
   static final Iress44BestOrderPadFieldRules INSTANCE = new Iress44BestOrderPadFieldRules();

   Iress44BestOrderPadFieldRules() {
      super(ClientOrderType.LIMIT,
            ClientOrderType.MARKET_TO_LIMIT);
   }
}
