/*
 * Intercepts method calls and hands each one to a chain of processors. Until both Telemetry and
 * ClientSettings have been injected, the chain is a lone ExecuteMethodProcessor. Each setter
 * stores its dependency and calls initChainLinks. The full chain is therefore built when the
 * second dependency arrives, whichever order they come in, and rebuilt on any later set.
 */
package au.com.bravitro.trademax.client.telemetry;

import au.com.bravitro.trademax.client.desktop.Desktop;
import au.com.bravitro.trademax.client.desktop.DesktopWidgetNode;
import au.com.bravitro.trademax.client.settings.ClientSettings;
import au.com.bravitro.trademax.client.telemetry.links.AnnotationTelemetryInterceptorProcessor;
import au.com.bravitro.trademax.client.telemetry.links.ClientSettingsProcessor;
import au.com.bravitro.trademax.client.telemetry.links.ExecuteMethodProcessor;
import au.com.bravitro.trademax.client.telemetry.links.FirstArgumentProcessor;
import au.com.bravitro.trademax.client.telemetry.links.GetDesktopNameProcessor;
import au.com.bravitro.trademax.client.telemetry.links.SourceProcessor;
import au.com.bravitro.trademax.client.telemetry.links.SpanStartProcessor;
import au.com.bravitro.trademax.client.telemetry.links.TelemetryEnabledProcessor;
import au.com.bravitro.trademax.client.telemetry.links.WidgetNameProcessor;
import au.com.bravitro.trademax.client.widget.WidgetType;
import au.com.bravitro.trademax.client.widget.orders.OrdersPresenter;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class AnnotationTelemetryInterceptor implements MethodInterceptor {

    /**
     * Serves invocations that arrive before both dependencies are set.
     */
    private AnnotationTelemetryInterceptorProcessor processor = new ExecuteMethodProcessor();
    private Telemetry telemetry;
    private ClientSettings clientSettings;

    /**
     * Does nothing until both fields are non-null. Each link is constructed with the link built
     * before it, so the head ends up as TelemetryEnabledProcessor. It is followed by SpanStart,
     * FirstArgument, GetDesktopName, WidgetName, Source, ClientSettings and ExecuteMethod.
     */
    private void initChainLinks() {
        if (telemetry == null) {
            return;
        }

        if (clientSettings == null) {
            return;
        }

        // Each entry pairs an argument type with a span attribute and a function that turns the
        // argument into text. A Desktop gives its desktop name, and a DesktopWidgetNode gives its
        // widget's type. OrdersComponent and WidgetType use toString. WIDGET_TYPE is filled by two
        // different entries.
        List<FirstArgumentProcessor.ArgumentProcessor> firstArgumentProcessors = Arrays.asList(
                new FirstArgumentProcessor.DefaultArgumentProcessor(Desktop.class,
                        SpanAttribute.DESKTOP_NAME, (value) -> {
                    Desktop desktop = (Desktop) value;
                    return desktop.getDesktopName();
                }),

                new FirstArgumentProcessor.DefaultArgumentProcessor(DesktopWidgetNode.class,
                        SpanAttribute.WIDGET_TYPE, (value) -> {
                    DesktopWidgetNode widget = (DesktopWidgetNode) value;
                    return widget.getWidget().getWidgetType().toString();
                }),

                new FirstArgumentProcessor.DefaultArgumentProcessor(OrdersPresenter.OrdersComponent.class,
                        SpanAttribute.ORDER_WIDGET_COMPONENT, Object::toString),

                new FirstArgumentProcessor.DefaultArgumentProcessor(WidgetType.class,
                        SpanAttribute.WIDGET_TYPE, Object::toString)
        );

        ExecuteMethodProcessor executeMethodProcessor = new ExecuteMethodProcessor();
        ClientSettingsProcessor clientSettingsProcessor = new ClientSettingsProcessor(executeMethodProcessor, clientSettings);
        SourceProcessor executingMethodProcessor = new SourceProcessor(clientSettingsProcessor);
        WidgetNameProcessor widgetNameProcessor = new WidgetNameProcessor(executingMethodProcessor);
        GetDesktopNameProcessor desktopNameProcessor = new GetDesktopNameProcessor(widgetNameProcessor);

        FirstArgumentProcessor firstArgumentProcessor = new FirstArgumentProcessor(desktopNameProcessor, firstArgumentProcessors);
        SpanStartProcessor spanStartProcessor = new SpanStartProcessor(firstArgumentProcessor, telemetry);
        TelemetryEnabledProcessor telemetryEnabledProcessor = new TelemetryEnabledProcessor(spanStartProcessor, telemetry);

        processor = telemetryEnabledProcessor;
    }

    @Inject
    public void setTelemetry(Telemetry telemetry) {
        this.telemetry = telemetry;
        initChainLinks();
    }

    @Inject
    public void setClientSettings(ClientSettings clientSettings) {
        this.clientSettings = clientSettings;
        initChainLinks();
    }


    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        // Reads the processor field on every call, so a chain rebuilt by a later setter applies
        // from the next invocation.
        return processor.invoke(null, invocation);
    }
}
