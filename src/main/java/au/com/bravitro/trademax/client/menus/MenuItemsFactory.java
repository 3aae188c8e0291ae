/*
 * Creates the MenuItems for a given window, which fills its @Assisted constructor argument.
 */
package au.com.bravitro.trademax.client.menus;

import au.com.bravitro.trademax.client.TradeMaxWindow;

public interface MenuItemsFactory {
    MenuItems menuItems(TradeMaxWindow tradeMaxWindow);
}
