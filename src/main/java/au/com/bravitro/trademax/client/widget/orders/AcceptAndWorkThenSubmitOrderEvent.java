/*
 * Immutable event that carries one order id, set once when it is constructed.
 */
package au.com.bravitro.trademax.client.widget.orders;

public class AcceptAndWorkThenSubmitOrderEvent {

  private final Integer orderId;

  public AcceptAndWorkThenSubmitOrderEvent(Integer orderId) {
    this.orderId = orderId;
  }

  public Integer getOrderId() {
    return orderId;
  }

}
