/*
 * Suggests open working orders from OrdersData for a suggest box. findMatches keeps orders with no
 * completion type and a working style. It then matches the query as a prefix of client reference,
 * security codes, account number and account name, and the first field that matches wins. Top hits
 * are sorted first and the list is cut to maxResults. findExact looks up any order by its full
 * client reference, and getOrderDescription builds each suggestion's display text.
 */
package au.com.bravitro.trademax.client.widget.orderpad.quicksubmit.component;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.orders.ClientOrderTypeUtils;
import au.com.bravitro.trademax.client.orders.Order.OrderStyleType;
import au.com.bravitro.trademax.client.orders.OrderLeg;
import au.com.bravitro.trademax.client.orders.OrderLite;
import au.com.bravitro.trademax.client.orders.OrdersData;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearch;
import au.com.bravitro.trademax.client.support.suggest.Suggestion;

import com.dionglobal.trademax.common.util.EnumUtil;
import com.google.common.base.Joiner;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WorkingOrderSearch implements SuggestBoxSearch<OrderLite> {

    private final OrdersData ordersData;

    private final boolean isOperator;

    /**
     * One order in the list. The text shown is the longer description, while selecting the order
     * inserts its client reference.
     */
    public static class OrderSuggestion implements Suggestion<OrderLite> {

        private final OrderLite order;

        private final String description;

        private boolean topHit;

        public OrderSuggestion(OrderLite order, String description, boolean topHit) {
            super();
            this.order = order;
            this.description = description;
            this.topHit = topHit;
        }

        @Override
        public String getSuggestionText() {
            return description;
        }

        @Override
        public String getReplacementText() {
            return order.getClientReference();
        }

        @Override
        public boolean isTopHit() {
            return topHit;
        }

        @Override
        public OrderLite getUnderlyingObject() {
            return order;
        }

        public void setTopHit(boolean topHit) {
            this.topHit = topHit;
        }

    }

    public WorkingOrderSearch(OrdersData ordersData, AppContext appContext) {
        super();
        this.ordersData = ordersData;
        // Operator status is copied once at construction, so later changes on AppContext do not
        // affect this search.
        this.isOperator = appContext.isOperator();
    }

    @Override
    public void findMatches(String query, int maxResults, Callback<OrderLite> callback) {
        List<OrderSuggestion> transactions = new ArrayList<OrderSuggestion>();
        for (OrderLite orderLite : ordersData.getAllOrders()) {
            if (isOpenOrder(orderLite) && isWorkingOrder(orderLite)) {
                // Fields are lower-cased, as the suggest box hands the query.
                String crossReference = orderLite.getClientReference().toLowerCase();
                // Fields are tried in order, and an order is added at most once, for the first
                // field whose text starts with the query. It is a top hit only if that field
                // equals the query exactly.
                if (crossReference.startsWith(query)) {
                    transactions.add(new OrderSuggestion(orderLite, getOrderDescription(orderLite),
                            crossReference.equals(query)));
                }
                else {
                    boolean matchesSecCode = false;
                    // One matching security code is enough; the break stops a multi-leg order from
                    // being added once per leg.
                    Set<String> securityCodes = getSecurityCodes(orderLite);
                    for (String securityCode : securityCodes) {
                        if (securityCode.toLowerCase().startsWith(query)) {
                            transactions.add(new OrderSuggestion(orderLite, getOrderDescription(orderLite),
                                    securityCode.toLowerCase().equals(query)));
                            matchesSecCode = true;
                            break;
                        }
                    }
                    if (!matchesSecCode) {
                        String accountNumber = orderLite.getAccountNumber().toLowerCase();
                        if (accountNumber.startsWith(query)) {
                            transactions.add(new OrderSuggestion(orderLite, getOrderDescription(orderLite),
                                    accountNumber.equals(query)));
                        }
                        else {
                            String accountName = orderLite.getAccountName().toLowerCase();
                            if (accountName.startsWith(query)) {
                                transactions.add(new OrderSuggestion(orderLite, getOrderDescription(orderLite),
                                        accountName.equals(query)));
                            }
                        }
                    }
                }
            }
        }
        // Collections.sort is stable, so top hits move to the front while each group keeps the
        // order that getAllOrders gave.
        Collections.sort(transactions, new Comparator<OrderSuggestion>() {

            @Override
            public int compare(OrderSuggestion o1, OrderSuggestion o2) {
                if (o1 == o2) {
                    return 0;
                }
                else if (o1.isTopHit() && !o2.isTopHit()) {
                    return -1;
                }
                else if (o2.isTopHit() && !o1.isTopHit()) {
                    return 1;
                }
                return 0;
            }

        });
        boolean more = false;
        // Truncation happens after sorting, so exact matches survive the cut, and more tells the
        // box that further results exist. Example: 12 matches with maxResults 10 keep the first 10
        // and set more.
        if (transactions.size() > maxResults) {
            transactions = new ArrayList<OrderSuggestion>(transactions.subList(0, maxResults));
            more = true;
        }
        else if (transactions.size() == 1) {
            transactions.iterator().next().setTopHit(true);
        }
        callback.onSuggestionsReady(query, new Response<OrderLite>(this, transactions, more));
    }

    private boolean isWorkingOrder(OrderLite orderLite) {
        OrderStyleType orderStyleType = orderLite.getOrderStyleType();
        // && binds tighter than ||, so adviser-working orders pass for every user and
        // operator-working orders pass only for operators.
        if (isOperator && (orderStyleType == OrderStyleType.OPERATOR_WORKING)
                || orderStyleType == OrderStyleType.ADVISER_WORKING) {
            return true;
        }
        return false;
    }

    private boolean isOpenOrder(OrderLite orderLite) {
        // A null completion type marks an order that is still open.
        return (orderLite.getOrderCompletionType() == null);
    }

    /**
     * Unlike findMatches, this searches every order, open or not and of any style, and only an
     * exact client-reference match counts. The first match wins, and null is passed when none
     * match.
     */
    @Override
    public void findExact(String query, FindExactCallback<OrderLite> callback) {
        OrderLite found = null;
        for (OrderLite orderLite : ordersData.getAllOrders()) {
            String crossReference = orderLite.getClientReference().toLowerCase();
            if (crossReference.equals(query)) {
                found = orderLite;
                break;
            }
        }
        callback.onComplete(found);
    }

    /**
     * Produces text of the form "XRef: ref (Ac: account side codes units@price type)", with
     * multiple security codes joined by commas.
     */
    private String getOrderDescription(OrderLite orderLite) {
        StringBuilder desc = new StringBuilder();
        desc.append("XRef: ").append(orderLite.getClientReference());
        desc.append(" (");
        desc.append("Ac: ").append(orderLite.getAccountNumber());
        desc.append(' ').append(EnumUtil.getNameAsCamelCase(orderLite.getOrderSide()));
        desc.append(' ').append(Joiner.on(',').join(getSecurityCodes(orderLite)));
        desc.append(' ').append(getUnitsAndPrice(orderLite));
        desc.append(')');
        return desc.toString();
    }

    private Set<String> getSecurityCodes(OrderLite orderLite) {
        Set<String> securityCodes;
        List<OrderLeg> legs = orderLite.getLegs();
        // One leg gives a singleton set. Several legs go into a HashSet, which drops duplicate
        // codes and has no fixed order, so the joined codes may appear in any order.
        if (legs.size() == 1) {
            final OrderLeg leg = legs.iterator().next();
            securityCodes = Collections.singleton(leg.getSecurityAndExchangeCode());
        }
        else {
            securityCodes = new HashSet<String>(legs.size());
            for (OrderLeg leg : legs) {
                securityCodes.add(leg.getSecurityAndExchangeCode());
            }
        }
        return securityCodes;
    }

    private String getUnitsAndPrice(OrderLite orderLite) {
        StringBuilder unitsAndPrice = new StringBuilder();
        // Example: 2500 units show as "2,500" and 1234.56 as "1,234.6"; at most one decimal place
        // is kept.
        DecimalFormat quantityFormat = new DecimalFormat("#,###.#");
        unitsAndPrice.append(quantityFormat.format(orderLite.getUnits()));
        unitsAndPrice.append('@');
        // The price appears only for order types that can carry a limit price. It is shown to at
        // most four decimals, e.g. 12.345678 as "12.3457", followed by a space before the short
        // order-type text.
        if (orderLite.getOrderType().canHaveLimitPrice()) {
            DecimalFormat priceFormat = new DecimalFormat("#.####");
            unitsAndPrice.append(priceFormat.format(orderLite.getPrice())).append(" ");
        }
        unitsAndPrice.append(ClientOrderTypeUtils.getOrderTypeShortText(orderLite.getExchangeMarket(), orderLite.getOrderType()));
        return unitsAndPrice.toString();
    }

}
