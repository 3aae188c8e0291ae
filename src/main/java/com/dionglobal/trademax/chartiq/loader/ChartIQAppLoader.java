package com.dionglobal.trademax.chartiq.loader;

import com.google.common.io.Resources;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Loads the ChartIQ application page that the chart widgets show, from the classpath.
 */
public class ChartIQAppLoader {

	private static final String APP_RESOURCE = "chartiq.html";

	public String getAppHTML() throws IOException {
		URL app = ChartIQAppLoader.class.getResource(APP_RESOURCE);
		if (app == null) {
			throw new IOException("Missing resource " + APP_RESOURCE);
		}
		return Resources.toString(app, StandardCharsets.UTF_8);
	}
}
