package au.com.bravitro.trademax.client.support;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;

/**
 * Runs a runnable on the FX thread once, however often it is asked for before it runs.
 */
public final class RunLater {

    private static final Set<Runnable> PENDING = ConcurrentHashMap.newKeySet();

    private RunLater() {
    }

    public static void runLater(final Runnable runnable) {
        if (PENDING.add(runnable)) {
            Platform.runLater(() -> {
                PENDING.remove(runnable);
                runnable.run();
            });
        }
    }
}
