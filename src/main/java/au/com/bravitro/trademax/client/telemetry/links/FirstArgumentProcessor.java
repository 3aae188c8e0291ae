/*
 * Tags the span from the intercepted method's first argument, using the first configured
 * ArgumentProcessor whose class accepts that argument, then continues the chain.
 */
package au.com.bravitro.trademax.client.telemetry.links;

import au.com.bravitro.trademax.client.telemetry.SpanAttribute;

import io.opentelemetry.api.trace.Span;

import java.util.List;

import org.aopalliance.intercept.MethodInvocation;

/**
 * If first argument matched the defined class, inject values
 *
 */
public class FirstArgumentProcessor extends AnnotationTelemetryInterceptorProcessor {

    /**
     * Pairs an argument type with the span attribute to set and a way to turn a matching argument
     * into that attribute's string value.
     */
    public interface ArgumentProcessor {
        Class<?> getArgumentClass();

        SpanAttribute getSpanAttribute();
        String getSpanAttributeValue(Object object);
    }

    /**
     * Turns a matched argument into the attribute's string value.
     */
    public interface SpanToAttributeConverter {
        String convert(Object object);
    }

    /**
     * ArgumentProcessor built from a fixed class, attribute and converter; getSpanAttributeValue
     * delegates straight to the converter.
     */
    public static class DefaultArgumentProcessor implements ArgumentProcessor {
        private final Class<?> clazz;
        private final SpanAttribute spanAttribute;
        private final SpanToAttributeConverter converter;

        public DefaultArgumentProcessor(Class clazz, SpanAttribute spanAttribute, SpanToAttributeConverter converter) {
            this.clazz = clazz;
            this.spanAttribute = spanAttribute;
            this.converter = converter;
        }

        @Override
        public Class<?> getArgumentClass() {
            return clazz;
        }

        @Override
        public SpanAttribute getSpanAttribute() {
            return spanAttribute;
        }

        @Override
        public String getSpanAttributeValue(Object object) {
            return converter.convert(object);
        }
    }

    /**
     * Checked in list order, so the order decides which attribute is set when several classes
     * match the same argument.
     */
    private final List<ArgumentProcessor> processors;

    public FirstArgumentProcessor(AnnotationTelemetryInterceptorProcessor nextProcessor, List<ArgumentProcessor> processors) {
        super(nextProcessor);
        this.processors = processors;
    }

    @Override
    public Object invoke(Span span, MethodInvocation methodInvocation) throws Throwable {
        if (span != null) {
            final Object[] args = methodInvocation.getArguments();
            // Methods with no arguments get no attribute. A null first argument matches no class,
            // because isInstance returns false for null.
            if (args.length > 0) {
                for (ArgumentProcessor processor : this.processors) {
                    if (processor.getArgumentClass().isInstance(args[0])) {
                        span.setAttribute(
                                processor.getSpanAttribute().getAttribute(),
                                processor.getSpanAttributeValue(args[0]));
                        // Only the first match is applied: with processors for Object and then
                        // String, a String argument receives only the Object processor's
                        // attribute.
                        break;
                    }
                }
            }
        }
        return nextProcessor.invoke(span, methodInvocation);
    }
}
