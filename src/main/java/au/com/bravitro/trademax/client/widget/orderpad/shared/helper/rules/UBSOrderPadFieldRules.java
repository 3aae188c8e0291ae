/*
 * Rule that offers only limit and market orders, reports every optional field as unsupported and
 * allows good-for-day validity alone, whatever arguments are passed.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared.helper.rules;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.orders.Order.ClientOrderType;
import au.com.bravitro.trademax.client.orders.Order.TimeValidityType;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.rules.OrderPadFieldRules.Rule;

import java.util.EnumSet;
import java.util.Set;

class UBSOrderPadFieldRules extends Rule {

    /**
     * One shared instance; the registry maps it to every market the matching destination reports
     * as tradeable.
     */
    static final UBSOrderPadFieldRules INSTANCE = new UBSOrderPadFieldRules();

    public UBSOrderPadFieldRules() {
        super(ClientOrderType.LIMIT, ClientOrderType.MARKET);
    }

    @Override
    public boolean supportsMinimumExecutionQuantity(ClientOrderType clientOrderType, TimeValidityType validity) {
        return false;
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
        return false;
    }

    @Override
    public boolean supportsUndisclosed(ClientOrderType clientOrderType, TimeValidityType validity) {
        return false;
    }

    @Override
    public Set<TimeValidityType> getSupportedValidities(ClientOrderType clientOrderType, boolean cxaGtcEnabled, ExchangeMarket restingDestination) {
        // A new EnumSet is built on each call, so a caller may change the returned set without
        // affecting later calls.
        return EnumSet.of(TimeValidityType.GOOD_FOR_DAY);
    }

    @Override
    public TimeValidityType getDefaultValidity(ClientOrderType clientOrderType, boolean cxaGtcEnabled, ExchangeMarket restingDestination) {
        // This is the only member of the supported set, so the default can never fall outside it.
        return TimeValidityType.GOOD_FOR_DAY;
    }
}
