/*
 * Local replacement for the usage-log server (logs.example): accepts what LBKeyLogPusher and
 * StatLogPusher POST to /log/key, a form with one field, data, holding their JSON, and keeps each
 * data value in the order it came, for a test or run to read with posts(). A post without data is
 * refused (400) and not kept.
 */
package localserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class LogsHost implements LocalServer.Host {
    private final List<String> mPosts = new ArrayList<>();

    /** The data of every accepted post, oldest first. */
    public synchronized List<String> posts() {
        return new ArrayList<>(mPosts);
    }

    @Override
    public void handle(Request request) throws IOException {
        final String data = "POST".equals(request.method) && "/log/key".equals(request.path)
                ? request.param("data") : null;
        if (data == null) {
            request.reply(400, "text/plain", new byte[0]);
            return;
        }
        synchronized (this) {
            mPosts.add(data);
        }
        request.replyJson("{\"error\":0}");
    }
}
