package au.com.bravitro.trademax.client.domain.trading;

import com.dionglobal.trademax.mdp.protocol.DTExchangeMarket;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.Set;

/**
 * The markets an order can trade on: the ASX, Chi-X Australia, and AU, the best of both. A lower
 * priority comes first where markets are listed or their prices are merged.
 */
public enum ExchangeMarket {
    AU("AU", "AU", 0, EnumSet.of(Exchange.ASX)),
    ASX("ASX", "AU", 1, EnumSet.of(Exchange.ASX)),
    CXA("CXA", "AU", 2, EnumSet.of(Exchange.ASX));

    /** Orders markets by priority. */
    public static final Comparator<ExchangeMarket> PRIORITY_COMPARATOR = Comparator.comparingInt(ExchangeMarket::getPriority);

    private static final String PUSH_PREFIX = "EXCHANGE_MARKET_";

    private final String displayName;
    private final String countryCode;
    private final int priority;
    private final Set<Exchange> matchingListingExchanges;

    ExchangeMarket(final String displayName, final String countryCode, final int priority, final Set<Exchange> matchingListingExchanges) {
        this.displayName = displayName;
        this.countryCode = countryCode;
        this.priority = priority;
        this.matchingListingExchanges = matchingListingExchanges;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The ISO country code of the market. */
    public String getCountryCode() {
        return countryCode;
    }

    public int getPriority() {
        return priority;
    }

    /** The exchanges whose listed instruments trade on this market. */
    public Set<Exchange> getMatchingListingExchanges() {
        return EnumSet.copyOf(matchingListingExchanges);
    }

    /** The market a pushed one stands for: EXCHANGE_MARKET_ASX is ASX. */
    public static ExchangeMarket fromPush(final DTExchangeMarket exchangeMarket) {
        return exchangeMarket == null ? null : valueOf(exchangeMarket.name().substring(PUSH_PREFIX.length()));
    }

    public static DTExchangeMarket toPush(final ExchangeMarket exchangeMarket) {
        return exchangeMarket == null ? null : DTExchangeMarket.valueOf(PUSH_PREFIX + exchangeMarket.name());
    }
}
