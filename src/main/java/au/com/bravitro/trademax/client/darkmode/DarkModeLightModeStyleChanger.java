/*
 * Switches a scene between themes by adding or removing the dark.css stylesheet; both methods
 * ignore a null scene.
 */
package au.com.bravitro.trademax.client.darkmode;

import javafx.scene.Scene;

public class DarkModeLightModeStyleChanger {

  public static void setDarkMode(Scene scene) {
    // The contains check stops dark.css from being added twice.
    if (scene != null && !scene.getStylesheets().contains("dark.css")) {
      scene.getStylesheets().add("dark.css");
    }
  }

  public static void setLightMode(Scene scene) {
    if (scene != null) {
      // remove every occurrence of the dark stylesheet
      while (scene.getStylesheets().remove("dark.css"));
    }
  }
}
