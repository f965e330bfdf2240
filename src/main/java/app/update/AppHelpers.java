/*
 * Static helpers for the app's update and web screens. They normalize setting strings, parse a
 * browser engine's major version, and pick update and web entry paths from stored preferences.
 * They also validate a chat-session page query, judge text contrast against a CSS rgb color, hash
 * strings, adjust window layout and probe tracing. getUpdateTrack, savePreviewTrack and
 * getPreviewWebUrl share the "update-track" preferences file, and getDirectory combines the track
 * with the "sales-distribution" file. When the context's package name is not the expected one,
 * each of these skips stored values and uses defaults.
 */
package app.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Trace;
import android.util.Log;
import android.view.View;
import android.view.Window;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;

import app.concurrent.Listener;
import app.concurrent.Waiter;
import androidx.concurrent.futures.AbstractResolvableFuture;
import kotlin.reflect.KClass;
import kotlin.jvm.internal.ClassBasedDeclarationContainer;
import kotlin.jvm.internal.Intrinsics;
import app.web.support.WebAppSupport;
import androidx.core.view.WindowCompat;
import land.deepseek.app.MainActivity;

public abstract class AppHelpers {

    /**
     * Cached by isTraceEnabled on its first reflective lookup, together with isTagEnabledMethod,
     * so the field and method are looked up only once.
     */
    public static long traceTag;
    public static Method isTagEnabledMethod;

    /**
     * A null context gives false; otherwise true only when the package name equals the fixed id
     * exactly.
     */
    public static boolean isAppPackage(Context context) {
        if (context == null) {
            return false;
        }
        return "land.deepseek.app".equals(context.getPackageName());
    }

    /**
     * After trimming and lowercasing, only "landao" passes through; null or any other value gives
     * "classic", e.g. " LANDAO " gives "landao" and "dark" gives "classic".
     */
    public static String normalizeTheme(String appearance) {
        if (appearance == null) {
            return "classic";
        }
        return "landao".equals(appearance.trim().toLowerCase(Locale.ROOT))
                ? "landao" : "classic";
    }

    /**
     * Case and surrounding spaces are ignored; null and unknown values both fall back to "auto",
     * e.g. " Hardware" gives "hardware".
     */
    public static String normalizeRenderMode(String renderMode) {
        if (renderMode == null) {
            return "auto";
        }
        String normalized = renderMode.trim().toLowerCase(Locale.ROOT);
        if ("software".equals(normalized)) {
            return "software";
        }
        if ("hardware".equals(normalized)) {
            return "hardware";
        }
        return "auto";
    }

    /**
     * The user agent is searched first: the first "chrome/" token at the start or after whitespace
     * whose number parses wins. For example "Mozilla/5.0 ... Chrome/120.0.6099.43 Mobile" gives
     * 120, while "HeadlessChrome/120" is skipped because a letter precedes the token. Only then is
     * versionName parsed from its start; -1 means no usable version.
     */
    public static int parseChromeVersion(String packageName, String userAgent, String versionName) {
        int major = -1;
        if (userAgent != null && !userAgent.isEmpty()) {
            String lowerUa = userAgent.toLowerCase(Locale.ROOT);
            int token = 0;
            while (token < lowerUa.length()) {
                token = lowerUa.indexOf("chrome/", token);
                if (token < 0) {
                    break;
                }
                boolean boundary = token == 0 || Character.isWhitespace(lowerUa.charAt(token - 1));
                int start = token + "chrome/".length();
                if (boundary && start < lowerUa.length()) {
                    int version = AppHelpers.parseVersionNumber(start, lowerUa, true);
                    if (version > -1) {
                        major = version;
                        break;
                    }
                }
                // Moving past the matched token lets indexOf find the next occurrence; without it
                // the loop would find the same index forever.
                token = start;
            }
        }
        // parseVersionNumber returns only 50..999 or -1, so any positive value means the user
        // agent yielded a version.
        if (major > 0) {
            return major;
        }
        if (packageName != null && !packageName.isEmpty()) {
            String pkg = packageName.trim().toLowerCase(Locale.ROOT);
            // For these two WebView package names the versionName fallback is skipped and -1 is
            // returned, even if versionName holds a number.
            if ("com.huawei.webview".equals(pkg) || "com.hihonor.webview".equals(pkg)) {
                return -1;
            }
        }
        if (versionName != null) {
            String version = versionName.trim();
            if (!version.isEmpty()) {
                return AppHelpers.parseVersionNumber(0, version, false);
            }
        }
        return -1;
    }

