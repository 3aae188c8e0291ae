/*
 * Adds the desktop name to the span when the intercepted object is a Desktop, then continues the
 * chain.
 */
package au.com.bravitro.trademax.client.telemetry.links;

import au.com.bravitro.trademax.client.desktop.Desktop;
import au.com.bravitro.trademax.client.telemetry.SpanAttribute;

import io.opentelemetry.api.trace.Span;

import org.aopalliance.intercept.MethodInvocation;

/**
 * If Span available and this instanceof Desktop, inject Desktop's name to span attribute
 *
 */
public class GetDesktopNameProcessor extends AnnotationTelemetryInterceptorProcessor {

    public GetDesktopNameProcessor(AnnotationTelemetryInterceptorProcessor nextProcessor) {
        super(nextProcessor);
    }

    @Override
    public Object invoke(Span span, MethodInvocation methodInvocation) throws Throwable {
        // getThis is the object the method was called on; for any other target, or with no span,
        // no attribute is set.
        if (span != null && methodInvocation.getThis() instanceof Desktop) {
            span.setAttribute(SpanAttribute.DESKTOP_NAME.getAttribute(), ((Desktop) methodInvocation.getThis()).getDesktopName());
        }

        return nextProcessor.invoke(span, methodInvocation);
    }

}
