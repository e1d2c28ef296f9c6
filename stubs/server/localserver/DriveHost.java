/*
 * Local replacement for Google Drive's v2 REST API (www.googleapis.com), as far as the app's
 * GoogleDriveAPI uses it: one user's files and folders kept in memory; file list with the q filters
 * the app sends, get (with fields), create folder, delete, download through downloadUrl, multipart
 * upload and update. Every request must carry the bearer token set by setValidToken (the one the
 * sign-in stand-in hands out); any other gets 401.
 */
package localserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Keeps one user's Drive items in an in-memory map keyed by id, with a hidden root folder created
 * first that "root" resolves to. The test helpers (addFolder, addFile, find, content) and the HTTP
 * routes share that map under this object's lock. handle checks the bearer token, and route picks
 * the operation by path and method. Replies go through send, which answers null with 404 and gzips
 * when the client accepts it, or through error. Each change stamps a modifiedDate from a clock
 * that moves strictly forward.
 */
public final class DriveHost implements LocalServer.Host {
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final String FILES = "/drive/v2/files";
    private static final String UPLOAD = "/upload/drive/v2/files";

    private static final class Item {
        String id;
        String title;
        String mimeType;
        final List<String> parents = new ArrayList<>();
        String modifiedDate;
        byte[] content;
    }

    private final Map<String, Item> mItems = new LinkedHashMap<>();
    private final String mRootId;
    private String mValidToken;
    private int mNextId;
    private long mClock;

    DriveHost() {
        mRootId = put(null, "My Drive", FOLDER, null).id;
    }

    /** The only token Drive accepts from now on; null accepts none. */
    public synchronized void setValidToken(String token) {
        mValidToken = token;
    }

    /** Adds a folder ("root" is the user's top folder) and returns its id. */
    public synchronized String addFolder(String parentId, String title) {
        return put(resolve(parentId), title, FOLDER, null).id;
    }

    /** Adds a file and returns its id. */
    public synchronized String addFile(String parentId, String title, byte[] content) {
        return put(resolve(parentId), title, "application/octet-stream", content).id;
    }

    /** The ids of the items of this title in the folder, oldest first. */
    public synchronized List<String> find(String parentId, String title) {
        final List<String> ids = new ArrayList<>();
        for (Item item : mItems.values()) {
            if (item.parents.contains(resolve(parentId)) && item.title.equals(title)) {
                ids.add(item.id);
            }
        }
        return ids;
    }

    /** A file's content, or null when there is no such file. */
    public synchronized byte[] content(String id) {
        final Item item = mItems.get(id);
        return item == null ? null : item.content;
    }

    @Override
    public void handle(Request request) throws IOException {
        final String token;
        synchronized (this) {
            token = mValidToken;
        }
        if (token == null || !("Bearer " + token).equals(request.header("Authorization"))) {
            error(request, 401, "Invalid Credentials");
            return;
        }
        try {
            route(request);
        } catch (JSONException | IllegalArgumentException e) {
            error(request, 400, String.valueOf(e.getMessage()));
        }
    }

    private void route(Request request) throws IOException, JSONException {
        final String path = request.path.endsWith("/") && request.path.length() > 1
                ? request.path.substring(0, request.path.length() - 1) : request.path;
        final String method = request.method;
        if (path.equals(FILES) && method.equals("GET")) {
            list(request);
        } else if (path.equals(FILES) && method.equals("POST")) {
            final JSONObject meta = new JSONObject(new String(request.body, StandardCharsets.UTF_8));
            send(request, insert(meta, null));
        } else if (path.equals(UPLOAD) && method.equals("POST")) {
            // Parts are found here by the form names File-info and File-content, while Drive's
            // multipart upload reads the metadata and media parts of a multipart/related body by
            // their order.
            final Request.Part info = request.parts().get("File-info");
            final Request.Part data = request.parts().get("File-content");
            if (info == null || data == null) {
                throw new IllegalArgumentException("Multipart upload needs metadata and content");
            }
            send(request, insert(new JSONObject(info.text()), data));
        } else if (path.startsWith(UPLOAD + "/") && method.equals("PUT")) {
            final Request.Part info = request.parts().get("File-info");
            send(request, update(path.substring(UPLOAD.length() + 1),
                    info == null ? new JSONObject() : new JSONObject(info.text()),
                    request.parts().get("File-content")));
        } else if (path.startsWith(FILES + "/") && method.equals("GET")) {
            get(request, path.substring(FILES.length() + 1));
        } else if (path.startsWith(FILES + "/") && method.equals("DELETE")) {
            synchronized (this) {
                if (!delete(resolve(path.substring(FILES.length() + 1)))) {
                    error(request, 404, "File not found");
                    return;
                }
            }
            request.reply(204, "text/plain", new byte[0]);
        } else {
            error(request, 404, "Not Found");
        }
    }

