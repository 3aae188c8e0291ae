/*
 * Hosts the risk tabs in a TabPane and relays lifecycle, context and event-bus traffic to them.
 * The constructor creates one tab widget per provider, adding Dashboard only for users permitted
 * to see it. Each tab gets a selection listener that tracks the selected tab widget, passes it
 * show and hide calls, and swaps its title node into the widget title. The visible flag, set by
 * viewWillShow and viewWillHide, decides whether a newly selected tab is told it is being shown.
 * Events on the shared bus switch tabs and pass the chosen account on.
 */
package au.com.bravitro.trademax.client.widget.risk;

import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.widget.AbstractWidget;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;
import au.com.bravitro.trademax.client.widget.risk.account.RiskAccountTabWidget;
import au.com.bravitro.trademax.client.widget.risk.dashboard.RiskDashboardTabWidget;
import au.com.bravitro.trademax.client.widget.risk.events.RiskAccountSelectedEvent;
import au.com.bravitro.trademax.client.widget.risk.events.RiskShowAccountEvent;
import au.com.bravitro.trademax.client.widget.risk.events.RiskShowExposureEvent;
import au.com.bravitro.trademax.client.widget.risk.exposure.RiskExposureTabWidget;
import au.com.bravitro.trademax.client.widget.risk.stress.RiskStressTabWidget;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.Map;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

import org.apache.shiro.SecurityUtils;

public class RiskWidget extends AbstractWidget {

	/**
	 * Keys for tabs that events jump to; DASHBOARD has no entry when the user lacks that
	 * permission.
	 */
	private static enum TabId {
		DASHBOARD, EXPOSURE, ACCOUNT, STRESS
	};

	private final EventBus eventBus;
	
	private final Node additionalTitleNode;
	/**
	 * Holds the selected tab's title node; the box from createAdditionalTitleNode mirrors it.
	 */
	private final Property<Node> tabTitleNodeProperty = new SimpleObjectProperty<>();

	private final TabPane tabPane;
	/**
	 * Keyed by identity, since each Tab object is its own key.
	 */
	private final Map<Tab, RiskTabWidget> tabWidgets = new IdentityHashMap<>();
	private final Map<TabId, Tab> tabs = new EnumMap<>(TabId.class);
	/**
	 * True between viewWillShow and viewWillHide.
	 */
	private boolean visible;

	private RiskTabWidget selectedRiskTabWidget;
	
