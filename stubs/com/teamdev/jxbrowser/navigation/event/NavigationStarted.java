// Stand-in for JxBrowser's navigation-started event: the WebView's page load began.
package com.teamdev.jxbrowser.navigation.event;

public final class NavigationStarted {
}
