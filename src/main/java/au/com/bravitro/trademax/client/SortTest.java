/*
 * Fuzzes a chain of observable order lists with random changes and checks after each change that
 * every stage still agrees with the stage it reads from. Orders live in ordersIndex and in the
 * id-sorted allOrders. From there, workingOrders keeps the non-closed adviser-working orders,
 * filteredOrders narrows them by the account in accountFilter, and filteredSortedOrders orders
 * them by the comparator built from sortOrder. The paging list then exposes one page of PAGE_SIZE
 * rows, and typeTransformList maps that page to Order objects. oneChange applies one random change
 * and calls validate, which throws IllegalStateException, mostly with a dump of the lists, on any
 * mismatch. fuzz repeats this forever and exits the process on the first uncaught exception.
 */
package au.com.bravitro.trademax.client;

import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;
import au.com.bravitro.trademax.client.jfx.FilteredTransformList;
import au.com.bravitro.trademax.client.jfx.PagingTransformList;
import au.com.bravitro.trademax.client.jfx.SortedObservableList;
import au.com.bravitro.trademax.client.jfx.SortedTransformList;
import au.com.bravitro.trademax.client.jfx.TypeTransformList;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.OrderLite;
import au.com.bravitro.trademax.client.util.Comparators;
import au.com.bravitro.trademax.client.widget.orders.working.WorkingOrdersPresenter.TreeNode;

