/*
 * Turns text into a buy or sell side by looking only at its first character, for both suggestions
 * and exact resolution. Lowercase 'b' selects BUY and 's' selects SELL; for anything else
 * findMatches offers both sides and findExact returns null.
 */
package au.com.bravitro.trademax.client.widget.orderpad.quicksubmit.component;

import au.com.bravitro.trademax.client.orders.Order.SideType;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearch;
import au.com.bravitro.trademax.client.support.suggest.Suggestion;

import java.util.List;

import static com.dionglobal.trademax.common.util.EnumUtil.getNameAsCamelCase;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;

public class SideSearch implements SuggestBoxSearch<SideType> {
    public static class SideSuggestion implements Suggestion<SideType> {
        private final SideType side;

        public SideSuggestion(SideType side) {
            this.side = side;
        }

        @Override
        public String getSuggestionText() {
            return getNameAsCamelCase(side);
        }

        @Override
        public String getReplacementText() {
            return getNameAsCamelCase(side);
        }

        @Override
        public boolean isTopHit() {
            // Every suggestion is flagged as a top hit, including both entries of the unfiltered
            // list.
            return true;
        }

        @Override
        public SideType getUnderlyingObject() {
            return side;
        }
    }

    /**
     * The suggestion lists are built once and shared by every search and instance; singletonList
     * and asList give lists that cannot grow, so nothing downstream can add to them.
     */
    private static final List<SideSuggestion> BUY_SUGGESTIONS = singletonList(new SideSuggestion(SideType.BUY));
    private static final List<SideSuggestion> SELL_SUGGESTIONS = singletonList(new SideSuggestion(SideType.SELL));
    private static final List<SideSuggestion> ALL_SUGGESTIONS = asList(new SideSuggestion(SideType.BUY), new SideSuggestion(SideType.SELL));

    @Override
    public void findMatches(String query, int maxResults, Callback<SideType> callback) {
        List<SideSuggestion> suggestions = ALL_SUGGESTIONS;

        if (query.length() > 0) {
            char firstChar = query.charAt(0);

            // The test is case-sensitive: "sell" narrows to SELL, while "S", "x" or an empty query
            // keep both sides.
            switch (firstChar) {
            case 'b':
                suggestions = BUY_SUGGESTIONS;
                break;
            case 's':
                suggestions = SELL_SUGGESTIONS;
                break;
            }
        }

        callback.onSuggestionsReady(query, new Response<SideType>(this, suggestions, false));
    }

    @Override
    public void findExact(String query, FindExactCallback<SideType> callback) {
        SideType match = null;

        if (query.length() > 0) {
            char firstChar = query.charAt(0);

            // Text after the first character is ignored, so "bogus" resolves to BUY; anything not
            // starting with lowercase 'b' or 's' yields null.
            switch (firstChar) {
            case 'b':
                match = SideType.BUY;
                break;
            case 's':
                match = SideType.SELL;
                break;
            }
        }

        callback.onComplete(match);
    }
}
