/*
 * Stand-in for the ad service (ads.example), not a rebuild of it: answers AdvertisementService's
 * POST to /v2/get with the ad config and the ads it was given, gzip-encoded as the service reads
 * it: {status, idle, max_of_day, display, delay, ..., ads:[...]}. Each ad is the JSON object
 * Advertisement.createFromJson reads. A test gives ads with add(json) and config values with
 * config(name, value); a run POSTs an ad to /v2/ads. With none given it answers no ads. Other
 * paths (ad icons) are the files under servers/ads.example/.
 */
package localserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AdsHost implements LocalServer.Host {
    private final Map<String, Long> mConfig = new LinkedHashMap<>();
    private final List<String> mAds = new ArrayList<>();
    private final FilesHost mFiles;

    AdsHost(File folder) {
        mFiles = new FilesHost(folder);
        // The app's own defaults (AdConfig): ads on, 15 s idle, 10 a day, shown 3 s, 1 h apart.
        mConfig.put("status", 1L);
        mConfig.put("idle", 15000L);
        mConfig.put("max_of_day", 10L);
        mConfig.put("display", 3000L);
        mConfig.put("delay", 3600000L);
    }

    public synchronized void add(String ad) {
        mAds.add(ad.trim());
    }

    public synchronized void config(String name, long value) {
        mConfig.put(name, value);
    }

    private synchronized String answer() {
        final StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, Long> entry : mConfig.entrySet()) {
            json.append('"').append(entry.getKey()).append("\":").append(entry.getValue()).append(',');
        }
        return json.append("\"ads\":[").append(String.join(",", mAds)).append("]}").toString();
    }

    @Override
    public void handle(Request request) throws IOException {
        if ("POST".equals(request.method) && "/v2/get".equals(request.path)) {
            request.replyGzip(answer());
        } else if ("POST".equals(request.method) && "/v2/ads".equals(request.path)) {
            add(new String(request.body, StandardCharsets.UTF_8));
            request.replyJson("{\"error\":0}");
        } else {
            mFiles.handle(request);
        }
    }
}
