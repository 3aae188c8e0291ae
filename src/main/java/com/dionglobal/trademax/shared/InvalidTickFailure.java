package com.dionglobal.trademax.shared;

/**
 * The invocation failed because a price is not on a valid tick for the instrument.
 */
public class InvalidTickFailure extends InvocationFailure {

    public InvalidTickFailure(final String message) {
        super(message);
    }
}
