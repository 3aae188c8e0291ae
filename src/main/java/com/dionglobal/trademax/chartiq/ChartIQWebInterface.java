package com.dionglobal.trademax.chartiq;

import com.dionglobal.trademax.chartiq.beans.ChartIQInitializationParameters;
import com.dionglobal.trademax.chartiq.beans.ChartIQLayoutBean;
import com.dionglobal.trademax.chartiq.beans.ChartIQPriceDataBean;
import com.dionglobal.trademax.chartiq.beans.ChartIQPriceInfoBean;
import com.dionglobal.trademax.chartiq.beans.OhlcRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.teamdev.jxbrowser.browser.Browser;

import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;

import netscape.javascript.JSObject;

/**
 * The bridge between the ChartIQ page and the client. Once a page has loaded, the page finds
 * {@code window.chartIQHost} and sends its requests through
 * {@code chartIQHost.request(type, json, callbackId)}; the subclass answers each through a
 * {@link ChartIQResponder}, whose answer reaches the page as
 * {@code chartIQReceive(callbackId, json)}. The client tells the page of changes by calling
 * {@code chartIQApp} functions.
 */
public abstract class ChartIQWebInterface {

	private final WebEngine engine;
	private final Gson gson = new GsonBuilder()
			.registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) -> new Date(json.getAsLong()))
			.create();
	/** Held here: the page keeps only a weak reference to it. */
	private final Host host = new Host();

	protected ChartIQWebInterface(Browser browser) {
		this.engine = browser.webView().getEngine();
		engine.getLoadWorker().stateProperty().addListener((observable, oldState, state) -> {
			if (state == Worker.State.SUCCEEDED) {
				((JSObject) engine.executeScript("window")).setMember("chartIQHost", host);
				engine.executeScript("if (window.chartIQHostReady) { chartIQHostReady(); }");
			}
		});
	}

	public abstract void onInitializationParametersRequest(ChartIQResponder<ChartIQInitializationParameters> responder);

	public abstract void onOhlcRequest(OhlcRequest ohlcRequest, ChartIQResponder<List<ChartIQPriceDataBean>> responder);

	public abstract void onInstrumentCodeIdInputRequest(ChartIQResponder<String> responder);

	public abstract void onPriceInfoRequest(String instrumentCodeId, ChartIQResponder<ChartIQPriceInfoBean> responder);

	public abstract void onGetLayoutsRequest(ChartIQResponder<List<ChartIQLayoutBean>> responder);

	public abstract void onAddLayoutRequest(ChartIQLayoutBean layout, ChartIQResponder<ChartIQLayoutBean> responder);

	public abstract void onUpdateLayoutRequest(ChartIQLayoutBean layout, ChartIQResponder<ChartIQLayoutBean> responder);

	public abstract void onRemoveLayoutRequest(int layoutId, ChartIQResponder<Boolean> responder);

	public void sendDarkModeLightModeChanged(boolean darkMode) {
		callPage("if (window.chartIQApp) { chartIQApp.setDarkMode(" + darkMode + "); }");
	}

	public void sendInstrumentCodeIdChanged(String instrumentCodeId) {
		callPage("if (window.chartIQApp) { chartIQApp.setInstrumentCodeId(" + gson.toJson(instrumentCodeId) + "); }");
	}

	/**
	 * The page's current layout as JSON, or null while no page is shown. Call on the JavaFX
	 * thread.
	 */
	public String getCurrentLayout() {
		Object layout = engine.executeScript("window.chartIQApp ? chartIQApp.getLayout() : null");
		return layout instanceof String ? (String) layout : null;
	}

	private void callPage(String script) {
		if (Platform.isFxApplicationThread()) {
			engine.executeScript(script);
		} else {
			Platform.runLater(() -> engine.executeScript(script));
		}
	}

	private <T> ChartIQResponder<T> responder(int callbackId) {
		return response -> callPage("chartIQReceive(" + callbackId + ", " + gson.toJson(gson.toJson(response)) + ")");
	}

	/**
	 * What the page calls. Public, so the page can reach it.
	 */
	public class Host {

		public void request(String type, String json, int callbackId) {
			switch (type) {
				case "initializationParameters":
					onInitializationParametersRequest(responder(callbackId));
					break;
				case "ohlc":
					onOhlcRequest(gson.fromJson(json, OhlcRequest.class), responder(callbackId));
					break;
				case "instrumentCodeIdInput":
					onInstrumentCodeIdInputRequest(responder(callbackId));
					break;
				case "priceInfo":
					onPriceInfoRequest(gson.fromJson(json, String.class), responder(callbackId));
					break;
				case "getLayouts":
					onGetLayoutsRequest(responder(callbackId));
					break;
				case "addLayout":
					onAddLayoutRequest(gson.fromJson(json, ChartIQLayoutBean.class), responder(callbackId));
					break;
				case "updateLayout":
					onUpdateLayoutRequest(gson.fromJson(json, ChartIQLayoutBean.class), responder(callbackId));
					break;
				case "removeLayout":
					onRemoveLayoutRequest(gson.fromJson(json, Integer.class), responder(callbackId));
					break;
				default:
					throw new IllegalArgumentException("Unknown ChartIQ request: " + type);
			}
		}
	}
}
