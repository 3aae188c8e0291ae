package com.dionglobal.trademax.common.ref;

/**
 * A mutable holder, for a value that an inner class or lambda sets after it was created, or that
 * several holders share.
 *
 * @param <T> the type of the value held
 */
public class Reference<T> {

    private volatile T value;

    public Reference() {
    }

    public Reference(final T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(final T value) {
        this.value = value;
    }
}
