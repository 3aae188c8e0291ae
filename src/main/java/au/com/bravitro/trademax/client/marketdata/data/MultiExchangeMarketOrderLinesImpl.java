/*
 * Keeps one side's order lines from several exchange markets merged in one observable list.
 * Callers mirror each change to a market's own list by passing that line's index in the market
 * list, and every method turns that index into a combined index by counting the lines of the same
 * market while it scans. A market's lines must therefore keep the same relative order here as in
 * its own list. Markets are compared by reference.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * This class keeps track of combined order book of limit orders sorted by premium.
 * Sorting is done using priority of exchange market.
 * 
 * BUY orders are sorted on premium descending.
 * SELL orders are sorted on premium ascending.
 */
public class MultiExchangeMarketOrderLinesImpl implements MultiExchangeMarketOrderLines {
    private static final Logger logger = Logger.getLogger(MultiExchangeMarketOrderLinesImpl.class.getName());

    /**
     * It is 1 for bids and -1 for asks, so multiplying a compareTo result makes a positive value
     * always mean a better price: at 10.5 against 10.4, a bid gives 1 and an ask gives -1.
     */
    private final int sideMultiplier;

    private final ObservableList<OrderLine> orderLines = FXCollections.observableArrayList();

    public MultiExchangeMarketOrderLinesImpl(boolean bid) {
        this.sideMultiplier = bid ? 1 : -1;
    }

    @Override
    public ObservableList<OrderLine> getOrderLines() {
        return orderLines;
    }

    @Override
    public void addOrderLine(ExchangeMarket exchangeMarket, OrderLine orderLine, int position) {
        int size = orderLines.size();
        int currentPosInExchangeMarket = 0;
        int p = 0;
        // Stops at the first existing line that the new line outranks, counting along the way how
        // many lines of the new line's market were passed. For example, with a bid combined list
        // [A@10, B@10, A@9], adding an A line at market index 1 priced 9.5 passes A@10 (count 1)
        // and B@10, then outranks A@9 and goes in at index 2.
        while(p < size && !hasHigherPriorityForInsert(orderLines.get(p), currentPosInExchangeMarket, orderLine, position)) {
            if(orderLines.get(p).getExchangeMarket() == exchangeMarket) {
                currentPosInExchangeMarket++;
            }
            p++;
        }

        // If the new line outranks nothing, p equals size and the line is appended.
        orderLines.add(p, orderLine);
    }

    private boolean hasHigherPriorityForInsert(
            OrderLine currentOrderLine, long currentPosInExchangeMarket,
            OrderLine orderLineToAdd, long positionToAdd)
    {
        // BigDecimal.compareTo ignores scale, so 10.50 and 10.5 count as the same price and fall
        // through to the tie rules.
        int priceComparison = orderLineToAdd.getPremium().compareTo(currentOrderLine.getPremium()) * sideMultiplier;
        if(priceComparison > 0) {
            // orderLineToAdd has higher priority according to price
            return true;
        }

        // On equal price, a lower getPriority number wins. On equal priority, a market index at or
        // before the count of the market's lines already passed puts the new line ahead, which
        // shifts the line that held that index down by one.
        if(priceComparison == 0) {
            // orders have same price
            if(orderLineToAdd.getExchangeMarket().getPriority() < currentOrderLine.getExchangeMarket().getPriority()) {
                // this exchange market has higher priority
                return true;
            }
            else if(orderLineToAdd.getExchangeMarket().getPriority() == currentOrderLine.getExchangeMarket().getPriority()) {
                // same priority
                if(positionToAdd <= currentPosInExchangeMarket) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void removeOrderLine(ExchangeMarket exchangeMarket, String removeOrderNumber, long positionInExchangeMarket) {
        int size = orderLines.size();
        int currentPosInExchangeMarket = 0;
        for(int p = 0; p < size; p++) {
            if(orderLines.get(p).getExchangeMarket() == exchangeMarket) {
                if(currentPosInExchangeMarket == positionInExchangeMarket) {
                    OrderLine removedOrderLine = orderLines.remove(p);
                    if(!removedOrderLine.getOrderNumber().equals(removeOrderNumber)) {
                        logger.log(Level.SEVERE, String.format("Attempt to remove BUY orderNumber=%s pos=%s but order is %s",
                                removeOrderNumber, positionInExchangeMarket, removedOrderLine));
                    }
                    return;
                }
                currentPosInExchangeMarket++;
            }
        }
    }

    @Override
    public void clearExchangeMarket(ExchangeMarket exchangeMarket)  {
        // Removing through the iterator drops the market's lines in place without any index
        // bookkeeping.
        Iterator<OrderLine> iter = orderLines.iterator();
        while(iter.hasNext()) {
            OrderLine orderLine = iter.next();
            if(orderLine.getExchangeMarket() == exchangeMarket) {
                iter.remove();
            }
        }
    }

    @Override
    public int getPositionInCombinedOrderLines(ExchangeMarket exchangeMarket, int positionInExchangeMarket) {
        // Uses the same counting as removal, and returns -1 when the market has no line at that
        // index, for example index 2 when it holds only two lines.
        int currentPosInExchangeMarket = 0;
        for(int i = 0; i < orderLines.size(); i++) {
            if(orderLines.get(i).getExchangeMarket() == exchangeMarket) {
                if(currentPosInExchangeMarket == positionInExchangeMarket) {
                    return i;
                }
                currentPosInExchangeMarket++;
            }
        }
        return -1;
    }
}
