/*
 * Menu text that follows a dark-mode flag and names the mode a click would switch to.
 */
package au.com.bravitro.trademax.client.darkmode;

import javafx.beans.Observable;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;

public class DarkModeLightModeMenuTextBinding extends StringBinding {

  private static final String LIGHT_MODE_TEXT = "Light Mode";
  private static final String DARK_MODE_TEXT = "Dark Mode";

  private final BooleanProperty darkMode;

  public DarkModeLightModeMenuTextBinding(BooleanProperty darkMode) {
    this.darkMode = darkMode;
    // Binding the flag marks this binding invalid on every change, so computeValue runs again on
    // the next read.
    bind(new Observable[]{this.darkMode});
  }

  @Override
  protected String computeValue() {
    // With dark mode on the text is "Light Mode"; with it off the text is "Dark Mode".
    if (darkMode.get()) {
      return LIGHT_MODE_TEXT;
    } else {
      return DARK_MODE_TEXT;
    }
  }
}