	@Inject
	public RiskWidget(@Named("RiskEventBus") EventBus eventBus, Provider<RiskDashboardTabWidget> dashboardTabProvider, Provider<RiskExposureTabWidget> exposureTabProvider,
			Provider<RiskAccountTabWidget> accountTabProvider, Provider<RiskStressTabWidget> stressTabProvider) {
		super(WidgetType.WIDGET_RISK);
		
		this.eventBus = eventBus;
		
		additionalTitleNode = createAdditionalTitleNode(tabTitleNodeProperty);
		
		tabPane = new TabPane();
		
		boolean canAccessDashboard = SecurityUtils.getSubject().isPermitted(ClientPermission.RISK_ACCESS_DASHBOARD);
		if (canAccessDashboard) {
			tabs.put(TabId.DASHBOARD, addTab("Dashboard", dashboardTabProvider));
		}
		tabs.put(TabId.EXPOSURE, addTab("Exposure", exposureTabProvider));
		tabs.put(TabId.ACCOUNT, addTab("Account", accountTabProvider));
		tabs.put(TabId.STRESS, addTab("Stress", stressTabProvider));
				
		AnchorPane centerPane = new AnchorPane();
		centerPane.getStyleClass().add("risk-widget");
		centerPane.getChildren().add(tabPane);
		AnchorPane.setTopAnchor(tabPane, 0d);
		AnchorPane.setLeftAnchor(tabPane, 0d);
		AnchorPane.setBottomAnchor(tabPane, 0d);
		AnchorPane.setRightAnchor(tabPane, 0d);
		
		initWidget(centerPane);
		
		// Registered only after every tab exists, so the event handlers find the tabs map filled.
		eventBus.register(this);
		
	}

	
	private Tab addTab(String title, Provider<? extends RiskTabWidget> tabWidgetProvider) {
		Tab tab = new Tab(title);
		// Tabs cannot be closed, so the pane's tabs stay in step with the tabWidgets and tabs
		// maps.
		tab.closableProperty().set(false);
		RiskTabWidget riskTabWidget = tabWidgetProvider.get();
		tabWidgets.put(tab, riskTabWidget);
		tab.setContent(riskTabWidget.getNode());
		
		// The listener is attached before the tab joins the pane, so any selection from then on is
		// seen.
		tab.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observableValue, Boolean wasSelected, Boolean selected) {
				RiskTabWidget riskTabWidget = tabWidgets.get(tab);
				// On selection the tab widget becomes the target of later lifecycle calls and
				// reports progress through this widget. It is told it is showing only if the
				// widget is already visible; otherwise viewWillShow does that later.
				if (selected) {
					selectedRiskTabWidget = riskTabWidget;
					riskTabWidget.setWidgetProgress(RiskWidget.this);
					if (visible) {
						riskTabWidget.onViewWillShow();
					}
					// A null title node leaves the title area empty.
					tabTitleNodeProperty.setValue(riskTabWidget.getAdditionalTitleNode());
				} else if (wasSelected) {
					if (riskTabWidget != null) {
						riskTabWidget.onViewWillHide();
					}	
				}
			}
		});
		tabPane.getTabs().add(tab);
		return tab;
	}
	
	@Override
	public void viewWillShow() {
		// visible is set before forwarding, so tabs selected from now on are also told they are
		// showing.
		super.viewWillShow();
		visible = true;
		if (selectedRiskTabWidget != null) {
			selectedRiskTabWidget.onViewWillShow();
		}
	}
	
	@Override
	public void viewWillHide() {
		super.viewWillHide();
		visible = false;
		if (selectedRiskTabWidget != null) {
			selectedRiskTabWidget.onViewWillHide();
		}
	}
	
	@Override
	public void viewDidShow() {
		super.viewDidShow();
		if (selectedRiskTabWidget != null) {
			selectedRiskTabWidget.onViewDidShow();
		}
	}

	@Override
	protected void onInit(WidgetContext context) {
		// Every tab widget is initialised, not just the selected one.
		for (RiskTabWidget tabWidget : tabWidgets.values()) {
			tabWidget.onInit(context);
		}
	}
	
	@Override
	public void widgetContextWillSave() {
		for (RiskTabWidget tabWidget : tabWidgets.values()) {
			// All tabs write into the same context object.
			tabWidget.saveContext(getContext());
		}
	}
	
	@Subscribe
	public void onRiskShowAccountEvent(RiskShowAccountEvent event) {
		// Selecting the Account tab first runs its show callbacks. Then the account and
		// stress-test picture id are posted on the same bus for tab widgets to pick up.
		tabPane.getSelectionModel().select(tabs.get(TabId.ACCOUNT));
		eventBus.post(new RiskAccountSelectedEvent(event.getAccount(), event.getStressTestRiskPictureId()));
	}
	
	@Subscribe
	public void onRiskShowExposureEvent(RiskShowExposureEvent event) {
		tabPane.getSelectionModel().select(tabs.get(TabId.EXPOSURE));
	}
	
	@Override
	public void destroy() {
		super.destroy();
		eventBus.unregister(this);
		// Each tab widget is destroyed too, which unregisters it from the bus.
		for (RiskTabWidget riskTabWidget : tabWidgets.values()) {
			riskTabWidget.destroy();
		}
	}
	
	@Override
	public Node getAdditionalTitleNode() {
		return additionalTitleNode;
	}
	
	@Override
	public boolean hasSearch() {
		return false;
	}
	
	@Override
	public boolean isF4Supported() {
		return false;
	}
	
	@Override
	public boolean canClose() {
		return false;
	}
	
	@Override
	public boolean canSplit() {
		return false;
	}
	
	@Override
	public boolean canChange() {
		return false;
	}
	
	@Override
	public boolean configureContextMenu(ContextMenu menu) {
		return false;
	}
	
	/**
	 * Static so it can run in the constructor before the other fields are set. The box clears
	 * itself on each change and holds at most the property's current node.
	 */
	private static Node createAdditionalTitleNode(ObservableValue<Node> tabTitle) {
		final HBox additionalTitleNode = new HBox();
		tabTitle.addListener(new ChangeListener<Node>() {
			@Override
			public void changed(ObservableValue<? extends Node> observableValue, Node oldValue, Node newValue) {
				additionalTitleNode.getChildren().clear();
				if (newValue != null) {
					additionalTitleNode.getChildren().add(newValue);
				}
			}
		});
		additionalTitleNode.setAlignment(Pos.CENTER_LEFT);
		return additionalTitleNode;
	}

}