    /**
     * Every matching item comes back in one response, with no nextPageToken, and maxResults is not
     * read, unlike Drive, which pages long lists.
     */
    private void list(Request request) throws IOException, JSONException {
        final JSONArray items = new JSONArray();
        synchronized (this) {
            final String q = request.query.get("q");
            for (Item item : mItems.values()) {
                if (!item.id.equals(mRootId) && (q == null || matches(item, q))) {
                    items.put(resource(item));
                }
            }
        }
        final JSONObject list = new JSONObject().put("kind", "drive#fileList").put("items", items);
        send(request, select(list, request.query.get("fields")));
    }

    private void get(Request request, String id) throws IOException, JSONException {
        final Item item;
        final JSONObject resource;
        synchronized (this) {
            item = mItems.get(resolve(id));
            resource = item == null ? null : resource(item);
        }
        if (item == null) {
            error(request, 404, "File not found: " + id);
        } else if ("media".equals(request.query.get("alt"))) {
            if (item.content == null) {
                error(request, 400, "Only files with binary content can be downloaded");
            } else {
                request.reply(200, item.mimeType, item.content);
            }
        } else {
            send(request, select(resource, request.query.get("fields")));
        }
    }

    private synchronized JSONObject insert(JSONObject meta, Request.Part data) throws JSONException {
        final String mimeType = meta.optString("mimeType",
                data != null && data.contentType != null ? data.contentType : "application/octet-stream");
        final Item item = put(null, meta.optString("title", "Untitled"), mimeType,
                data == null ? (FOLDER.equals(mimeType) ? null : new byte[0]) : data.data);
        final JSONArray parents = meta.optJSONArray("parents");
        for (int i = 0; parents != null && i < parents.length(); i++) {
            final String parent = resolve(parents.getJSONObject(i).getString("id"));
            if (!mItems.containsKey(parent)) {
                mItems.remove(item.id);
                return null;
            }
            item.parents.add(parent);
        }
        if (item.parents.isEmpty()) {
            item.parents.add(mRootId);
        }
        return resource(item);
    }

    private synchronized JSONObject update(String id, JSONObject meta, Request.Part data)
            throws JSONException {
        final Item item = mItems.get(resolve(id));
        if (item == null) {
            return null;
        }
        item.title = meta.optString("title", item.title);
        item.mimeType = meta.optString("mimeType", item.mimeType);
        if (data != null) {
            item.content = data.data;
        }
        item.modifiedDate = now();
        return resource(item);
    }

    /** Drive deletes a folder with everything in it. */
    private boolean delete(String id) {
        if (id.equals(mRootId) || mItems.remove(id) == null) {
            return false;
        }
        for (Item child : new ArrayList<>(mItems.values())) {
            if (child.parents.remove(id) && child.parents.isEmpty()) {
                delete(child.id);
            }
        }
        return true;
    }

    private Item put(String parentId, String title, String mimeType, byte[] content) {
        final Item item = new Item();
        item.id = "0Bdrive" + (++mNextId);
        item.title = title;
        item.mimeType = mimeType;
        item.content = content;
        item.modifiedDate = now();
        if (parentId != null) {
            if (!mItems.containsKey(parentId)) {
                throw new IllegalArgumentException("File not found: " + parentId);
            }
            item.parents.add(parentId);
        }
        mItems.put(item.id, item);
        return item;
    }

    private String resolve(String id) {
        return "root".equals(id) ? mRootId : id;
    }

