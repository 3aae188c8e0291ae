package au.com.bravitro.trademax.client.widget.orderpad.params.input;

/**
 * The outcome of validating an algorithm parameter, and the extra checks a parameter runs once its
 * own input is valid.
 */
public final class AlgorithmParameterValidation {

  private AlgorithmParameterValidation() {
  }

  /**
   * A check of a parameter's value, typically against another parameter.
   */
  public interface Check {
    Result check();
  }

  /**
   * Success, or failure with the message to show the user.
   */
  public static class Result {
    private final boolean success;
    private final String errorMessage;

    public Result(boolean success) {
      this(success, null);
    }

    public Result(boolean success, String errorMessage) {
      this.success = success;
      this.errorMessage = errorMessage;
    }

    public boolean isSuccess() {
      return success;
    }

    public String getErrorMessage() {
      return errorMessage;
    }
  }
}
