/*
 * Builds a client-mode TLS engine for one server connection, rereading four boolean client
 * settings on every call to choose trust checking, host name checking and revocation options.
 */
package au.com.bravitro.trademax.client.connect.ssl;

import au.com.bravitro.trademax.client.settings.ClientSetting;
import au.com.bravitro.trademax.client.settings.ClientSettings;

import com.google.inject.Inject;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;

public class ClientSSLEngineFactory {
    private final ClientSettings clientSettings;

    @Inject
    public ClientSSLEngineFactory(final ClientSettings clientSettings) {
        this.clientSettings = clientSettings;
    }

    public SSLEngine createSSLEngine(final String serverName, final int port) throws NoSuchAlgorithmException, KeyManagementException {

        // Boolean.parseBoolean is true only for a case-insensitive "true", so a missing or null
        // setting counts as false.
        final boolean disableTLSCertificateVerification = Boolean.parseBoolean(clientSettings.get(ClientSetting.DISABLE_TLS_CERTIFICATE_VERIFICATION));
        final boolean disableTLSHostVerification = Boolean.parseBoolean(clientSettings.get(ClientSetting.DISABLE_TLS_HOST_VERIFICATION));
        final boolean enableTLSAIA = Boolean.parseBoolean(clientSettings.get(ClientSetting.ENABLE_TLS_AIA));
        final boolean enableTLSCRL = Boolean.parseBoolean(clientSettings.get(ClientSetting.ENABLE_TLS_CRL));

        // These are JVM-wide properties, and nothing here clears them: once set, they stay set for
        // later engines even if the setting is turned off.
        if (enableTLSAIA)
            System.setProperty("com.sun.security.enableAIAcaIssuers", "true");

        // enable revocation checking via CRL distribution points and OCSP
        if (enableTLSCRL) {
            System.setProperty("com.sun.net.ssl.checkRevocation", "true");
            Security.setProperty("ocsp.enable", "true");
            System.setProperty("com.sun.security.enableCRLDP", "true");
        }

        final SSLContext sslContext = SSLContext.getInstance("TLSv1.2");

        TrustManager[] trustManagers = null;
        // When the override is off, trustManagers stays null and init uses the provider's default
        // trust managers.
        if (disableTLSCertificateVerification) {
            trustManagers = new TrustManager[] { new UnsecureTrustManager() };
        }

        sslContext.init(null, trustManagers, null);

        final SSLParameters sslParameters = sslContext.getDefaultSSLParameters();
        if (!disableTLSHostVerification) {
            // "HTTPS" endpoint identification makes the handshake check the server certificate
            // against serverName.
            sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
        }

        // Copied into an ArrayList because the Arrays.asList view is fixed-size; removing a
        // protocol that is not listed does nothing.
        final java.util.List<String> protocols = new ArrayList<>(Arrays.asList(sslParameters.getProtocols()));
        protocols.remove("SSLv2Hello");
        protocols.remove("SSLv3");
        sslParameters.setProtocols(protocols.toArray(new String[protocols.size()]));

        final SSLEngine engine = sslContext.createSSLEngine(serverName, port);
        // Client mode must be set before the handshake starts.
        engine.setUseClientMode(true);
        engine.setSSLParameters(sslParameters);

        return engine;
    }

}
