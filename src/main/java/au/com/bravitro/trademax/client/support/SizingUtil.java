/*
 * Pins a region to one size by setting equal minimum, preferred and maximum sizes, so layout panes
 * can neither grow nor shrink it.
 */
package au.com.bravitro.trademax.client.support;

import javafx.scene.layout.Region;

/**
 * Fixes a region's size.
 */
public final class SizingUtil {

    private SizingUtil() {
    }

    public static void setFixedWidthHeight(Region region, double width, double height) {
        region.setMinSize(width, height);
        region.setPrefSize(width, height);
        region.setMaxSize(width, height);
    }
}
