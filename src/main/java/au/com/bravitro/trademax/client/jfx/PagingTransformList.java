/*
 * Exposes one fixed-size slice of a source list as its own list, along with read-only flags and a
 * text that tell a pager which moves are possible. The page and page-size properties keep whatever
 * was set. pageCount and shownPage clamp them on every read. derive uses the clamped values both
 * to cut the slice and to set the flags and description. Changing either property triggers
 * refresh, and the navigation methods only write the page property, so they follow the same path.
 */
package au.com.bravitro.trademax.client.jfx;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.ObservableList;

/**
 * One page of a source list. Pages count from 0; a page past the last one shows the last page.
 */
public class PagingTransformList<E> extends AbstractTransformList<E, E> {

    /**
     * The requested page, kept as set even when out of range; shownPage gives the one actually
     * displayed.
     */
    private final IntegerProperty page = new SimpleIntegerProperty(this, "page");
    private final IntegerProperty pageSize = new SimpleIntegerProperty(this, "pageSize");
    private final ReadOnlyBooleanWrapper hasFirstPage = new ReadOnlyBooleanWrapper(this, "hasFirstPage");
    private final ReadOnlyBooleanWrapper hasPreviousPage = new ReadOnlyBooleanWrapper(this, "hasPreviousPage");
    private final ReadOnlyBooleanWrapper hasNextPage = new ReadOnlyBooleanWrapper(this, "hasNextPage");
    private final ReadOnlyBooleanWrapper hasLastPage = new ReadOnlyBooleanWrapper(this, "hasLastPage");
    private final ReadOnlyStringWrapper pageDescription = new ReadOnlyStringWrapper(this, "pageDescription");

    public PagingTransformList(ObservableList<E> source, int page, int pageSize) {
        super(source);
        this.page.set(page);
        this.pageSize.set(pageSize);
        // Listeners are added after the initial values are set, so construction refreshes once,
        // below, rather than once per property.
        this.page.addListener(observable -> refresh());
        this.pageSize.addListener(observable -> refresh());
        refresh();
    }

    /** The number of pages that the source fills, at least one. */
    private int pageCount() {
        int size = Math.max(1, pageSize.get());
        // Ceiling division, at least one: 25 elements at size 10 give (25 + 9) / 10 = 3 pages, and
        // an empty source still gives 1.
        return Math.max(1, (source.size() + size - 1) / size);
    }

    private int shownPage() {
        // With 3 pages, a requested page of 5 shows page 2 and -1 shows page 0.
        return Math.max(0, Math.min(page.get(), pageCount() - 1));
    }

    @Override
    protected List<E> derive() {
        int size = Math.max(1, pageSize.get());
        int shown = shownPage();
        int from = Math.min(source.size(), shown * size);
        int to = Math.min(source.size(), from + size);
        int last = pageCount() - 1;
        hasFirstPage.set(shown > 0);
        hasPreviousPage.set(shown > 0);
        hasNextPage.set(shown < last);
        hasLastPage.set(shown < last);
        pageDescription.set(String.format("Page %d of %d", shown + 1, last + 1));
        return new ArrayList<>(source.subList(from, to));
    }

    public IntegerProperty pageProperty() {
        return page;
    }

    public IntegerProperty pageSizeProperty() {
        return pageSize;
    }

    public ReadOnlyBooleanProperty hasFirstPageProperty() {
        return hasFirstPage.getReadOnlyProperty();
    }

    public ReadOnlyBooleanProperty hasPreviousPageProperty() {
        return hasPreviousPage.getReadOnlyProperty();
    }

    public ReadOnlyBooleanProperty hasNextPageProperty() {
        return hasNextPage.getReadOnlyProperty();
    }

    public ReadOnlyBooleanProperty hasLastPageProperty() {
        return hasLastPage.getReadOnlyProperty();
    }

    public ReadOnlyStringProperty pageDescriptionProperty() {
        return pageDescription.getReadOnlyProperty();
    }

    public void firstPage() {
        page.set(0);
    }

    public void previousPage() {
        // Steps from the shown page, not the stored one, so after page was set to 5 with 3 pages
        // this moves to 1.
        page.set(Math.max(0, shownPage() - 1));
    }

    public void nextPage() {
        page.set(Math.min(pageCount() - 1, shownPage() + 1));
    }

    public void lastPage() {
        page.set(pageCount() - 1);
    }
}
