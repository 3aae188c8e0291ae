package au.com.bravitro.trademax.client.support.accellerator;

import javafx.scene.Scene;
import javafx.scene.input.KeyCombination;

/**
 * Keyboard shortcuts of a scene.
 */
public final class AcceleratorUtils {

    private AcceleratorUtils() {
    }

    /** Runs the action when the key combination is pressed anywhere in the scene. */
    public static void addAccelerator(Scene scene, KeyCombination keyCombination, Runnable action) {
        scene.getAccelerators().put(keyCombination, action);
    }

    public static void removeAccelerator(Scene scene, KeyCombination keyCombination) {
        scene.getAccelerators().remove(keyCombination);
    }
}
