package com.quadeno.labankey.report.actionloglib;

import com.quadeno.inputmethod.labankey.Servers;
import com.quadeno.labankey.report.actionloglib.https.TrustStrategy;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Blocking HTTP calls for the log, ad, notice and feedback requests. Every URL goes through
 * Servers.map. The response is returned as it came, still gzip-encoded if the server compressed
 * it, so callers can check the encoding and read the body themselves.
 */
public class RESTUtility {

    private static final String UTF_8 = "UTF-8";

    /**
     * @param trustStrategy decides on server certificates before the platform check; null keeps
     *                      the platform check alone
     * @param timeout connection and read timeout in milliseconds; 0 waits without limit
     * @throws IOException on a network failure or when the reply status is not 2xx
     */
    public static HttpResponse get(String url, TrustStrategy trustStrategy, int timeout)
            throws IOException {
        return execute(new HttpGet(Servers.map(url)), trustStrategy, timeout);
    }

    /**
     * Posts the pairs as a form in the HTTP default charset (ISO-8859-1).
     *
     * @throws IOException on a network failure or when the reply status is not 2xx, so callers
     *                     keep what they meant to send
     */
    public static HttpResponse post(String url, List<NameValuePair> params,
            TrustStrategy trustStrategy, int timeout) throws IOException {
        final HttpPost post = new HttpPost(Servers.map(url));
        post.setEntity(new UrlEncodedFormEntity(params));
        return execute(post, trustStrategy, timeout);
    }

    /**
     * Same as post, with the form encoded in UTF-8 for Vietnamese text.
     */
    public static HttpResponse postWithCharsetUTF8(String url, List<NameValuePair> params,
            TrustStrategy trustStrategy, int timeout) throws IOException {
        final HttpPost post = new HttpPost(Servers.map(url));
        post.setEntity(new UrlEncodedFormEntity(params, UTF_8));
        return execute(post, trustStrategy, timeout);
    }

    private static HttpResponse execute(HttpUriRequest request, TrustStrategy trustStrategy,
            int timeout) throws IOException {
        final HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        HttpConnectionParams.setSoTimeout(params, timeout);
        // DefaultHttpClient leaves the body encoded: callers look for gzip and unzip it.
        final DefaultHttpClient client = new DefaultHttpClient(params);
        if (trustStrategy != null) {
            client.getConnectionManager().getSchemeRegistry().register(
                    new Scheme("https", new SSLSocketFactory(createSslContext(trustStrategy).getSocketFactory()), 443));
        }
        request.addHeader("Accept-Encoding", "gzip");
        final HttpResponse response = client.execute(request);
        final int status = response.getStatusLine().getStatusCode();
        if (status < 200 || status >= 300) {
            client.getConnectionManager().shutdown();
            throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
        }
        return response;
    }

    /**
     * A chain the strategy trusts is accepted as it is; any other chain goes to the platform
     * trust manager.
     */
    private static SSLContext createSslContext(final TrustStrategy trustStrategy) throws IOException {
        try {
            final TrustManagerFactory factory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            X509TrustManager platform = null;
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    platform = (X509TrustManager) manager;
                    break;
                }
            }
            final X509TrustManager defaultTrustManager = platform;
            final SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] { new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType)
                        throws CertificateException {
                    defaultTrustManager.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType)
                        throws CertificateException {
                    if (!trustStrategy.isTrusted(chain, authType)) {
                        defaultTrustManager.checkServerTrusted(chain, authType);
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return defaultTrustManager.getAcceptedIssuers();
                }
            } }, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
