/*
 * Starts a new span named after the intercepted method when none was passed in, so the links after
 * it receive a span.
 */
package au.com.bravitro.trademax.client.telemetry.links;

import au.com.bravitro.trademax.client.telemetry.Telemetry;

import io.opentelemetry.api.trace.Span;

import org.aopalliance.intercept.MethodInvocation;

/**
 * If span not provided, create new span instance.
 *
 */
public class SpanStartProcessor extends AnnotationTelemetryInterceptorProcessor {

    private final Telemetry telemetry;

    public SpanStartProcessor(AnnotationTelemetryInterceptorProcessor nextProcessor, Telemetry telemetry) {
        super(nextProcessor);
        this.telemetry = telemetry;
    }

    @Override
    public Object invoke(Span span, MethodInvocation methodInvocation) throws Throwable {
        // An existing span is passed on unchanged. A new span is not made current here; whatever
        // span is current at this point becomes its parent.
        if (span == null) {
            final String methodName = methodInvocation.getMethod().getName();
            span = this.telemetry.getTracer().spanBuilder(methodName).startSpan();
        }

        return this.nextProcessor.invoke(span, methodInvocation);
    }
}
