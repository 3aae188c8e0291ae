// Stand-in for JxBrowser's navigation-finished event: the WebView's page load ended (loaded,
// failed or cancelled).
package com.teamdev.jxbrowser.navigation.event;

public final class NavigationFinished {
}
