package com.dionglobal.trademax.shared;

/**
 * Why an invocation, or a whole request, failed. Subclasses in this package name the failures that
 * receivers handle apart; they travel by class name and message.
 */
public class InvocationFailure {

    private final String message;

    public InvocationFailure(final String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": " + message;
    }
}
