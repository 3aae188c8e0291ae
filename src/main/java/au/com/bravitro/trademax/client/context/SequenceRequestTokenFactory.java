/*
 * Numbers tokens from a shared counter so that only the most recently taken token reports itself
 * current; after tokens 0, 1 and 2 are taken, only token 2 is current.
 */
package au.com.bravitro.trademax.client.context;

public class SequenceRequestTokenFactory implements RequestTokenFactory {

  private long sequence = 0;

  public SequenceRequestTokenFactory() {
  }

  public RequestToken take() {
    return new RequestToken() {

      private final long requestNumber;

      {
        requestNumber = sequence++;
      }

      public boolean isCurrent() {
        if (requestNumber == sequence - 1)
          return true;

        return false;
      }
    };
  }

}
