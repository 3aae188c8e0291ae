/*
 * Narrows the ASX rules to six order types, dropping IMBALANCE and DARK_LIMIT, and keeps every
 * inherited rule method unchanged.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared.helper.rules;

import au.com.bravitro.trademax.client.orders.Order.ClientOrderType;

/**
 * Iress 4.4 ASX order pad rules.
 */
class Iress44ASXOrderPadFieldRules extends ASXOrderPadFieldRules {

   static final Iress44ASXOrderPadFieldRules INSTANCE = new Iress44ASXOrderPadFieldRules();

   Iress44ASXOrderPadFieldRules() {
      // The inherited sets still name DARK_LIMIT, so a call asking about it still gets the ASX
      // answer, even though it is not registered here.
      super(ClientOrderType.LIMIT,
            ClientOrderType.MARKET_TO_LIMIT,
            ClientOrderType.PEGGED_BEST_LIMIT,
            ClientOrderType.PEGGED_MID,
            ClientOrderType.LIMIT_SWEEP,
            ClientOrderType.MARKET_TO_LIMIT_SWEEP);
   }
 }
