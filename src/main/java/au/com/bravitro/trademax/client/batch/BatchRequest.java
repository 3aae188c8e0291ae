package au.com.bravitro.trademax.client.batch;

/**
 * A single request in a batch
 * @param <P> the parameters needed to perform the batch request
 * @param <R> the result returned by the batch request once perfomed
 */
public interface BatchRequest<P,R> {

  /**
   * The parameters to perform this request
   * @return the parameters
   */
  P getParameters();

  /**
   * Identifies which kind of batch operation this request performs.
   */
  BatchType getType();

  /**
   * The description of this request to be used in messages.
   * @return the description.
   */
  String getDescription();

  /**
   * Holds the stored outcome together with any errors; setResult supplies the raw value.
   */
  BatchRequestResult<R> getResult();

  void setResult(R result);
}
