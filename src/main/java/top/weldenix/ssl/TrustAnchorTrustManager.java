/*
 * Base server-certificate check that builds a TrustManagerFactory from the key store a subclass
 * supplies. A chain is accepted if any X509 manager the factory produces accepts it. The factory
 * is rebuilt on each checkServerTrusted call, so getKeyStore runs once per check.
 */
package top.weldenix.ssl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public abstract class TrustAnchorTrustManager implements X509TrustManager {

    /**
     * The simple class name prefixes exception messages, showing which anchor set failed.
     */
    private final String TAG = getClass().getSimpleName();

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        TrustManagerFactory factory = getFactory();
        // Non-X509 managers are skipped. The first acceptance returns, and individual rejections
        // are dropped.
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                try {
                    ((X509TrustManager) tm).checkServerTrusted(chain, authType);
                    return;

                } catch (CertificateException ignored) {
                }
            }
        }
        // Reached when no manager accepted the chain, including when the factory yields no X509
        // manager.
        throw new CertificateException(TAG + ": Failed to validate server certificate chain.");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    protected abstract KeyStore getKeyStore() throws IOException, GeneralSecurityException;

    private TrustManagerFactory getFactory() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store here means the provider's default trust anchors.
            factory.init(getKeyStore());
            return factory;

        } catch (GeneralSecurityException | IOException e) {
            // Load errors are rethrown as CertificateException, keeping the cause, so callers see
            // one exception type.
            throw new CertificateException(TAG + ": Failed to load trust anchor.", e);
        }
    }
}
