package com.dionglobal.trademax.shared;

/**
 * The invocation failed because the order's status no longer allows the requested action.
 */
public class OrderStatusFailure extends InvocationFailure {

    public OrderStatusFailure(final String message) {
        super(message);
    }
}
