/*
 * Hosts the ChartIQ page in a JxBrowser view, stacked with a "Compare" instrument search overlay.
 * The constructor builds the browser and a TCChartIQWebInterface bridge, then loads the page.
 * After that, instrument changes, linked selection events and theme changes are pushed to the
 * chart through the bridge. The chart layout and the "Linked" menu choice are restored from the
 * WidgetContext in onInit and written back in widgetContextWillSave. The widget listens on the
 * event bus only between viewDidShow and viewDidHide. morningStarInstrument records whether the
 * current instrument came from an MSInstrumentSelectedEvent or from the standard instrument path.
 */
package au.com.bravitro.trademax.client.widget.browser.chartiq;

import au.com.bravitro.trademax.client.CurrentTheme;
import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.events.InstrumentSelectedEvent;
import au.com.bravitro.trademax.client.events.MSInstrumentSelectedEvent;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.MSInstrument;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentPriceDataSubscriptionManager;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.service.ChartIQContext;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.service.CompanyContext;
import au.com.bravitro.trademax.client.widget.AbstractWidgetWithInstrumentSearch;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;
import au.com.bravitro.trademax.client.widget.common.AdHocInstrumentSearchWidget;

import com.dionglobal.trademax.chartiq.ChartIQResponder;
import com.dionglobal.trademax.chartiq.beans.ChartIQPriceInfoBean;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.view.javafx.BrowserView;

import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

public class ChartIQWidget extends AbstractWidgetWithInstrumentSearch {

	/**
	 * Key under which the chart layout string is kept in the context's user data.
	 */
	private static final String CHARTIQ_WIDGET_LAYOUT = "CHARTIQ_WIDGET_LAYOUT";
	/**
	 * Flag stored in the context while the Linked radio is selected.
	 */
	private static final String LINKED_TO_INSTRUMENT_SELECTION = "CHARTIQ_WIDGET_LINKED";
	private final EventBus eventBus;

	private final TCChartIQWebInterface webInterface;
	/**
	 * When selected, instrument selection events from the same window change this chart's
	 * instrument.
	 */
	private final RadioMenuItem linkedToInstrumentSelectionRadio = new RadioMenuItem("Linked");
	private final AdHocInstrumentSearchWidget instrumentSearchWidget;
	private final Browser browser;
	private boolean morningStarInstrument;

	private final BooleanProperty darkMode;

	/**
	 * Kept in a field so destroy can remove this same listener instance.
	 */
	private final ChangeListener<Boolean> darkModeListener;

