// Stand-in for JxBrowser's Engine (a licensed Chromium engine that no registry serves): a plain
// replacement that hands on to JavaFX's WebView. Only the members this project calls. It has a
// public constructor, so Guice builds the one engine the client injects.
package com.teamdev.jxbrowser.engine;

import com.google.inject.Singleton;
import com.teamdev.jxbrowser.browser.Browser;

import java.util.ArrayList;
import java.util.List;

@Singleton
public class Engine {
    private final List<Browser> browsers = new ArrayList<>();
    private boolean closed;

    /** Call on the JavaFX application thread: the browser's WebView is made here. */
    public synchronized Browser newBrowser() {
        if (closed) {
            throw new IllegalStateException("The engine is closed");
        }
        Browser browser = new Browser(browsers::remove);
        browsers.add(browser);
        return browser;
    }

    /** Closes every browser this engine made and still open. */
    public synchronized void close() {
        closed = true;
        for (Browser browser : new ArrayList<>(browsers)) {
            browser.close();
        }
    }
}
