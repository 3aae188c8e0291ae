package au.com.bravitro.trademax.client.connect.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts every server certificate. Used only when the user turns certificate verification off
 * (ClientSetting.DISABLE_TLS_CERTIFICATE_VERIFICATION), for example for a server with a self-signed
 * certificate.
 */
public class UnsecureTrustManager implements X509TrustManager {

    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
