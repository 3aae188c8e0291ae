package au.com.bravitro.trademax.client.telemetry.links;

import au.com.bravitro.trademax.client.telemetry.Telemetry;

import io.opentelemetry.api.trace.Span;

import org.aopalliance.intercept.MethodInvocation;

/**
 * If telemetry not enabled, stop chained. This class can be populated anywhere in the chain depending on its usages.
 *
 */
public class TelemetryEnabledProcessor extends AnnotationTelemetryInterceptorProcessor {

    private final Telemetry telemetry;

    public TelemetryEnabledProcessor(AnnotationTelemetryInterceptorProcessor nextProcessor, Telemetry telemetry) {
        super(nextProcessor);
        this.telemetry = telemetry;
    }

    /**
     * When telemetry is disabled, the method runs directly and every later link is skipped. So no
     * span is started, annotated or ended, and any span passed in is left as it is.
     */
    @Override
    public Object invoke(Span span, MethodInvocation methodInvocation) throws Throwable {
        if (!telemetry.isEnabled()) {
            // stop chained.
            return methodInvocation.proceed();
        }
        return this.nextProcessor.invoke(span, methodInvocation);
    }
}
