/*
 * Pairs an order with an optional market order so that both can be shown as rows of one table.
 * Equality and hashing use both parts, null-safely. ORDER_ID_COMPARATOR groups each order's rows
 * together.
 */
package au.com.bravitro.trademax.client.widget.orders;

import au.com.bravitro.trademax.client.orders.MarketOrder;
import au.com.bravitro.trademax.client.orders.Order;

import java.util.Comparator;

public class CombinedOrderRow {

  private final Order order;

  private final MarketOrder marketOrder;

  public CombinedOrderRow(Order order) {
    this(order, null);
  }

  public CombinedOrderRow(Order order, MarketOrder marketOrder) {
    this.order = order;
    this.marketOrder = marketOrder;
  }

  public boolean hasMarketOrder() {
    return marketOrder != null ? true : false;
  }

  public MarketOrder getMarketOrder() {
    return marketOrder;
  }

  public Order getOrder() {
    return order;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    CombinedOrderRow that = (CombinedOrderRow) o;

    // A row without a market order equals only another row for the same order that also has no
    // market order.
    if (marketOrder != null ? !marketOrder.equals(that.marketOrder) : that.marketOrder != null)
      return false;
    if (order != null ? !order.equals(that.order) : that.order != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = order != null ? order.hashCode() : 0;
    result = 31 * result + (marketOrder != null ? marketOrder.hashCode() : 0);
    return result;
  }

  // Newest order first; within an order, the row without a market order comes first
  public static Comparator<CombinedOrderRow> ORDER_ID_COMPARATOR = new Comparator<CombinedOrderRow>() {
    @Override
    public int compare(CombinedOrderRow o1, CombinedOrderRow o2) {
      if(o1==o2){
        return 0;
      }
      // Example: the rows (order 5), (order 7), (order 7, market 2) and (order 7, market 3) sort
      // as 7, 7/3, 7/2, 5. Order ids descend, the plain order row comes first, and market order
      // ids then descend.
      int comp = Integer.compare(o1.order.getId(), o2.order.getId());
      if(comp!=0){
        return -1 * comp;
      }
      if(o1.hasMarketOrder() && o2.hasMarketOrder()){
        return  -1 * Integer.compare(o1.marketOrder.getId(), o2.marketOrder.getId());
      }else if(o1.hasMarketOrder() || o2.hasMarketOrder()){
        return o1.hasMarketOrder() ? 1 : -1;
      }
      return 0;
    }
  };


}
