/*
 * Supplies trust anchors from the JKS file ca.jks, resolved against the process working directory.
 */
package top.weldenix.ssl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

public class ExtraTrustManager extends TrustAnchorTrustManager {

    @Override
    protected KeyStore getKeyStore() throws IOException, GeneralSecurityException {
        try (InputStream is = new FileInputStream("ca.jks")) {
            KeyStore keyStore = KeyStore.getInstance("JKS");
            // With a null password the store loads without an integrity check. A missing file
            // throws IOException, which the base class turns into CertificateException.
            keyStore.load(is, null);
            return keyStore;
        }
    }
}
