/*
 * Local replacement for the notice server (notice-api.example, and notice.example, the host of the
 * URL NoticeEventConfig names): keeps notices and answers NoticeService's GET of .../note-events
 * with all of them, gzip-encoded as {"error":0,"notices":[...]}. Each notice is the JSON object
 * NoticeService reads: {id, title:{title_en,title_vi}, content:{content_en,content_vi}, icon,
 * expire_time, updated_time[, created_time]}. A test adds one with add(json); a run POSTs one to
 * the same path. A notice with the id of a kept one replaces it. Other paths (the notice icons)
 * are the files under servers/notice-api.example/.
 */
package localserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NoticeHost implements LocalServer.Host {
    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*(\\d+)");

    private final Map<Long, String> mNotices = new LinkedHashMap<>();
    private final FilesHost mFiles;

    NoticeHost(File folder) {
        mFiles = new FilesHost(folder);
    }

    /** Keeps a notice (a JSON object with a numeric id); false when it has none. */
    public synchronized boolean add(String notice) {
        final Matcher id = ID.matcher(notice);
        if (!id.find()) {
            return false;
        }
        mNotices.put(Long.parseLong(id.group(1)), notice.trim());
        return true;
    }

    private synchronized String answer() {
        return "{\"error\":0,\"notices\":[" + String.join(",", mNotices.values()) + "]}";
    }

    @Override
    public void handle(Request request) throws IOException {
        if (!request.path.endsWith("/note-events")) {
            mFiles.handle(request);
        } else if ("POST".equals(request.method)) {
            final boolean kept = add(new String(request.body, StandardCharsets.UTF_8));
            request.reply(kept ? 200 : 400, "application/json", ("{\"error\":" + (kept ? 0 : 1) + "}")
                    .getBytes(StandardCharsets.UTF_8));
        } else {
            request.replyGzip(answer());
        }
    }
}