import com.dionglobal.trademax.client.protocol.TCOrderCompletionType;
import com.dionglobal.trademax.client.protocol.TCOrderData;
import com.dionglobal.trademax.client.protocol.TCOrderStatusType;
import com.dionglobal.trademax.client.protocol.TCOrderStyleType;
import com.dionglobal.trademax.mdp.protocol.DTAccountSource;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.function.Predicate;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeTableColumn;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class SortTest {


    /**
     * Rows per page, used both by the paging list and by the expected page sizes in validate, so
     * changing it moves both sides together.
     */
    public static final int PAGE_SIZE = 25;

    /**
     * The loop never returns on its own; the run ends through System.exit in the
     * uncaught-exception handler or by an external stop.
     */
    public static void main(String[] args) {
        new SortTest().fuzz();
    }

    /**
     * Root list of every indexed order, kept in id order; apply adds and updates entries and
     * purgeClosed removes them.
     */
    private final SortedObservableList<OrderLite> allOrders;
    private final TypeTransformList<Order, OrderLite> typeTransformList;
    private final PagingTransformList<OrderLite> pagedSortedFilteredOrders;
    private final SortedTransformList<OrderLite> filteredSortedOrders;
    private final FilteredTransformList<OrderLite> filteredOrders;
    private final SimpleObjectProperty<AccountProxy> accountFilter;
    private final ObservableList<TreeTableColumn<TreeNode, ?>> sortOrder;
    /**
     * Non-closed adviser-working orders, still in id order; this is the input that validate walks
     * when it checks the account filter.
     */
    private final FilteredTransformList<OrderLite> workingOrders;
    private final ComparatorBinding comparatorBinding;
    private final Random random = new Random();
    /**
     * Maps order id to its OrderLite; apply uses it to tell new orders from updates, and closed
     * orders remain here until purgeClosed drops them.
     */
    private final Map<Integer, OrderLite> ordersIndex = new HashMap<>();
    /**
     * Next id handed out by newOrder; it only increases, so ids never repeat, which the id
     * tiebreak in sorting relies on.
     */
    private int orderSeq = 0;
    /**
     * One column per sort key and direction; each stores its ascending key comparator under the
     * order-lite-comparator property, and ComparatorBinding reverses it for descending columns.
     */
    private final TreeTableColumn<TreeNode, Object> accountAsc,
            accountDesc, filledAsc, filledDesc,
            unfilledAsc, unfilledDesc;

    // join point of the Date constructor call woven with the time provider aspect
    private static JoinPoint.StaticPart dateConstructorCall;

    static {
        // closeOrder builds its join point from dateConstructorCall, so this must run before any
        // order is closed.
        initJoinPoints();
    }

    public SortTest() {
        accountAsc = new TreeTableColumn<>();
        accountAsc.setText("A/C");
        accountAsc.setSortType(TreeTableColumn.SortType.ASCENDING);
        accountAsc.setSortable(true);
        // The descending columns below get the same ascending comparator, because the direction
        // comes from the column's sort type, not from the stored comparator.
        accountAsc.getProperties().put("order-lite-comparator", Comparators.comp(OrderLite::getAccountNumber));

        accountDesc = new TreeTableColumn<>();
        accountDesc.setText("A/C");
        accountDesc.setSortType(TreeTableColumn.SortType.DESCENDING);
        accountDesc.setSortable(true);
        accountDesc.getProperties().put("order-lite-comparator", Comparators.comp(OrderLite::getAccountNumber));

        filledAsc = new TreeTableColumn<>();
        filledAsc.setText("Filled");
        filledAsc.setSortType(TreeTableColumn.SortType.ASCENDING);
        filledAsc.setSortable(true);
        filledAsc.getProperties().put("order-lite-comparator", Comparators.comp(OrderLite::getFilledUnits));

        filledDesc = new TreeTableColumn<>();
        filledDesc.setText("Filled");
        filledDesc.setSortType(TreeTableColumn.SortType.DESCENDING);
        filledDesc.setSortable(true);
        filledDesc.getProperties().put("order-lite-comparator", Comparators.comp(OrderLite::getFilledUnits));

        unfilledAsc = new TreeTableColumn<>();
        unfilledAsc.setText("Unfilled");
        unfilledAsc.setSortType(TreeTableColumn.SortType.ASCENDING);
        unfilledAsc.setSortable(true);
        unfilledAsc.getProperties().put("order-lite-comparator", Comparators.comp(OrderLite::getUnfilledUnits));

        unfilledDesc = new TreeTableColumn<>();
        unfilledDesc.setText("Unfilled");
        unfilledDesc.setSortType(TreeTableColumn.SortType.DESCENDING);
        unfilledDesc.setSortable(true);
        unfilledDesc.getProperties().put("order-lite-comparator", Comparators.comp(OrderLite::getUnfilledUnits));


        Comparator<? super OrderLite> orderIdComparator = OrderLite.ID_COMPARATOR;
        // Keeping the stages before sorting in id order lets validate compare filteredOrders
        // position by position with the matching workingOrders.
        allOrders = new SortedObservableList<>(new ArrayList<OrderLite>(), orderIdComparator);
        workingOrders = new FilteredTransformList<>(allOrders,
                orderIdComparator,
                order -> {
                    // Closed orders leave the working view here but stay in allOrders and
                    // ordersIndex until purgeClosed removes them.
                    if (order.getOrderStatusType() == Order.OrderStatusType.CLOSED) {
                        return false;
                    }
                    if (order.getOrderStyleType() != Order.OrderStyleType.ADVISER_WORKING) {
                        return false;
                    }
                    return true;
                });

        // Each stage wraps the one built before it, so the construction order is fixed: account
        // filter, then sort, then paging, then the mapping to Order.
        sortOrder = FXCollections.observableArrayList(new ArrayList<TreeTableColumn<TreeNode, ?>>());
        accountFilter = new SimpleObjectProperty<>();
        // The binding must exist before getFilteredSortedOrders, which reads its current value and
        // binds to it.
        comparatorBinding = new ComparatorBinding(sortOrder);
        filteredOrders = getFilteredOrders(workingOrders, accountFilter);
        filteredSortedOrders = getFilteredSortedOrders(filteredOrders, comparatorBinding);
        pagedSortedFilteredOrders = new PagingTransformList<>(filteredSortedOrders, 0, PAGE_SIZE);
        typeTransformList = new TypeTransformList<>(pagedSortedFilteredOrders, OrderLite::getOrder);

    }

    private void fuzz() {
        // Any uncaught exception, including a validation failure thrown on the main thread, prints
        // its stack trace and ends the process with exit status 1.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                e.printStackTrace();
                System.exit(1);
            }
        });

        // Counts applied changes; every 100000 changes the count is printed as progress.
        long c = 0;
        for (; ; ) {
            oneChange();
            c++;
            if (c % 100000 == 0) {
                System.out.println(c);
            }
        }
    }

    /**
     * Checks, in order: list sizes, the size of the current page, that the filter keeps exactly
     * the matching orders in order, that the sort is strictly increasing, and that the Order
     * mapping matches the page. Any failure throws IllegalStateException.
     */
    private void validate() {
        // Filtering may only remove items, and sorting must neither add nor drop any.
        if (filteredOrders.size() > workingOrders.size()) {
            throw new IllegalStateException();
        }
        if (filteredOrders.size() != filteredSortedOrders.size()) {
            throw new IllegalStateException();
        }
        if (pagedSortedFilteredOrders.size() > PAGE_SIZE) {
            throw new IllegalStateException();
        }
        int page = pagedSortedFilteredOrders.pageProperty().get();
        int totalForPaging = filteredSortedOrders.size();
        // Ceiling division; for example 60 sorted orders give 60 / 25 = 2, plus one for the
        // remainder of 10, so 3 pages.
        int pagesAvailable = totalForPaging / PAGE_SIZE;
        if ((totalForPaging % PAGE_SIZE) > 0) {
            pagesAvailable++;
        }
        // With nothing to page, the page must be empty whatever the page index is.
        if (pagesAvailable == 0) {
            if (pagedSortedFilteredOrders.size() != 0) {
                throw new IllegalStateException();
            }
        } else if (page + 1 < pagesAvailable) {
            if (pagedSortedFilteredOrders.size() != PAGE_SIZE) {
                throw new IllegalStateException();
            }
        } else {
            // The last page holds the remainder, 60 - 25 * 2 = 10 rows in the example above; a
            // page index past the end is checked against this same count.
            int expected = totalForPaging - PAGE_SIZE * (pagesAvailable - 1);
            if (expected != pagedSortedFilteredOrders.size()) {
                // The dump shows the whole sorted input, the slice this page should show, the
                // actual page, and then each position where the two differ by identity.
                StringBuilder desc = new StringBuilder();
                desc.append("\nFiltered [\n");
                for (int j = 0; j < filteredSortedOrders.size(); j++) {
                    OrderLite filteredSortedOrder = filteredSortedOrders.get(j);
                    desc.append("[").append(j).append("]").append(filteredSortedOrder).append("\n");
                }
                desc.append("]\n");

                int pageStart = page * PAGE_SIZE;
                int pageEnd = Math.min(pageStart + PAGE_SIZE, filteredSortedOrders.size());
                desc.append("\nFiltered (Expected) [\n");
                for (int j = pageStart; j < pageEnd; j++) {
                    OrderLite filteredSortedOrder = filteredSortedOrders.get(j);
                    desc.append("[").append(j).append("]").append(filteredSortedOrder).append("\n");
                }
                desc.append("]\n");


                desc.append("\nPaged P:").append(page).append(" - E:").append(expected).append(" [\n");
                for (int j = 0; j < pagedSortedFilteredOrders.size(); j++) {
                    OrderLite filteredSortedOrder = pagedSortedFilteredOrders.get(j);
                    desc.append("[").append(j).append("]").append(filteredSortedOrder).append("\n");
                }
                desc.append("]\n");

                desc.append("\nFiltered (Expected) [\n");
                for (int j = pageStart; j < pageEnd; j++) {
                    OrderLite o1 = filteredSortedOrders.get(j);
                    // A shorter page yields null here, so its missing rows show up as mismatches.
                    OrderLite o2 = j - pageStart < pagedSortedFilteredOrders.size() ? pagedSortedFilteredOrders.get(j - pageStart) : null;
                    if (o1 != o2) {
                        desc.append("Expected [").append(j).append("]")
                                .append(o1)
                                .append("\n");
                        desc.append("Got      [").append(j - pageStart).append("]")
                                .append(o2)
                                .append("\n");
                    }
                }
                desc.append("]\n");

                throw new IllegalStateException(desc.toString());
            }
        }
        AccountProxy accountProxy = accountFilter.get();
        // validated is the index of the last filtered entry confirmed so far; matching working
        // orders must appear at consecutive filtered positions from 0, in the same order.
        int validated = -1;
        for (OrderLite workingOrder : workingOrders) {
            if (match(accountProxy, workingOrder)) {
                // The next index to check is validated + 1, so the list needs at least validated +
                // 2 entries for it to exist.
                if (filteredOrders.size() < validated + 2) {
                    throw new IllegalStateException("Order matching filter is not in filteredList");
                }
                OrderLite filtered = filteredOrders.get(validated + 1);
                if (!filtered.equals(workingOrder)) {
                    throw new IllegalStateException("unexpected order");
                }
                validated++;
            }
        }
        // Recomputing the comparator here checks the list against one built from the current
        // sortOrder rather than against the binding's cached value.
        Comparator<? super OrderLite> comparator = comparatorBinding.computeValue();
        for (int i = 1; i < filteredSortedOrders.size(); i++) {
            OrderLite prev = filteredSortedOrders.get(i - 1);
            OrderLite cur = filteredSortedOrders.get(i);
            int comp = comparator.compare(prev, cur);
            // A tie is an error because every comparator the binding returns ends with an id
            // comparison, and ids are unique.
            if (comp == 0) {
                throw new IllegalStateException();
            }
            if (comp > 0) {
                // The failure text names the active sort columns with their direction, then lists
                // the whole sorted list and the out-of-order pair.
                StringBuilder desc = new StringBuilder();
                for (TreeTableColumn<TreeNode, ?> column : sortOrder) {
                    if (desc.length() > 0) {
                        desc.append(", ");
                    }
                    desc.append(column.getText()).append(" ").append(column.getSortType() == TreeTableColumn.SortType.ASCENDING ? "asc" : "desc");
                }
                desc.append("\n[\n");
                for (int j = 0; j < filteredSortedOrders.size(); j++) {
                    OrderLite filteredSortedOrder = filteredSortedOrders.get(j);
                    desc.append("[").append(j).append("]").append(filteredSortedOrder).append("\n");
                }
                desc.append("]\n");
                desc.append("[").append(i - 1).append("]").append(prev).append("\n");
                desc.append("[").append(i).append("]").append(cur);
                throw new IllegalStateException(desc.toString());
            }
        }

        // Walks up to the longer of the two lists, so a length mismatch or an entry that is not
        // the same object as o1.getOrder() fails.
        for (int j = 0; j < Math.max(typeTransformList.size(), pagedSortedFilteredOrders.size()); j++) {
            OrderLite o1 = pagedSortedFilteredOrders.size() > j ? pagedSortedFilteredOrders.get(j) : null;
            Order o2 = typeTransformList.size() > j ? typeTransformList.get(j) : null;
            if (o1 == null || o2 == null || o2 != o1.getOrder()) {
                StringBuilder desc = new StringBuilder();
                desc.append("\n");
                desc.append("pagedSortedFilteredOrders.size = ").append(pagedSortedFilteredOrders.size()).append("\n");
                desc.append("typeTransformList.size = ").append(typeTransformList.size()).append("\n");
                desc.append("\n");
                desc.append("Expected [").append(j).append("]")
                        .append(o1)
                        .append("\n");
                desc.append("Got      [").append(j).append("]")
                        .append(o2);
                throw new IllegalStateException(desc.toString());
            }
        }
    }

    /**
     * Reference check used by validate: a null filter passes everything, otherwise only the
     * account number is compared; the orders and filters generated here all use organisation code
     * "1" and a BROKER source.
     */
    private boolean match(AccountProxy filter, OrderLite workingOrder) {
        if (filter == null) {
            return true;
        }
        return workingOrder.getAccountNumber().equals(filter.getAccountId().getAccountNumber());
    }

    /**
     * Each of the seven changes has equal chance and is validated right away, so a failure points
     * at the single change that caused it.
     */
    private void oneChange() {
        switch (random.nextInt(7)) {
            case 0:
                apply(newOrder());
                validate();
                break;
            case 1:
                // findOpenOrder may return null; updateOrder and closeOrder then return null,
                // apply does nothing, and validate still runs.
                apply(updateOrder(findOpenOrder()));
                validate();
                break;
            case 2:
                apply(closeOrder(findOpenOrder()));
                validate();
                break;
            case 3:
                updateSortOrder();
                validate();
                break;
            case 4:
                updateFilter();
                validate();
                break;
            case 5:
                updatePage();
                validate();
                break;
            case 6:
                purgeClosed();
                validate();
                break;
            default:
                throw new IllegalStateException();
        }


    }

    /**
     * Removes closed orders from both the index and allOrders, then disposes them. Removal goes
     * through the iterator so the HashMap can change during the walk. Because the limit check
     * follows the increment, at most 11 orders go per call.
     */
    private void purgeClosed() {
        int limit = 0;
        for (Iterator<Map.Entry<Integer, OrderLite>> iterator = ordersIndex.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<Integer, OrderLite> entry = iterator.next();
            OrderLite order = entry.getValue();
            if (order.getOrderStatusType() != Order.OrderStatusType.CLOSED) {
                continue;
            }
            iterator.remove();
            allOrders.remove(order);
            order.dispose();
            limit++;
            if (limit > 10) {
                break;
            }
        }
    }

    /**
     * Skips entries up to and including index skip in the map's iteration order, then returns the
     * first non-closed order after them. If none is found, a second pass from the start decides;
     * for example, with 5 entries and skip 4, the first pass examines nothing. Null means the
     * index is empty or every order in it is closed.
     */
    private OrderLite findOpenOrder() {
        if (!ordersIndex.isEmpty()) {
            int skip = random.nextInt(ordersIndex.size());
            int i = 0;
            for (Map.Entry<Integer, OrderLite> entry : ordersIndex.entrySet()) {
                if (i++ <= skip) {
                    continue;
                }
                if (entry.getValue().getOrderStatusType() == Order.OrderStatusType.CLOSED) {
                    continue;
                }
                return entry.getValue();
            }
            for (Map.Entry<Integer, OrderLite> entry : ordersIndex.entrySet()) {
                if (entry.getValue().getOrderStatusType() == Order.OrderStatusType.CLOSED) {
                    continue;
                }
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Null data, from a missing open order, is ignored.
     */
    private void apply(TCOrderData orderData) {
        if (orderData == null) {
            return;
        }
        int orderId = orderData.getOrderId();
        OrderLite order = ordersIndex.get(orderId);
        // A new order is filled from its data before it is added, so allOrders receives it
        // complete.
        if (order == null) {
            order = new OrderLite(orderId);
            ordersIndex.put(orderId, order);
            order.updateFromOrderData(orderData);
            allOrders.add(order);
        } else {
            // preUpdate and postUpdate bracket the change so allOrders and the lists built on it
            // can reposition or refilter the changed order.
            allOrders.preUpdate(order);
            order.updateFromOrderData(orderData);
            allOrders.postUpdate(order);
        }
    }

    private TCOrderData newOrder() {
        // Accounts 0 to 4 match the accounts updateFilter picks, so filters can both hit and miss.
        int accountNumber = random.nextInt(5);
        int orderId = orderSeq++;
        TCOrderData.Builder builder = TCOrderData.newBuilder()
                .setOrderId(orderId)
                .setVersion(1)
                .setAccountSource(DTAccountSource.BROKER)
                .setAccountOrganisationCode("1")
                .setAccountNumber(Integer.toString(accountNumber))
                .setOrderStyle(TCOrderStyleType.ADVISER_WORKING)
                .setOrderStatus(TCOrderStatusType.OPEN)
                .setUnits(DataTypeUtils.encodeBigDecimal(BigDecimal.valueOf(random.nextInt(5000) + 1000)))
                .setFilledUnits(DataTypeUtils.encodeBigDecimal(BigDecimal.ZERO));
        return builder.build();
    }

    /**
     * Adds 10 filled units, lifts units to at least the new filled count and bumps the version;
     * for example, 5995 filled of 6000 units becomes 6005 filled of 6005 units. The status stays
     * as it was.
     */
    private TCOrderData updateOrder(OrderLite order) {
        if (order == null) {
            return null;
        }
        BigDecimal newFilledUnits = new BigDecimal("10").add(order.getFilledUnits());
        BigDecimal newUnits = newFilledUnits.max(order.getUnits());
        TCOrderData original = order.getOrderData();
        TCOrderData.Builder updated = original.toBuilder();
        updated.setVersion(original.getVersion() + 1);
        updated.setFilledUnits(DataTypeUtils.encodeBigDecimal(newFilledUnits));
        updated.setUnits(DataTypeUtils.encodeBigDecimal(newUnits));
        return updated.build();
    }

    /**
     * Copies the current data with the next version, CLOSED status, a cancelled completion type
     * and a completion timestamp.
     */
    private TCOrderData closeOrder(OrderLite order) {
        if (order == null) {
            return null;
        }
        TCOrderData original = order.getOrderData();
        TCOrderData.Builder updated = original.toBuilder();
        updated.setVersion(original.getVersion() + 1);
        updated.setOrderStatus(TCOrderStatusType.CLOSED);
        // the completion time comes from the time provider aspect around the Date constructor call
        JoinPoint point = Factory.makeJP(dateConstructorCall, this, null);
        TimeProviderAspect aspect = TimeProviderAspect.aspectOf();
        Object[] state = new Object[]{this, point};
        updated.setCompletedTimestamp(DataTypeUtils.encodeDate((Date) aspect.serverTimeOffsetDate(
                new DateClosure(state).linkClosureAndJoinPoint(4096))));

        updated.setOrderCompletionType(TCOrderCompletionType.COMPLETION_CANCELLED);
        return updated.build();
    }


    /**
     * Half the time it sets one random column in a random direction; otherwise it clears the sort,
     * which makes ComparatorBinding fall back to id order. setAll and clear are list changes that
     * ComparatorBinding listens for.
     */
    private void updateSortOrder() {
        if (random.nextBoolean()) {
            boolean asc = random.nextBoolean();
            switch (random.nextInt(3)) {
                case 0:
                    sortOrder.setAll(Collections.singleton(asc ? accountAsc : accountDesc));
                    break;
                case 1:
                    sortOrder.setAll(Collections.singleton(asc ? filledAsc : filledDesc));
                    break;
                case 2:
                    sortOrder.setAll(Collections.singleton(asc ? unfilledAsc : unfilledDesc));
                    break;
                default:
                    throw new IllegalStateException();
            }
        } else {
            sortOrder.clear();
        }
    }

    /**
     * Half the time it clears the filter; otherwise it sets a new broker proxy for account 0 to 4
     * under organisation code "1". Because the proxy is a new object each time, the property is
     * invalidated even when the account number repeats.
     */
    private void updateFilter() {
        if (random.nextBoolean()) {
            accountFilter.set(null);
        } else {
            int accountNumber = random.nextInt(5);
            AccountProxy proxy = EntityProxy.createProxy(AccountProxy.class);
            proxy.accountIdProperty().setValue(
                    AccountIdProxy.Util.create(AccountSourceProxy.BROKER, "1", Integer.toString(accountNumber)));
            accountFilter.set(proxy);
        }
    }

    private void updatePage() {
        // The page count uses the whole index, including closed and filtered-out orders, rounded
        // down, so the chosen page can lie past the filtered list's last page. For example, 60
        // indexed orders allow pages 0 or 1; fewer than 25 reset the page to 0.
        int numPages = ordersIndex.size() / PAGE_SIZE;
        if (numPages > 0) {
            int newValue = random.nextInt(numPages);
            pagedSortedFilteredOrders.pageProperty().set(newValue);
        } else {
            pagedSortedFilteredOrders.pageProperty().set(0);
        }
    }

    /**
     * Create a filtered list using a dynamic filter.
     *
     * @param orders        the input observable list
     * @param accountFilter a filter by account
     * @return a dynamic filtered list of orders.
     */
    protected FilteredTransformList<OrderLite> getFilteredOrders(
            ObservableList<OrderLite> orders, SimpleObjectProperty<AccountProxy> accountFilter) {
        // The list starts with the binding's current predicate and is then bound, so later account
        // changes swap in a new predicate.
        FilterBinding filterBinding = new FilterBinding(accountFilter);
        FilteredTransformList<OrderLite> filteredOrders = new FilteredTransformList<>(
                orders, OrderLite.ID_COMPARATOR, filterBinding.get());
        filteredOrders.predicateProperty().bind(filterBinding);
        return filteredOrders;
    }


    /**
     * Create a sorted list using a dynamic comparator
     *
     * @param filteredOrders   the input list, probably filtered
     * @param comparatorBinding a dynamic comparator for sorting
     * @return a sorted list of orders.
     */
    protected SortedTransformList<OrderLite> getFilteredSortedOrders(
            ObservableList<OrderLite> filteredOrders, ComparatorBinding comparatorBinding) {
        // Same pattern as the filter: start with the current comparator, then bind so later sort
        // changes re-sort the list.
        SortedTransformList<OrderLite> sortedFilteredOrders = new SortedTransformList<>(
                filteredOrders, comparatorBinding.getValue());
        sortedFilteredOrders.comparatorProperty().bind(comparatorBinding);
        return sortedFilteredOrders;
    }

    /**
     * Called by DateClosure.run; it ignores both arguments and returns the current time.
     */
    static final Date newDate(SortTest test, JoinPoint point) {
        return new Date();
    }

    /**
     * Builds the static join point for the Date constructor call that closeOrder hands to the time
     * provider aspect.
     */
    private static void initJoinPoints() {
        Factory factory = new Factory("SortTest.java", SortTest.class);
        dateConstructorCall = factory.makeSJP("constructor-call",
                factory.makeConstructorSig("1", "java.util.Date", "", "", ""), 449);
    }


    /**
     * Basic filter of order data. An empty filter matches all orders.
     */
    private class BaseOrderFilter implements Predicate<OrderLite> {
        private final AccountProxy accountFilter;

        private BaseOrderFilter(AccountProxy accountFilter) {
            this.accountFilter = accountFilter;
        }

        /**
         * A null filter or a null account id passes every order. Otherwise the account number,
         * organisation code and account source must all match; the strings are compared
         * null-safely and the source by identity.
         */
        @Override
        public boolean test(OrderLite order) {
            if (accountFilter != null) {
                AccountIdProxy accountIdFilter = accountFilter.getAccountId();
                if (accountIdFilter != null) {
                    String thisNumber = accountIdFilter.getAccountNumber();
                    String thatNumber = order.getAccountNumber();
                    if (!Objects.equals(thisNumber, thatNumber)) {
                        return false;
                    }
                    String thisOrganisationCode = accountIdFilter.getOrganisationCode();
                    String thatOrganisationCode = order.getAccountOrganisationCode();
                    if (!Objects.equals(thisOrganisationCode, thatOrganisationCode)) {
                        return false;
                    }
                    if (accountIdFilter.getAccountSource() != order.getAccountSource()) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * Depends on the account property and yields a new BaseOrderFilter each time it is recomputed
     * after that property changes; the filtered list's predicate is bound to it.
     */
    private class FilterBinding extends ObjectBinding<Predicate<OrderLite>> {
        private final ObservableValue<AccountProxy> account;

        private FilterBinding(ObservableValue<AccountProxy> account) {
            this.account = account;
            bind(account);
        }

        @Override
        public void dispose() {
            // Detaches from the account property so its changes no longer invalidate this binding.
            unbind(account);
        }

        @Override
        protected Predicate<OrderLite> computeValue() {
            AccountProxy accountFilter = this.account.getValue();

            Predicate<OrderLite> base = new BaseOrderFilter(accountFilter);

            return base;
        }
    }

    /**
     * A dynamic binding that generates a new comparator whenever the sort order changes.
     */
    private static class ComparatorBinding extends ObjectBinding<Comparator<? super OrderLite>> {
        private final ObservableList<TreeTableColumn<TreeNode, ?>> sortOrder;

        /**
         * A direction flip on a listed column changes the comparator without any list change, so
         * sort-type changes must invalidate too.
         */
        private final InvalidationListener invalidationListener = observable -> invalidate();
        // remove listeners from removed columns and add listeners to added columns
        private final ListChangeListener<TreeTableColumn<TreeNode, ?>> listChangeListener = c -> {
            // Walks every sub-change and invalidates once at the end if any column was added or
            // removed.
            boolean invalid = false;
            for (; ; ) {
                if (!c.next()) {
                    break;
                }
                if (c.wasRemoved()) {
                    invalid = true;
                    for (TreeTableColumn<TreeNode, ?> removed : c.getRemoved()) {
                        removed.sortTypeProperty().removeListener(invalidationListener);
                    }
                }
                if (c.wasAdded()) {
                    invalid = true;
                    for (TreeTableColumn<TreeNode, ?> added : c.getAddedSubList()) {
                        added.sortTypeProperty().addListener(invalidationListener);
                    }
                }
            }
            if (invalid) {
                invalidate();
            }
        };

        ComparatorBinding(ObservableList<TreeTableColumn<TreeNode, ?>> sortOrder) {
            this.sortOrder = sortOrder;
            sortOrder.addListener(listChangeListener);
            // Columns already in the list get listeners here, because the list listener only sees
            // later changes.
            for (TreeTableColumn<TreeNode, ?> column : sortOrder) {
                column.sortTypeProperty().addListener(invalidationListener);
            }
        }

        @Override
        public void dispose() {
            super.dispose();
            sortOrder.removeListener(listChangeListener);
            for (TreeTableColumn<TreeNode, ?> column : sortOrder) {
                column.sortTypeProperty().removeListener(invalidationListener);
            }
        }

        /**
         * Chains, in list order, the comparators of sortable columns that have a sort type and a
         * stored comparator, reversing those that are DESCENDING. An id tiebreak is always
         * appended, so distinct orders never compare equal; with no usable column it returns
         * ID_COMPARATOR. For example, accountDesc sorts by account number descending, then by id
         * ascending.
         */
        @Override
        protected Comparator<? super OrderLite> computeValue() {
            Comparator<OrderLite> combined = null;
            for (TreeTableColumn<TreeNode, ?> column : sortOrder) {
                if (column.getSortType() == null) {
                    continue;
                }
                if (!column.isSortable()) {
                    continue;
                }
                @SuppressWarnings("unchecked")
                Comparator<OrderLite> o = (Comparator<OrderLite>) column.getProperties().get("order-lite-comparator");
                if (o == null) {
                    continue;
                }
                Comparator<OrderLite> c = null;
                switch (column.getSortType()) {
                    case ASCENDING:
                        c = o;
                        break;
                    case DESCENDING:
                        c = o.reversed();
                        break;
                }
                // c stays null for any sort type other than the two handled, and that column is
                // skipped.
                if (c == null) {
                    continue;
                }
                if (combined == null) {
                    combined = c;
                } else {
                    combined = combined.thenComparing(c);
                }
            }
            return combined != null ?
                    combined.thenComparingInt(OrderLite::getId) :
                    OrderLite.ID_COMPARATOR;
        }
    }
}
