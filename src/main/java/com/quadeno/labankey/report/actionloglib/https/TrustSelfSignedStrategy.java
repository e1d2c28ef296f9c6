package com.quadeno.labankey.report.actionloglib.https;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A trust strategy for self-signed certificates. Verification of these, as of all other certificates, is done by
 * the trust manager configured in the SSL context.
 */
public class TrustSelfSignedStrategy implements TrustStrategy {

    @Override
    public boolean isTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
        // Returning false never skips verification: every chain, self-signed or not, still goes to
        // the configured trust manager.
        return false;
    }
}
