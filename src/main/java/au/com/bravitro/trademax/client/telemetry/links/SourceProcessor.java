/*
 * Records the intercepted method's name and its target's class name on the span, then continues
 * the chain.
 */
package au.com.bravitro.trademax.client.telemetry.links;

import au.com.bravitro.trademax.client.support.guice.GuiceClassUtils;
import au.com.bravitro.trademax.client.telemetry.SpanAttribute;

import io.opentelemetry.api.trace.Span;

import org.aopalliance.intercept.MethodInvocation;

/**
 * Inject source method name and class to a span
 *
 */
public class SourceProcessor extends AnnotationTelemetryInterceptorProcessor {

    public SourceProcessor(AnnotationTelemetryInterceptorProcessor nextProcessor) {
        super(nextProcessor);
    }

    @Override
    public Object invoke(Span span, MethodInvocation methodInvocation) throws Throwable {
        if (span != null) {
            final String methodName = methodInvocation.getMethod().getName();
            // The runtime class is passed to GuiceClassUtils.getName; under Guice method
            // interception that class can be a generated subclass of the declared one.
            final String className = GuiceClassUtils.getName(methodInvocation.getThis().getClass());

            span.setAttribute(SpanAttribute.SOURCE_METHOD.getAttribute(), methodName);
            span.setAttribute(SpanAttribute.SOURCE_CLASS.getAttribute(), className);
        }

        return nextProcessor.invoke(span, methodInvocation);
    }
}
