/*
 * Thread factory for executors: it numbers each thread it makes and gives all of them the same
 * daemon flag.
 */
package com.dionglobal.trademax.common.threads;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads named after their pool ("name-1", "name-2", ...), daemon or not.
 */
public class CustomThreadFactory implements ThreadFactory {

    private final String name;
    private final boolean daemon;
    /**
     * incrementAndGet makes the first thread "name-1". Because it is atomic, two concurrent
     * newThread calls never get the same number.
     */
    private final AtomicInteger count = new AtomicInteger();

    public CustomThreadFactory(final String name) {
        this(name, false);
    }

    public CustomThreadFactory(final String name, final boolean daemon) {
        this.name = name;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(final Runnable runnable) {
        final Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
        thread.setDaemon(daemon);
        return thread;
    }
}
