/*
 * Keeps an observable, table-ready list of rows in step with an observable list of orders. Each
 * order gets one row, and each of its market orders gets its own row while that market order is on
 * the market. Listeners on the order list, on each order's market-order list and on each market
 * order's on-market flag add or remove rows through the wrapper, so the table sees normal add and
 * remove events, and then call sort. Sorting rebuilds the backing list directly and fires one
 * permutation event. Two identity maps hold the handles needed to detach those listeners later.
 */
package au.com.bravitro.trademax.client.widget.orders;

import au.com.bravitro.trademax.client.orders.MarketOrder;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.support.Disposable;
import au.com.bravitro.trademax.client.support.listener.ListenerUtils;
import au.com.bravitro.trademax.client.support.listener.RemoveHandler;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.sun.javafx.collections.NonIterableChange;
import com.sun.javafx.collections.ObservableListWrapper;
import com.sun.javafx.collections.SortableList;

import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class CombinedOrderRowList extends ObservableListWrapper<CombinedOrderRow> implements RandomAccess, Disposable, SortableList<CombinedOrderRow> {

    private static final Logger logger = Logger.getLogger(CombinedOrderRowList.class.getName());
    /**
     * Keyed by identity, so an entry means this exact Order object already has a row and a
     * market-order listener; insertOrders relies on it to skip duplicates.
     */
    private final Map<Order, RemoveHandler> orderRemoveHandlers = new IdentityHashMap<>();
    /**
     * An entry means an on-market listener is attached, not that a row is shown: a market order
     * that is off the market is tracked here with no row.
     */
    private final Map<MarketOrder, RemoveHandler> marketOrderRemoveHandlers = new IdentityHashMap<>();
    private final TableView<CombinedOrderRow> ordersTable;
    /**
     * The same list the wrapper wraps; sort writes to it directly, so the rebuild raises no add or
     * remove events, only the permutation it fires itself.
     */
    private final List<CombinedOrderRow> backingList;

    public CombinedOrderRowList(List<CombinedOrderRow> backingList, ObservableList<Order> orders, final TableView<CombinedOrderRow> ordersTable) {
        super(backingList);
        this.backingList = backingList;
        this.ordersTable = ordersTable;
        // Each change segment that adds or removes orders is followed by a full sort; a segment
        // that only permutes or updates orders changes nothing here.
        orders.addListener((ListChangeListener<Order>) change -> {
            while (change.next()) {
                if (change.wasAdded()) {
                    insertOrders(change.getAddedSubList());
                }
                if (change.wasRemoved()) {
                    removeOrders(change.getRemoved());
                }
                if (change.wasAdded() || change.wasRemoved()) {
                    sort();
                }
            }
        });
        // The listener only sees later changes, so rows for orders already present are built here
        // and sorted once.
        insertOrders(orders);
        sort(null);
    }

    public void sort() {
        sort(null);
    }

    /**
     * Sorts the order rows by order ID, then by the table's sort order, and
     * places each order's market order rows directly after it, ordered by
     * market order ID. The given comparator is ignored.
     */
    @Override
    public void sort(Comparator<? super CombinedOrderRow> ignore) {
        // An empty list returns early without firing any event.
        if (backingList.isEmpty()) {
            return;
        }
        final int[] permutation = new int[backingList.size()];
        // Starts as the identity; every entry is overwritten below once the new positions are
        // known.
        IntStream.range(0, permutation.length).forEach(value -> permutation[value] = value);
        final ArrayListMultimap<Integer, CombinedOrderRow> tree = ArrayListMultimap.create();
        // Market-order rows are grouped by their order's ID so they can be slotted in after the
        // matching order row.
        backingList.stream()
                .filter(CombinedOrderRow::hasMarketOrder)
                .forEach(combinedOrderRow -> tree.put(combinedOrderRow.getOrder().getId(), combinedOrderRow));
        // Stream sorting is stable, so the first sort by order ID remains the tie-breaker for rows
        // that the table columns rank as equal.
        final List<CombinedOrderRow> working = backingList.stream()
                .filter(combinedOrderRow -> !combinedOrderRow.hasMarketOrder())
                .sorted(Comparator.comparing(o -> o.getOrder().getId()))
                .sorted((o1, o2) -> {
                    // Columns are tried in the table's sort order, skipping non-sortable ones, and
                    // the first non-zero comparison decides; with no sort columns every pair
                    // compares equal and the ID order stands.
                    for (TableColumn<CombinedOrderRow, ?> column : ordersTable.getSortOrder()) {
                        if (!column.isSortable()) {
                            continue;
                        }
                        Comparator comparator = column.getComparator();
                        Object item1 = column.getCellData(o1);
                        Object item2 = column.getCellData(o2);

                        int result = 0;
                        // Descending swaps the arguments instead of negating the result; any other
                        // sort type leaves result at zero and moves on to the next column.
                        switch (column.getSortType()) {
                            case ASCENDING:
                                result = comparator.compare(item1, item2);
                                break;
                            case DESCENDING:
                                result = comparator.compare(item2, item1);
                                break;
                        }
                        if (result != 0) {
                            return result;
                        }
                    }
                    return 0;
                })
                .collect(Collectors.toList());
        // Iterates a copy because addAll inserts into working during the loop, and indexOf is
        // recomputed each time because earlier insertions shift positions. For order 3 with market
        // orders 9 and 7, working [3, 5] becomes [3, 3/7, 3/9, 5].
        Lists.newArrayList(working).forEach(combinedOrderRow -> {
            // The multimap returns an empty list for an order with no market-order rows, so
            // nothing is inserted after it.
            final List<CombinedOrderRow> marketOrders = tree.get(combinedOrderRow.getOrder().getId())
                    .stream()
                    .sorted(Comparator.comparing(o -> o.getMarketOrder().getId()))
                    .collect(Collectors.toList());
            final int index = working.indexOf(combinedOrderRow);
            working.addAll(index + 1, marketOrders);
        });
        // permutation[old] holds the new index, the form SimplePermutationChange expects: old
        // order [5, 3, 3/9, 3/7] gives [3, 0, 2, 1]. Positions come from indexOf, so each row must
        // compare equal only to itself.
        IntStream.range(0, backingList.size())
                .forEach(oldIndex -> {
                    final CombinedOrderRow combinedOrderRow = backingList.get(oldIndex);
                    final int newIndex = working.indexOf(combinedOrderRow);
                    permutation[oldIndex] = newIndex;
                });
        // The backing list is refilled in place, then one change spanning the whole list tells the
        // table the rows moved.
        backingList.clear();
        backingList.addAll(working);
        fireChange(new NonIterableChange.SimplePermutationChange<>(0, size(), permutation, this));
    }

    /**
     * Gives each order not yet tracked a row, watches its market-order list for later additions
     * and removals, and adds rows for the market orders it already has.
     */
    private void insertOrders(List<? extends Order> added) {
        for (Order order : added) {
            if (orderRemoveHandlers.containsKey(order)) {
                // Skip orders that already have a row
                continue;
            }
            final ListChangeListener<MarketOrder> marketOrdersListener = change -> {
                while (change.next()) {
                    if (change.wasAdded()) {
                        for (MarketOrder marketOrder : change.getAddedSubList()) {
                            addMarketOrder(marketOrder, order);
                        }
                    }
                    if (change.wasRemoved()) {
                        for (MarketOrder marketOrder : change.getRemoved()) {
                            // A fresh row is built for the removal, and remove(Object) matches by
                            // equals, so it must equal the row addMarketOrder created for the same
                            // pair.
                            removeMarketOrder(new CombinedOrderRow(order, marketOrder));
                        }
                    }
                    if (change.wasAdded() || change.wasRemoved()) {
                        sort();
                    }
                }
            };
            orderRemoveHandlers.put(order, ListenerUtils.addListener(order.marketOrdersProperty(), marketOrdersListener));
            final CombinedOrderRow orderRow = new CombinedOrderRow(order);
            add(orderRow);
            for (MarketOrder marketOrder : order.marketOrdersProperty()) {
                addMarketOrder(marketOrder, order);
            }
        }
    }

    /**
     * Drops the row if present, then detaches that market order's on-market listener.
     */
    private void removeMarketOrder(final CombinedOrderRow row) {
        remove(row);
        removeMarketOrderListener(row.getMarketOrder());
    }

    /**
     * Only the first call for a market order attaches a listener; later calls build a row and
     * discard it. The listener adds the row when the flag turns true, removes it on false or null,
     * then sorts.
     */
    private void addMarketOrder(final MarketOrder marketOrder, final Order order) {
        final CombinedOrderRow row = new CombinedOrderRow(order, marketOrder);
        if (!marketOrderRemoveHandlers.containsKey(marketOrder)) {
            final ChangeListener<Boolean> onMarketListener = (observableValue, previousOnMarket, onMarket) -> {
                if (onMarket != null && onMarket.booleanValue()) {
                    add(row);
                } else {
                    remove(row);
                }
                sort();
            };
            // The raw cast bypasses the generic check between the property's type and the Boolean
            // listener.
            marketOrderRemoveHandlers.put(marketOrder, ListenerUtils.addListener((ObservableValue) marketOrder.onMarketProperty(), onMarketListener));
            // The listener fires only on change, so a market order already on the market gets its
            // row here.
            if (marketOrder.isOnMarket()) {
                add(row);
            }
        }
    }

    private void removeMarketOrderListener(final MarketOrder marketOrder) {
        // A market order that was never tracked yields null and is ignored.
        final RemoveHandler toRemove = marketOrderRemoveHandlers.remove(marketOrder);
        if (toRemove != null) {
            toRemove.remove();
        }
    }

    /**
     * Detaches the listeners of each removed order and of its market orders, then removes every
     * row whose order equals one of them, order rows and market-order rows alike; the caller sorts
     * afterwards.
     */
    private void removeOrders(List<? extends Order> removed) {
        for (Order order : removed) {
            removeOrderListener(order);
            for (MarketOrder marketOrder : order.marketOrdersProperty()) {
                removeMarketOrderListener(marketOrder);
            }
        }
        // removeIf goes through the wrapper, so the table receives the removal events.
        removeIf(row -> removed.contains(row.getOrder()));
    }

    private void removeOrderListener(final Order order) {
        final RemoveHandler listener = orderRemoveHandlers.remove(order);
        if (listener != null) {
            listener.remove();
        }
    }

    @Override
    public void dispose() {
        // Detaches every per-order and per-market-order listener and empties both maps; rows
        // already in the list stay.
        for (RemoveHandler removeHandler : orderRemoveHandlers.values()) {
            removeHandler.remove();
        }
        orderRemoveHandlers.clear();
        for (RemoveHandler removeHandler : marketOrderRemoveHandlers.values()) {
            removeHandler.remove();
        }
        marketOrderRemoveHandlers.clear();
    }
}
