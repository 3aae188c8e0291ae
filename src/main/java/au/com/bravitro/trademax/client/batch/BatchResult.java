package au.com.bravitro.trademax.client.batch;

import java.util.Set;

/**
 * Reflects the result of processing a batch once completed.
 */
public interface BatchResult {
  /**
   * The requests that were run; read each outcome through its getResult.
   */
  Set<BatchRequest<?,?>> getRequests();
}
