/*
 * Serves the bundled web shell from APK assets as WebView responses, each marked Cache-Control
 * no-store. indexResponse reads web/index.html through readLimited, may rewrite its head and
 * /static/ paths for basePath, and wraps it with streamResponse. assetResponse streams other
 * assets with a MIME type taken from the extension. loadRevision reads web/bundled-shell.json at
 * most once per instance and caches the validated revision.
 */
package app.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import land.deepseek.app.MainActivity;

import org.json.JSONObject;

public final class BundledShellLoader {
    /**
     * Byte cap (1 MiB) for the revision JSON; index.html gets the 2 MiB cap below.
     */
    private static final int MAX_FILE_BYTES = 1048576;
    private static final int MAX_SHELL_BYTES = 2097152;
    /**
     * The constructor always sets this to the empty string, so indexResponse injects a root base
     * href and rewrites no /static/ paths.
     */
    public final String basePath;

    public final Context context;
    /**
     * Set before the read is tried, so a failed read is not retried and later calls return null.
     */
    public boolean loaded;
    public final SharedPreferences prefs;
    public final Set handled = Collections.synchronizedSet(new HashSet<>());
    public String revision;

    public BundledShellLoader(MainActivity mainActivity) {
        this.context = mainActivity.getApplicationContext();
        this.basePath = "";
        this.prefs = mainActivity.getApplicationContext().getSharedPreferences("bundled-shell", 0);
    }

    public WebResourceResponse indexResponse() throws IOException {
        InputStream open = this.context.getAssets().open("web/index.html");
        try {
            String html = new String(readLimited(open, MAX_SHELL_BYTES), StandardCharsets.UTF_8);
            open.close();
            String path = this.basePath;
            if (path == null) {
                path = "";
            }
            // The base path is injected into <head> only when it is well-formed
            if (path.matches("|/[A-Za-z0-9_-]+(?:/[A-Za-z0-9_-]+)*")) {
                int indexOf = html.indexOf("<head>");
                if (indexOf >= 0) {
                    // Example: for /beta the head becomes a base href of /beta/, an empty
                    // bridge-base-path meta and a beta storage-scope meta, and "/static/ becomes
                    // "/beta/static/.
                    boolean isBeta = "/beta".equals(path);
                    StringBuilder sb = new StringBuilder();
                    sb.append("<head><base href=\"");
                    sb.append(path.isEmpty() ? "/" : path + "/");
                    sb.append("\"><meta name=\"bridge-base-path\" content=\"");
                    sb.append(isBeta ? "" : path);
                    sb.append("\">");
                    sb.append(isBeta ? "<meta name=\"bridge-storage-scope\" content=\"beta\">" : "");
                    String headTag = sb.toString();
                    // Replaces exactly the six characters of the first bare <head>; a tag with
                    // attributes is not matched, and the page is then served unchanged.
                    html = html.substring(0, indexOf) + headTag + html.substring(indexOf + 6);
                    if (!path.isEmpty()) {
                        String prefix = path + "/";
                        // Only double- and single-quoted absolute /static/ references get the
                        // prefix.
                        html = html.replace("\"/static/", "\"" + prefix + "static/").replace("'/static/", "'" + prefix + "static/");
                    }
                }
            }
            return streamResponse("text/html", "utf-8", new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
        } catch (Throwable error) {
            if (open != null) {
                try {
                    open.close();
                } catch (Throwable closeError) {
                    error.addSuppressed(closeError);
                }
            }
            throw error;
        }
    }

    /**
     * Buffers the whole stream in 8 KiB reads and throws IOException once the running total
     * exceeds limit; exactly limit bytes is accepted. The caller closes the stream.
     */
    public static byte[] readLimited(InputStream inputStream, int limit) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int total = 0;
        while (true) {
            int read = inputStream.read(buffer);
            if (read == -1) {
                return byteArrayOutputStream.toByteArray();
            }
            total += read;
            if (total > limit) {
                throw new IOException("bundled shell is too large");
            }
            byteArrayOutputStream.write(buffer, 0, read);
        }
    }

    public static WebResourceResponse streamResponse(String mimeType, String encoding, InputStream inputStream) {
        return new WebResourceResponse(mimeType, encoding, 200, "OK", Collections.singletonMap("Cache-Control", "no-store"), inputStream);
    }

    public static WebResourceResponse noContentResponse() {
        return new WebResourceResponse("text/plain", "utf-8", 204, "No Content", Collections.singletonMap("Cache-Control", "no-store"), new ByteArrayInputStream(new byte[0]));
    }

    public WebResourceResponse assetResponse(String assetPath) throws IOException {
        // The stream is passed on unread, so a missing asset surfaces here as an IOException.
        InputStream inputStream = this.context.getAssets().open(assetPath);
        String lowerCase = assetPath.toLowerCase(Locale.ROOT);
        // Matching is case-insensitive through the ROOT-locale lowercase; for example
        // fonts/A.WOFF2 yields font/woff2, and unknown extensions get application/octet-stream.
        String mimeType = lowerCase.endsWith(".js") || lowerCase.endsWith(".mjs") ? "text/javascript" : lowerCase.endsWith(".css") ? "text/css" : lowerCase.endsWith(".html") ? "text/html" : lowerCase.endsWith(".svg") ? "image/svg+xml" : lowerCase.endsWith(".json") ? "application/json" : lowerCase.endsWith(".woff2") ? "font/woff2" : lowerCase.endsWith(".woff") ? "font/woff" : lowerCase.endsWith(".ttf") ? "font/ttf" : lowerCase.endsWith(".png") ? "image/png" : (lowerCase.endsWith(".jpg") || lowerCase.endsWith(".jpeg")) ? "image/jpeg" : lowerCase.endsWith(".gif") ? "image/gif" : lowerCase.endsWith(".webp") ? "image/webp" : lowerCase.endsWith(".ico") ? "image/x-icon" : "application/octet-stream";
        // Text types, JSON and SVG get utf-8; binary types get a null encoding.
        String encoding = (mimeType.startsWith("text/") || "application/json".equals(mimeType) || "image/svg+xml".equals(mimeType)) ? "utf-8" : null;
        return streamResponse(mimeType, encoding, inputStream);
    }

    /**
     * Synchronized so concurrent callers share one read; later calls return the cached value,
     * which may be null.
     */
    public synchronized String loadRevision() {
        if (this.loaded) {
            return this.revision;
        }
        this.loaded = true;
        try {
            InputStream open = this.context.getAssets().open("web/bundled-shell.json");
            try {
                String optString = new JSONObject(new String(readLimited(open, MAX_FILE_BYTES), StandardCharsets.UTF_8)).optString("revision", "");
                // Keeps only 8 to 64 lowercase hex characters; anything else, including the empty
                // default for a missing key, becomes null.
                if (!optString.matches("[a-f0-9]{8,64}")) {
                    optString = null;
                }
                this.revision = optString;
                open.close();
            } catch (Throwable error) {
                if (open != null) {
                    try {
                        open.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                }
                throw error;
            }
        } catch (Exception ignored) {
            this.revision = null;
        }
        return this.revision;
    }
}
