package com.dionglobal.trademax.shared;

/**
 * The invocation failed because the user has no broker user code configured.
 */
public class BrokerUserCodeNotConfiguredFailure extends InvocationFailure {

    public BrokerUserCodeNotConfiguredFailure(final String message) {
        super(message);
    }
}