    /**
     * Reads at most four digits from start, so number never exceeds 9999 and cannot overflow. It
     * rejects input with no digits or a fifth digit, and input where the digits are followed by
     * something other than '.' (or whitespace when requireToken is set). Only 50..999 is accepted.
     * Examples: "120.0" gives 120, "49.1" gives -1, "12345" gives -1, "120abc" gives -1, and "120"
     * at the end of the string gives 120.
     */
    public static int parseVersionNumber(int start, String value, boolean requireToken) {
        int i = start;
        int number = 0;
        int digits = 0;
        while (i < value.length()) {
            char ch = value.charAt(i);
            if (ch < '0' || ch > '9') {
                break;
            }
            digits++;
            if (digits > 4) {
                return -1;
            }
            number = number * 10 + (ch - '0');
            i++;
        }
        if (digits == 0) {
            return -1;
        }
        if (i < value.length()) {
            char next = value.charAt(i);
            if (next != '.' && !(requireToken && Character.isWhitespace(next))) {
                return -1;
            }
        }
        return number >= 50 && number <= 999 ? number : -1;
    }

    /**
     * For a foreign package, or when no "track" value is stored, the result is the normalized
     * "stable" channel; a stored value is normalized again before it is returned.
     */
    public static String getUpdateTrack(Context context) {
        String fallback = WebAppSupport.normalizeChannel("stable");
        if (!AppHelpers.isAppPackage(context)) {
            return fallback;
        }
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences("update-track", 0);
        return WebAppSupport.normalizeChannel(prefs.getString("track", fallback));
    }

    /**
     * Only "beta" or "stable" (case and spaces ignored) are stored; null or any other value stores
     * the empty string, which clears the preview choice. The write happens only when the value
     * changes, and apply() saves it asynchronously.
     */
    public static void savePreviewTrack(MainActivity activity, String channel) {
        if (!AppHelpers.isAppPackage(activity)) {
            return;
        }
        String normalized = "";
        if (channel != null) {
            normalized = channel.trim().toLowerCase(Locale.ROOT);
            if (!"beta".equals(normalized) && !"stable".equals(normalized)) {
                normalized = "";
            }
        }
        SharedPreferences prefs = activity.getApplicationContext()
                .getSharedPreferences("update-track", 0);
        if (!normalized.equals(prefs.getString("preview_web_entry", ""))) {
            prefs.edit().putString("preview_web_entry", normalized).apply();
        }
    }

    /**
     * The saved preview entry wins. "beta" gives "/beta/index.html" and "stable" gives "/", even
     * when the update track is beta. With no preview entry, a beta track picks the beta page.
     * Everything else, including any foreign package, gets "/".
     */
    public static String getPreviewWebUrl(Context context) {
        String track = AppHelpers.getUpdateTrack(context);
        String previewChannel = "";
        if (AppHelpers.isAppPackage(context)) {
            String saved = context.getApplicationContext()
                    .getSharedPreferences("update-track", 0)
                    .getString("preview_web_entry", "");
            if ("beta".equalsIgnoreCase(saved)) {
                previewChannel = "beta";
            } else if ("stable".equalsIgnoreCase(saved)) {
                previewChannel = "stable";
            }
        }
        if (AppHelpers.isAppPackage(context)) {
            // previewChannel is already "", "beta" or "stable" at this point, so the trim and
            // case-insensitive checks only recheck those three values.
            String channel = previewChannel.trim();
            if ("beta".equalsIgnoreCase(channel)) {
                return "/beta/index.html";
            }
            if ("stable".equalsIgnoreCase(channel)) {
                return "/";
            }
            if ("beta".equals(WebAppSupport.normalizeChannel(track))) {
                return "/beta/index.html";
            }
        }
        return "/";
    }

