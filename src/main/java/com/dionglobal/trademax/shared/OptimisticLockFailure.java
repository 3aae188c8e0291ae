package com.dionglobal.trademax.shared;

/**
 * The invocation failed because the entity was changed by someone else since the version the request carries.
 */
public class OptimisticLockFailure extends InvocationFailure {

    public OptimisticLockFailure(final String message) {
        super(message);
    }
}
