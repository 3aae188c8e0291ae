/*
 * Base class for widgets that share one event bus. The constructor registers the new instance as a
 * subscriber, so any subscriber methods on a subclass receive bus events from then on, and destroy
 * removes it again. Progress reporting goes to the same bus. Subclasses build their JavaFX node
 * and store it with setNode, get their context from an injected provider, and take request tokens
 * from a shared factory.
 */
package au.com.bravitro.trademax.client.summit;

import au.com.bravitro.trademax.client.context.RequestToken;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.events.EventBusWidgetProgress;
import au.com.bravitro.trademax.client.widget.WidgetProgress;

import com.google.common.eventbus.EventBus;
import com.google.inject.Provider;

import javafx.scene.Node;

public abstract class SummitWidget {

    private final EventBus eventBus;
    private final WidgetProgress widgetProgress;
    private final RequestTokenFactory requestTokenFactory;
    private final Provider<SummitContext> summitContextProvider;
    private Node node;

    protected SummitWidget(final EventBus eventBus,
            final RequestTokenFactory requestTokenFactory,
            final Provider<SummitContext> summitContextProvider) {
        this.eventBus = eventBus;
        this.requestTokenFactory = requestTokenFactory;
        this.summitContextProvider = summitContextProvider;
        // The progress reporter posts to this widget's own bus, so listeners on that bus see
        // progress without a separate reference.
        this.widgetProgress = new EventBusWidgetProgress(eventBus);
        // Registration runs inside the base constructor, before any subclass constructor body.
        // Subscription lasts until destroy is called.
        eventBus.register(this);
    }

    public Node getNode() {
        return node;
    }

    protected void setNode(final Node node) {
        this.node = node;
    }

    protected EventBus getEventBus() {
        return eventBus;
    }

    protected WidgetProgress getWidgetProgress() {
        return widgetProgress;
    }

    /**
     * This method should be used to unregister any view from the eventBus.
     */
    public void destroy() {
        eventBus.unregister(this);
    }

    public void onViewWillShow() {
    }

    public void onViewWillHide() {
    }

    protected SummitContext context() {
        // Goes to the provider on every call, so the provider's scope decides whether callers
        // share one context or get a fresh one.
        return summitContextProvider.get();
    }

    protected RequestToken token() {
        // Subclasses take a token when a request starts and test isCurrent in callbacks to drop
        // replies that are out of date.
        return requestTokenFactory.take();
    }
}
