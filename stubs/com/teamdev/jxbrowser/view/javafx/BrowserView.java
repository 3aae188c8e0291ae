// Stand-in for JxBrowser's JavaFX BrowserView: a pane that shows the browser's WebView.
// Only the members this project calls.
package com.teamdev.jxbrowser.view.javafx;

import com.teamdev.jxbrowser.browser.Browser;

import javafx.scene.layout.StackPane;

public final class BrowserView extends StackPane {

    private BrowserView(Browser browser) {
        super(browser.webView());
    }

    public static BrowserView newInstance(Browser browser) {
        return new BrowserView(browser);
    }
}