    /** The server clock: every change gets a later modifiedDate than the one before. */
    private String now() {
        mClock = Math.max(System.currentTimeMillis(), mClock + 1);
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(mClock));
    }

    private JSONObject resource(Item item) throws JSONException {
        final JSONArray parents = new JSONArray();
        for (String parent : item.parents) {
            parents.put(new JSONObject().put("kind", "drive#parentReference").put("id", parent)
                    .put("isRoot", parent.equals(mRootId)));
        }
        // labels.trashed is always false here and no trash route exists, so a trashed = true
        // clause matches nothing, while Drive can list trashed files.
        final JSONObject resource = new JSONObject()
                .put("kind", "drive#file")
                .put("id", item.id)
                .put("title", item.title)
                .put("mimeType", item.mimeType)
                .put("parents", parents)
                .put("modifiedDate", item.modifiedDate)
                .put("labels", new JSONObject().put("trashed", false));
        if (item.content != null) {
            resource.put("fileSize", String.valueOf(item.content.length))
                    .put("downloadUrl", "https://www.googleapis.com" + FILES + "/" + item.id + "?alt=media");
        }
        return resource;
    }

    /**
     * The q language, as far as the app uses it: clauses joined by "and", each one of
     * 'id' in parents, title = 'x', title contains 'x' (a prefix of the title or of one of its
     * words, any case), mimeType = 'x', trashed = true|false.
     */
    private boolean matches(Item item, String q) {
        for (String clause : q.trim().split("\\s+and\\s+")) {
            final String c = clause.trim();
            final boolean ok;
            if (c.endsWith(" in parents")) {
                ok = item.parents.contains(resolve(literal(c.substring(0, c.length() - 11))));
            } else if (c.matches("title\\s*=.*")) {
                ok = item.title.equals(literal(c.substring(c.indexOf('=') + 1)));
            } else if (c.startsWith("title contains ")) {
                final String word = literal(c.substring(15)).toLowerCase(Locale.US);
                boolean any = item.title.toLowerCase(Locale.US).startsWith(word);
                for (String part : item.title.toLowerCase(Locale.US).split("\\s+")) {
                    any |= part.startsWith(word);
                }
                ok = any;
            } else if (c.matches("mimeType\\s*=.*")) {
                ok = item.mimeType.equals(literal(c.substring(c.indexOf('=') + 1)));
            } else if (c.matches("trashed\\s*=\\s*(true|false)")) {
                ok = c.endsWith("false");
            } else {
                // Any clause outside these forms, such as one joined with or or using not, gets
                // 400 here, though Drive's query language accepts them.
                throw new IllegalArgumentException("Invalid query: " + c);
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static String literal(String text) {
        final String t = text.trim();
        if (t.length() < 2 || t.charAt(0) != '\'' || t.charAt(t.length() - 1) != '\'') {
            throw new IllegalArgumentException("Invalid query value: " + t);
        }
        return t.substring(1, t.length() - 1).replace("\\'", "'");
    }

    /** Keeps only the fields asked, as in "downloadUrl,exportLinks" or "items(id,labels/trashed)". */
    private static Object select(Object value, String fields) throws JSONException {
        if (fields == null || fields.isEmpty()) {
            return value;
        }
        if (value instanceof JSONArray) {
            final JSONArray in = (JSONArray) value;
            final JSONArray out = new JSONArray();
            for (int i = 0; i < in.length(); i++) {
                out.put(select(in.get(i), fields));
            }
            return out;
        }
        if (!(value instanceof JSONObject)) {
            return value;
        }
        final JSONObject in = (JSONObject) value;
        final JSONObject out = new JSONObject();
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= fields.length(); i++) {
            final char c = i < fields.length() ? fields.charAt(i) : ',';
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0) {
                final String field = fields.substring(start, i).trim();
                start = i + 1;
                final int paren = field.indexOf('(');
                final int slash = field.indexOf('/');
                final String name;
                String sub = null;
                if (paren > 0 && (slash < 0 || paren < slash)) {
                    name = field.substring(0, paren);
                    sub = field.substring(paren + 1, field.length() - 1);
                } else if (slash > 0) {
                    name = field.substring(0, slash);
                    sub = field.substring(slash + 1);
                } else {
                    name = field;
                }
                if (in.has(name)) {
                    final Object chosen = select(in.get(name), sub);
                    final Object had = out.opt(name);
                    out.put(name, had instanceof JSONObject && chosen instanceof JSONObject
                            ? merge((JSONObject) had, (JSONObject) chosen) : chosen);
                }
            }
        }
        return out;
    }

    private static JSONObject merge(JSONObject into, JSONObject from) throws JSONException {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            final String key = keys.next();
            into.put(key, from.get(key));
        }
        return into;
    }

    private static void send(Request request, Object json) throws IOException {
        if (json == null) {
            error(request, 404, "File not found");
            return;
        }
        final String accept = request.header("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            request.replyGzip(json.toString());
        } else {
            request.replyJson(json.toString());
        }
    }

    private static void error(Request request, int code, String message) throws IOException {
        // The error body carries only code and message, without the errors array of domain and
        // reason that Google API errors include.
        final String json = "{\"error\":{\"code\":" + code + ",\"message\":"
                + JSONObject.quote(message) + "}}";
        request.reply(code, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }
}
