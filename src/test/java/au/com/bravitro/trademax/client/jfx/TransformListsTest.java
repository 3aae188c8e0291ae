/*
 * Builds a chain of list transforms on one source: filter, sort, page of five, then map to names.
 * After each random step it recomputes, with plain collections, what every stage should hold. A
 * mirror list replays the change events of the last stage, so a wrong from index or a wrong
 * removed or added range shows up even when the contents are right. Key changes go through
 * preUpdate and postUpdate on the source so the chain can move the element.
 */
package au.com.bravitro.trademax.client.jfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import org.junit.jupiter.api.Test;

/**
 * The order list pipeline (sorted source, filter, sort, page, map) under random changes: every
 * derived list holds what it derives from its source, and a list that mirrors the change events
 * of the last one stays equal to it.
 */
class TransformListsTest {

    /** An element whose sort key changes, like an order's filled units. */
    private static final class Item {
        final int id;
        /**
         * Mutable sort key; the id stays fixed and unique.
         */
        int key;

        Item(int id, int key) {
            this.id = id;
            this.key = key;
        }
    }

    /**
     * Ids are unique, so ordering by id never ties.
     */
    private static final Comparator<Item> ID = Comparator.comparingInt(item -> item.id);

    @Test
    void derivedListsFollowRandomChanges() {
        // A fixed seed makes the 3000 steps repeat identically on every run.
        Random random = new Random(7);
        SortedObservableList<Item> all = new SortedObservableList<>(new ArrayList<>(), ID);
        FilteredTransformList<Item> filtered = new FilteredTransformList<>(all, ID, item -> true);
        SortedTransformList<Item> sorted = new SortedTransformList<>(filtered, ID);
        // Starts on page 0 with five elements per page.
        PagingTransformList<Item> paged = new PagingTransformList<>(sorted, 0, 5);
        TypeTransformList<String, Item> names = new TypeTransformList<>(paged, item -> "item" + item.id);
        List<String> mirror = new ArrayList<>();
        names.addListener((ListChangeListener<String>) change -> {
            while (change.next()) {
                // Each sub-change is applied as "remove removedSize elements at from, then insert
                // the added ones at from", which covers additions, removals and replacements
                // alike.
                mirror.subList(change.getFrom(), change.getFrom() + change.getRemovedSize()).clear();
                mirror.addAll(change.getFrom(), change.getAddedSubList());
            }
        });

        int nextId = 0;
        for (int step = 0; step < 3000; step++) {
            // Five kinds of step: add, change a key, remove, swap filter and sort order, change
            // page.
            switch (random.nextInt(5)) {
                case 0:
                    all.add(new Item(nextId++, random.nextInt(10)));
                    break;
                case 1:
                    if (!all.isEmpty()) {
                        Item item = all.get(random.nextInt(all.size()));
                        // The key changes only between preUpdate and postUpdate, so the source
                        // sees the element at its old place and then at its new one.
                        all.preUpdate(item);
                        item.key = random.nextInt(10);
                        all.postUpdate(item);
                    }
                    break;
                case 2:
                    if (!all.isEmpty()) {
                        all.remove(all.get(random.nextInt(all.size())));
                    }
                    break;
                case 3:
                    int bound = random.nextInt(10);
                    Predicate<Item> keyBelow = item -> item.key < bound;
                    // Either keep elements whose key is below a random bound from 0 to 9, or keep
                    // all.
                    filtered.predicateProperty().set(random.nextBoolean() ? keyBelow : item -> true);
                    // Ties on key fall back to id, so the expected order is unique.
                    Comparator<Item> byKey = Comparator.<Item>comparingInt(item -> item.key).thenComparing(ID);
                    sorted.comparatorProperty().set(random.nextBoolean() ? byKey.reversed() : byKey);
                    break;
                default:
                    // Pages up to 3 may lie past the last page; the expected values below clamp
                    // them.
                    paged.pageProperty().set(random.nextInt(4));
                    break;
            }

            List<Item> expectedFiltered = all.stream().filter(filtered.predicateProperty().get()).collect(Collectors.toList());
            assertEquals(expectedFiltered, new ArrayList<>(filtered));
            List<Item> expectedSorted = new ArrayList<>(expectedFiltered);
            expectedSorted.sort(sorted.comparatorProperty().get());
            assertEquals(expectedSorted, new ArrayList<>(sorted));
            // Pages are size divided by five, rounded up, with at least one. For example, 12 items
            // give (12 + 4) / 5 = 3 pages; asking for page 3 shows page 2, items 10 and 11.
            int pages = Math.max(1, (expectedSorted.size() + 4) / 5);
            int shown = Math.min(paged.pageProperty().get(), pages - 1);
            assertEquals(expectedSorted.subList(shown * 5, Math.min(expectedSorted.size(), shown * 5 + 5)), new ArrayList<>(paged));
            // There is a next page only while the shown page is before the last.
            assertEquals(shown < pages - 1, paged.hasNextPageProperty().get());
            for (int i = 0; i < paged.size(); i++) {
                assertEquals("item" + paged.get(i).id, names.get(i));
            }
            assertEquals(new ArrayList<>(names), mirror);
        }
    }

    @Test
    void updatedElementMovesToItsNewPlace() {
        Comparator<Item> byKey = Comparator.<Item>comparingInt(item -> item.key).thenComparing(ID);
        Item a = new Item(1, 1);
        Item b = new Item(2, 2);
        // Given as b then a, the sorted source holds a first until the update.
        SortedObservableList<Item> all = new SortedObservableList<>(List.of(b, a), byKey);
        ObservableList<Item> view = new FilteredTransformList<>(all, byKey, item -> true);
        all.preUpdate(a);
        a.key = 3;
        all.postUpdate(a);
        assertSame(b, view.get(0));
        assertSame(a, view.get(1));
    }
}
