/*
 * Maintains the market depth as an observable list of DepthLine rows and finds rows by a flat
 * order position. That position counts every order line across all rows, in list order. Inserts,
 * removals and cross-reference updates walk the rows, tracking each row's start and end, and then
 * do one of three things: aggregate into a neighbour, split a row in two or three, or merge
 * neighbours as canAggregate allows. A list listener keeps a MarketOrderId lookup in step with
 * every add and remove on the list, including changes callers make through getDepthLines, until
 * dispose detaches it.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.orders.MarketOrderId;
import au.com.bravitro.trademax.client.support.Disposable;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

public class DepthLines implements Disposable {
    private static final Logger logger = Logger.getLogger(DepthLines.class.getName());

    private final ObservableList<DepthLine> depth = FXCollections.observableArrayList();
    /**
     * Only changeListener writes to this map, and rows with a null MarketOrderId are never stored.
     */
    private Map<MarketOrderId, DepthLine> marketOrderLookup = new HashMap<>();

    private ListChangeListener<? super DepthLine> changeListener = new ListChangeListener<DepthLine>() {
        @Override
        public void onChanged(Change<? extends DepthLine> change) {
            // One change notification can hold several add and remove sub-changes, so each is
            // visited in turn.
            while (change.next()) {
                if (change.wasAdded()) {
                    for (DepthLine depthLine : change.getAddedSubList()) {
                        MarketOrderId key = depthLine.getMarketOrderId();
                        if (key != null) {
                            marketOrderLookup.put(key, depthLine);
                        }
                    }
                }
                if (change.wasRemoved()) {
                    for (DepthLine depthLine : change.getRemoved()) {
                        marketOrderLookup.remove(depthLine.getMarketOrderId());
                    }
                }
            }
        }
    };

    public DepthLines() {
        // Registered in the constructor so that rows added by any path, including add and the live
        // list, enter the lookup.
        depth.addListener(changeListener);
    }



    public DepthLine getForMarketOrderId(MarketOrderId marketOrderId) {
        return marketOrderLookup.get(marketOrderId);
    }

    /**
     * Position is the flat index the new order line should take, and start is the index of each
     * row's first order. Example: rows of 3 and 2 orders cover [0,3) and [3,5). Position 4 lands
     * at offset 1 of the second row, while position 3 hits that row's boundary case.
     */
    public void addOrderLineToDepth(OrderLine orderLine, int position) {
        int start = 0;
        boolean notFound = true;
        int size = depth.size();
        for (int i = 0; i < size && notFound; i++) {
            DepthLine currentDepthLine = depth.get(i);
            int end = start + currentDepthLine.getOrdersCount();
            // At a row boundary the order goes at the front of this row, or else at the end of the
            // previous row, or else into a new row inserted before this one.
            if (position <= start) {
                if (currentDepthLine.canAggregate(orderLine)) {
                    currentDepthLine.addOrderLine(0, orderLine);
                } else if (i > 0 && depth.get(i - 1).canAggregate(orderLine)) {
                    DepthLine previousDepthLine = depth.get(i - 1);
                    previousDepthLine.addOrderLine(previousDepthLine.getOrdersCount(), orderLine);
                } else {
                    depth.add(i, new DepthLine(orderLine));
                }
                notFound = false;
            } else if (position < end) {
                if (currentDepthLine.canAggregate(orderLine)) {
                    currentDepthLine.addOrderLine(position - start, orderLine);
                } else {
                    int insertPos = position - start;

                    DepthLine depthLineBefore = new DepthLine(currentDepthLine
                            .getOrderLinesSublist(0, insertPos));
                    DepthLine newDepthLine = new DepthLine(orderLine);
                    DepthLine depthLineAfter = new DepthLine(currentDepthLine.getOrderLinesSublist(insertPos, currentDepthLine.getOrdersCount()));

                    // The old row leaves the list before it is disposed, so the listener drops its
                    // lookup entry; the three replacement rows are then added and registered.
                    depth.remove(i);
                    currentDepthLine.dispose();
                    depth.add(i, depthLineBefore);
                    depth.add(i + 1, newDepthLine);
                    depth.add(i + 2, depthLineAfter);
                }
                notFound = false;
            }
            start = end;
        }
        // The position is at or beyond the total order count, or the depth is empty. The order is
        // appended to the last row if that row accepts it, otherwise it becomes a new last row.
        if (notFound) {
            if (size > 0 && depth.get(size - 1).canAggregate(orderLine)) {
                DepthLine previousDepthLine = depth.get(size - 1);
                depth.get(size - 1).addOrderLine(previousDepthLine.getOrdersCount(), orderLine);
            } else {
                depth.add(size, new DepthLine(orderLine));
            }
        }
    }


    /**
     * Removes the order from the row whose range contains position, and only logs if the order is
     * missing. If the row then reports noPremiumAtLevel, it is dropped and the two rows that
     * become adjacent are merged when they can aggregate.
     */
    public void removeOrderLineFromDepth(OrderLine orderLine, int position) {
        int start = 0;
        boolean notFound = true;
        int size = depth.size();

        for (int i = 0; i < size && notFound; i++) {
            DepthLine currentDepthLine = depth.get(i);
            int end = start + currentDepthLine.getOrdersCount();
            if (position >= start && position < end) {
                boolean foundOrderLine = currentDepthLine.removeOrderLine(orderLine);

                if (!foundOrderLine) {
                    logger.severe(String.format("Order not found in Depth at price %s and position %d and orderNumber %s",
                            orderLine.premiumProperty().get().toPlainString(),
                            position, orderLine.getOrderNumber()));
                }

                if (currentDepthLine.noPremiumAtLevel()) {
                    depth.remove(i);

                    // After the removal, index i holds the former next row and i-1 the previous
                    // row; either is null at an end of the list.
                    DepthLine previousLine = i > 0 ? (depth.size() > 0 ? depth.get(i - 1) : null) : null;
                    DepthLine nextLine = i < depth.size() ? depth.get(i) : null;
                    if (previousLine != null && nextLine != null && previousLine.canAggregate(nextLine)) {
                        // The next row's orders are appended to the previous row, and the emptied
                        // next row is disposed and removed at i.
                        previousLine.mergeAppend(nextLine);
                        nextLine.dispose();
                        depth.remove(i);
                    }
                }
                notFound = false;
            }
            start = end;
        }

        if (notFound) {
            logger.severe(String.format("No depth found at price %s and position %d",
                    orderLine.premiumProperty().get().toPlainString(),
                    position));
        }
    }


    /**
     * Finds the row by asking each row in turn to remove the order, stopping at the first that
     * reports success, so no position is needed. The same drop-and-merge step as
     * removeOrderLineFromDepth follows.
     */
    public void removeOrderLineFromDepthByOrderNo(OrderLine orderLine) {
        boolean notFound = true;
        int size = depth.size();

        for (int i = 0; i < size && notFound; i++) {
            DepthLine currentDepthLine = depth.get(i);
            if (currentDepthLine.removeOrderLineChecked(orderLine)) {
                if (currentDepthLine.noPremiumAtLevel()) {
                    depth.remove(i);

                    DepthLine previousLine = i > 0 ? (depth.size() > 0 ? depth.get(i - 1) : null) : null;
                    DepthLine nextLine = i < depth.size() ? depth.get(i) : null;
                    if (previousLine != null && nextLine != null && previousLine.canAggregate(nextLine)) {
                        previousLine.mergeAppend(nextLine);
                        nextLine.dispose();
                        depth.remove(i);
                    }
                }
                notFound = false;
            }
        }
        if (notFound) {
            logger.severe(String.format("No depth found at price %s",
                    orderLine.premiumProperty().get().toPlainString()));
        }
    }


    /**
     * hadCrossRef is the order's cross-reference state before the update, and the current state is
     * read from orderLine. Gaining a cross reference isolates the order in its own row, while
     * losing one merges its row with neighbours that can aggregate.
     */
    public void updateOrderLineInDepth(OrderLine orderLine, int position, boolean hadCrossRef) {
        int start = 0;
        boolean notFound = true;
        int size = depth.size();
        for (int i = 0; i < size && notFound; i++) {
            DepthLine currentDepthLine = depth.get(i);
            int end = start + currentDepthLine.getOrdersCount();
            if (position >= start && position < end) {
                currentDepthLine.setDepthCrossReference(orderLine.crossReferenceProperty().getValue());

                boolean hasCrossRef = orderLine.crossReferenceProperty().get() != null;
                if (!hadCrossRef && hasCrossRef) {
                    int orderLinesSize = currentDepthLine.getOrderLines().size();
                    // A row with one order is already isolated. Example: four orders with the
                    // target at offset 1 become rows of 1, the updated order alone, and 2. At
                    // offset 0 the before row is skipped.
                    if (orderLinesSize > 1) {
                        int pos = position - start;

                        DepthLine depthLineBefore = pos > 0 ? new DepthLine(currentDepthLine
                                .getOrderLinesSublist(0, pos)) : null;
                        DepthLine newDepthLine = new DepthLine(orderLine);
                        DepthLine depthLineAfter = pos + 1 < orderLinesSize ? new DepthLine(currentDepthLine.getOrderLinesSublist(pos + 1, orderLinesSize)) : null;

                        depth.remove(i);
                        currentDepthLine.dispose();
                        if (depthLineBefore != null) {
                            depth.add(i++, depthLineBefore);
                        }
                        // The isolated row is built from the passed orderLine. i moves past each
                        // added row, but the loop still ends here because notFound is cleared.
                        depth.add(i++, newDepthLine);
                        if (depthLineAfter != null) {
                            depth.add(i++, depthLineAfter);
                        }
                    }
                } else if (hadCrossRef && !hasCrossRef) {
                    currentDepthLine.setDepthCrossReference(orderLine.crossReferenceProperty().getValue());
                    // The row merges into the previous row first, and i and currentDepthLine then
                    // point at the merged row, so the next-row check below compares against it.
                    if (i > 0 && depth.get(i - 1).canAggregate(currentDepthLine)) {
                        DepthLine previousLine = depth.get(i - 1);
                        previousLine.mergeAppend(currentDepthLine);
                        currentDepthLine.dispose();
                        depth.remove(i);
                        i--;
                        currentDepthLine = previousLine;
                    }

                    if (i < depth.size() - 1 && depth.get(i + 1).canAggregate(currentDepthLine)) {
                        DepthLine nextLine = depth.get(i + 1);
                        currentDepthLine.mergeAppend(nextLine);
                        nextLine.dispose();
                        depth.remove(i + 1);
                    }
                }

                notFound = false;
            }
            start = end;
        }
        if (notFound) {
            logger.severe(String.format("No depth found at price %s and position %d",
                    orderLine.premiumProperty().get().toPlainString(),
                    position));
        }
    }


    /**
     * Every row is disposed before the list is cleared, and the clear fires a removal that also
     * empties the lookup.
     */
    public void clear() {
        for (DepthLine depthLine : depth) {
            depthLine.dispose();
        }
        depth.clear();
    }

    /**
     * Returns the field itself, so changes made through it still reach the lookup via the
     * listener.
     */
    public ObservableList<DepthLine> getDepthLines() {
        return depth;
    }


    public void add(DepthLine line) {
        depth.add(line);
    }

    /**
     * Matches the exchange market by identity and removes rows through the list's iterator, so the
     * listener sees each removal.
     */
    public void clear(ExchangeMarket exchangeMarket) {
        Iterator<DepthLine> iterator = depth.iterator();
        while (iterator.hasNext()) {
            DepthLine depthLine = iterator.next();
            if (depthLine.exchangeMarketProperty().getValue() == exchangeMarket) {
                iterator.remove();
            }
        }
    }

    @Override
    public void dispose() {
        // After this the lookup no longer follows list changes.
        depth.removeListener(changeListener);
    }
}
