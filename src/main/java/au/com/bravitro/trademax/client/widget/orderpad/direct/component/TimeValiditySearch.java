/*
 * Answers suggest-box lookups over time validity types, restricted to the options passed in.
 * findMatches first offers types whose short code (ioc, fok, gfd, gtc, dat) starts with the query.
 * It then adds any other allowed type whose lowercased display text starts with the query, and
 * marks a lone result as the top hit. findExact returns the allowed type whose lowercased display
 * text equals the query, or null.
 */
package au.com.bravitro.trademax.client.widget.orderpad.direct.component;

import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearch;
import au.com.bravitro.trademax.client.support.suggest.Suggestion;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.TimeValidityTypeStringConverter;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class TimeValiditySearch implements SuggestBoxSearch<Order.TimeValidityType> {

    private static final TimeValidityTypeStringConverter STRING_CONVERTER = new TimeValidityTypeStringConverter();

    /**
     * Only types in this list are ever suggested or matched.
     */
    private final List<Order.TimeValidityType> validOptions;

    public TimeValiditySearch(List<Order.TimeValidityType> validOptions) {
        this.validOptions = validOptions;
    }

    @Override
    public void findMatches(String query, int maxResults, Callback<Order.TimeValidityType> callback) {
        List<ValiditySuggestion> suggestions = new ArrayList<>();
        // An EnumSet iterates in enum declaration order, so code matches are listed in that order
        // rather than the order of the checks below, and the second pass can skip them.
        EnumSet<Order.TimeValidityType> matchingTypes = EnumSet.noneOf(Order.TimeValidityType.class);

        // The query is not lowercased here, so only lowercase input matches the codes, and an
        // empty query matches every code. For example, "g" adds GOOD_FOR_DAY and GOOD_TIL_CANCEL
        // if allowed.
        if ("ioc".startsWith(query) && validOptions.contains(Order.TimeValidityType.IMMEDIATE_OR_CANCEL)) {
            matchingTypes.add(Order.TimeValidityType.IMMEDIATE_OR_CANCEL);
        }
        if ("fok".startsWith(query) && validOptions.contains(Order.TimeValidityType.FILL_OR_KILL)) {
            matchingTypes.add(Order.TimeValidityType.FILL_OR_KILL);
        }
        if ("gfd".startsWith(query) && validOptions.contains(Order.TimeValidityType.GOOD_FOR_DAY)) {
            matchingTypes.add(Order.TimeValidityType.GOOD_FOR_DAY);
        }
        if ("gtc".startsWith(query) && validOptions.contains(Order.TimeValidityType.GOOD_TIL_CANCEL)) {
            matchingTypes.add(Order.TimeValidityType.GOOD_TIL_CANCEL);
        }
        if ("dat".startsWith(query) && validOptions.contains(Order.TimeValidityType.DATE)) {
            matchingTypes.add(Order.TimeValidityType.DATE);
        }

        for (Order.TimeValidityType matchingType : matchingTypes) {
            suggestions.add(new ValiditySuggestion(matchingType, false));
        }

        // complementOf excludes the types already added by code, so no type appears twice.
        for (Order.TimeValidityType timeValidityType : EnumSet.complementOf(matchingTypes)) {
            if (STRING_CONVERTER.toString(timeValidityType).toLowerCase().startsWith(query) && validOptions.contains(timeValidityType))
            {
                suggestions.add(new ValiditySuggestion(timeValidityType, false));
            }
        }

        // Flagged only after the list is built, when it is known to hold exactly one entry, for
        // example when "fo" yields only FILL_OR_KILL.
        if (suggestions.size() == 1) {
            suggestions.iterator().next().setTopHit(true);
        }

        callback.onSuggestionsReady(query, new Response<>(this, suggestions, false));
    }

    @Override
    public void findExact(String query, FindExactCallback<Order.TimeValidityType> callback) {
        Order.TimeValidityType match = null;

        // Scans validOptions in list order and stops at the first whose lowercased text equals the
        // query; short codes are not accepted here, and no match passes null to the callback.
        for (Order.TimeValidityType timeValidityType : validOptions) {
            if (STRING_CONVERTER.toString(timeValidityType).toLowerCase().equals(query))
            {
                match = timeValidityType;
                break;
            }
        }

        callback.onComplete(match);
    }

    /**
     * Suggestion and replacement text are the same display text; topHit is mutable so findMatches
     * can set it once all results are known.
     */
    public static class ValiditySuggestion implements Suggestion<Order.TimeValidityType> {

        private final Order.TimeValidityType validity;
        private boolean topHit;

        public ValiditySuggestion(Order.TimeValidityType validity, boolean topHit) {
            this.validity = validity;
            this.topHit = topHit;
        }

        public String getSuggestionText() {
            return STRING_CONVERTER.toString(validity);
        }

        @Override
        public String getReplacementText() {
            return STRING_CONVERTER.toString(validity);
        }

        public boolean isTopHit() {
            return topHit;
        }

        @Override
        public Order.TimeValidityType getUnderlyingObject() {
            return validity;
        }

        public void setTopHit(boolean topHit) {
            this.topHit = topHit;
        }
    }
}
