/*
 * Local replacement for the feedback endpoint (app.example/feedback, R.string.api_url_send_feedback):
 * checks the hash SendUserFeedbackAsync sends, h = md5(md5(key + content) + ts) with the app's key
 * (R.string.user_fb_sk), and keeps the feedback's fields for a test or run to read with
 * feedback(). A post with a wrong or missing hash is refused (403) and not kept.
 */
package localserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FeedbackHost implements LocalServer.Host {
    /** The key the app hashes with (R.string.user_fb_sk). */
    private static final String KEY = "lbk-fb-key";
    private static final String[] FIELDS = {"platform", "device_model", "version", "package",
            "android_version", "name", "mobile", "content", "ts", "log", "device"};

    private final List<Map<String, String>> mFeedback = new ArrayList<>();

    /** Every feedback kept, oldest first, as its fields by name. */
    public synchronized List<Map<String, String>> feedback() {
        return new ArrayList<>(mFeedback);
    }

    @Override
    public void handle(Request request) throws IOException {
        if (!"POST".equals(request.method) || !"/feedback".equals(request.path)) {
            request.reply(404, "text/plain", new byte[0]);
            return;
        }
        final String content = request.param("content");
        final String ts = request.param("ts");
        final String hash = request.param("h");
        if (content == null || ts == null || hash == null
                || !hash.equalsIgnoreCase(LocalServer.md5(LocalServer.md5(KEY + content) + ts))) {
            request.reply(403, "application/json", "{\"error\":1}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        final Map<String, String> feedback = new LinkedHashMap<>();
        for (String field : FIELDS) {
            feedback.put(field, request.param(field));
        }
        synchronized (this) {
            mFeedback.add(feedback);
        }
        request.replyJson("{\"error\":0}");
    }
}
