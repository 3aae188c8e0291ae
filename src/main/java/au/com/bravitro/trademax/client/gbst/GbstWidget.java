/*
 * A base class for GBST tab content widgets. It holds the owning main widget, a root node set by
 * the subclass, and an event bus the widget is registered on at construction and unregistered from
 * in destroy. It also keeps a progress object built on that same bus. The main widget creates each
 * subclass through a Provider, calls setMainWidget, uses getNode as the tab content, and calls
 * onViewWillShow or onViewWillHide on tab switches, then destroy.
 */
package au.com.bravitro.trademax.client.gbst;

import au.com.bravitro.trademax.client.context.RequestToken;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.events.EventBusWidgetProgress;
import au.com.bravitro.trademax.client.widget.WidgetProgress;

import com.google.common.eventbus.EventBus;
import com.google.inject.Provider;

import javafx.scene.Node;

public abstract class GbstWidget
{
	private GbstMainWidget mainWidget;

	private final EventBus eventBus;
	private final WidgetProgress widgetProgress;
	private final RequestTokenFactory requestTokenFactory;
	private final Provider<GbstContext> gbstContextProvider;

	private Node node;

	protected GbstWidget
	(
		EventBus eventBus,
		RequestTokenFactory requestTokenFactory,
		Provider<GbstContext> gbstContextProvider
	)
	{
		this.eventBus = eventBus;
		this.widgetProgress = new EventBusWidgetProgress(eventBus);
		this.requestTokenFactory = requestTokenFactory;
		this.gbstContextProvider = gbstContextProvider;

		// Registration happens in the base constructor, so a subclass's subscriber methods are
		// registered before the subclass constructor body runs.
		eventBus.register(this);
	}

	public GbstMainWidget getMainWidget()
	{
		return mainWidget;
	}

	public void setMainWidget(GbstMainWidget mainWidget)
	{
		this.mainWidget = mainWidget;
	}

	public Node getNode()
	{
		return node;
	}

	/**
	 * Subclasses must call this before the main widget first shows the tab, because getNode is
	 * read right after creation to become the tab content.
	 */
	protected void setNode(Node node)
	{
		this.node = node;
	}

	protected EventBus getEventBus()
	{
		return eventBus;
	}

	protected WidgetProgress getWidgetProgress()
	{
		return widgetProgress;
	}

	public void destroy()
	{
		eventBus.unregister(this);
	}

	/**
	 * An empty hook that subclasses override; it is called each time the tab is selected.
	 */
	public void onViewWillShow()
	{
	}

	public void onViewWillHide()
	{
	}

	protected GbstContext context()
	{
		// A new context is fetched from the provider on every call, not cached.
		return gbstContextProvider.get();
	}

	protected RequestToken token()
	{
		return requestTokenFactory.take();
	}
}
