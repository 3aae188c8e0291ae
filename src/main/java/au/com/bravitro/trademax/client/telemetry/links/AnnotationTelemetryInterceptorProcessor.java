/*
 * Base of a chain of processors run around an intercepted method: each link receives the current
 * span, may act on it, and hands both on to nextProcessor.
 */
package au.com.bravitro.trademax.client.telemetry.links;

import io.opentelemetry.api.trace.Span;

import org.aopalliance.intercept.MethodInvocation;

public abstract class AnnotationTelemetryInterceptorProcessor {

    protected final AnnotationTelemetryInterceptorProcessor nextProcessor;

    public AnnotationTelemetryInterceptorProcessor(AnnotationTelemetryInterceptorProcessor nextProcessor) {
        this.nextProcessor = nextProcessor;
    }

    abstract public Object invoke(Span span, MethodInvocation methodInvocation) throws Throwable;
}