	@Inject
	public ChartIQWidget(Provider<CompanyContext> companyContextProvider, Provider<ClientContext> clientContextProvider,
			   InstrumentSubscriptionManager instrumentSubscriptionManager, EventBus eventBus,
			   InstrumentPriceDataSubscriptionManager instrumentPriceDataSubscriptionManager,
			   Provider<ChartIQContext> chartIQContextProvider, ChartIQUrlCreator chartIQUrlCreator, CurrentTheme currentTheme,
			   Engine engine) {
		super(WidgetType.WIDGET_CHART_IQ, clientContextProvider, instrumentSubscriptionManager);

		this.eventBus = eventBus;

		// The subtitle is rebound to the MS instrument name on MS selection and restored in
		// onInstrumentChanged.
		getSubTitleProperty().bind((ObservableValue) selectedInstrumentDescriptionProperty());

		instrumentSearchWidget = new AdHocInstrumentSearchWidget();
		instrumentSearchWidget.setLabel("Compare");
		instrumentSearchWidget.setSearches(getContextSearches());

		browser = engine.newBrowser();

		// Dev tools open whenever the "livewire" system property is set, whatever its value.
		boolean enableDev = System.getProperty("livewire") != null;

		if(enableDev) {
			browser.devTools().show();
		}

		BrowserView browserView = BrowserView.newInstance(browser);


		Node keyEventRetarget = new Region();

		// The region sits behind the browser view and serves as the target for re-dispatched key events.
		StackPane node = new StackPane();
		// A StackPane paints later children on top, so the region lies behind the browser view and
		// the search widget lies above it.
		node.getChildren().addAll(keyEventRetarget, browserView, instrumentSearchWidget);
		initWidget(node);

		// Control and function key events are re-dispatched from the browser view to the region behind it.
		browserView.addEventFilter(KeyEvent.ANY, new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent keyEvent) {

				// The copy is fired at the region, so it bubbles through the StackPane and its
				// ancestors. Consuming the original in this filter keeps it from the browser view.
				if (keyEventShouldBubble(keyEvent)) {

					// Create a new independent event.
					Event eventCopy = keyEvent.copyFor(keyEventRetarget, keyEventRetarget);

					// Proceed with the new event.
					keyEventRetarget.fireEvent(eventCopy);

					// Sink the old event.
					keyEvent.consume();
				}
			}
		});

		// Built before the page is loaded and before any listener below can call it.
		webInterface = new TCChartIQWebInterface(this, browser, chartIQContextProvider,
				companyContextProvider, clientContextProvider, instrumentPriceDataSubscriptionManager);

		browser.navigation().loadUrl(chartIQUrlCreator.getChartIQUrl());

		darkMode = currentTheme.darkModeProperty();

		darkModeListener = new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observableValue, Boolean aBoolean, Boolean newValue) {
				// Each theme change is forwarded to the chart as it happens.
				webInterface.sendDarkModeLightModeChanged(newValue);
			}
		};

		darkMode.addListener(darkModeListener);

	}

	private boolean keyEventShouldBubble(KeyEvent keyEvent) {

		// For example, Ctrl+C or F5 is re-dispatched, while a plain letter stays with the browser.
		if(keyEvent.isControlDown() || keyEvent.getCode().isFunctionKey()) {
			return true;
		}

		return false;
	}

	@Override
	protected void onInit(WidgetContext context) {
		super.onInit(context);

		String layout = context.getUserData(CHARTIQ_WIDGET_LAYOUT);

		if (layout == null) {

			// With no saved layout, only dark mode is seeded, e.g. a dark theme gives
			// {"chartLayout":{"darkMode": true}}.
			String darkModeSettingLayout = "{\"chartLayout\":{\"darkMode\": %b}}";
			layout = String.format(darkModeSettingLayout, darkMode.getValue());
		}

		webInterface.setInitialChartLayout(layout);

		this.linkedToInstrumentSelectionRadio.setSelected(context.getFlags().contains(LINKED_TO_INSTRUMENT_SELECTION));
	}

	@Override
	public void viewDidShow() {

		// Selection events raised while the view is hidden are missed, so the view is refreshed
		// each time it is shown.
		eventBus.register(this);

		refresh();
	}

	@Override
	public void viewDidHide() {

		eventBus.unregister(this);
	}

	@Override
	public void widgetContextWillSave() {

		// The layout is read from the page at save time, and onInit restores it later.
		String layout = webInterface.getCurrentLayout();

		getContext().setUserData(CHARTIQ_WIDGET_LAYOUT, layout);

		if (this.linkedToInstrumentSelectionRadio.selectedProperty().get()) {
			getContext().setFlag(LINKED_TO_INSTRUMENT_SELECTION);
		} else {
			getContext().removeFlag(LINKED_TO_INSTRUMENT_SELECTION);
		}
	}

	@Subscribe
	public void onInstrumentSelectedEvent(InstrumentSelectedEvent event) {

		// The event is acted on only when Linked is selected, the event came from this window and
		// it carries an instrument code.
		if (this.linkedToInstrumentSelectionRadio.selectedProperty().get() &&
				isSameTradeMaxWindow(event.getSourceWindow()) && event.getInstrumentCode() != null) {

			this.morningStarInstrument = false;
			getContext().setInstrumentId(event.getInstrumentCode().getInstrumentId());
		}
	}

	@Subscribe
	public void onMSInstrumentSelectedEvent(MSInstrumentSelectedEvent event) {

		if (this.linkedToInstrumentSelectionRadio.selectedProperty().get() &&
				isSameTradeMaxWindow(event.getSourceWindow()) && event.getInstrument() != null) {

			// Set before the context changes, so callers asking isMorningStarInstrument see the MS
			// state.
			this.morningStarInstrument = true;
			getContext().setMSInstrument(event.getInstrument());
			getSubTitleProperty().bind((ObservableValue) event.getInstrument().nameProperty());

			// The MS instrument id is sent as it is, without the ".ASX" suffix used for standard
			// instruments.
			webInterface.sendInstrumentCodeIdChanged(event.getInstrument().getInstrumentId());
		}
	}

	public String getInstrumentCodeId() {

		// For example, security code "BHP" gives "BHP.ASX". Without a security code, the result is
		// null.
		return getContext().securityCodeProperty().get() != null ? getContext().securityCodeProperty().get() + ".ASX" : null;
	}

	@Override
	protected void onInstrumentChanged(Instrument instrument) {

		// Any change on this path returns the widget to a standard instrument and the standard
		// subtitle.
		this.morningStarInstrument = false;
		getSubTitleProperty().bind((ObservableValue) selectedInstrumentDescriptionProperty());

		if (instrument == null) {

			// With no instrument, only the title is reset; the chart is sent nothing.
			setTitle(getWidgetType().getWidgetTitle());
		} else {

			String instrumentCodeId = instrument.getSecurityCode() + ".ASX";
			webInterface.sendInstrumentCodeIdChanged(instrumentCodeId);
		}
	}

	@Override
	public boolean configureContextMenu(ContextMenu contextMenu) {

		contextMenu.getItems().add(linkedToInstrumentSelectionRadio);
		return true;
	}

	public void startInstrumentInput(ChartIQResponder<String> responder) {

		instrumentSearchWidget.startSearch(new AdHocInstrumentSearchWidget.SearchCallback() {
			@Override
			public void call(InstrumentSearchResultProxy searchResult) {

				// The responder is always answered exactly once: "CBA" gives "CBA.ASX", and a null
				// result or null security code gives null.
				if (searchResult != null) {

					String securityCode = searchResult.getSecurityCode();

					if (securityCode != null) {
						responder.sendResponse(securityCode + ".ASX");
						return;
					}
				}
				responder.sendResponse(null);
			}
		});
	}

	@Override
	public void destroy() {

		super.destroy();

		// The bridge is torn down while its browser is still open, and the browser is closed
		// afterwards.
		webInterface.destroy();

		browser.close();

		darkMode.removeListener(darkModeListener);

		try {

			// Guava's EventBus throws when unregistering an object that is not registered, and any
			// exception here is ignored.
			eventBus.unregister(this);

		} catch (Exception e) {

			// The widget may already have been unregistered when its view was hidden.
		}
	}

	public boolean isMorningStarInstrument() {
		return morningStarInstrument;
	}

	/**
	 * Expects an MS instrument in the context. The bean is returned only when that instrument's id
	 * equals the requested id, otherwise null, e.g. a request for an id other than the current one
	 * returns null.
	 */
	public ChartIQPriceInfoBean getMSPriceInfo(String instrumentCodeId) {
		ChartIQPriceInfoBean priceInfo = null;

		MSInstrument instrument = getContext().msInstrumentProperty().getValue();

		if (instrument.getInstrumentId().equals(instrumentCodeId)) {

			priceInfo = new ChartIQPriceInfoBean();
			priceInfo.setInstrumentCodeId(instrumentCodeId);
			priceInfo.setChange(instrument.netChangeProperty().getValue());
			priceInfo.setPercentageChange(instrument.percentageChangeProperty().getValue());
			priceInfo.setLast(instrument.lastProperty().getValue());
			priceInfo.setHigh(instrument.highProperty().getValue());
			priceInfo.setLow(instrument.lowProperty().getValue());
		}
		return priceInfo;
	}
}
