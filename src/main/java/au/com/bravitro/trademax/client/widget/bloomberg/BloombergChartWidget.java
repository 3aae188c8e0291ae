/*
 * Shows a fixed markets web page in an embedded browser view that the constructor hands to the
 * widget base. The page is loaded only in onInit, so nothing is fetched until the widget is
 * initialised, and the widget offers no search.
 */
package au.com.bravitro.trademax.client.widget.bloomberg;

import au.com.bravitro.trademax.client.widget.AbstractWidget;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;

import com.google.inject.Inject;

import javafx.scene.web.WebView;
import javafx.scene.web.WebViewBuilder;

public class BloombergChartWidget extends AbstractWidget {

    private final WebView webView;

    @Inject
    public BloombergChartWidget() {
        super(WidgetType.WIDGET_BLOOMBERG_CHARTS);

        webView = WebViewBuilder.create().build();
        initWidget(webView);
    }

    @Override
    protected void onInit(WidgetContext context) {
        webView.getEngine().load("http://www.bloomberg.com/markets/");
    }

    @Override
    public boolean hasSearch() {
        return false;
    }
}
