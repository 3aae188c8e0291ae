package au.com.bravitro.trademax.client.darkmode;

import au.com.bravitro.trademax.client.CurrentTheme;
import au.com.bravitro.trademax.client.support.SizingUtil;

import com.google.inject.Inject;

import javafx.beans.binding.Bindings;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.Region;

public class DarkModeLightModeMenuItem extends MenuItem {

  @Inject
  public DarkModeLightModeMenuItem(CurrentTheme currentTheme) {
    // Set the text to match what will happen when the theme changes
    DarkModeLightModeMenuTextBinding menuTextBinding = new DarkModeLightModeMenuTextBinding(currentTheme.darkModeProperty());
    // The text names the mode the item switches to, not the current one.
    textProperty().bind(menuTextBinding);
    // Set the icon to match what will happen when the theme changes
    graphicProperty().bind(Bindings.when(currentTheme.darkModeProperty())
                                   .then(icon("light-mode-icon"))
                                   .otherwise(icon("dark-mode-icon")));
    // Toggling changes darkModeProperty, and the bindings above then update both the text and the
    // icon.
    setOnAction(event -> currentTheme.toggle());
  }

  /**
   * Both icons are built once and swapped by the binding. The style class picks the image, and the
   * size is fixed at 16 by 16.
   */
  private Region icon(String className) {
    Region icon = new Region();
    icon.getStyleClass().addAll("menu-icon", className);
    SizingUtil.setFixedWidthHeight(icon, 16, 16);
    return icon;
  }

}
