/*
 * Adds the widget's type to the span when the intercepted object is a Widget, then continues the
 * chain.
 */
package au.com.bravitro.trademax.client.telemetry.links;

import au.com.bravitro.trademax.client.telemetry.SpanAttribute;
import au.com.bravitro.trademax.client.widget.Widget;
import au.com.bravitro.trademax.client.widget.WidgetType;

import io.opentelemetry.api.trace.Span;

import org.aopalliance.intercept.MethodInvocation;

/**
 * If Span available and this instanceof Widget, inject widget's type to span attribute
 *
 */
public class WidgetNameProcessor extends AnnotationTelemetryInterceptorProcessor {

    public WidgetNameProcessor(AnnotationTelemetryInterceptorProcessor nextProcessor) {
        super(nextProcessor);
    }

    @Override
    public Object invoke(Span span, MethodInvocation methodInvocation) throws Throwable {
        // For a non-null target, isAssignableFrom on its runtime class gives the same result as
        // instanceof.
        if (span != null && Widget.class.isAssignableFrom(methodInvocation.getThis().getClass())) {
            final WidgetType widgetType = ((Widget) methodInvocation.getThis()).getWidgetType();
            // The type is stored through toString, so getWidgetType must return non-null for any
            // Widget reaching this line.
            span.setAttribute(SpanAttribute.WIDGET_TYPE.getAttribute(), widgetType.toString());
        }

        return nextProcessor.invoke(span, methodInvocation);
    }
}