    /**
     * The presence of "invite" marks the file as seeded; on first use both defaults are written
     * with commit(), which writes synchronously. synchronized on the class keeps two callers from
     * seeding at the same time.
     */
    public static synchronized SharedPreferences getSalesPrefs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("sales-distribution", 0);
        if (!prefs.contains("invite")) {
            prefs.edit().putString("invite", "").putString("directory", "/android/").commit();
        }
        return prefs;
    }

    /**
     * A foreign package gets the stored directory as is. Otherwise a beta track forces
     * "/android/beta/". With any other track, an empty, null or beta directory maps back to
     * "/android/", so the beta directory is not used outside the beta track.
     */
    public static String getDirectory(MainActivity activity) {
        SharedPreferences prefs = AppHelpers.getSalesPrefs(activity);
        String directory = prefs.getString("directory", "/android/");
        String track = AppHelpers.getUpdateTrack(activity);
        if (!AppHelpers.isAppPackage(activity)) {
            return directory;
        }
        if ("beta".equals(WebAppSupport.normalizeChannel(track))) {
            return "/android/beta/";
        }
        if (directory == null || directory.isEmpty() || "/android/beta/".equals(directory)) {
            return "/android/";
        }
        return directory;
    }

    // Validates the query of a chat session page request and builds its path.
    public static String buildChatSessionPageUrl(String query) throws UnsupportedEncodingException {
        // The raw query must be at most 4096 characters with no '#', whitespace or control
        // characters, or IllegalArgumentException is thrown.
        if (query == null || query.length() > 4096 || query.contains("#")
                || !query.matches("[^\\s\\p{Cntrl}]*")) {
            throw new IllegalArgumentException();
        }
        // An empty query gets the default page request with count=100.
        if (query.isEmpty()) {
            return "/api/v0/chat_session/fetch_page?count=100";
        }
        HashSet<String> seenKeys = new HashSet<>();
        boolean hasCount = false;
        // The limit of -1 keeps trailing empty pairs. For example "count=100&" yields an empty
        // pair whose key "" fails the whitelist, so the query is rejected.
        for (String pair : query.split("&", -1)) {
            String[] parts = pair.split("=", 2);
            Charset charset = StandardCharsets.UTF_8;
            // Keys and values are decoded only for checking; the returned URL keeps the raw query.
            // A malformed escape such as "%zz" makes URLDecoder throw IllegalArgumentException.
            String key = URLDecoder.decode(parts[0], charset.name());
            String value;
            if (parts.length == 2) {
                value = URLDecoder.decode(parts[1], charset.name());
            } else {
                value = "";
            }
            // Each key must be one of the four allowed names and appear once, because add returns
            // false on a repeat. Its decoded value must be non-empty and free of control
            // characters.
            if (!key.matches("count|before_seq_id|lte_cursor\\.updated_at|lte_cursor\\.pinned")
                    || !seenKeys.add(key)
                    || value.isEmpty()
                    || !value.matches("[^\\p{Cntrl}]+")) {
                throw new IllegalArgumentException();
            }
            // count is required and must be exactly "100". For example "count=100&before_seq_id=5"
            // is accepted, while "before_seq_id=5" alone or "count=50" throws.
            if (key.equals("count")) {
                if (!value.equals("100")) {
                    throw new IllegalArgumentException();
                }
                hasCount = true;
            }
        }
        if (!hasCount) {
            throw new IllegalArgumentException();
        }
        return "/api/v0/chat_session/fetch_page?".concat(query);
    }

    public static boolean isNightMode(int uiMode) {
        // True only in night mode, when the night bits equal UI_MODE_NIGHT_YES: 33 gives true, 16
        // and 48 give false.
        return (uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * CR and LF become spaces before trimming, and null or blank input returns fallback. Longer
     * text is cut to maxChars, trimmed and given an ellipsis, so the result can be maxChars + 1
     * characters; e.g. (5, "hello world") gives "hello…". maxChars must not be negative.
     */
    public static String truncateSummary(int maxChars, String summary, String fallback) {
        if (summary == null) {
            return fallback;
        }
        String normalized = summary.replace('\r', ' ').replace('\n', ' ').trim();
        if (normalized.isEmpty()) {
            return fallback;
        }
        if (normalized.length() <= maxChars) {
            return normalized;
        }
        return normalized.substring(0, maxChars).trim() + "…";
    }

    /**
     * Only "rgb(r, g, b)" with an optional single space after each comma is parsed; rgba or hex
     * forms return the fallback. Relative luminance below 0.5 picks light text. Black gives 0 and
     * true, white gives 1 and false, and rgb(128,128,128) gives about 0.216 and true.
     */
    public static boolean shouldUseLightText(boolean fallbackLightText, String rgb) {
        if (rgb == null || !rgb.matches("rgb\\(\\d+, ?\\d+, ?\\d+\\)")) {
            return fallbackLightText;
        }
        int value = AppHelpers.parseRgb(rgb);
        double luminance = 0.2126 * AppHelpers.srgbToLinear((value >> 16) & 255)
                + 0.7152 * AppHelpers.srgbToLinear((value >> 8) & 255)
                + 0.0722 * AppHelpers.srgbToLinear(value & 255);
        return luminance < 0.5;
    }

    /**
     * Strips "rgb(" and ")" and packs the three components with an opaque alpha byte, e.g. rgb(1,
     * 2, 3) gives 0xff010203.
     */
    public static int parseRgb(String rgb) {
        String[] parts = rgb.substring(4, rgb.length() - 1).split(",");
        int red = Integer.parseInt(parts[0].trim());
        int green = Integer.parseInt(parts[1].trim());
        int blue = Integer.parseInt(parts[2].trim());
        return 0xff000000 | (red << 16) | (green << 8) | blue;
    }

    /**
     * Masking with 0xff maps each byte to 0..255, so every byte gives exactly two lowercase digits
     * and the result is twice as long as the input.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return out.toString();
    }

    /**
     * Hashes the UTF-8 bytes and returns 64 hex characters. Any exception, including the
     * NullPointerException from a null value, is rethrown as IllegalStateException.
     */
    public static String sha256Hex(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            return AppHelpers.toHex(digest);
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /**
     * Matching is exact and case-sensitive, so "Dark" or null gives "system".
     */
    public static String normalizeColorScheme(String value) {
        if ("dark".equals(value) || "light".equals(value)) {
            return value;
        }
        return "system";
    }

    /**
     * From API 30 the window stops fitting system windows, so content draws behind the bars. On
     * older versions the legacy layout flags are ORed into the current visibility, which keeps
     * flags that are already set.
     */
    public static void hideSystemBars(Window window) {
        if (Build.VERSION.SDK_INT >= 30) {
            WindowCompat.setDecorFitsSystemWindows(window, false);
        } else {
            View decorView = window.getDecorView();
            int flags = decorView.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(flags);
        }
    }

    /**
     * Trace.isEnabled is used while no reflective method is cached. On platforms without it, the
     * NoSuchMethodError is caught and the hidden isTagEnabled is called through reflection with
     * TRACE_TAG_APP; the method and tag are cached after the first success. An exception thrown
     * inside isTagEnabled is rethrown unchecked. A lookup failure is logged and gives false.
     */
    public static boolean isTraceEnabled() {
        try {
            if (isTagEnabledMethod == null) {
                return Trace.isEnabled();
            }
        } catch (NoSuchMethodError | NoClassDefFoundError e) {
            // Ignore
        }

        boolean tagEnabled = false;
        try {
            if (isTagEnabledMethod == null) {
                Field tagField = Trace.class.getField("TRACE_TAG_APP");
                traceTag = tagField.getLong(null);
                isTagEnabledMethod = Trace.class.getMethod("isTagEnabled", Long.TYPE);
            }
            tagEnabled =
                    (Boolean) isTagEnabledMethod.invoke(null, traceTag);
        } catch (Exception ex) {
            if (ex instanceof InvocationTargetException) {
                final Throwable cause = ex.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                } else {
                    throw new RuntimeException(cause);
                }
            } else {
                Log.v("Trace", "Unable to call isTagEnabled via reflection", ex);
            }
        }

        return tagEnabled;
    }

    /**
     * Converts an 8-bit sRGB channel to linear light: 255 gives 1.0, and 10 gives 0.0392 / 12.92 ≈
     * 0.003 on the linear segment.
     */
    public static double srgbToLinear(int channel) {
        double value = channel / 255.0;
        if (value < 0.04045) {
            return value / 12.92;
        }
        return Math.pow((value + 0.055) / 1.055, 2.4);
    }

    public abstract boolean casListeners(AbstractResolvableFuture future, Listener update);

    /**
     * casValue and casWaiters take an expected and a new value in compare-and-set form; subclasses
     * supply all five hooks.
     */
    public abstract boolean casValue(AbstractResolvableFuture future, Object expect, Object update);

    public abstract boolean casWaiters(AbstractResolvableFuture future, Waiter expect, Waiter update);

    public abstract void putNext(Waiter waiter, Waiter next);

    public abstract void putThread(Waiter waiter, Thread thread);

    public static final Class<?> toBoxedClass(KClass typeRef) {
        Intrinsics.checkNotNullParameter(typeRef, "<this>");
        // The cast requires a ClassBasedDeclarationContainer; any other KClass throws ClassCastException.
        // Primitives, including void, map to their wrappers, and other classes pass through.
        Class<?> clsA = ((ClassBasedDeclarationContainer) typeRef).getJClass();
        if (!clsA.isPrimitive()) {
            return clsA;
        }
        // For a primitive class, getName returns the keyword, so int.class yields "int" and maps
        // to Integer.class.
        return switch (clsA.getName()) {
            case "boolean" -> Boolean.class;
            case "char" -> Character.class;
            case "byte" -> Byte.class;
            case "short" -> Short.class;
            case "int" -> Integer.class;
            case "float" -> Float.class;
            case "long" -> Long.class;
            case "double" -> Double.class;
            case "void" -> Void.class;
            default -> clsA;
        };
    }

}
