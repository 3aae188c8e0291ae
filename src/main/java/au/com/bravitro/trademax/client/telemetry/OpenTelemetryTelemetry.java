/*
 * A singleton Telemetry backed by the OpenTelemetry SDK. It registers itself on the event bus at
 * construction and builds the SDK only when a login succeeds and the configuration in AppContext
 * enables both telemetry and traces. Before that, isEnabled is false and getTracer returns null.
 */
package au.com.bravitro.trademax.client.telemetry;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.events.LoginSuccessfulEvent;

import com.dionglobal.trademax.common.version.Version;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.sdk.OpenTelemetrySdk;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OpenTelemetryTelemetry implements Telemetry {

    /**
     * The scope name and TELEMETRY_CLIENT_VERSION identify the tracer. The SDK itself is given
     * TELEMETRY_CLIENT_NAME and the version from Version.getVersion().
     */
    private static final String INSTRUMENT_SCOPE_NAME = "tca.client";
    private static final String TELEMETRY_CLIENT_VERSION = "1.0";
    private static final String TELEMETRY_CLIENT_NAME = "tca.client";

    private final AppContext appContext;
    private OpenTelemetrySdk sdk = null;
    private boolean enabled = false;

    @Inject
    public OpenTelemetryTelemetry(AppContext appContext, EventBus eventBus) {
        this.appContext = appContext;
        eventBus.register(this);
    }

    /**
     * Both flags must be true. Otherwise it returns early and leaves sdk and enabled as an earlier
     * login left them. Each qualifying login builds a new SDK in place of the old one.
     */
    @Subscribe
    public void onLoginSuccessful(LoginSuccessfulEvent loginSuccessfulEvent) {
        TelemetryConfig telemetryConfig = appContext.getTelemetryConfig();

        if (!telemetryConfig.isEnabled()) {
            return;
        }

        if (!telemetryConfig.isTracesEnabled()) {
            return;
        }

        sdk = TelemetrySdkBuilder.fromAppContext(appContext)
                .setClientName(TELEMETRY_CLIENT_NAME)
                .setClientVersion(Version.getVersion())
                .setEndpoint(telemetryConfig.getEndpoint())
                .build();

        enabled = true;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns null until a qualifying login has built the SDK.
     */
    @Override
    public Tracer getTracer() {
        if (sdk == null) {
            return null;
        }
        return sdk.getTracer(INSTRUMENT_SCOPE_NAME, TELEMETRY_CLIENT_VERSION);
    }
}
