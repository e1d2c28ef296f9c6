/*
 * Local replacement for the theme store (api.themestore.example, requests under /themes/): it keeps
 * store themes, shared (community) themes, categories, banners, toolbox events and accounts, and
 * answers the endpoints StoreApi, UserAPI, ThemeEventHelper and the store screens call from what it
 * holds. Store requests must carry the hash the app computes, md5(md5(secret + device) + time);
 * account requests a known email and its token. Theme files are built when first asked for: a store
 * theme is a package made by aapt (AndroidManifest.xml, resources.arsc and
 * assets/themes_mapping.xml naming its colours), a shared theme a zip with the "info" entry that
 * ThemeImporter reads; images are one-colour PNGs.
 */
package localserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public final class ThemeStoreHost implements LocalServer.Host {
    /** The secret the app hashes with (StoreApi.ThemeStore.SECRET_KEY). */
    private static final String SECRET = "YOUR_SECRET_KEY";
    private static final String BASE = "https://api.themestore.example/themes/";
    private static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    private static final int PAGE_SIZE = 6;
    private static final int GROUP_SIZE = 4;
    /** Store sections: all themes, free themes; community sections: newest, most liked. */
    public static final String SECTION_ALL = "1";
    public static final String SECTION_FREE = "2";
    public static final String SECTION_COMMUNITY = "4";
    public static final String SECTION_COMMUNITY_LIKED = "5";
    public static final String OCEAN = "0cea0000-0000-4000-8000-000000000201";
    private static final int ERROR_ILLEGAL_REQUEST = -2;
    private static final int ERROR_INVALID_ID = -51;
    private static final int ERROR_NOT_FOUND = -52;
    private static final int ERROR_NOT_ENOUGH_MONEY = -101;

    /** A theme of the store: a package of one keyboard theme in two colours. */
    public static final class StoreTheme {
        public final String id;
        public final String packageName;
        public final String name;
        public final String category;
        public final int background;
        public final int keyText;
        public final String sku;
        public final double price;
        public int version = 1;
        /** How many keyboard themes its package holds (a pack when more than one). */
        public int themeNumber = 1;
        public long downloads;
        public int likes;
        public int views;
        final long order;

        StoreTheme(String id, String packageName, String name, String category, int background,
                int keyText, String sku, double price, long order) {
            this.id = id;
            this.packageName = packageName;
            this.name = name;
            this.category = category;
            this.background = background;
            this.keyText = keyText;
            this.sku = sku;
            this.price = price;
            this.order = order;
        }
    }

    /** A theme a user shared: a customization (colours) under the sharer's name. */
    public static final class SharedTheme {
        public final String id;
        public final String name;
        public final String email;
        public final int background;
        public final int keyText;
        public int version = 1;
        public int status = 1;
        public long downloads;
        public int likes;
        public int views;
        final long order;

        SharedTheme(String id, String name, String email, int background, int keyText, long order) {
            this.id = id;
            this.name = name;
            this.email = email;
            this.background = background;
            this.keyText = keyText;
            this.order = order;
        }
    }

    /** An account: the token its requests must carry, balance, bought SKUs and downloads. */
    public static final class User {
        public final String token;
        public String name;
        public double money;
        public final Set<String> skus = new LinkedHashSet<>();
        public final List<String> downloaded = new ArrayList<>();

        User(String token, String name, double money) {
            this.token = token;
            this.name = name;
            this.money = money;
        }
    }

    private final Map<String, StoreTheme> mStore = new LinkedHashMap<>();
    private final Map<String, SharedTheme> mShared = new LinkedHashMap<>();
    private final Map<String, String[]> mCategories = new LinkedHashMap<>();
    private final List<Map<String, Object>> mBanners = new ArrayList<>();
    private final List<Map<String, Object>> mEvents = new ArrayList<>();
    private final Map<String, User> mUsers = new HashMap<>();
    private final Map<String, byte[]> mPackages = new HashMap<>();
    private long mOrder;

    ThemeStoreHost() {
        addCategory("1", "Màu sắc", "Colours");
        addCategory("2", "Thiên nhiên", "Nature");
        addStoreTheme("101", "com.themestore.example.red", "Red", "1", 0xFFCC0000, 0xFFFFFF00, "", 0);
        addStoreTheme("102", "com.themestore.example.forest", "Forest", "2", 0xFF006600, 0xFFFFFFFF, "", 0);
        addStoreTheme("103", "com.themestore.example.gold", "Gold", "1", 0xFFAA8800, 0xFF000000,
                "com.themestore.example.gold.sku", 0.99);
        // Shared themes are named by UUIDs, as Utils.isThemeId expects.
        addSharedTheme(OCEAN, "Ocean", "ann@example.com", 0xFF0044AA, 0xFFFFFFFF);
        addSharedTheme("0b0b0000-0000-4000-8000-000000000202", "Night", "bob@example.com", 0xFF111111, 0xFF00FFFF);
        addBanner("1", 2, "101", "", "");
        addBanner("2", 4, "2", "Thiên nhiên", "Nature");
        addEvent("1", "Chủ đề mới", "New themes", 2, "102");
    }

    public void addCategory(String id, String name, String nameEn) {
        mCategories.put(id, new String[]{name, nameEn});
    }

    public StoreTheme addStoreTheme(String id, String packageName, String name, String category,
            int background, int keyText, String sku, double price) {
        final StoreTheme theme = new StoreTheme(id, packageName, name, category, background, keyText,
                sku, price, mOrder++);
        mStore.put(id, theme);
        return theme;
    }

    public SharedTheme addSharedTheme(String id, String name, String email, int background,
            int keyText) {
        final SharedTheme theme = new SharedTheme(id, name, email, background, keyText, mOrder++);
        mShared.put(id, theme);
        return theme;
    }

    /** A home banner opening an url (0), a theme (2), a category (4) or a section (5). */
    public void addBanner(String id, int type, String objectId, String name, String nameEn) {
        mBanners.add(link(id, type, objectId, name, nameEn));
    }

    /** A toolbox event, shown on the keyboard's theme list. */
    public void addEvent(String id, String title, String titleEn, int type, String objectId) {
        final Map<String, Object> event = link(id, type, objectId, "", "");
        event.put("title", title);
        event.put("title_en", titleEn);
        mEvents.add(event);
    }

    public User addUser(String email, String token, String name, double money) {
        final User user = new User(token, name, money);
        mUsers.put(email, user);
        return user;
    }

    public StoreTheme storeTheme(String id) {
        return mStore.get(id);
    }

    public SharedTheme sharedTheme(String id) {
        return mShared.get(id);
    }

    public User user(String email) {
        return mUsers.get(email);
    }

    @Override
    public synchronized void handle(Request request) throws IOException {
        final String path = request.path.startsWith("/themes/") ? request.path.substring(8) : "";
        if (path.startsWith("files/")) {
            serveFile(request, path.substring(6));
        } else if (path.startsWith("images/")) {
            request.reply(200, "image/png", png(imageColour(path.substring(7))));
        } else if (ACCOUNT.contains(path)) {
            final User user = mUsers.get(request.param("email"));
            if (user == null || !user.token.equals(request.param("token"))) {
                request.replyJson(error(ERROR_ILLEGAL_REQUEST));
            } else {
                request.replyJson(account(path, request, user));
            }
        } else if (!validHash(request)) {
            request.replyJson(error(ERROR_ILLEGAL_REQUEST));
        } else {
            request.replyJson(store(path, request));
        }
    }

    private static final Set<String> ACCOUNT = new LinkedHashSet<>(java.util.Arrays.asList(
            "get-user", "save-downloaded-theme", "save-downloaded-themes", "purchase",
            "update-user-info", "delete-shared-theme"));

    /**
     * As StoreApi.ThemeStore.generalHash computes it. An app without a device id sends an empty
     * device field but has hashed SECRET + null, that is the text "null".
     */
    private static boolean validHash(Request request) {
        final String time = request.param("time");
        final String hash = request.param("hash");
        final String device = request.param("device");
        return time != null && hash != null && hash.equals(LocalServer.md5(LocalServer.md5(SECRET
                + (device == null || device.isEmpty() ? "null" : device)) + time));
    }

    private String store(String endpoint, Request request) {
        final String id = request.param("id");
        final Map<String, Object> reply = ok();
        switch (endpoint) {
            case "get-store":
                reply.put("data", storeGroups());
                return json(reply);
            case "get-social":
                reply.put("data", socialGroups());
                return json(reply);
            case "get-categories": {
                final List<Object> categories = new ArrayList<>();
                for (Map.Entry<String, String[]> c : mCategories.entrySet()) {
                    categories.add(map("id", c.getKey(), "name", c.getValue()[0], "name_en",
                            c.getValue()[1], "image", BASE + "images/category-" + c.getKey() + ".png"));
                }
                reply.put("categories", categories);
                return json(reply);
            }
            case "get-category-themes":
            case "get-store-section": {
                final List<StoreTheme> themes = new ArrayList<>();
                for (StoreTheme t : mStore.values()) {
                    if (endpoint.equals("get-category-themes") ? t.category.equals(id)
                            : SECTION_ALL.equals(id) || (SECTION_FREE.equals(id) && t.sku.isEmpty())) {
                        themes.add(t);
                    }
                }
                return json(page(reply, sortStore(themes, request.param("sort")), request, false));
            }
            case "get-social-section":
                return json(page(reply, sortShared(approved(), SECTION_COMMUNITY_LIKED.equals(id)
                        ? "3" : request.param("sort")), request, false));
            case "get-theme": {
                final StoreTheme store = findStore(id);
                final SharedTheme shared = findShared(id);
                if (store == null && shared == null) {
                    return error(ERROR_NOT_FOUND);
                }
                reply.put("type", store != null ? 2 : 3);
                reply.put("data", store != null ? storeJson(store) : sharedJson(shared, false));
                return json(reply);
            }
            case "get-social-theme": {
                final SharedTheme shared = findShared(id);
                if (shared == null) {
                    return error(ERROR_NOT_FOUND);
                }
                reply.put("data", sharedJson(shared, false));
                return json(reply);
            }
            case "increase-theme-view":
            case "like-theme": {
                final StoreTheme store = findStore(id);
                final SharedTheme shared = findShared(id);
                if (store == null && shared == null) {
                    return error(ERROR_NOT_FOUND);
                }
                if (endpoint.equals("increase-theme-view")) {
                    if (store != null) store.views++; else shared.views++;
                } else {
                    final int change = "true".equals(request.param("like")) ? 1 : -1;
                    if (store != null) store.likes = Math.max(0, store.likes + change);
                    else shared.likes = Math.max(0, shared.likes + change);
                }
                return json(reply);
            }
            case "get-themes-versions": {
                final List<Object> versions = new ArrayList<>();
                for (String each : strings(request.param("ids"))) {
                    final StoreTheme theme = findStore(each);
                    versions.add(theme == null ? 0 : theme.version);
                }
                reply.put("data", versions);
                return json(reply);
            }
            case "get-random-theme-list": {
                final List<Object> themes = new ArrayList<>();
                final List<StoreTheme> all = new ArrayList<>(mStore.values());
                Collections.shuffle(all);
                for (StoreTheme t : all.subList(0, Math.min(GROUP_SIZE, all.size()))) {
                    themes.add(storeJson(t));
                }
                reply.put("data", themes);
                return json(reply);
            }
            case "get-toolbox-banners":
                reply.put("data", mEvents);
                return json(reply);
            case "get-downloaded-theme":
            case "get-my-shared-themes": {
                final User user = mUsers.get(request.param("email"));
                if (user == null || !user.token.equals(request.param("token"))) {
                    return error(ERROR_ILLEGAL_REQUEST);
                }
                final List<Object> themes = new ArrayList<>();
                if (endpoint.equals("get-downloaded-theme")) {
                    for (int i = user.downloaded.size() - 1; i >= 0; i--) {
                        final StoreTheme store = findStore(user.downloaded.get(i));
                        final SharedTheme shared = findShared(user.downloaded.get(i));
                        if (store != null || shared != null) {
                            final Map<String, Object> t = store != null ? storeJson(store) : sharedJson(shared, false);
                            t.put("type", store != null ? 2 : 3);
                            themes.add(t);
                        }
                    }
                } else {
                    for (SharedTheme t : mShared.values()) {
                        if (t.email.equals(request.param("email"))) {
                            themes.add(t);
                        }
                    }
                }
                return json(page(reply, themes, request, true));
            }
            default:
                return error(ERROR_ILLEGAL_REQUEST);
        }
    }

    private String account(String endpoint, Request request, User user) {
        final String email = request.param("email");
        final Map<String, Object> reply = ok();
        switch (endpoint) {
            case "get-user":
                reply.put("money", user.money);
                reply.put("name", user.name);
                reply.put("purchasedSKU", new ArrayList<Object>(user.skus));
                return json(reply);
            case "save-downloaded-theme":
            case "save-downloaded-themes":
                for (String id : endpoint.endsWith("s") ? strings(request.param("ids"))
                        : Collections.singletonList(request.param("id"))) {
                    if (findStore(id) != null || findShared(id) != null) {
                        user.downloaded.remove(id);
                        user.downloaded.add(id);
                    }
                }
                return json(reply);
            case "purchase": {
                final String sku = request.param("sku");
                StoreTheme theme = null;
                for (StoreTheme t : mStore.values()) {
                    if (!t.sku.isEmpty() && t.sku.equals(sku)) {
                        theme = t;
                    }
                }
                if (theme == null) {
                    return error(ERROR_INVALID_ID);
                }
                // An empty order id pays from the balance; a store order id records the purchase.
                final String order = request.param("orderid");
                if ((order == null || order.isEmpty()) && !user.skus.contains(sku)) {
                    if (user.money < theme.price) {
                        return error(ERROR_NOT_ENOUGH_MONEY);
                    }
                    user.money -= theme.price;
                }
                user.skus.add(sku);
                return json(reply);
            }
            case "update-user-info":
                user.name = request.param("name");
                return json(reply);
            default: {
                final SharedTheme theme = findShared(request.param("id"));
                if (theme == null || !theme.email.equals(email)) {
                    return error(ERROR_INVALID_ID);
                }
                mShared.remove(theme.id);
                return json(reply);
            }
        }
    }

    /** A shared theme by id, also as the social screens name it (id + "-2"). */
    private SharedTheme findShared(String id) {
        if (id != null && !mShared.containsKey(id) && id.lastIndexOf('-') > 0) {
            return mShared.get(id.substring(0, id.lastIndexOf('-')));
        }
        return id == null ? null : mShared.get(id);
    }

    private StoreTheme findStore(String idOrPackage) {
        if (mStore.containsKey(idOrPackage)) {
            return mStore.get(idOrPackage);
        }
        for (StoreTheme t : mStore.values()) {
            if (t.packageName.equals(idOrPackage)) {
                return t;
            }
        }
        return null;
    }

    private List<Object> storeGroups() {
        final List<Object> groups = new ArrayList<>();
        groups.add(group(1, "0", "Nổi bật", "Featured", new ArrayList<Object>(mBanners)));
        groups.add(group(2, SECTION_ALL, "Mới nhất", "Newest", jsonList(sortStore(new ArrayList<>(mStore.values()), "1"))));
        final List<StoreTheme> free = new ArrayList<>();
        for (StoreTheme t : mStore.values()) {
            if (t.sku.isEmpty()) {
                free.add(t);
            }
        }
        groups.add(group(2, SECTION_FREE, "Miễn phí", "Free", jsonList(sortStore(free, "2"))));
        groups.add(group(3, SECTION_COMMUNITY, "Cộng đồng", "Community", jsonList(sortShared(approved(), "1"))));
        return groups;
    }

    private List<Object> socialGroups() {
        final List<Object> groups = new ArrayList<>();
        groups.add(group(3, SECTION_COMMUNITY, "Mới nhất", "Newest", jsonList(sortShared(approved(), "1"))));
        groups.add(group(3, SECTION_COMMUNITY_LIKED, "Yêu thích", "Most liked", jsonList(sortShared(approved(), "3"))));
        return groups;
    }

    private Map<String, Object> group(int type, String id, String nameVi, String nameEn, List<Object> data) {
        return map("type", type, "id", id, "name_vi", nameVi, "name_en", nameEn,
                "data", data.subList(0, Math.min(type == 1 ? data.size() : GROUP_SIZE, data.size())));
    }

    private List<SharedTheme> approved() {
        final List<SharedTheme> themes = new ArrayList<>();
        for (SharedTheme t : mShared.values()) {
            if (t.status == 1) {
                themes.add(t);
            }
        }
        return themes;
    }

    /** Sort 1: newest first; 2: most downloaded; 3: most liked. */
    private static List<StoreTheme> sortStore(List<StoreTheme> themes, String sort) {
        final Comparator<StoreTheme> order = "2".equals(sort) ? Comparator.comparingLong(t -> -t.downloads)
                : "3".equals(sort) ? Comparator.comparingInt(t -> -t.likes) : Comparator.comparingLong(t -> -t.order);
        themes.sort(order);
        return themes;
    }

    private static List<SharedTheme> sortShared(List<SharedTheme> themes, String sort) {
        final Comparator<SharedTheme> order = "2".equals(sort) ? Comparator.comparingLong(t -> -t.downloads)
                : "3".equals(sort) ? Comparator.comparingInt(t -> -t.likes) : Comparator.comparingLong(t -> -t.order);
        themes.sort(order);
        return themes;
    }

    /** One page (param "page", from 1) of the themes, with total_page. */
    private Map<String, Object> page(Map<String, Object> reply, List<?> themes, Request request, boolean withStatus) {
        int page = 1;
        try {
            page = Math.max(1, Integer.parseInt(request.param("page")));
        } catch (NumberFormatException | NullPointerException e) {
            // the first page
        }
        final List<Object> data = new ArrayList<>();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(themes.size(), page * PAGE_SIZE); i++) {
            final Object t = themes.get(i);
            data.add(t instanceof StoreTheme ? storeJson((StoreTheme) t)
                    : t instanceof SharedTheme ? sharedJson((SharedTheme) t, withStatus) : t);
        }
        reply.put("total_page", Math.max(1, (themes.size() + PAGE_SIZE - 1) / PAGE_SIZE));
        reply.put("data", data);
        return reply;
    }

    private List<Object> jsonList(List<?> themes) {
        final List<Object> data = new ArrayList<>();
        for (Object t : themes) {
            data.add(t instanceof StoreTheme ? storeJson((StoreTheme) t) : sharedJson((SharedTheme) t, false));
        }
        return data;
    }

    private static Map<String, Object> storeJson(StoreTheme t) {
        return map("id", t.id, "package_name", t.packageName, "name", t.name,
                "file", BASE + "files/" + t.packageName + ".apk", "image", BASE + "images/" + t.id + ".png",
                "version", t.version, "sku", t.sku, "price", t.sku.isEmpty() ? "" : String.valueOf(t.price),
                "theme_number", t.themeNumber, "download", t.downloads, "like", t.likes,
                "snapshots", java.util.Arrays.asList((Object) (BASE + "images/" + t.id + "-1.png")),
                "share_link", BASE + "t/" + t.id);
    }

    private Map<String, Object> sharedJson(SharedTheme t, boolean withStatus) {
        final User user = mUsers.get(t.email);
        final Map<String, Object> json = map("id", t.id, "name", t.name,
                "file", BASE + "files/" + t.id + ".zip", "image", BASE + "images/" + t.id + ".png",
                "shared_user_name", user != null ? user.name : t.email.substring(0, t.email.indexOf('@')),
                "shared_user_email", t.email, "updated_time", t.order, "size", sharedZip(t).length,
                "version", t.version, "download", t.downloads, "like", t.likes, "share_link", BASE + "t/" + t.id);
        if (withStatus) {
            json.put("status", t.status);
        }
        return json;
    }

    private Map<String, Object> link(String id, int type, String objectId, String name, String nameEn) {
        final Map<String, Object> link = map("id", id, "image", BASE + "images/banner-" + id + ".png",
                "url", type == 0 ? objectId : "", "object_type", type);
        if (type != 0) {
            link.put("object", map("id", objectId, "name", name, "name_en", nameEn));
        }
        return link;
    }

    private void serveFile(Request request, String name) throws IOException {
        final StoreTheme store = name.endsWith(".apk") ? findStore(name.substring(0, name.length() - 4)) : null;
        final SharedTheme shared = name.endsWith(".zip") ? mShared.get(name.substring(0, name.length() - 4)) : null;
        if (store != null) {
            store.downloads++;
            request.reply(200, "application/vnd.android.package-archive", themePackage(store));
        } else if (shared != null) {
            shared.downloads++;
            request.reply(200, "application/zip", sharedZip(shared));
        } else {
            request.reply(404, "text/plain", new byte[0]);
        }
    }

    /** The store theme's package, made by aapt from a manifest, its colours and the mapping. */
    private byte[] themePackage(StoreTheme t) throws IOException {
        final String key = t.packageName + ":" + t.version + ":" + t.themeNumber;
        if (!mPackages.containsKey(key)) {
            final File dir = Files.createTempDirectory("theme").toFile();
            write(new File(dir, "AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                    + " package=\"" + t.packageName + "\" android:versionCode=\"" + t.version + "\">\n"
                    + "    <application android:label=\"" + t.name + "\" />\n</manifest>\n");
            write(new File(dir, "res/values/theme.xml"), "<resources>\n"
                    + "    <drawable name=\"keyboard_background\">" + colour(t.background) + "</drawable>\n"
                    + "    <color name=\"key_text\">" + colour(t.keyText) + "</color>\n"
                    + "    <string name=\"summary\">" + t.name + "</string>\n</resources>\n");
            final StringBuilder mapping = new StringBuilder("<themes>\n");
            for (int i = 1; i <= t.themeNumber; i++) {
                mapping.append("    <theme themeName=\"").append(i == 1 ? t.id : t.id + "-" + i)
                        .append("\" parent=\"ios7\">\n")
                        .append("        <drawable name=\"keyboardBackground\" value=\"keyboard_background\" />\n")
                        .append("        <color name=\"keyTextColor\" value=\"key_text\" />\n")
                        .append("        <string name=\"themeSummary\" value=\"summary\" />\n    </theme>\n");
            }
            write(new File(dir, "assets/themes_mapping.xml"), mapping.append("</themes>\n").toString());
            final File apk = new File(dir, "theme.apk");
            final Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M",
                    new File(dir, "AndroidManifest.xml").getPath(), "-S", new File(dir, "res").getPath(),
                    "-A", new File(dir, "assets").getPath(), "-I", FRAMEWORK, "-F", apk.getPath())
                    .redirectErrorStream(true).start();
            final String output = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            try {
                if (aapt.waitFor() != 0) {
                    throw new IOException("aapt failed: " + output);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            mPackages.put(key, Files.readAllBytes(apk.toPath()));
        }
        return mPackages.get(key);
    }

    /** The shared theme as a zip: "info", the customization JSON, and its snapshot. */
    private static byte[] sharedZip(SharedTheme t) {
        final String info = json(map("version", 1, "bgColor", t.background, "snapshot", "snapshot.png",
                "sharedId", t.id,
                "suggestion", map("bgColor", t.background, "textColor", t.keyText),
                "popup", map("bgColor", t.background, "textColor", t.keyText),
                "key", map("radius", 4, "size", 10, "shadowSize", 0, "strokeSize", 0, "textSize", 50,
                        "bgColor", 0x32FFFFFF, "textColor", t.keyText, "strokeColor", t.keyText)));
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("info"));
            zip.write(info.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("snapshot.png"));
            zip.write(png(t.background));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private int imageColour(String name) {
        final String id = name.replaceAll("\\.png$", "");
        for (String each : new String[]{id, id.lastIndexOf('-') > 0 ? id.substring(0, id.lastIndexOf('-')) : id}) {
            if (mStore.containsKey(each)) {
                return mStore.get(each).background;
            } else if (mShared.containsKey(each)) {
                return mShared.get(each).background;
            }
        }
        return 0xFF9E9E9E;
    }

    /** A 64x40 PNG of one colour. */
    private static byte[] png(int colour) {
        final BufferedImage image = new BufferedImage(64, 40, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, colour);
            }
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String colour(int argb) {
        return String.format("#%08X", argb);
    }

    /** The strings of a JSON array as org.json writes it, e.g. ["a","b"]. */
    private static List<String> strings(String array) {
        final List<String> values = new ArrayList<>();
        final Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(array == null ? "" : array);
        while (m.find()) {
            values.add(m.group(1).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\"));
        }
        return values;
    }


    private static Map<String, Object> ok() {
        return map("error", 0);
    }

    private static String error(int code) {
        return json(map("error", code));
    }

    private static Map<String, Object> map(Object... pairs) {
        final Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** JSON text of maps, lists, strings, numbers and booleans. */
    static String json(Object value) {
        if (value instanceof Map) {
            final StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sb.append(sb.length() > 1 ? "," : "").append(json(String.valueOf(e.getKey())))
                        .append(':').append(json(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (value instanceof List) {
            final StringBuilder sb = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                sb.append(sb.length() > 1 ? "," : "").append(json(item));
            }
            return sb.append(']').toString();
        }
        if (value instanceof String) {
            final StringBuilder sb = new StringBuilder("\"");
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            return sb.append('"').toString();
        }
        return String.valueOf(value);
    }
}
