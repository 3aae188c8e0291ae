package com.dionglobal.trademax.shared;

/**
 * One call of a request context method as it goes to the server: the service and method names and
 * the arguments (plain values, entity descriptors, lists and maps of them).
 */
public class Invocation {

    private final String service;
    private final String method;
    private Object[] parameters;

    public Invocation(final String service, final String method, final Object[] parameters) {
        this.service = service;
        this.method = method;
        this.parameters = parameters;
    }

    public String getService() {
        return service;
    }

    public String getMethod() {
        return method;
    }

    public Object[] getParameters() {
        return parameters;
    }

    public void setParameters(final Object[] parameters) {
        this.parameters = parameters;
    }
}
