// Stand-in for JxBrowser's developer tools: JavaFX's WebView has none, so show() only says so in
// the log. Only the members this project calls.
package com.teamdev.jxbrowser.browser;

import java.util.logging.Logger;

public final class DevTools {
    private static final Logger logger = Logger.getLogger(DevTools.class.getName());

    DevTools() {
    }

    public void show() {
        logger.info("Developer tools are not available in the WebView browser stand-in");
    }
}
