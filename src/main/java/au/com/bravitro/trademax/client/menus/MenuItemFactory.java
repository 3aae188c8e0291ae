/*
 * Declares the source of the ready-made dark/light mode item that the main menu adds as it stands.
 */
package au.com.bravitro.trademax.client.menus;

import au.com.bravitro.trademax.client.darkmode.DarkModeLightModeMenuItem;

public interface MenuItemFactory {
    DarkModeLightModeMenuItem darkModeLightModeMenuItem();
}
