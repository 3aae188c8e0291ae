package au.com.bravitro.trademax.client.batch;

/**
 * The type of this batch.
 */
public enum BatchType {
  /**
   * The only batch type. CancelOrderBatchRequest always reports it.
   */
  ORDER_CANCEL
}
