/*
 * Drives a suggest box for security codes by asking the broker back-office context for matching
 * security code records and wrapping each one as a suggestion. findMatches reports results to the
 * callback asynchronously, once the request's receiver fires. It caps the list at maxResults and
 * uses one extra fetched row to report that more exist. findExact looks up a single code and hands
 * the result, or null on failure, to its callback.
 */
package au.com.bravitro.trademax.client.search;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.broker.SecurityCodeInfoProxy;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearch;
import au.com.bravitro.trademax.client.support.suggest.Suggestion;

import com.dionglobal.trademax.shared.InvocationFailure;
import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.List;

public class SecurityCodeSuggestBoxSearch implements SuggestBoxSearch<SecurityCodeInfoProxy> {

    /**
     * Shows and inserts the same text: the security code itself.
     */
    public static class SecuritySuggestion implements Suggestion<SecurityCodeInfoProxy> {

        private final SecurityCodeInfoProxy securityCode;
        /**
         * Set only after construction; findMatches turns it on for the first suggestion alone.
         */
        private boolean topHit;

        public SecuritySuggestion(SecurityCodeInfoProxy securityCode) {
            this.securityCode = securityCode;
        }

        public void setTopHit(boolean topHit) {
            this.topHit = topHit;
        }

        @Override
        public String getSuggestionText() {
            return securityCode.securityCodeProperty().get();
        }

        @Override
        public String getReplacementText() {
            return securityCode.securityCodeProperty().get();
        }

        @Override
        public boolean isTopHit() {
            return topHit;
        }

        @Override
        public SecurityCodeInfoProxy getUnderlyingObject() {
            return securityCode;
        }
    }

    private final Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider;

    public SecurityCodeSuggestBoxSearch(Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider) {
        this.brokerBackOfficeContextProvider = brokerBackOfficeContextProvider;
    }

    @Override
    public void findMatches(final String query, final int maxResults, final Callback<SecurityCodeInfoProxy> callback) {
        BrokerBackOfficeContext brokerBackOfficeContext = brokerBackOfficeContextProvider.get();
        // The request asks for maxResults + 1 rows. That one surplus row is how the "more" flag
        // below can be true without a second query.
        brokerBackOfficeContext.findSecurityCodeInfos(query, maxResults + 1).fire(new AbstractReceiver<List<SecurityCodeInfoProxy>>() {
            @Override
            public void onSuccess(List<SecurityCodeInfoProxy> response) {
                final List<SecuritySuggestion> suggestions = new ArrayList<SecuritySuggestion>(response.size());
                for (SecurityCodeInfoProxy securityCode : response) {
                    // Null entries in the response are dropped, so the suggestion list can be
                    // shorter than the response.
                    if (securityCode != null) {
                        suggestions.add(new SecuritySuggestion(securityCode));
                    }
                }

                // The first non-null result becomes the top hit. No scoring is done, so the order
                // the server returns decides it.
                if (suggestions.size() > 0) {
                    suggestions.get(0).setTopHit(true);
                }

                // For example, with maxResults 5 and 6 usable rows, 5 suggestions are passed on
                // and more is true. subList returns a view backed by suggestions.
                final List<SecuritySuggestion> cappedSuggestions = suggestions.subList(0, Math.min(suggestions.size(), maxResults));
                final boolean more = suggestions.size() > maxResults;
                callback.onSuggestionsReady(query, new Response<SecurityCodeInfoProxy>(SecurityCodeSuggestBoxSearch.this, cappedSuggestions, more));
            }
        });
    }

    /**
     * A failed request is reported as null, the same as no match. Callers cannot tell an error
     * from an unknown code.
     */
    @Override
    public void findExact(String query, final FindExactCallback<SecurityCodeInfoProxy> callback) {
        brokerBackOfficeContextProvider.get().findSecurityCodeInfo(query).fire(new AbstractReceiver<SecurityCodeInfoProxy>() {
            @Override
            public void onSuccess(SecurityCodeInfoProxy response) {
                callback.onComplete(response);
            }

            @Override
            public void onFailure(InvocationFailure failure) {
                callback.onComplete(null);
            }
        });
    }
}
