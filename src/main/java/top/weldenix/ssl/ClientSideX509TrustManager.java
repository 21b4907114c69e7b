/*
 * Client-side check of server certificate chains. A chain is accepted if either the platform's
 * default trust anchors or the extra keystore validates it.
 */
package top.weldenix.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class ClientSideX509TrustManager implements X509TrustManager {
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // A failure here is swallowed so the chain falls through to the extra anchors; only the
        // second failure reaches the caller.
        try {
            // New managers are built on each call, so every check reloads its anchors.
            new SystemTrustManager().checkServerTrusted(chain, authType);
            return;
        } catch (CertificateException ignored) {
        }
        try {
            new ExtraTrustManager().checkServerTrusted(chain, authType);

        } catch (CertificateException e) {
            throw new CertificateException("Failed to validate server certificate chain.");
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
