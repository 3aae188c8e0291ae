/*
 * Reports whether telemetry is on and supplies the OpenTelemetry Tracer.
 */
package au.com.bravitro.trademax.client.telemetry;

import io.opentelemetry.api.trace.Tracer;

public interface Telemetry {
    boolean isEnabled();
    Tracer getTracer();
}
