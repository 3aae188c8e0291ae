/*
 * Opens links for the views by passing the URL to the injected DesktopIntegration's browse method,
 * with no checks of its own.
 */
package au.com.bravitro.trademax.client.support;

import com.google.inject.Inject;

/**
 * Platform services for the views: opening links.
 */
public class PlatformSupport {

    private final DesktopIntegration desktopIntegration;

    @Inject
    public PlatformSupport(DesktopIntegration desktopIntegration) {
        this.desktopIntegration = desktopIntegration;
    }

    public void openUrl(String url) {
        desktopIntegration.browse(url);
    }
}
