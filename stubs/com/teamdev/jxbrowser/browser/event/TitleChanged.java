// Stand-in for JxBrowser's title-changed event: the page title that the WebView reports.
// Only the members this project calls.
package com.teamdev.jxbrowser.browser.event;

public final class TitleChanged {
    private final String title;

    public TitleChanged(String title) {
        this.title = title;
    }

    public String title() {
        return title;
    }
}
