/*
 * Narrows the CXA rules to five order types, dropping MARKET_TO_LIMIT and PEGGED_BEST_LIMIT, and
 * inherits every rule method.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared.helper.rules;

import au.com.bravitro.trademax.client.orders.Order.ClientOrderType;

/**
 * Iress 4.4 CXA order pad rules.
 */
class Iress44CXAOrderPadFieldRules extends CXAOrderPadFieldRules {

   static final Iress44CXAOrderPadFieldRules INSTANCE = new Iress44CXAOrderPadFieldRules();

   Iress44CXAOrderPadFieldRules() {
      // LIMIT remains the only registered type in the inherited displayed-quantity and undisclosed
      // sets.
      super(ClientOrderType.LIMIT,
         ClientOrderType.MARKET_ON_CLOSE,
         ClientOrderType.PEGGED_NEAR,
         ClientOrderType.PEGGED_MID,
         ClientOrderType.PEGGED_FAR
            );
   }
}
