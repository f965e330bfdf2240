/*
 * Host stand-in: the site's app-update service and download host, computed from the APK files a run
 * publishes. GET /api/android/update?track=… (the managed API) answers the manifest of the
 * track's directory, 404 when there is none or the run turned the API off; GET {dir}latest.json the
 * static manifest of that directory; GET {dir}<name>.apk the file, with "Range: bytes=N-" answered by
 * 206 + Content-Range, or 416 for a start at or past the end (200 with the whole file when the run
 * turns ranges off).
 */
package standin.site;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateRoutes implements SiteServer.Route {
    /** One published APK in a directory such as /android/ or /android/beta/. */
    public static final class Release {
        public final String directory;
        public final String fileName;
        public final byte[] apk;
        public final int versionCode;
        public final String versionName;
        public String packageName = "land.deepseek.app";
        public String notes = "";
        public int minSupportedVersionCode;
        public int recommendedVersionCode;
        public boolean wifiPrefetch;
        public int minSdk = 26;
        /** What the download host actually sends, when it differs from the announced file (a damaged upload). */
        public byte[] served;

        public Release(String directory, String fileName, int versionCode, String versionName, byte[] apk) {
            this.directory = directory;
            this.fileName = fileName;
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.apk = apk;
        }

        public String sha256() {
            try {
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) {
                    hex.append(String.format("%02x", b & 0xff));
                }
                return hex.toString();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /** The manifest JSON; url is where the file is offered. */
        public String manifest(String url) throws JSONException {
            return new JSONObject().put("versionCode", versionCode).put("versionName", versionName)
                    .put("packageName", packageName).put("size", apk.length).put("sha256", sha256()).put("url", url)
                    .put("notes", notes).put("minSupportedVersionCode", minSupportedVersionCode)
                    .put("recommendedVersionCode", recommendedVersionCode).put("wifiPrefetch", wifiPrefetch)
                    .put("minSdk", minSdk).toString();
        }
    }

    /** Published releases by directory. */
    public final Map<String, Release> releases = new ConcurrentHashMap<>();
    /** False: the managed API has no release for anyone (404), so the app reads latest.json. */
    public volatile boolean managed = true;
    /** False: the download host ignores Range and always sends the whole file with 200. */
    public volatile boolean ranges = true;
    /** The origin the managed API points the APK url at. */
    public volatile String downloadOrigin = "https://files.mainsite.example";

    public static UpdateRoutes install(SiteServer site) {
        UpdateRoutes routes = new UpdateRoutes();
        site.route(routes);
        return routes;
    }

    public Release publish(Release release) {
        releases.put(release.directory, release);
        return release;
    }

    @Override
    public SiteServer.Response answer(SiteServer.Request request) throws java.io.IOException {
        try {
            String path = request.path;
            if ("/api/android/update".equals(path)) {
                Release release = managed ? releases.get(directoryFor(request.query)) : null;
                return release == null ? SiteServer.Response.text(404, "application/json", "{\"detail\":\"no release\"}")
                        : json(release.manifest(downloadOrigin + release.directory + release.fileName));
            }
            if (path.endsWith("/latest.json")) {
                Release release = releases.get(path.substring(0, path.length() - "latest.json".length()));
                return release == null ? SiteServer.Response.text(404, "text/plain", "not found")
                        : json(release.manifest("https://" + request.host + release.directory + release.fileName));
            }
            for (Release release : releases.values()) {
                if (path.equals(release.directory + release.fileName)) {
                    return file(release.served != null ? release.served : release.apk, ranges ? request.header("Range") : null);
                }
            }
            return null;
        } catch (JSONException e) {
            throw new java.io.IOException(e);
        }
    }

    /** track=beta reads /android/beta/, else /android/. */
    private String directoryFor(String query) {
        return "beta".equals(param(query, "track")) ? "/android/beta/" : "/android/";
    }

    private static String param(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return java.net.URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    private static SiteServer.Response json(String body) {
        return SiteServer.Response.text(200, "application/json", body);
    }

    private static SiteServer.Response file(byte[] body, String range) {
        long start = 0;
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            start = Long.parseLong(range.substring(6, range.length() - 1));
        }
        if (start == 0) {
            return new SiteServer.Response(200, "application/vnd.android.package-archive", body);
        }
        if (start >= body.length) {
            SiteServer.Response r = new SiteServer.Response(416, null, null);
            r.headers.put("Content-Range", "bytes */" + body.length);
            return r;
        }
        SiteServer.Response r = new SiteServer.Response(206, "application/vnd.android.package-archive",
                Arrays.copyOfRange(body, (int) start, body.length));
        r.headers.put("Content-Range", "bytes " + start + "-" + (body.length - 1) + "/" + body.length);
        return r;
    }
}
