/*
 * Suggests and resolves order types from a permitted list for one exchange market, taking display
 * text and short codes from ClientOrderTypeUtils for that market. A setPermittedOrderTypes call
 * supplies the market and the list. findExact reads the market before any loop, so a setter must
 * run before it is called. Both searches give a case-insensitive short-code match precedence over
 * name-prefix matches and otherwise keep the permitted list's order.
 */
package au.com.bravitro.trademax.client.widget.orderpad.quicksubmit.component;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.orders.ClientOrderTypeUtils;
import au.com.bravitro.trademax.client.orders.Order.ClientOrderType;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearch;
import au.com.bravitro.trademax.client.support.suggest.Suggestion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public class OrderTypeSearch implements SuggestBoxSearch<ClientOrderType> {
    /**
     * Null until a setter runs; read through getValue at each search, so an observable passed to
     * the second setter lets the market change without resetting the list.
     */
    private ObservableValue<ExchangeMarket> exchangeMarket;

    public static class OrderTypeSuggestion implements Suggestion<ClientOrderType> {
        private final ExchangeMarket exchangeMarket;
        private final ClientOrderType orderType;
        private final boolean topHit;

        public OrderTypeSuggestion(ExchangeMarket exchangeMarket, ClientOrderType orderType, boolean topHit) {
            this.exchangeMarket = exchangeMarket;
            this.orderType = orderType;
            this.topHit = topHit;
        }

        @Override
        public String getSuggestionText() {
            return ClientOrderTypeUtils.getOrderTypeText(exchangeMarket, orderType);
        }

        @Override
        public String getReplacementText() {
            return ClientOrderTypeUtils.getOrderTypeText(exchangeMarket, orderType);
        }

        @Override
        public boolean isTopHit() {
            return topHit;
        }

        @Override
        public ClientOrderType getUnderlyingObject() {
            return orderType;
        }
    }

    /**
     * Empty by default, so findMatches before any setter reports an empty list.
     */
    private List<ClientOrderType> permittedOrderTypes = Collections.emptyList();

    public void setPermittedOrderTypes(ExchangeMarket exchangeMarket, List<ClientOrderType> permittedOrderTypes) {
        // Wraps the fixed market in a property so both setters leave the same kind of field for
        // the searches to read.
        this.exchangeMarket = new SimpleObjectProperty<>(exchangeMarket);
        this.permittedOrderTypes = permittedOrderTypes;
    }

    public void setPermittedOrderTypes(ObservableValue<ExchangeMarket> exchangeMarket, List<ClientOrderType> permittedOrderTypes) {
        this.exchangeMarket = exchangeMarket;
        this.permittedOrderTypes = permittedOrderTypes;
    }

    @Override
    public void findMatches(String query, int maxResults, Callback<ClientOrderType> callback) {
        List<OrderTypeSuggestion> suggestions = new ArrayList<>();

        ClientOrderType firstTopHit = null;


        // Add suggestions with matching shortcode first
        for(ClientOrderType orderType : permittedOrderTypes) {
            // Only the first permitted type whose short code equals the query, ignoring case,
            // becomes the top hit; the loop stops there, so a later type sharing that code is not
            // promoted.
            String shortCode = ClientOrderTypeUtils.getOrderTypeShortCode(exchangeMarket.getValue(), orderType);
            if(query.equalsIgnoreCase(shortCode)) {
                suggestions.add(new OrderTypeSuggestion(exchangeMarket.getValue(), orderType, true));
                firstTopHit = orderType;
                break;
            }
        }

        // Add all matching lowercasing start names not matching the shortcode one, because it'll be a duplicate.
        for(ClientOrderType orderType : permittedOrderTypes) {
            String orderTypeText = ClientOrderTypeUtils.getOrderTypeText(exchangeMarket.getValue(), orderType);
            // Prefix test on the lower-cased name and query; an empty query matches every name, so
            // it lists all permitted types.
            if(orderTypeText.toLowerCase().startsWith(query.toLowerCase())) {
                // Skips the short-code hit already added so it does not appear twice; e.g. if a
                // type had short code "L" and name "Limit", query "l" gives that type as top hit
                // followed by the other names starting with "l".
                if(orderType != firstTopHit) {
                    suggestions.add(new OrderTypeSuggestion(exchangeMarket.getValue(), orderType, false));
                }
            }
        }

        // Unlike the other searches there is no fallback, so a query matching no short code or
        // name yields an empty list.
        callback.onSuggestionsReady(query, new Response<ClientOrderType>(this, suggestions, false));
    }

    @Override
    public void findExact(String query, FindExactCallback<ClientOrderType> callback) {
        final List<ClientOrderType> matches = new ArrayList<>();

        // Read once so every comparison below uses the same market even if the observable changes
        // mid-search.
        final ExchangeMarket exchangeMarket = this.exchangeMarket.getValue();

        // match short code
        for(ClientOrderType orderType : permittedOrderTypes) {
           // A short-code hit wins outright and stops the loop, so the name loop below runs only
           // when no permitted short code equals the query.
           String shortCode= ClientOrderTypeUtils.getOrderTypeShortCode(exchangeMarket, orderType);
            if(query.equalsIgnoreCase(shortCode)) {
                matches.add(orderType);
                break;
            }
        }

        // if no matching shortcode found, match the name
        if(matches.size() == 0) {
            for(ClientOrderType orderType : permittedOrderTypes) {
                String orderTypeText = ClientOrderTypeUtils.getOrderTypeText(exchangeMarket, orderType);
                if(orderTypeText.toLowerCase().startsWith(query.toLowerCase())) {
                    matches.add(orderType);
                }
            }
        }


        // A single match resolves directly; e.g. with two types whose names both start with "mar",
        // query "mar" picks the first in permitted order, while a query equal to one full name
        // picks that one.
        if(matches.size() == 1) {
            callback.onComplete(matches.get(0));
        } else if(matches.size() > 1) {
            // If multiple matches, try finding an exact match, and return that, otherwise, return the first match in the list
            ClientOrderType bestMatch = null;
            for(ClientOrderType orderType : matches) {
                String orderTypeText = ClientOrderTypeUtils.getOrderTypeText(exchangeMarket, orderType);
                if(orderTypeText.equalsIgnoreCase(query)) {
                    bestMatch = orderType;
                    break;
                }
            }

            if(bestMatch == null) {
                for(ClientOrderType orderType : matches) {
                    String shortCode= ClientOrderTypeUtils.getOrderTypeShortCode(exchangeMarket, orderType);
                    if(shortCode.equalsIgnoreCase(query)) {
                        bestMatch = orderType;
                        break;
                    }
                }
            }

            // Falls back to the earliest match in permitted-list order.
            if(bestMatch == null) {
                bestMatch = matches.get(0);
            }

            callback.onComplete(bestMatch);
        } else {
            // No short code equals the query and no name starts with it, so the caller receives
            // null.
            callback.onComplete(null);
        }
    }
}
