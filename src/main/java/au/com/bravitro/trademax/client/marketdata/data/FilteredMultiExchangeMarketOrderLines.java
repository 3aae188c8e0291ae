/*
 * Merges order lines from several exchange markets into one ranked list for one side of a book. It
 * publishes a view of that list which hides the CXA lines ranked above the best ASX line while any
 * ASX line is held. addOrderLine and removeOrderLine find lines by their position within their own
 * exchange market and update the full list. They then patch the observable view by index instead
 * of rebuilding it. The two lists are tied by startOfFilteredList: the view is meant to match the
 * full list from that index on, and every index conversion subtracts it, while asxLineCount
 * decides whether hiding applies.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class FilteredMultiExchangeMarketOrderLines implements MultiExchangeMarketOrderLines {
    private static final Logger logger = Logger.getLogger(FilteredMultiExchangeMarketOrderLines.class.getName());

    /**
     * 1 for bids and -1 for offers; multiplying the premium comparison by it lets one ordering
     * rule rank bids highest premium first and offers lowest premium first.
     */
    private final int sideMultiplier;
    /**
     * Every line from every exchange market, kept in ranked order by addOrderLine; positions
     * passed in by callers are counted within one exchange market of this list.
     */
    private final List<OrderLine> underlyingOrderLines= Lists.newArrayList();
    /**
     * The same instance is returned by getOrderLines and is patched in place, never replaced.
     */
    private final ObservableList<OrderLine> filterOrderLines = FXCollections.observableArrayList();
    /**
     * Index in the full list of the first visible line, so a view index equals a full-list index
     * minus this value.
     */
    private int startOfFilteredList = 0;
    /**
     * Number of ASX lines held; leading CXA lines are hidden only while this is above zero.
     */
    private int asxLineCount=0;


    public FilteredMultiExchangeMarketOrderLines(boolean bid) {
        sideMultiplier = bid ? 1 : -1;
    }

    @Override
    public ObservableList<OrderLine> getOrderLines() {
        return filterOrderLines;
    }

    @Override
    public void addOrderLine(ExchangeMarket exchangeMarket, OrderLine orderLine, int position) {
        final int size = underlyingOrderLines.size();
        int p;
        int currentPosInExchangeMarket = 0;
        // Scans for the first existing line the new one outranks, counting the lines of the given
        // market passed so far for the same-price tie-break; if none is outranked, p ends at size
        // and the line is appended.
        for (p = 0; p < size && !hasHigherPriorityForInsert(underlyingOrderLines.get(p), currentPosInExchangeMarket, orderLine, position); ++p) {
            if (underlyingOrderLines.get(p).getExchangeMarket() == exchangeMarket)
                ++currentPosInExchangeMarket;
        }

        underlyingOrderLines.add(p, orderLine);

        // A CXA line landing at or before the first visible line while ASX lines exist joins the
        // hidden prefix, so only the offset moves. Example: full [C1, A1], start 1; a CXA at p=0
        // gives [C2, C1, A1], start 2, and the view stays [A1].
        if(p <= startOfFilteredList && orderLine.getExchangeMarket()==ExchangeMarket.CXA && asxLineCount>0) {
            startOfFilteredList++;
        } else if (p < startOfFilteredList && orderLine.getExchangeMarket()==ExchangeMarket.ASX) {
            // An ASX line inside the hidden prefix outranks the hidden lines after it, which
            // become visible. Example: full [C1, C2, A1], start 2, view [A1]; an ASX at p=1 makes
            // full [C1, A2, C2, A1], subList(2, 3) is [C2], and the view becomes [A2, C2, A1] with
            // start 1.
            final List<OrderLine> orderLinesBecomingVisible = underlyingOrderLines.subList(p + 1, Math.min(startOfFilteredList +1, underlyingOrderLines.size()));
            filterOrderLines.addAll(0, orderLinesBecomingVisible);
            startOfFilteredList = p;
            filterOrderLines.add(0,orderLine);
            asxLineCount++;
        } else {
            // The first ASX line hides every line ranked above it. With no ASX held, the view
            // mirrors the full list from index 0, so dropping the first p view entries removes
            // exactly those lines. Example: full [C1, C2], ASX at p=1 gives full [C1, A1, C2],
            // view [C2], start 1, then A1 goes to view index 0.
            if(asxLineCount==0 && orderLine.getExchangeMarket()==ExchangeMarket.ASX) {
                //remove the CXA lines
                for(int i=0;i<p;i++) {
                    filterOrderLines.remove(0);
                }
                startOfFilteredList=p;
            }

            if(orderLine.getExchangeMarket()==ExchangeMarket.ASX)
                asxLineCount++;

            // The line is visible here, so its view index is its full-list index less the hidden
            // count.
            filterOrderLines.add(p-startOfFilteredList,orderLine);
        }
    }

    /**
     * True when orderLineToAdd belongs before currentOrderLine: a better premium for this side, or
     * an equal premium and a lower exchange priority number, or both equal and a requested
     * position not past the same-market lines already passed. Example, bid side: 1.05 against 1.00
     * gives compareTo 1, times 1 is positive, so it goes first; on the offer side the product is
     * -1 and the scan moves on.
     */
    private boolean hasHigherPriorityForInsert(OrderLine currentOrderLine, long currentPosInExchangeMarket, OrderLine orderLineToAdd, long positionToAdd) {
        final int priceComparison = orderLineToAdd.getPremium().compareTo(currentOrderLine.getPremium()) * sideMultiplier;

        if (priceComparison > 0) {
            return true;
        } else if (priceComparison == 0) {
            // same price
            if (orderLineToAdd.getExchangeMarket().getPriority() < currentOrderLine.getExchangeMarket().getPriority()) {
                return true;
            } else if (orderLineToAdd.getExchangeMarket().getPriority() == currentOrderLine.getExchangeMarket().getPriority()) {
                // Inserting at position 2 stops once two same-market lines have been passed.
                if (positionToAdd <= currentPosInExchangeMarket) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void removeOrderLine(ExchangeMarket exchangeMarket, String removeOrderNumber, long positionInExchangeMarket) {
        // Converts the per-market position to a full-list index; an unknown position returns with
        // nothing changed.
        int positionInUnderlying = findUnderlyingPositionByPositionInExchangeMarket(exchangeMarket, (int) positionInExchangeMarket);

        if(positionInUnderlying<0) {
            return;
        }

        final OrderLine removedOrderLine=underlyingOrderLines.remove(positionInUnderlying);

        // Lines are removed by position, so the order number only serves as a check; a mismatch is
        // logged and the removal still stands.
        if(!removedOrderLine.getOrderNumber().equals(removeOrderNumber)) {
            logger.log(Level.SEVERE,String.format("Attempt to remove orderNumber=%s pos=%s but order is %s",removeOrderNumber,positionInExchangeMarket,removedOrderLine));
        }

        // A line inside the hidden prefix was never in the view, so only the offset shrinks.
        if(positionInUnderlying<startOfFilteredList) {
            if(startOfFilteredList>0)
                startOfFilteredList--;

            return;
        } else {
            final int positionInFiltered=positionInUnderlying-startOfFilteredList;

            final OrderLine removedInFiltered =filterOrderLines.remove(positionInFiltered);
            if(!removedInFiltered.getOrderNumber().equals(removeOrderNumber)) {
                logger.log(Level.SEVERE,String.format("Attempt to remove orderNumber=%s pos=%s but order is %s",removeOrderNumber,positionInExchangeMarket,removedInFiltered));
            }

            if(removedOrderLine.getExchangeMarket()==ExchangeMarket.ASX)
                asxLineCount--;

            //if the filtered version of the top row has changed then the filtered list needs to be updated
            if(positionInFiltered==0) {

                if(removedOrderLine.getExchangeMarket()==ExchangeMarket.ASX && asxLineCount==0) {
                    //this occurs when we delete the last ASX order
                    startOfFilteredList=0;
                    // With no ASX line left nothing is hidden, so the view is rebuilt from the
                    // full list.
                    filterOrderLines.setAll(underlyingOrderLines);
                } else {
                    // If a CXA line is now on top while ASX lines remain, leading CXA lines move
                    // from the view into the hidden prefix, stopping at the first line from
                    // another market.
                    if(filterOrderLines.size()>0 && filterOrderLines.get(0).getExchangeMarket() == ExchangeMarket.CXA && asxLineCount > 0) {
                        Iterator<OrderLine> iter=filterOrderLines.iterator();
                        while(iter.hasNext()) {
                            final OrderLine next = iter.next();
                            if(next.getExchangeMarket()==ExchangeMarket.CXA) {
                                iter.remove();
                                startOfFilteredList++;
                            } else {
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks the full list counting only lines of the given market and returns the index of the one
     * at the given zero-based position, or -1 if that market has fewer lines. Example: full [A, C,
     * A], market A, position 1 returns 2.
     */
    private int findUnderlyingPositionByPositionInExchangeMarket(ExchangeMarket exchangeMarket, int positionInExchangeMarket) {
        final int size = underlyingOrderLines.size();
        int currentPosInExchangeMarket = 0;

        for(int p=0;p<size;++p) {
            OrderLine orderLine=underlyingOrderLines.get(p);

            if(orderLine.getExchangeMarket()==exchangeMarket) {
                if(currentPosInExchangeMarket==positionInExchangeMarket)
                    return p;
                else
                    currentPosInExchangeMarket++;
            }
        }
        return -1;
    }

    //position is the position in the actual visible data
    @Override
    public int getPositionInCombinedOrderLines(ExchangeMarket exchangeMarket, int exchangeMarketPosition) {
        final int posInUnderlying = findUnderlyingPositionByPositionInExchangeMarket(exchangeMarket, exchangeMarketPosition);
        if(posInUnderlying<0)
            return -1;

        // indexOf searches only the view, so the result is a visible index, or -1 when no equal
        // line is visible.
        return filterOrderLines.indexOf(underlyingOrderLines.get(posInUnderlying));
    }

    @Override
    public void clearExchangeMarket(ExchangeMarket exchangeMarket) {
        // Every line of the market leaves the full list first; the view is rebuilt afterwards only
        // for ASX and CXA.
        Iterator<OrderLine> iter=underlyingOrderLines.iterator();
        while(iter.hasNext()) {
            OrderLine orderLine=iter.next();
            if(orderLine.getExchangeMarket()==exchangeMarket) {
                iter.remove();
            }
        }

        if(exchangeMarket==ExchangeMarket.ASX) {
            // Clearing ASX ends hiding, so everything is shown and the count resets.
            filterOrderLines.setAll(underlyingOrderLines);
            startOfFilteredList = 0;
            asxLineCount = 0;
        } else if(exchangeMarket == ExchangeMarket.CXA) {
            // Once CXA is cleared, none of the lines that can be hidden remain, so the view again
            // mirrors the full list.
            filterOrderLines.setAll(underlyingOrderLines);
            startOfFilteredList = 0;
        }
    }

    @Override
    public String toString() {
        return new StringBuilder("FilteredMultiExchangeMarketOrderLines{").append("sideMultiplier=").append(sideMultiplier).append(", underlyingOrderLines=").append(underlyingOrderLines).append(", filterOrderLines=").append(filterOrderLines).append(", startOfFilteredList=").append(startOfFilteredList).append('}').toString();
    }
}
