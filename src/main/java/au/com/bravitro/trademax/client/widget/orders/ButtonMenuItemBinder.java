/*
 * Turns buttons into menu items that follow each button's disabled state and action handler, so a
 * menu entry behaves like its button.
 */
package au.com.bravitro.trademax.client.widget.orders;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.MenuItem;

public class ButtonMenuItemBinder {

  private ButtonMenuItemBinder() {
  }

  /**
   * Returns one item per button, in argument order; an empty argument list gives an empty list.
   */
  public static List<MenuItem> asMenuItems(Button... buttons) {
    List<MenuItem> menuItems = new ArrayList<MenuItem>(buttons.length);
    for (Button button : buttons) {
      menuItems.add(asMenuItem(button));
    }
    return menuItems;
  }

  public static MenuItem asMenuItem(Button button) {
    MenuItem menuItem = new MenuItem();
    String buttonText = button.textProperty().getValue();
    // Icon-font glyph buttons take their menu text from the tooltip
    if (buttonText != null && buttonText.length() > 0 && ((int) buttonText.charAt(0)) >= 0xf000
        && button.tooltipProperty().getValue() != null) {
      // The text is copied once rather than bound, so later changes to the tooltip are not
      // reflected in the menu item.
      menuItem.textProperty().setValue(button.tooltipProperty().getValue().textProperty().getValue());
    } else {
      menuItem.textProperty().bind(button.textProperty());
    }
    menuItem.disableProperty().bind(button.disabledProperty());
    // Binding shares the button's current handler, and any later replacement of it, so the menu
    // item and the button run the same action.
    menuItem.onActionProperty().bind(button.onActionProperty());
    return menuItem;
  }

}
