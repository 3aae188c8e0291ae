package au.com.bravitro.trademax.client.support.suggest;

/**
 * One entry a {@link SuggestBoxSearch} offers for a query.
 */
public interface Suggestion<T> {

    /** The text shown in the list of suggestions. */
    String getSuggestionText();

    /** The text put into the field when the suggestion is picked. */
    String getReplacementText();

    /** Whether the suggestion is listed ahead of the others. */
    boolean isTopHit();

    T getUnderlyingObject();
}
