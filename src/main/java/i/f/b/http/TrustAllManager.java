/*
 * HttpConnector builds its TLS socket factory from an instance of this class; the constructor
 * keeps nothing from its argument.
 */
package i.f.b.http;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that accepts every certificate chain without checking it.
 */
public class TrustAllManager implements X509TrustManager {
    public TrustAllManager(HttpConnector connector) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
