package au.com.bravitro.trademax.client;

import au.com.bravitro.trademax.client.support.DesktopIntegration;

import com.google.inject.Inject;

/**
 * Opens the online help, whose address the server gives at login, in the system browser.
 */
public class OnlineHelp {

    private final AppContext appContext;
    private final DesktopIntegration desktopIntegration;

    @Inject
    public OnlineHelp(AppContext appContext, DesktopIntegration desktopIntegration) {
        this.appContext = appContext;
        this.desktopIntegration = desktopIntegration;
    }

    public void showHelp() {
        desktopIntegration.browse(appContext.getHelpBaseUrl());
    }
}
