/*
 * Tags the span with the client's TICKER_VISIBLE setting read from ClientSettings at call time,
 * then passes control to the next processor.
 */
package au.com.bravitro.trademax.client.telemetry.links;

import au.com.bravitro.trademax.client.settings.ClientSetting;
import au.com.bravitro.trademax.client.settings.ClientSettings;
import au.com.bravitro.trademax.client.telemetry.SpanAttribute;

import io.opentelemetry.api.trace.Span;

import org.aopalliance.intercept.MethodInvocation;

/**
 * Inject client setting to a span.
 *
 */
public class ClientSettingsProcessor extends AnnotationTelemetryInterceptorProcessor {

    private ClientSettings clientSettings;

    public ClientSettingsProcessor(AnnotationTelemetryInterceptorProcessor nextProcessor, ClientSettings clientSettings) {
        super(nextProcessor);
        this.clientSettings = clientSettings;
    }

    @Override
    public Object invoke(Span span, MethodInvocation methodInvocation) throws Throwable {
        // With no span there is nothing to tag, but the chain still continues so the intercepted
        // method runs.
        if (span != null) {
            final String setting = this.clientSettings.get(ClientSetting.TICKER_VISIBLE);
            span.setAttribute(SpanAttribute.CONFIG_TICKET_VISIBLE.getAttribute(), setting);
        }
        // nextProcessor must be non-null here, since this link always delegates.
        return this.nextProcessor.invoke(span, methodInvocation);
    }
}
