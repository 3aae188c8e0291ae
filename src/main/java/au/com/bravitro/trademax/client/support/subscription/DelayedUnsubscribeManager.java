package au.com.bravitro.trademax.client.support.subscription;

import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;

import com.google.inject.Singleton;

/**
 * Runs the unsubscribes of the subscription managers after their delay, on the FX thread where the
 * managers work; a delay of none runs at once.
 */
@Singleton
public class DelayedUnsubscribeManager {

    private final Timer timer = new Timer("delayed-unsubscribe", true);

    /**
     * Runs the task after the delay, unless the returned task is cancelled first.
     */
    TimerTask schedule(final Runnable task, UnsubscribeDelay delay) {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                Platform.runLater(() -> {
                    if (!cancelled) {
                        task.run();
                    }
                });
            }

            private volatile boolean cancelled;

            @Override
            public boolean cancel() {
                cancelled = true;
                return super.cancel();
            }
        };
        if (delay.getMillis() <= 0) {
            task.run();
        } else {
            timer.schedule(timerTask, delay.getMillis());
        }
        return timerTask;
    }
}
