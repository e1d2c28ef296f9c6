package com.quadeno.inputmethod.labankeycloud;

import com.quadeno.inputmethod.labankey.Servers;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Blocking HTTP calls of the cloud, store and sticker APIs. Every request goes through
 * Servers.map; the response is returned whatever its status, for the caller to check.
 */
public class RESTUtility {
    private static final String UTF_8 = "UTF-8";

    /**
     * Adds what a request needs to be accepted, such as credentials.
     */
    public abstract static class RequestSignaturer {
        public abstract void sign(HttpRequest request);

        /**
         * Sends the OAuth token as a bearer token.
         */
        public static class SimpleAuthenedSignaturer extends RequestSignaturer {
            private final String mToken;

            public SimpleAuthenedSignaturer(String token) {
                mToken = token;
            }

            @Override
            public void sign(HttpRequest request) {
                request.addHeader("Authorization", "Bearer " + mToken);
            }
        }

        /**
         * A bearer token, a JSON body and a gzip-compressed answer.
         */
        public static class SimpleAuthenedJsonSignaturer extends SimpleAuthenedSignaturer {
            public SimpleAuthenedJsonSignaturer(String token) {
                super(token);
            }

            @Override
            public void sign(HttpRequest request) {
                super.sign(request);
                request.addHeader("Content-Type", "application/json; charset=UTF-8");
                request.addHeader("Accept-Encoding", "gzip");
            }
        }
    }

    public static HttpResponse get(String url, RequestSignaturer signer, int timeout) throws IOException {
        return send(new HttpGet(url), signer, timeout);
    }

    public static HttpResponse delete(String url, RequestSignaturer signer, int timeout) throws IOException {
        return send(new HttpDelete(url), signer, timeout);
    }

    /**
     * Posts a JSON document.
     */
    public static HttpResponse post(String url, String json, RequestSignaturer signer, int timeout) throws IOException {
        final HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(json, UTF_8));
        return send(post, signer, timeout);
    }

    /**
     * Posts a form, UTF-8 encoded.
     */
    public static HttpResponse post(String url, List<NameValuePair> params, RequestSignaturer signer, int timeout)
            throws IOException {
        final HttpPost post = new HttpPost(url);
        post.setEntity(new UrlEncodedFormEntity(params, UTF_8));
        return send(post, signer, timeout);
    }

    private static HttpResponse send(HttpRequestBase request, RequestSignaturer signer, int timeout) throws IOException {
        if (signer != null) {
            signer.sign(request);
        }
        return execute(request, timeout);
    }

    /**
     * Runs a request built by the caller.
     *
     * @param timeout connection and read timeout in milliseconds; 0 waits without limit
     */
    public static HttpResponse execute(HttpRequestBase request, int timeout) throws IOException {
        request.setURI(URI.create(Servers.map(request.getURI().toString())));
        final HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        HttpConnectionParams.setSoTimeout(params, timeout);
        return new DefaultHttpClient(params).execute(request);
    }

    /**
     * The body as text, unzipped when the server sent it gzip-encoded; null without a body.
     */
    public static String decompressGZIP(HttpResponse response) throws IOException {
        final HttpEntity entity = response.getEntity();
        if (entity == null) {
            return null;
        }
        final byte[] body = EntityUtils.toByteArray(entity);
        final Header encoding = entity.getContentEncoding() != null ? entity.getContentEncoding()
                : response.getFirstHeader("Content-Encoding");
        if (encoding == null || !encoding.getValue().toLowerCase().contains("gzip")) {
            return new String(body, UTF_8);
        }
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toString(UTF_8);
        }
    }

    /**
     * Turns an unexpected answer into an exception that carries its status.
     */
    public static void throwException(HttpResponse response) throws IOException {
        throw new HttpResponseException(response.getStatusLine().getStatusCode(),
                response.getStatusLine().getReasonPhrase());
    }
}
