package au.com.bravitro.trademax.client.support.suggest;

/**
 * A search of a suggest box under a category name, with the most suggestions it may give.
 */
public class SuggestBoxSearchCategory<T> {

    private final String name;
    private final SuggestBoxSearch<T> search;
    private final int maxResults;

    public SuggestBoxSearchCategory(String name, SuggestBoxSearch<T> search, int maxResults) {
        this.name = name;
        this.search = search;
        this.maxResults = maxResults;
    }

    public String getName() {
        return name;
    }

    public SuggestBoxSearch<T> getSearch() {
        return search;
    }

    public int getMaxResults() {
        return maxResults;
    }
}
