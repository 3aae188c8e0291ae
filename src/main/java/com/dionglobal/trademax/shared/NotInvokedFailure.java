package com.dionglobal.trademax.shared;

/**
 * The invocation failed because the invocation was not run because an earlier one in the same request failed.
 */
public class NotInvokedFailure extends InvocationFailure {

    public NotInvokedFailure(final String message) {
        super(message);
    }
}
