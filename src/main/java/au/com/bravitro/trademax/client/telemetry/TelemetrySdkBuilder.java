/*
 * Assembles a configured OpenTelemetry SDK for the client from values given through chained
 * setters or copied from an AppContext. Each setter trims and stores its value. Then build turns
 * the endpoint into a traces URL and adds an OTLP HTTP exporter only when that URL exists. It also
 * gathers the service, user, session and operating system values into one resource. The returned
 * SDK carries that tracer provider and W3C trace-context propagation, and build reads the fields
 * only when it is called, so all setters should come first.
 */
package au.com.bravitro.trademax.client.telemetry;

import au.com.bravitro.trademax.client.AppContext;

import com.sun.management.OperatingSystemMXBean;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.context.propagation.ContextPropagators;
import io.opentelemetry.exporter.otlp.http.trace.OtlpHttpSpanExporter;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.resources.Resource;
import io.opentelemetry.sdk.resources.ResourceBuilder;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.SdkTracerProviderBuilder;
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor;
import io.opentelemetry.semconv.resource.attributes.ResourceAttributes;

import java.lang.management.ManagementFactory;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

public class TelemetrySdkBuilder {

    /**
     * Path appended after the endpoint; generateTracesEndpoint adds a slash before it when the
     * endpoint does not end with one.
     */
    private static final String TRACES_PREFIX = "v1/traces";

    private static final AttributeKey<String> RESOURCE_USERNAME = AttributeKey.stringKey("principal.username");
    private static final AttributeKey<String> RESOURCE_USERID = AttributeKey.stringKey("principal.userid");
    private static final AttributeKey<String> RESOURCE_SESSIONID = AttributeKey.stringKey("session.id");
    private static final AttributeKey<String> RESOURCE_ENVIRONMENT = AttributeKey.stringKey("session.environment");

    private static final AttributeKey<String> RESOURCE_OS_NAME = AttributeKey.stringKey("os.name");
    private static final AttributeKey<String> RESOURCE_OS_ARCH = AttributeKey.stringKey("os.arch");
    private static final AttributeKey<String> RESOURCE_OS_VERSION = AttributeKey.stringKey("os.version");

    /**
     * Collector address as given, possibly without scheme or path; null or empty here means build
     * adds no exporter.
     */
    private String endpoint;
    private String clientName;
    private String clientVersion;

    private String sessionId;
    private String userId;
    private String userName;
    private String environment;

    /**
     * Copies only non-null values, because each setter calls trim or toString on its argument and
     * would throw NullPointerException on null. Fields left unset stay null and are skipped when
     * the resource is built. The user id is taken from the getId result of the context's user id
     * object.
     */
    public static TelemetrySdkBuilder fromAppContext(AppContext appContext) {
        TelemetrySdkBuilder instance = new TelemetrySdkBuilder();

        if (appContext.getSessionId() != null) {
            instance.setSessionId(appContext.getSessionId());
        }
        if (appContext.getEnvironment() != null) {
            instance.setEnvironment(appContext.getEnvironment());
        }
        if (appContext.getUserName() != null) {
            instance.setUserName(appContext.getUserName());
        }
        if (appContext.getUserId() != null) {
            instance.setUserId(appContext.getUserId().getId());
        }

        return instance;
    }

    /**
     * Stores the number as text because every resource key here is a string key; for example 42
     * becomes "42".
     */
    public TelemetrySdkBuilder setUserId(Integer id) {
        this.userId = id.toString();
        return this;
    }

    public TelemetrySdkBuilder setSessionId(String sessionId) {
        this.sessionId = sessionId.trim();
        return this;
    }

    public TelemetrySdkBuilder setUserName(String userName) {
        this.userName = userName.trim();
        return this;
    }

    public TelemetrySdkBuilder setEnvironment(String environment) {
        this.environment = environment.trim();
        return this;
    }

    public TelemetrySdkBuilder setEndpoint(String endpoint) {
        this.endpoint = endpoint.trim();
        return this;
    }

    public TelemetrySdkBuilder setClientName(String clientName) {
        this.clientName = clientName.trim();
        return this;
    }

    public TelemetrySdkBuilder setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion.trim();
        return this;
    }

    @Nullable
    private String generateTracesEndpoint() {
        if (this.endpoint == null || this.endpoint.isEmpty()) {
            return null;
        }
        StringBuilder tracesEndpoint = new StringBuilder();

        if (!this.endpoint.startsWith("http")) {
            tracesEndpoint.append("https://");
        }

        tracesEndpoint.append(this.endpoint);

        if (!this.endpoint.endsWith("/")) {
            tracesEndpoint.append("/");
        }

        tracesEndpoint.append(TRACES_PREFIX);
        return tracesEndpoint.toString();
    }

    /**
     * Skips null and empty values, so unset builder fields and blank operating system properties
     * add no attribute rather than an empty one.
     */
    private void putResource(ResourceBuilder builder, AttributeKey<String> key, String value) {
        if (value != null && !value.isEmpty()) {
            builder.put(key, value);
        }
    }

    public OpenTelemetrySdk build() {

        final SdkTracerProviderBuilder sdkTracerProviderBuilder = SdkTracerProvider.builder();
        final String endpoint = this.generateTracesEndpoint();

        // Without an endpoint no span processor is added, so the tracer provider still creates
        // spans but exports none of them.
        if (endpoint != null && !endpoint.isEmpty()) {
            // Each export request to the collector is given a two-second timeout.
            final OtlpHttpSpanExporter exporter = OtlpHttpSpanExporter.builder()
                    .setTimeout(2, TimeUnit.SECONDS)
                    .setEndpoint(endpoint)
                    .build();

            // SimpleSpanProcessor hands each span to the exporter as soon as it ends, one at a
            // time, instead of batching them.
            sdkTracerProviderBuilder.addSpanProcessor(SimpleSpanProcessor.create(exporter));
        }

        final ResourceBuilder resourceBuilder = Resource.builder();
        // Operating system name, version and architecture come from the running JVM and are read
        // again on every build.
        final OperatingSystemMXBean operatingSystemMXBean =
                (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

        {
            putResource(resourceBuilder, ResourceAttributes.SERVICE_NAME, clientName);
            putResource(resourceBuilder, ResourceAttributes.SERVICE_VERSION, clientVersion);

            putResource(resourceBuilder, RESOURCE_USERNAME, userName);
            putResource(resourceBuilder, RESOURCE_USERID, userId);
            putResource(resourceBuilder, RESOURCE_ENVIRONMENT, environment);
            putResource(resourceBuilder, RESOURCE_SESSIONID, sessionId);

            putResource(resourceBuilder, RESOURCE_OS_NAME, operatingSystemMXBean.getName());
            putResource(resourceBuilder, RESOURCE_OS_VERSION, operatingSystemMXBean.getVersion());
            putResource(resourceBuilder, RESOURCE_OS_ARCH, operatingSystemMXBean.getArch());
        }

        // Merging places these attributes over the SDK's default resource, so a set clientName
        // replaces the default service name while the other default attributes remain.
        final Resource resource = Resource.getDefault().merge(resourceBuilder.build());
        sdkTracerProviderBuilder.setResource(resource);

        // The tracer provider and resource are built here from the current field values, so setter
        // calls after build do not change the returned SDK; W3C trace-context propagators carry
        // span context in traceparent headers.
        return OpenTelemetrySdk.builder()
                .setTracerProvider(sdkTracerProviderBuilder.build())
                .setPropagators(ContextPropagators.create(W3CTraceContextPropagator.getInstance()))
                .build();
    }
}
