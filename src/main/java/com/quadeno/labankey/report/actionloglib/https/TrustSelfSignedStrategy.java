/*
 * Checks a peer certificate chain against the platform's default X509 trust manager and reports it
 * trusted only when that check passes. A rejected chain makes `isTrusted` throw rather than return
 * false. Each call to `isTrusted` builds a fresh trust manager.
 */
package com.quadeno.labankey.report.actionloglib.https;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustSelfSignedStrategy implements TrustStrategy {
    @Override
    public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // `checkServerTrusted` throws `CertificateException` when the chain is rejected, so this
        // method either returns true or throws and never returns false.
        defaultTrustManager().checkServerTrusted(chain, authType);
        return true;
    }

    private static X509TrustManager defaultTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initialising with a null `KeyStore` makes the factory load the platform's default
            // trust store.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            // Any lookup or initialisation failure is rethrown as a `CertificateException`, so
            // callers deal with a single exception type.
            throw new CertificateException(e);
        }
        throw new CertificateException("No X509TrustManager available");
    }
}
