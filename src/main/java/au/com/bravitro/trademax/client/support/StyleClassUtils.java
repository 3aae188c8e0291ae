/*
 * Keeps style class lists free of repeats. Adding checks for the class first, and removing takes
 * out every copy of a name, so a list that holds repeats is fully cleared of it.
 */
package au.com.bravitro.trademax.client.support;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javafx.css.Styleable;

/**
 * Adds and removes style classes without duplicating them.
 */
public final class StyleClassUtils {

    private StyleClassUtils() {
    }

    public static void addStyleClass(Styleable styleable, String styleClass) {
        addStyleClass(styleable.getStyleClass(), styleClass);
    }

    public static void addStyleClass(List<String> styleClasses, String styleClass) {
        if (!styleClasses.contains(styleClass)) {
            styleClasses.add(styleClass);
        }
    }

    public static void removeStyleClass(Styleable styleable, String styleClass) {
        removeStyleClass(styleable.getStyleClass(), styleClass);
    }

    public static void removeStyleClass(List<String> styleClasses, String styleClass) {
        // Removing through a singleton collection drops every copy, where List.remove would drop
        // only the first.
        styleClasses.removeAll(Collections.singleton(styleClass));
    }

    public static void removeAllStyleClasses(Styleable styleable, String... styleClasses) {
        removeAllStyleClasses(styleable.getStyleClass(), styleClasses);
    }

    public static void removeAllStyleClasses(List<String> styleClasses, String... toRemove) {
        // Each listed name is removed wherever it appears; an empty list of names changes nothing.
        styleClasses.removeAll(Arrays.asList(toRemove));
    }
}
