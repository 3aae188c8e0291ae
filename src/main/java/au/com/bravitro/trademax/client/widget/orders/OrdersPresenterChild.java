/*
 * Lets a presenter switch a child component on or off with one flag.
 */
package au.com.bravitro.trademax.client.widget.orders;

public interface OrdersPresenterChild {

  void setActive(boolean active);
}
