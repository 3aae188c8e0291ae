/*
 * Event value that carries which of the two modes, light or dark, was chosen.
 */
package au.com.bravitro.trademax.client.darkmode;

public class DarkModeLightModeChangeEvent {

  private final Mode mode;

  public enum Mode {

    LIGHT_MODE,
    DARK_MODE
  }

  public DarkModeLightModeChangeEvent(Mode mode) {
    this.mode = mode;
  }

  public Mode getMode() {
    return mode;
  }
}
