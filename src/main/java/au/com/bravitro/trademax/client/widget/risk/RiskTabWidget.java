/*
 * Base class for the tabs hosted by the risk widget. It registers itself on the shared event bus
 * at construction, so subclass @Subscribe methods receive events, and destroy unregisters it. The
 * lifecycle hooks are empty defaults for subclasses to override. The host calls them as it shows,
 * hides, initialises and saves its tabs.
 */
package au.com.bravitro.trademax.client.widget.risk;

import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.support.HasNode;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetProgress;

import com.google.common.eventbus.EventBus;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;

public abstract class RiskTabWidget implements HasNode {

	private final EventBus eventBus;
	private WidgetProgress widgetProgress;
	private final Property<AccountProxy> selectedAccount = new SimpleObjectProperty<>();

	protected RiskTabWidget(EventBus eventBus) {
		this.eventBus = eventBus;
		eventBus.register(this);
	}
	
	protected EventBus getEventBus() {
		return eventBus;
	}
	
	public WidgetProgress getWidgetProgress() {
		return widgetProgress;
	}
	
	/**
	 * Must be called when the tab is discarded, or the bus keeps delivering events to it.
	 */
	public void destroy() {
		eventBus.unregister(this);
	}

	public void onViewWillShow() {}
	
	public void onViewWillHide() {}
	
	public void onViewDidShow() {}
	
	public void onInit(WidgetContext widgetContext) {}

	public void saveContext(WidgetContext widgetContext) {}
	
	/**
	 * The host sets this to itself each time the tab is selected.
	 */
	public void setWidgetProgress(WidgetProgress widgetProgress) {
		this.widgetProgress = widgetProgress;
	}
	
	public Property<AccountProxy> selectedAccountProperty() {
		return selectedAccount;
	};
	
	/**
	 * Null means the tab adds nothing to the widget title.
	 */
	public Node getAdditionalTitleNode() {
		return null;
	}
	
}
