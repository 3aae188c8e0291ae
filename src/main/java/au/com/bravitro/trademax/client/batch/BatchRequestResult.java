package au.com.bravitro.trademax.client.batch;

/**
 * The result of processing a batch, that can contain zero or more errors.
 */
public interface BatchRequestResult<T>  {

  /**
   * True if the request should be considered a failure due to errors encountered processing one or more items
   * in the list.
   * @return true or false.
   */
  boolean hasErrors();

  /**
   * Returns summary of errors that occurred when processing this request.
   * @return
   */
  String getErrorSummary();

  /**
   * The result from processing the request. If there was an exception etc, this could be null... for more complex
   * operations, this may include data even if partial failure occurred.
  */
  T getResult();
}
