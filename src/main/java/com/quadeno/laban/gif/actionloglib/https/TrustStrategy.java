/*
 * Decides whether a server certificate chain for an auth type is accepted; a rejection may be
 * signalled by throwing CertificateException.
 */
package com.quadeno.laban.gif.actionloglib.https;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public interface TrustStrategy {
    boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException;
}
