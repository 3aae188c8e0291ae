/*
 * Rule offering six order types, including pegged, market-to-limit and market-on-close. It always
 * allows minimum execution quantity, displayed quantity and undisclosed, never allows single-fill
 * minimum or preference-only, and fixes validity at good-for-day.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared.helper.rules;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.orders.Order.ClientOrderType;
import au.com.bravitro.trademax.client.orders.Order.TimeValidityType;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.rules.OrderPadFieldRules.Rule;

import java.util.EnumSet;
import java.util.Set;

class VelocityTradeOrderPadFieldRules extends Rule {

    static final VelocityTradeOrderPadFieldRules INSTANCE = new VelocityTradeOrderPadFieldRules();

    public VelocityTradeOrderPadFieldRules() {
        super(ClientOrderType.LIMIT, ClientOrderType.MARKET, ClientOrderType.PEGGED_BEST_LIMIT, ClientOrderType.PEGGED_MID, ClientOrderType.MARKET_TO_LIMIT,
                ClientOrderType.MARKET_ON_CLOSE);
    }

    @Override
    public boolean supportsMinimumExecutionQuantity(ClientOrderType clientOrderType, TimeValidityType validity) {
        // Both arguments are ignored, so this is true even for an order type outside the six given
        // to the constructor. The registry does not filter by supported types before asking.
        return true;
    }

    @Override
    public boolean supportsSingleFillMinimumQuantity(ClientOrderType clientOrderType, TimeValidityType validity) {
        return false;
    }

    @Override
    public boolean supportsPreferenceOnly(ClientOrderType clientOrderType) {
        return false;
    }

    @Override
    public boolean supportsDisplayedQuantity(ClientOrderType clientOrderType, TimeValidityType validity) {
        return true;
    }

    @Override
    public boolean supportsUndisclosed(ClientOrderType clientOrderType, TimeValidityType validity) {
        return true;
    }

    @Override
    public Set<TimeValidityType> getSupportedValidities(ClientOrderType clientOrderType, boolean cxaGtcEnabled, ExchangeMarket restingDestination) {
        // A new single-member set is returned on each call; cxaGtcEnabled and restingDestination
        // have no effect here.
        return EnumSet.of(TimeValidityType.GOOD_FOR_DAY);
    }

    @Override
    public TimeValidityType getDefaultValidity(ClientOrderType clientOrderType, boolean cxaGtcEnabled, ExchangeMarket restingDestination) {
        // Matches the only supported validity, so the default is always one the rule allows.
        return TimeValidityType.GOOD_FOR_DAY;
    }
}
