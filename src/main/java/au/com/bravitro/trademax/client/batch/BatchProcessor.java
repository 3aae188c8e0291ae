package au.com.bravitro.trademax.client.batch;

import au.com.bravitro.trademax.client.context.Request;

import com.google.inject.ImplementedBy;

import java.util.Set;

import javafx.scene.Node;

/**
 * Process batch requests
 */
@ImplementedBy(SequentialBatchProcessor.class)
public interface BatchProcessor {

  /**
   * Execute a batch of requests.
   * @param requests
   * @param eventSource the node where the request originates from.
   * @return the request
   */
  Request<BatchResult> execute(Set<BatchRequest<?,?>> requests, Node eventSource);
}
