/*
 * Writes a JKS store named ca.jks, holding one certificate, into the working directory. It then
 * checks that ClientSideX509TrustManager accepts that certificate and rejects a different one.
 */
package top.weldenix.ssl;

import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.After;
import org.junit.Test;

public class TrustManagerTest {
    private final File caFile = new File("ca.jks");

    private static X509Certificate cert(String name) throws Exception {
        // Certificates are read from /ssl/<name>.pem on the classpath.
        try (InputStream is = TrustManagerTest.class.getResourceAsStream("/ssl/" + name + ".pem")) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(is);
        }
    }

    @After
    public void removeStore() {
        caFile.delete();
    }

    @Test
    public void trustsOnlyCertificatesListedInCaJks() throws Exception {
        X509Certificate trusted = cert("trusted");
        KeyStore store = KeyStore.getInstance("JKS");
        // Loading from null initializes an empty store before the entry is added.
        store.load(null, null);
        store.setCertificateEntry("ca", trusted);
        try (OutputStream os = new FileOutputStream(caFile)) {
            store.store(os, "changeit".toCharArray());
        }

        // The manager is created only after the store file has been written.
        ClientSideX509TrustManager manager = new ClientSideX509TrustManager();
        manager.checkServerTrusted(new X509Certificate[]{trusted}, "RSA");
        X509Certificate[] other = {cert("other")};
        assertThrows(CertificateException.class, () -> manager.checkServerTrusted(other, "RSA"));
    }
}
