/*
 * Shows a Value Analyzer page for the widget's current security code in an embedded web view,
 * reloading it on init and whenever the instrument changes. showRecognia formats the code into the
 * lookup url and hands the web view and its pane to the shared RecogniaEngine, which logs in first
 * when needed. The engine's callbacks drive the progress indicator and subtitle, and after a page
 * loads cleanPage hides parts of it and restyles its text.
 */
package au.com.bravitro.trademax.client.widget.recognia;

import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.widget.AbstractWidgetWithInstrumentSearch;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;

import com.google.inject.Inject;
import com.google.inject.Provider;

import javafx.beans.binding.StringExpression;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.scene.web.WebViewBuilder;

public class RecogniaValueLookupWidget extends AbstractWidgetWithInstrumentSearch {
	
	private final WebView webView;
	
	/**
	 * The %s is replaced by the security code in showRecognia, inserted as given with no URL
	 * encoding.
	 */
	public static final String url = "https://example.recognia.com/ausnz/serve.shtml?page=va_lookup&instrument_type=S&ref=va_lookup&symbol=%s&exchange=ASX&submit_instrument=Search";
	
	/**
	 * Holds the web view; during a login the engine also adds its info box to this pane, on top of
	 * the view.
	 */
	private final StackPane view = new StackPane();
	private final StringProperty displayText = new SimpleStringProperty("");
	
	@Inject
	public RecogniaValueLookupWidget(Provider<ClientContext> clientContextProvider, InstrumentSubscriptionManager instrumentSubscriptionManager) {
		super(WidgetType.WIDGET_RECOGNIA_VALUE_LOOKUP, clientContextProvider, instrumentSubscriptionManager);
		
		webView = WebViewBuilder.create().build();
		
		// For a code XYZ the subtitle reads "Value Analyzer for XYZ" after a load, following
		// displayText as it changes.
		StringExpression subTitle = StringExpression.stringExpression(new SimpleStringProperty("Value Analyzer ")).concat(displayText);
		
		getSubTitleProperty().bind(subTitle);

		view.getChildren().add(webView);
		initWidget(view);
	}
	
	@Override
	protected void onInit(WidgetContext context) {
		super.onInit(context);
		
		showRecognia();
	}

	@Override
	protected void onInstrumentChanged(Instrument instrument) {
		showRecognia();
	}

	public void showRecognia() {

		// With no security code selected there is nothing to look up, so nothing loads.
		final String securityCode = getContext().securityCodeProperty().get();

		if (securityCode == null)
			return;

		// The engine calls onLoading only when already logged in, so during a first login only
		// onLoaded fires.
		RecogniaEngine.getInstance().load(webView, view, String.format(url, securityCode),
				new RecogniaEngine.OnLoadCallback() {
					@Override
					public void onLoaded() {
						hideProgress();
						displayText.set("for " + securityCode);
						// Runs only after the page has loaded, since the scripts act on its
						// elements.
						cleanPage(webView.getEngine());
					}
				}, new RecogniaEngine.OnLoadingCallback() {
					@Override
					public void onLoading() {
						showProgress();
						displayText.set(" (Loading...)");
					}
				});
	}

	/**
	 * The scripts call the page's own $ function, so they work only on pages that define it.
	 */
	private void cleanPage(WebEngine engine) {
		engine.executeScript("$('#RecogniaContent>form:nth-child(8)').hide()");
		engine.executeScript("$('#RecogniaContent > table:nth-child(5)').hide()");
		engine.executeScript("$('#RecogniaContent > p').hide()");
		engine.executeScript("$('#instrument_title').hide()");
		engine.executeScript("$('body > div.footer').hide()");
		engine.executeScript("$('body > div.page-content > div > div.sub-nav').hide()");
		engine.executeScript("$('body > div.nav').hide()");
		engine.executeScript("$('body > div.container2').hide()");
		engine.executeScript("$('body > div.page-content').css('background-color', '#fff')");
		engine.executeScript("$('p,td,th').css('font-family', 'Arial')");
		engine.executeScript("$('p,td,th').css('font-size', '14px')");
		engine.executeScript("$('#RecogniaContent > br').hide()");
	}
}
