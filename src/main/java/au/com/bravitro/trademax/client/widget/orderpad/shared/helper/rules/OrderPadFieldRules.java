/*
 * Decides which order types, optional order-pad fields and time validities apply for a given order
 * destination and exchange market. The constructor fills a map from each destination and market
 * pair to a shared Rule object. Each public query null-checks those two arguments, looks up the
 * rule and passes the rest of its arguments to it. A null argument or an unregistered pair yields
 * an empty set, false or null instead of an error. The map is written only during construction,
 * and the class is bound as a Guice singleton, so one table serves all callers.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared.helper.rules;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.orders.Order.ClientOrderType;
import au.com.bravitro.trademax.client.orders.Order.TimeValidityType;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.OrderDestinationAndExchangeMarket;

import com.google.inject.Singleton;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@Singleton
public class OrderPadFieldRules {

    /**
     * Policy for one destination: a subclass fixes its order types through the constructor and
     * answers each field and validity question. One instance may be registered under several
     * destination and market pairs.
     */
    abstract static class Rule {

        /**
         * An EnumSet keeps the types in enum order and drops duplicates, so passing LIMIT twice
         * stores it once.
         */
        private final Set<ClientOrderType> supportedOrderTypes = EnumSet.noneOf(ClientOrderType.class);

        protected Rule(final ClientOrderType... supportedOrderTypes) {
            this.supportedOrderTypes.addAll(Arrays.asList(supportedOrderTypes));
        }

        /**
         * Returns this rule's own set rather than a copy, so a change made through it would be
         * seen by every pair mapped to the same instance.
         */
        public Set<ClientOrderType> getSupportedOrderTypes() {
            return supportedOrderTypes;
        }

        public abstract boolean supportsMinimumExecutionQuantity(final ClientOrderType clientOrderType, final TimeValidityType validity);

        public abstract boolean supportsSingleFillMinimumQuantity(final ClientOrderType clientOrderType, final TimeValidityType validity);

        public abstract boolean supportsPreferenceOnly(final ClientOrderType clientOrderType);

        public abstract boolean supportsDisplayedQuantity(final ClientOrderType clientOrderType, final TimeValidityType validity);

        public abstract boolean supportsUndisclosed(final ClientOrderType clientOrderType, final TimeValidityType validity);

        /**
         * cxaGtcEnabled and restingDestination let a rule vary its validities by setting and by
         * where the order rests; both subclasses in this document ignore them.
         */
        public abstract Set<TimeValidityType> getSupportedValidities(final ClientOrderType clientOrderType, final boolean cxaGtcEnabled,
                final ExchangeMarket restingDestination);

        public abstract TimeValidityType getDefaultValidity(final ClientOrderType clientOrderType, final boolean cxaGtcEnabled,
                final ExchangeMarket restingDestination);
    }

    /**
     * Each lookup builds a fresh key object, so matching relies on the key class's equals and
     * hashCode. A second put for the same pair replaces the first.
     */
    private final Map<OrderDestinationAndExchangeMarket, Rule> orderTypeFieldsRules = new HashMap<OrderDestinationAndExchangeMarket, Rule>();

    /**
     * Rule instances are reused across destinations: SOR and FIX_SERVICE get the same three rules
     * for ASX, CXA and AU.
     */
    public OrderPadFieldRules() {
        // SOR
        addRule(OrderDestinationTypeProxy.SOR, ExchangeMarket.ASX, ASXOrderPadFieldRules.INSTANCE);
        addRule(OrderDestinationTypeProxy.SOR, ExchangeMarket.CXA, CXAOrderPadFieldRules.INSTANCE);
        addRule(OrderDestinationTypeProxy.SOR, ExchangeMarket.AU, BestOrderPadFieldRules.INSTANCE);

        // UBS
        for (final ExchangeMarket exchangeMarket : OrderDestinationTypeProxy.UBS.getTradeableExchangeMarkets()) {
            // Rather than a fixed market list, every market this destination reports as tradeable
            // when the object is built gets the same rule.
            addRule(OrderDestinationTypeProxy.UBS, exchangeMarket, UBSOrderPadFieldRules.INSTANCE);
        }

        // Instinet
        addRule(OrderDestinationTypeProxy.INSTINET, ExchangeMarket.AU, InstinetOrderPadFieldRules.INSTANCE);

        // IRESS 4.4
        addRule(OrderDestinationTypeProxy.IRESS44, ExchangeMarket.ASX, Iress44ASXOrderPadFieldRules.INSTANCE);
        addRule(OrderDestinationTypeProxy.IRESS44, ExchangeMarket.CXA, Iress44CXAOrderPadFieldRules.INSTANCE);
        addRule(OrderDestinationTypeProxy.IRESS44, ExchangeMarket.AU, Iress44BestOrderPadFieldRules.INSTANCE);

        // FIX
        addRule(OrderDestinationTypeProxy.FIX_SERVICE, ExchangeMarket.ASX, ASXOrderPadFieldRules.INSTANCE);
        addRule(OrderDestinationTypeProxy.FIX_SERVICE, ExchangeMarket.CXA, CXAOrderPadFieldRules.INSTANCE);
        addRule(OrderDestinationTypeProxy.FIX_SERVICE, ExchangeMarket.AU, BestOrderPadFieldRules.INSTANCE);

        // VelocityTrade
        for (final ExchangeMarket exchangeMarket : OrderDestinationTypeProxy.VELOCITY_TRADE.getTradeableExchangeMarkets()) {
            // Same pattern as the loop above: one shared rule for each market the destination
            // reports as tradeable at construction.
            addRule(OrderDestinationTypeProxy.VELOCITY_TRADE, exchangeMarket, VelocityTradeOrderPadFieldRules.INSTANCE);
        }
    }

    private void addRule(final OrderDestinationTypeProxy destination, final ExchangeMarket exchangeMarket, final Rule rule) {
        orderTypeFieldsRules.put(new OrderDestinationAndExchangeMarket(destination, exchangeMarket), rule);
    }

    /**
     * Returns null for a pair that was never registered, which every public query treats as
     * unsupported.
     */
    private Rule getOrderTypeFieldRules(final OrderDestinationTypeProxy destination, final ExchangeMarket exchangeMarket) {
        return orderTypeFieldsRules.get(new OrderDestinationAndExchangeMarket(destination, exchangeMarket));
    }

    public Set<ClientOrderType> getSupportedOrderTypes(final OrderDestinationTypeProxy destination, final ExchangeMarket exchangeMarket) {
        // This check runs before any key is built, so rules never see a null destination or
        // market. clientOrderType and validity are not checked and go to the rule as given.
        if ((destination == null) || (exchangeMarket == null)) {
            return Collections.emptySet();
        }

        final Rule rule = getOrderTypeFieldRules(destination, exchangeMarket);
        if (rule != null) {
            return rule.getSupportedOrderTypes();
        } else {
            return Collections.emptySet();
        }
    }

    public boolean supportsMinimumExecutionQuantity(final OrderDestinationTypeProxy destination, final ExchangeMarket exchangeMarket,
            final ClientOrderType clientOrderType, final TimeValidityType validity) {
        if ((destination == null) || (exchangeMarket == null)) {
            return false;
        }

        final Rule rule = getOrderTypeFieldRules(destination, exchangeMarket);
        // The null check short-circuits, so the rule is asked only when one exists, and its answer
        // becomes the result.
        if ((rule == null) || !rule.supportsMinimumExecutionQuantity(clientOrderType, validity)) {
            return false;
        }

        return true;
    }

    public boolean supportsSingleFillMinimumQuantity(final OrderDestinationTypeProxy destination, final ExchangeMarket exchangeMarket,
            final ClientOrderType clientOrderType, final TimeValidityType validity) {
        if ((destination == null) || (exchangeMarket == null)) {
            return false;
        }

        final Rule rule = getOrderTypeFieldRules(destination, exchangeMarket);
        if ((rule == null) || !rule.supportsSingleFillMinimumQuantity(clientOrderType, validity)) {
            return false;
        }

        return true;
    }

    public boolean supportsPreferenceOnly(final OrderDestinationTypeProxy destination, final ExchangeMarket exchangeMarket, final ClientOrderType clientOrderType) {
        if ((destination == null) || (exchangeMarket == null)) {
            return false;
        }

        final Rule rule = getOrderTypeFieldRules(destination, exchangeMarket);
        if ((rule == null) || !rule.supportsPreferenceOnly(clientOrderType)) {
            return false;
        }

        return true;
    }

    public boolean supportsDisplayedQuantity(final OrderDestinationTypeProxy destination, final ExchangeMarket exchangeMarket,
            final ClientOrderType clientOrderType, final TimeValidityType validity) {
        if ((destination == null) || (exchangeMarket == null)) {
            return false;
        }

        final Rule rule = getOrderTypeFieldRules(destination, exchangeMarket);
        // Example: VELOCITY_TRADE on one of its tradeable markets gives true, and UBS gives false.
        // INSTINET with ASX also gives false, because only INSTINET with AU is registered.
        if ((rule == null) || !rule.supportsDisplayedQuantity(clientOrderType, validity)) {
            return false;
        }

        return true;
    }

    public boolean supportsUndisclosed(final OrderDestinationTypeProxy destination, final ExchangeMarket exchangeMarket, final ClientOrderType clientOrderType,
            final TimeValidityType validity) {
        if ((destination == null) || (exchangeMarket == null)) {
            return false;
        }

        final Rule rule = getOrderTypeFieldRules(destination, exchangeMarket);
        if ((rule == null) || !rule.supportsUndisclosed(clientOrderType, validity)) {
            return false;
        }

        return true;
    }

    public Set<TimeValidityType> getSupportedValidities(final OrderDestinationTypeProxy destination, final ExchangeMarket exchangeMarket,
            final ClientOrderType clientOrderType, final boolean cxaGtcEnabled, final ExchangeMarket restingDestination) {
        if ((destination == null) || (exchangeMarket == null)) {
            return Collections.emptySet();
        }

        final Rule rule = getOrderTypeFieldRules(destination, exchangeMarket);
        if (rule != null) {
            // cxaGtcEnabled and restingDestination are forwarded unchanged. Whether the returned
            // set is new or shared depends on the rule.
            return rule.getSupportedValidities(clientOrderType, cxaGtcEnabled, restingDestination);
        } else {
            return Collections.emptySet();
        }
    }

    public TimeValidityType getDefaultValidity(final OrderDestinationTypeProxy destination, final ExchangeMarket exchangeMarket, final ClientOrderType clientOrderType,
            final boolean cxaGtcEnabled, final ExchangeMarket restingDestination) {
        if ((destination == null) || (exchangeMarket == null)) {
            // Unlike the set queries, a missing rule or argument is reported as null here, so
            // callers must handle a null default.
            return null;
        }

        final Rule rule = getOrderTypeFieldRules(destination, exchangeMarket);
        if (rule != null) {
            return rule.getDefaultValidity(clientOrderType, cxaGtcEnabled, restingDestination);
        } else {
            return null;
        }
    }
}
