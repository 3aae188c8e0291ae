/*
 * Holds one invocation's outcome. Instances come only from success or failure, and callers check
 * isFailure before reading either getter.
 */
package com.dionglobal.trademax.shared;

/**
 * The outcome of one invocation in a request: its result, or the failure that stopped it.
 */
public class InvocationResult {

    private final Object result;
    private final InvocationFailure invocationFailure;

    private InvocationResult(final Object result, final InvocationFailure invocationFailure) {
        this.result = result;
        this.invocationFailure = invocationFailure;
    }

    /**
     * success(null) is still a success: isFailure is false and getResult gives null.
     */
    public static InvocationResult success(final Object result) {
        return new InvocationResult(result, null);
    }

    public static InvocationResult failure(final InvocationFailure invocationFailure) {
        return new InvocationResult(null, invocationFailure);
    }

    /**
     * Decided by the failure alone, because a successful result may itself be null.
     */
    public boolean isFailure() {
        return invocationFailure != null;
    }

    public Object getResult() {
        return result;
    }

    public InvocationFailure getInvocationFailure() {
        return invocationFailure;
    }
}
