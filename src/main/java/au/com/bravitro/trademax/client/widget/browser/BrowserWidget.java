/*
 * Browser widget of type WIDGET_BROWSER that reuses the JXBrowserWidget page and controls and
 * treats the widget's search text as an address.
 */
package au.com.bravitro.trademax.client.widget.browser;

import au.com.bravitro.trademax.client.settings.ClientSettings;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;

import com.google.inject.Inject;
import com.teamdev.jxbrowser.engine.Engine;

/**
 * This widget displays a browser component.
 */
public class BrowserWidget extends JXBrowserWidget {
    @Inject
    public BrowserWidget(Engine engine, ClientSettings clientSettings) {
        super(WidgetType.WIDGET_BROWSER, engine, clientSettings);
    }

    @Override
    public void updateContextWithSearch(WidgetContext context, String searchText) {
        context.setUrl(searchText);
    }

    @Override
    public boolean isF4Supported() {
        return false;
    }
}
