package com.quadeno.inputmethod.labankey;

/**
 * The one place where request helpers turn the code's server URLs into the URL they really open.
 * When the system property {@code labankey.servers} holds a base URL (such as
 * http://127.0.0.1:8080), every request goes there instead, with the original host kept as the
 * first path segment; otherwise the URL is used as it is.
 */
public final class Servers {
    public static final String PROPERTY = "labankey.servers";

    private Servers() {
    }

    public static String map(String url) {
        final String base = System.getProperty(PROPERTY);
        if (base == null || base.isEmpty() || url == null) {
            return url;
        }
        final int scheme = url.indexOf("://");
        if (scheme < 0) {
            return url;
        }
        final String rest = url.substring(scheme + 3);
        return (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + "/" + rest;
    }
}
