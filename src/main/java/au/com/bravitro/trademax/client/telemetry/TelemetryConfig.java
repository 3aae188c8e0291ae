/*
 * Holds the telemetry settings taken from a login response. fromLoginResponse treats every missing
 * field as off, so a response without telemetry settings yields both flags false and a null
 * endpoint.
 */
package au.com.bravitro.trademax.client.telemetry;

import com.dionglobal.trademax.client.protocol.TCLoginResponse;
import com.dionglobal.trademax.client.protocol.TCTelemetryConfiguration;

public class TelemetryConfig {
    private boolean enabled = false;
    public String endpoint;
    private boolean tracesEnabled = false;

    public static TelemetryConfig fromLoginResponse(TCLoginResponse loginResponse) {
        TelemetryConfig instance = new TelemetryConfig();

        if (!loginResponse.hasTelemetryConfig()) {
            return instance;
        }

        TCTelemetryConfiguration telemetryConfig = loginResponse.getTelemetryConfig();

        // Checking has before get makes an absent field read as false.
        instance.setEnabled(telemetryConfig.hasEnabled() && telemetryConfig.getEnabled());
        instance.setTracesEnabled(telemetryConfig.hasTracesEnabled() && telemetryConfig.getTracesEnabled());

        // The endpoint is copied only when the enabled field is present, even if its value is
        // false. When enabled is absent, the endpoint stays null even if the response carries one.
        if (telemetryConfig.hasEnabled()) {
            instance.setEndpoint(telemetryConfig.getEndpoint());
        }

        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public boolean isTracesEnabled() {
        return tracesEnabled;
    }

    public void setTracesEnabled(boolean tracesEnabled) {
        this.tracesEnabled = tracesEnabled;
    }
}
