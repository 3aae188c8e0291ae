/*
 * Holds fixed widget layout values; the private constructor blocks instantiation.
 */
package au.com.bravitro.trademax.client.util;

/**
 * Constants used by widgets
 */
public class WidgetConstants {

    public final static double ACCOUNT_SEARCH_LIST_VIEW_PREFERRED_WIDTH = 700;

    private WidgetConstants() {
    }
}
