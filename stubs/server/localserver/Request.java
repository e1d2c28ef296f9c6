/*
 * One request to the local server (see LocalServer): the original host, the rest of the path, the
 * query, headers, body, form fields and multipart parts, and the reply.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Wraps one HttpExchange. The first raw path segment becomes the host, and the rest, URL-decoded,
 * becomes the path. The query is parsed into a map in which a repeated key keeps its last value,
 * and the whole body is read when the request is built. param looks in the query first, then in
 * the multipart parts or in the url-encoded body. Multipart parts are split on the first call and
 * cached. reply sends no body for empty data, and replyGzip also sets Content-Encoding.
 */
public final class Request {
    /** A part of a multipart body. */
    public static final class Part {
        public final String fileName;
        public final String contentType;
        public final byte[] data;

        Part(String fileName, String contentType, byte[] data) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    public final String method;
    /** The original host: the first path segment. */
    public final String host;
    /** The original path, from its first "/". */
    public final String path;
    public final Map<String, String> query;
    public final byte[] body;
    private final HttpExchange mExchange;
    private Map<String, Part> mParts;

    Request(HttpExchange exchange) throws IOException {
        mExchange = exchange;
        method = exchange.getRequestMethod();
        final String full = exchange.getRequestURI().getRawPath();
        final int slash = full.indexOf('/', 1);
        host = slash < 0 ? full.substring(1) : full.substring(1, slash);
        path = slash < 0 ? "/" : decode(full.substring(slash));
        query = parse(exchange.getRequestURI().getRawQuery());
        body = readAll(exchange.getRequestBody());
    }

    public String header(String name) {
        return mExchange.getRequestHeaders().getFirst(name);
    }

    /** A field of the query, the url-encoded form body or the multipart body, in that order. */
    public String param(String name) {
        if (query.containsKey(name)) {
            return query.get(name);
        }
        final String type = header("Content-Type");
        if (type != null && type.startsWith("multipart/")) {
            final Part part = parts().get(name);
            return part == null ? null : part.text();
        }
        return parse(new String(body, StandardCharsets.UTF_8)).get(name);
    }

    /** The parts of a multipart body, by name. */
    public Map<String, Part> parts() {
        if (mParts == null) {
            mParts = new LinkedHashMap<>();
            final String type = header("Content-Type");
            final int at = type == null ? -1 : type.indexOf("boundary=");
            if (at >= 0) {
                String boundary = type.substring(at + 9).split(";")[0].trim();
                if (boundary.startsWith("\"")) {
                    boundary = boundary.substring(1, boundary.length() - 1);
                }
                splitParts(("--" + boundary).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return mParts;
    }

    private void splitParts(byte[] delimiter) {
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            final int headersStart = start + delimiter.length + 2;
            final int next = indexOf(body, delimiter, headersStart);
            if (next < 0) {
                return;
            }
            final byte[] crlf2 = {'\r', '\n', '\r', '\n'};
            final int headersEnd = indexOf(body, crlf2, headersStart);
            if (headersEnd < 0 || headersEnd > next) {
                return;
            }
            final String headers = new String(body, headersStart, headersEnd - headersStart,
                    StandardCharsets.UTF_8);
            final String name = attribute(headers, "name");
            String contentType = null;
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-type:")) {
                    contentType = line.substring(13).trim();
                }
            }
            if (name != null) {
                mParts.put(name, new Part(attribute(headers, "filename"), contentType,
                        Arrays.copyOfRange(body, headersEnd + 4, next - 2)));
            }
            start = next;
        }
    }

    private static String attribute(String headers, String key) {
        final String marker = " " + key + "=\"";
        final int at = headers.indexOf(marker);
        if (at < 0) {
            return null;
        }
        return headers.substring(at + marker.length(), headers.indexOf('"', at + marker.length()));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    public void reply(int status, String contentType, byte[] data) throws IOException {
        mExchange.getResponseHeaders().set("Content-Type", contentType);
        mExchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = mExchange.getResponseBody()) {
                out.write(data);
            }
        }
    }

    public void replyJson(String json) throws IOException {
        reply(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** A JSON reply, gzip-encoded, as the notice and ad readers want it. */
    public void replyGzip(String json) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(json.getBytes(StandardCharsets.UTF_8));
        }
        mExchange.getResponseHeaders().set("Content-Encoding", "gzip");
        reply(200, "application/json; charset=utf-8", bytes.toByteArray());
    }

    static Map<String, String> parse(String form) {
        final Map<String, String> fields = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return fields;
        }
        for (String pair : form.split("&")) {
            final int eq = pair.indexOf('=');
            fields.put(decode(eq < 0 ? pair : pair.substring(0, eq)),
                    eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return fields;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IOException | IllegalArgumentException e) {
            return text;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
