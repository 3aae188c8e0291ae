package com.dionglobal.trademax.shared;

/**
 * The invocation failed because a combination (TMC) could not be created.
 */
public class CombinationFailure extends InvocationFailure {

    public CombinationFailure(final String message) {
        super(message);
    }
}
