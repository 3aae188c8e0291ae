// Stand-in for JxBrowser's Browser: a plain replacement over one JavaFX WebView.
// Only the members this project calls.
package com.teamdev.jxbrowser.browser;

import com.teamdev.jxbrowser.browser.event.TitleChanged;
import com.teamdev.jxbrowser.navigation.Navigation;

import java.util.function.Consumer;

import javafx.scene.web.WebView;

public final class Browser {
    private final WebView webView = new WebView();
    private final Navigation navigation = new Navigation(webView.getEngine());
    private final Consumer<Browser> onClose;
    private boolean closed;

    /** Made by Engine.newBrowser, which is told when the browser closes. */
    public Browser(Consumer<Browser> onClose) {
        this.onClose = onClose;
    }

    /** Only TitleChanged is a browser event; the observer is called on the JavaFX thread. */
    public <E> void on(Class<E> eventType, Consumer<E> observer) {
        if (eventType != TitleChanged.class) {
            throw new IllegalArgumentException("Not a browser event: " + eventType.getName());
        }
        webView.getEngine().titleProperty().addListener(
                (observable, oldTitle, title) -> observer.accept(eventType.cast(new TitleChanged(title))));
    }

    public Navigation navigation() {
        return navigation;
    }

    public DevTools devTools() {
        return new DevTools();
    }

    /** The view that shows this browser's pages; BrowserView places it. */
    public WebView webView() {
        return webView;
    }

    /** Stops loading and empties the page; a closed browser loads nothing more. */
    public void close() {
        if (!closed) {
            closed = true;
            navigation.close();
            onClose.accept(this);
        }
    }
}
