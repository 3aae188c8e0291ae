/*
 * Ends the chain by running the intercepted method itself, making the span current for the call
 * and ending it afterward.
 */
package au.com.bravitro.trademax.client.telemetry.links;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Scope;

import org.aopalliance.intercept.MethodInvocation;

/**
 * This is a terminal processor, it invokes the actual method and ends the span.
 *
 */
public class ExecuteMethodProcessor extends AnnotationTelemetryInterceptorProcessor {

    public ExecuteMethodProcessor() {
        super(null);
    }

    public ExecuteMethodProcessor(AnnotationTelemetryInterceptorProcessor nextProcessor) {
        super(nextProcessor);
    }

    @Override
    public Object invoke(Span span, MethodInvocation methodInvocation) throws Throwable {
        // Without a span the method simply runs.
        if (span == null) {
            return methodInvocation.proceed();
        }
        // Making the span current lets spans started inside the method become its children; the
        // scope closes first, then finally ends the span whether the method returns or throws.
        try (final Scope scope = span.makeCurrent()) {
            final Object returnObject = methodInvocation.proceed();
            return returnObject;
        } finally {
            span.end();
        }
    }
}
