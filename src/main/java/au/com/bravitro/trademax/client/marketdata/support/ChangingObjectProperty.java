/*
 * Holds a comparable number and records whether the last set raised or lowered it, then lets that
 * marker fade through a countdown of stages driven by a one-second timer. Each timer step runs on
 * the JavaFX thread and adds the property to a shared set. A single background loop drains that
 * set on the JavaFX thread about once a second and fires one change event for each queued
 * property, so listeners can redraw the marker as it fades.
 */
package au.com.bravitro.trademax.client.marketdata.support;

import au.com.bravitro.trademax.client.jfx.property.LiteObjectProperty;

import com.dionglobal.trademax.common.threads.CustomThreadFactory;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

public class ChangingObjectProperty<T extends Number & Comparable<T>> extends LiteObjectProperty<T>
{
    public static enum Change
    {
        HIGHER, LOWER, NO_CHANGE
    }

    private static final ScheduledExecutorService executorService = Executors
            .newSingleThreadScheduledExecutor(new CustomThreadFactory("ChangingObjectPropertyTimer", true));
    private static final ExecutorService updateCoalesce = Executors
            .newSingleThreadExecutor(new CustomThreadFactory("ChangingObjectPropertyCoalesce", true));
    static
    {
        // The loop posts a drain to the JavaFX thread, waits on the latch until the drain has run,
        // and then sleeps one second. At most one drain is queued at a time, and repeated queueing
        // of a property within that gap produces a single event. An interrupt restores the flag
        // and ends the loop.
        updateCoalesce.submit(new Runnable()
        {
            public void run()
            {
                while (!Thread.currentThread().isInterrupted())
                {
                    final CountDownLatch latch = new CountDownLatch(1);
                    Platform.runLater(new Runnable()
                    {
                        public void run()
                        {
                            // Both this drain and the adds in scheduleStateChange run inside
                            // Platform.runLater, so the plain HashSet is only touched from the
                            // JavaFX thread.
                            for (ChangingObjectProperty updatedProperty : updatedProperties)
                            {
                                updatedProperty.fireValueChangedEvent();
                            }
                            updatedProperties.clear();
                            latch.countDown();
                        }
                    });
                    try
                    {
                        latch.await();
                        Thread.sleep(1000);
                    } catch (InterruptedException e)
                    {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        });
    }

    public static final int STAGE_COUNT = 3;

    static Set<ChangingObjectProperty> updatedProperties = new HashSet<ChangingObjectProperty>();

    private Change change = Change.NO_CHANGE;
    private int stage = 0;

    public ChangingObjectProperty()
    {
        super();
    }

    public ChangingObjectProperty(T initialValue)
    {
        super(initialValue);
    }

    @Override
    public void set(T t)
    {
        T before = get();
        super.set(t);
        T after = get();
        // Equal values leave change and stage as they were. A null before or after resets the
        // property to NO_CHANGE with stage 0 and schedules nothing.
        if (after != null && before != null)
        {
            int comp = after.compareTo(before);
            if (comp > 0)
            {
                this.change = Change.HIGHER;
                // For example, a set from 10 to 12 at t=0 gives HIGHER with stage 3. The ticks at
                // 1s, 2s and 3s bring the stage to 2, 1 and 0. The tick at 4s sees 0, sets
                // NO_CHANGE and stops rescheduling.
                this.stage = STAGE_COUNT;
                scheduleStateChange();
            }
            else if (comp < 0)
            {
                this.change = Change.LOWER;
                this.stage = STAGE_COUNT;
                scheduleStateChange();
            }

        }
        else
        {
            this.change = Change.NO_CHANGE;
            this.stage = 0;
        }
    }

    public Change getChange()
    {
        return change;
    }

    public int getStage()
    {
        return stage;
    }

    private void scheduleStateChange()
    {
        executorService.schedule(new Runnable()
        {
            public void run()
            {
                Platform.runLater(new Runnable()
                {
                    public void run()
                    {
                        // While stage is positive the tick decrements it and schedules the next
                        // tick. The property is queued in both branches, so the coalescing loop
                        // fires an event for the new stage or for the cleared change.
                        if (stage > 0)
                        {
                            stage--;
                            scheduleStateChange();
                            updatedProperties.add(ChangingObjectProperty.this);
                        }
                        else
                        {
                            change = Change.NO_CHANGE;
                            updatedProperties.add(ChangingObjectProperty.this);
                        }
                    }
                });
            }
        }, 1, TimeUnit.SECONDS);
    }
}
