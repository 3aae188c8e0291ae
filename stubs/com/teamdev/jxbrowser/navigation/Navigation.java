// Stand-in for JxBrowser's Navigation: loading and history of one browser, handed on to the
// JavaFX WebEngine behind it. Only the members this project calls.
package com.teamdev.jxbrowser.navigation;

import com.teamdev.jxbrowser.navigation.event.NavigationFinished;
import com.teamdev.jxbrowser.navigation.event.NavigationStarted;

import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebHistory;

public final class Navigation {
    private final WebEngine webEngine;
    private boolean closed;

    public Navigation(WebEngine webEngine) {
        this.webEngine = webEngine;
    }

    /** NavigationStarted or NavigationFinished; the observer is called on the JavaFX thread. */
    public <E> void on(Class<E> eventType, Consumer<E> observer) {
        if (eventType == NavigationStarted.class) {
            webEngine.getLoadWorker().stateProperty().addListener((observable, oldState, state) -> {
                if (state == Worker.State.RUNNING) {
                    observer.accept(eventType.cast(new NavigationStarted()));
                }
            });
        } else if (eventType == NavigationFinished.class) {
            webEngine.getLoadWorker().stateProperty().addListener((observable, oldState, state) -> {
                if (state == Worker.State.SUCCEEDED || state == Worker.State.FAILED || state == Worker.State.CANCELLED) {
                    observer.accept(eventType.cast(new NavigationFinished()));
                }
            });
        } else {
            throw new IllegalArgumentException("Not a navigation event: " + eventType.getName());
        }
    }

    /** May be called from any thread; the load starts on the JavaFX thread. */
    public void loadUrl(String url) {
        onFxThread(() -> {
            if (!closed) {
                // A plain file path (as the ChartIQ page is handed over) becomes a file: URL for WebView.
                webEngine.load(url.startsWith("/") ? new java.io.File(url).toURI().toString() : url);
            }
        });
    }

    public boolean canGoBack() {
        return webEngine.getHistory().getCurrentIndex() > 0;
    }

    public boolean canGoForward() {
        WebHistory history = webEngine.getHistory();
        return history.getCurrentIndex() < history.getEntries().size() - 1;
    }

    public void goBack() {
        onFxThread(() -> webEngine.getHistory().go(-1));
    }

    public void goForward() {
        onFxThread(() -> webEngine.getHistory().go(1));
    }

    /** Called when the browser closes: stops any load and empties the page. */
    public void close() {
        closed = true;
        onFxThread(() -> webEngine.load(null));
    }

    private static void onFxThread(Runnable action) {
        if (Platform.isFxApplicationThread()) {
            action.run();
        } else {
            Platform.runLater(action);
        }
    }
}
