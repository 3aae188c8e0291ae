/*
 * Describes the cancellation of one order within a cancel batch. The constructor captures the
 * order and the cancel details; getParameters copies them into a new CancelOrderParametersProxy
 * each time it is called, and getType tags the request as ORDER_CANCEL. Equality and hashing use
 * all nine captured fields, so requests held in a Set collapse only when their full content
 * matches.
 */
package au.com.bravitro.trademax.client.batch;

import au.com.bravitro.trademax.client.domain.UserProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.AdviceBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.CancelOrderParametersProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderSettlementDetailsProxy;
import au.com.bravitro.trademax.client.domain.types.OrderMethodTypeProxy;
import au.com.bravitro.trademax.client.orders.Order;

import com.dionglobal.trademax.shared.EntityId;

import java.util.Date;
import java.util.Objects;

/**
 * Provides a request for cancelling an order submitted as part of a batch of orders to cancel.
 */
public class CancelOrderBatchRequest extends TradingBatchRequest<CancelOrderParametersProxy> {

  /**
   * The order being cancelled; it supplies the versioned id sent in the parameters and the id
   * shown in the description.
   */
  private final Order order;

  /**
   * Kept only for equality and hashing; getParameters sends takenById instead.
   */
  private final UserProxy takenBy;
  private final EntityId<UserProxy> takenById;
  private final String placer;
  private final Date placedTimestamp;
  private final String opInstruction;
  private final OrderMethodTypeProxy orderMethod;
  private final AdviceBeanProxy advice;
  private final OrderSettlementDetailsProxy orderRegistrationDetails;

  public CancelOrderBatchRequest(Order order,
                                 UserProxy takenBy,
                                 EntityId<UserProxy> takenById,
                                 String placer,
                                 Date placedTimestamp,
                                 String opInstruction,
                                 OrderMethodTypeProxy orderMethod,
                                 AdviceBeanProxy advice,
                                 OrderSettlementDetailsProxy orderRegistrationDetails) {
    this.order = order;
    this.takenBy = takenBy;
    this.takenById = takenById;
    this.placer = placer;
    this.placedTimestamp = placedTimestamp;
    this.opInstruction = opInstruction;
    this.orderMethod = orderMethod;
    this.advice = advice;
    this.orderRegistrationDetails = orderRegistrationDetails;
    // A new request starts with no result.
    this.result = null;
  }

  public Order getOrder() {
    return order;
  }

  @Override
  public CancelOrderParametersProxy getParameters() {
    // A fresh proxy is built on each call, so two calls return distinct parameter objects holding
    // the same values.
    CancelOrderParametersProxy params = EntityProxy.createProxy(CancelOrderParametersProxy.class);
    // The versioned id is sent here, not the plain id used in the description.
    params.setOrderId(order.getVersionedEntityId());
    params.setTakenById(takenById);
    params.setOrderPlacer(placer);
    params.setOrderInstructionAdvice(advice);
    params.setPlacedTimestamp(placedTimestamp);
    params.setOpInstruction(opInstruction);
    params.setOrderMethod(orderMethod);
    params.setSettlementDetails(orderRegistrationDetails);
    return params;
  }

  @Override
  public BatchType getType() {
    return BatchType.ORDER_CANCEL;
  }

  @Override
  public String getDescription() {
    // For example, an order whose id prints as 42 gives "Cancel order 42".
    return String.format("Cancel order %s",order.getId());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Requiring an exact class match means a subclass instance never equals this one, even with
    // identical fields.
    if (o == null || getClass() != o.getClass()) return false;
    CancelOrderBatchRequest that = (CancelOrderBatchRequest) o;
    // orderMethod is compared by identity rather than equals; the other eight fields use null-safe
    // Objects.equals.
    return  Objects.equals(order, that.order) &&
            Objects.equals(takenBy, that.takenBy) &&
            Objects.equals(takenById, that.takenById) &&
            Objects.equals(placer, that.placer) &&
            Objects.equals(placedTimestamp, that.placedTimestamp) &&
            Objects.equals(opInstruction, that.opInstruction) &&
            orderMethod == that.orderMethod &&
            Objects.equals(advice, that.advice) &&
            Objects.equals(orderRegistrationDetails, that.orderRegistrationDetails);
  }

  @Override
  public int hashCode() {
    // Hashes the same nine fields that equals compares, keeping the equals/hashCode contract that
    // Set membership in a batch relies on.
    return Objects.hash(order, takenBy, takenById, placer, placedTimestamp, opInstruction, orderMethod, advice, orderRegistrationDetails);
  }
}
