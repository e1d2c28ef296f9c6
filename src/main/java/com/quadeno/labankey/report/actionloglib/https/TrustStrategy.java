package com.quadeno.labankey.report.actionloglib.https;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A strategy to establish trust with a certificate that has some unusual properties.
 */
public interface TrustStrategy {

    /**
     * Determines whether the certificate chain can be trusted without consulting the trust manager configured in the
     * actual SSL context. This method can be used to override the standard JSSE certificate verification process.
     *
     * @param chain
     *            the peer certificate chain
     * @param authType
     *            the authentication type based on the client certificate
     * @return <code>true</code> if the certificate can be trusted without verification by the trust manager,
     *         <code>false</code> otherwise.
     * @throws java.security.cert.CertificateException
     *             thrown if the certificate is not trusted or invalid.
     */
    boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException;
}
