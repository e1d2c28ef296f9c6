/*
 * Local replacement for the app's servers: one small HTTP server, in-process on 127.0.0.1, that
 * answers what the app's request helpers send once com.quadeno.inputmethod.labankey.Servers.map
 * points them here (system property labankey.servers). The first path segment is the original
 * host; each host is a class of this package that says at its top what it replaces. A host with no
 * class of its own is served as files from the repository's servers/<host>/ folder.
 */
package localserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public final class LocalServer {
    /** What answers one host's requests. */
    public interface Host {
        void handle(Request request) throws IOException;
    }

    private static final String PROPERTY = "labankey.servers";

    private final HttpServer mServer;
    private final Map<String, Host> mHosts = new HashMap<>();
    private final File mRoot;

    private LocalServer(int port, File root) throws IOException {
        mRoot = root;
        add("files.example", new FilesHost(new File(root, "files.example")));
        add("notice-api.example", new NoticeHost(new File(root, "notice-api.example")));
        add("notice.example", mHosts.get("notice-api.example"));
        add("logs.example", new LogsHost());
        add("app.example", new FeedbackHost());
        add("ads.example", new AdsHost(new File(root, "ads.example")));
        add("www.googleapis.com", new DriveHost());
        add("api.themestore.example", new ThemeStoreHost());
        add("api.example", new StickerHost());
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", exchange -> {
            final Request request = new Request(exchange);
            try {
                final Host host = mHosts.get(request.host);
                if (host != null) {
                    host.handle(request);
                } else {
                    new FilesHost(new File(mRoot, request.host)).handle(request);
                }
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
                request.reply(500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
            } finally {
                exchange.close();
            }
        });
        mServer.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        mServer.start();
        System.setProperty(PROPERTY, url());
    }

    /** Starts the server on a free port and points the app's requests at it. */
    public static LocalServer start() throws IOException {
        return start(0);
    }

    public static LocalServer start(int port) throws IOException {
        return new LocalServer(port, new File("servers"));
    }

    private void add(String name, Host host) {
        mHosts.put(name, host);
    }

    /** The host that answers for {@code name}, as its own class, for a test or run to give it data. */
    @SuppressWarnings("unchecked")
    public <T extends Host> T host(String name) {
        return (T) mHosts.get(name);
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        System.clearProperty(PROPERTY);
        mServer.stop(0);
    }

    /** The MD5 of the text's UTF-8 bytes in lower-case hex, as the hosts check the app's hashes. */
    static String md5(String text) {
        try {
            final StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the server alone until killed: {@code java localserver.LocalServer [port]}. */
    public static void main(String[] args) throws IOException {
        final LocalServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Serving on " + server.url());
    }
}
