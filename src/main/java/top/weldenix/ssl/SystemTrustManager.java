/*
 * Returning null makes TrustManagerFactory.init fall back to the platform's default trust store.
 */
package top.weldenix.ssl;

import java.security.KeyStore;

public class SystemTrustManager extends TrustAnchorTrustManager {

    @Override
    protected KeyStore getKeyStore() {
        return null;
    }
}
