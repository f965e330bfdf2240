package app.web.support;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import app.update.AppHelpers;
import app.update.ChunkDeliveryTask;
import app.update.JsonParseException;
import app.update.CodeDataHandler;
import app.update.DeviceReport;
import app.update.ExportProgressState;
import app.update.ExportSource;
import app.update.JsonStreamReader;
import app.update.LogRedactor;
import app.update.AppNotifications;
import app.update.PendingRequest;
import app.update.ProgressInputStream;
import app.update.Breadcrumb;
import app.update.SavedStateController;
import app.update.TempHistoryFile;
import app.update.WebLoginBridge;

import c.a_2;

import land.deepseek.app.LandaoActivity;
import land.deepseek.app.MainActivity;
import land.deepseek.app.R;

import n.h_2;
import n.i_2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract only for its four abstract instance methods; apart from createHook, every other helper
 * is static and shares no state beyond the two public static fields.
 */
public abstract class WebAppSupport {

    public static boolean debugEnabled = false;
    public static Method webViewFactoryMethod;

    /**
     * Reads the "preference" key, falling back to "system" when it is missing, and normalizes it
     * through AppHelpers; isDarkTheme turns the result into a yes or no.
     */
    public static String getThemePreference(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appearance", Context.MODE_PRIVATE);
        return AppHelpers.normalizeColorScheme(prefs.getString("preference", "system"));
    }

    /**
     * Parses the export into two temp files, one for each place the data can sit, then streams the
     * chosen one to the page. Any rejection throws JsonParseException and does not stream. All three
     * temp files are closed on every path.
     */
    public static void importConversation(File tempDir, InputStream in, String sessionId, ExportSource progressSource, PendingRequest pending) throws IOException, InterruptedException, JSONException {

        // Every character the parser consumes is read through this wrapper, which is also handed
        // progressSource.
        ProgressInputStream exportStream = new ProgressInputStream(in, progressSource);
        // The second constructor argument is 134,217,744 bytes (128 MiB plus 16) for the history
        // file, 62,914,560 (60 MiB) for the thoughts file and 134,217,728 (128 MiB) for the file
        // the reader is given.
        try (TempHistoryFile historyFile = new TempHistoryFile(tempDir, 128 * 1024 * 1024 + 16);
             TempHistoryFile thoughtsFile = new TempHistoryFile(tempDir, 60 * 1024 * 1024);
             TempHistoryFile importFile = new TempHistoryFile(tempDir, 128 * 1024 * 1024)) {
            // A fresh CharsetDecoder reports malformed input instead of replacing it, so invalid
            // UTF-8 in the export ends the import with an IOException rather than with garbled
            // text.
            JsonStreamReader reader = new JsonStreamReader(new InputStreamReader(exportStream, StandardCharsets.UTF_8.newDecoder()), importFile);
            // Both states start from the same session id and are filled during parsing; only one
            // is checked afterwards, chosen by rootOnExport.
            ExportProgressState source = new ExportProgressState(sessionId);
            ExportProgressState embedded = new ExportProgressState(sessionId);
            BufferedWriter historyWriter = historyFile.openWriter();
            BufferedWriter thoughtsWriter = thoughtsFile.openWriter();
            // Each temp file starts as the opening of a JSON object. Only the one chosen later
            // receives the closing "}}", so the text sent to the page is a complete object of the
            // form {"data":{...}}.
            historyWriter.write("{\"data\":{");
            thoughtsWriter.write("{\"data\":{");
            // These single-element arrays are read only after parsing, so whatever CodeDataHandler
            // stores in them decides the outcome. rootCode starts at -1, so an export whose root
            // never sets a code fails the success check below; rootBizCode starts at 0 and
            // rootOnExport at false.
            int[] rootCode = new int[]{-1};
            int[] rootBizCode = new int[]{0};
            boolean[] rootOnExport = new boolean[]{false};
            CodeDataHandler handler = new CodeDataHandler(rootCode, reader, rootBizCode, rootOnExport, thoughtsWriter, embedded, historyWriter, source);
            reader.parseObject(handler);
            // Once the top-level object has been parsed, any non-whitespace character left in the
            // stream (skipWhitespace not returning -1) marks the export as malformed.
            if (reader.skipWhitespace() != -1) {
                throw new JsonParseException("官网对话结构不完整或已变化，已保留导入进度。");
            }

            ExportProgressState progress;
            // Code 40003 is tested before the general failure branch so that it gets its own
            // message, asking the user to reconnect the same account; any other nonzero code or
            // nonzero biz code gets the generic failure message.
            if (rootCode[0] == 40003) {
                throw new JsonParseException("官网登录已失效，请重新连接同一个账号。");
            } else if (rootCode[0] != 0 || rootBizCode[0] != 0) {
                throw new JsonParseException("官网响应未成功，导入进度已保留。");
            } else {
                // rootOnExport picks the state here, and the writer and file further down, so the
                // three choices always refer to the same temp file.
                progress = rootOnExport[0] ? embedded : source;
                // A negative chat_messages count means unknown, and only then is the messages count used.
                int expectedCount = progress.chatMessagesCount >= 0 ? progress.chatMessagesCount : progress.messagesCount;
                // matched must be true, hasMore false, and the expected count known. A zero count
                // passes only when the state is flagged empty or listedCount is 0. totalMessages,
                // messageCount and listedCount must each be negative (unknown) or equal the
                // expected count. Example: chatMessagesCount -1, messagesCount 12, totalMessages
                // 12, messageCount -1 and listedCount 12 give an expected count of 12 and pass;
                // listedCount 11 would reject.
                if (progress.matched && !progress.hasMore && expectedCount >= 0 && (expectedCount != 0 || progress.empty || progress.listedCount == 0) && (progress.totalMessages < 0 || progress.totalMessages == expectedCount) && (progress.messageCount < 0 || progress.messageCount == expectedCount) && (progress.listedCount < 0 || progress.listedCount == expectedCount)) {
                    BufferedWriter chosenWriter = rootOnExport[0] ? thoughtsWriter : historyWriter;
                    // Closing the writer flushes its buffer, so the length check below measures
                    // the whole finished object.
                    chosenWriter.write("}}");
                    chosenWriter.close();
                    TempHistoryFile chosenFile = rootOnExport[0] ? thoughtsFile : historyFile;
                    RandomAccessFile file = chosenFile.file;
                    // The limit is 62,914,560 bytes of encoded text; a larger file is rejected
                    // before any chunk reaches the page.
                    if (file.length() > 60 * 1024 * 1024) {
                        throw new JsonParseException("此对话超过单次读取上限，请先导入其他对话。");
                    } else {
                        // The channel's position is the RandomAccessFile pointer, so rewinding
                        // here makes the reader start at the opening brace rather than wherever
                        // the pointer was left.
                        file.seek(0L);
                        BufferedReader historyReader = new BufferedReader(Channels.newReader(file.getChannel(), StandardCharsets.UTF_8.newDecoder(), 8192));
                        // streamChunks may throw IOException when the page goes away or the
                        // request's generation changes, which ends the import here.
                        streamChunks(historyReader, pending);
                    }
                } else {
                    throw new JsonParseException("官网对话结构不完整或已变化，已保留导入进度。");
                }
            }
        }

    }

    public static String resolveReleaseUrl(String releaseUrl, String origin, Collection trustedBaseOrigins, String directory) {
        if (releaseUrl == null) {
            throw new IllegalArgumentException("Invalid release URL");
        } else {
            String normalizedOrigin = normalizeOrigin(origin);
            if (normalizedOrigin == null) {
                throw new IllegalArgumentException("Invalid release URL");
            } else {
                String baseHostname = normalizeOrigin(normalizedOrigin);
                String hostname = baseHostname != null ? baseHostname.substring(8) : null;
                Set allowedHosts = originHostSet(trustedBaseOrigins);
                if (hostname != null && allowedHosts.contains(hostname)) {
                    // URI.create throws IllegalArgumentException for malformed syntax, so callers
                    // see the same exception type as for the explicit rejections.
                    URI targetUri = URI.create(releaseUrl);
                    int port = targetUri.getPort();
                    String rawPath = targetUri.getRawPath();
                    // The scheme test here is case-sensitive, unlike the one in normalizeOrigin; a
                    // port of -1 means the URL names no port.
                    if ("https".equals(targetUri.getScheme()) && targetUri.getUserInfo() == null && targetUri.getRawQuery() == null && targetUri.getRawFragment() == null && (port == -1 || port == 443) && matchesApkPath(rawPath, directory)) {
                        return normalizedOrigin + rawPath;
                    } else {
                        throw new IllegalArgumentException("Invalid release URL");
                    }
                } else {
                    throw new IllegalArgumentException("Invalid release URL");
                }
            }
        }
    }

    /**
     * The whole path must match, and the directory is joined with no separator, so it needs its
     * trailing slash: with "/android/beta" the path "/android/betaapp.apk" would match too. The
     * result is false for a null path or directory.
     */
    public static boolean matchesApkPath(String path, String directory) {
        // Pattern.quote makes the prefix literal. What follows must be a single file name ending
        // in ".apk". With directory "/android/beta/", "/android/beta/app-2.1.apk" matches but
        // "/android/beta/sub/app.apk" does not.
        return path != null && directory != null && !path.contains("..") && path.matches(Pattern.quote(directory) + "[A-Za-z0-9][A-Za-z0-9._-]*\\.apk");
    }

    public static String normalizeHost(String origin) {
        if (origin == null) {
            return null;
        } else {
            String host;
            // Locale.ROOT keeps case mapping independent of the device language. The loop strips
            // every trailing dot, so "a.b.." also becomes "a.b".
            for (host = origin.trim().toLowerCase(Locale.ROOT); host.endsWith("."); host = host.substring(0, host.length() - 1)) {
                ;
            }

            if (host.isEmpty()) {
                return null;
            } else if (!host.startsWith(".") && !host.contains("..") && !host.contains(":")) {
                // Dotted IPv4 literals are refused even though each part would pass the label
                // pattern.
                if (host.matches("^[0-9]{1,3}(?:\\.[0-9]{1,3}){3}$")) {
                    return null;
                }
                // The limit of -1 keeps empty strings from trailing separators, so no empty label
                // can slip past the per-label pattern.
                String[] labels = host.split("\\.", -1);
                if (labels.length < 2) {
                    return null;
                }
                for (String label : labels) {
                    // Each label has 1 to 63 characters of letters, digits and hyphens and cannot
                    // start or end with a hyphen: one edge character, up to 61 inside, one more at
                    // the end.
                    if (!label.matches("^[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?$")) {
                        return null;
                    }
                }
                // An all-digit final label such as "123" is refused even when the earlier labels
                // are names.
                return labels[labels.length - 1].matches("^[0-9]+$") ? null : host;
            } else {
                return null;
            }
        }
    }

    /**
     * Builds a context whose night-mode bits and theme both follow the stored preference rather
     * than the system setting. For example, with the system in dark mode and the preference
     * "light", the night bits become UI_MODE_NIGHT_NO and NativeLightTheme is used.
     * applyOverrideConfiguration must run before the wrapper's resources are first requested,
     * which is why it comes straight after construction.
     */
    public static ContextThemeWrapper createThemedContext(Context source) {
        boolean dark = isDarkTheme(source);
        Configuration merged = new Configuration(source.getResources().getConfiguration());
        // & binds tighter than |, so the night bits are cleared first and then the chosen value is
        // set; the other uiMode bits stay as they were.
        merged.uiMode = merged.uiMode & ~Configuration.UI_MODE_NIGHT_MASK | (dark ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
        ContextThemeWrapper context = new ContextThemeWrapper(source, dark ? R.style.NativeDarkTheme : R.style.NativeLightTheme);
        context.applyOverrideConfiguration(merged);
        return context;
    }

    /**
     * A null context yields "classic" without touching preferences. Otherwise the stored
     * "brand_identity" is normalized by AppHelpers, with "classic" as the default.
     */
    public static String getBrandIdentity(Context context) {
        if (context == null) {
            return "classic";
        } else {
            SharedPreferences preferences = context.getSharedPreferences("appearance", Context.MODE_PRIVATE);
            return AppHelpers.normalizeTheme(preferences.getString("brand_identity", "classic"));
        }
    }

    /**
     * This color and isDarkTheme come from the same preference, so the surface matches the theme
     * createThemedContext picks.
     */
    public static int getSurfaceColor(Context context) {
        return context.getColor(isDarkTheme(context) ? R.color.native_dark_surface : R.color.native_light_surface);
    }

    /**
     * Stores the requested identity first, then compares it with the identity the two launcher
     * components imply, and changes components only when they differ. The installed state counts
     * as "landao" only when LandaoActivity is explicitly enabled and MainActivity explicitly
     * disabled; default states count as "classic". A no-op gives a result with the target and
     * false, a switch gives the target and true, and a RuntimeException gives the current
     * identity, false and a reason.
     */
    public static SavedStateController switchBrandIdentity(MainActivity activity, String identity) {
        Context appContext = activity.getApplicationContext();
        String targetIdentity = AppHelpers.normalizeTheme(identity);
        SharedPreferences appearancePreferences = appContext.getSharedPreferences("appearance", Context.MODE_PRIVATE);
        String previousIdentity = AppHelpers.normalizeTheme(appearancePreferences.getString("brand_identity", "classic"));
        PackageManager packageManager = appContext.getPackageManager();
        ComponentName classicComponent = new ComponentName(appContext, MainActivity.class);
        ComponentName landaoComponent = new ComponentName(appContext, LandaoActivity.class);
        int landaoState = packageManager.getComponentEnabledSetting(landaoComponent);
        int classicState = packageManager.getComponentEnabledSetting(classicComponent);
        String currentIdentity = landaoState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED && classicState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED ? "landao" : "classic";
        // commit writes synchronously, so the new value is stored before any component changes.
        appearancePreferences.edit().putString("brand_identity", targetIdentity).commit();
        String currentNormalized = AppHelpers.normalizeTheme(currentIdentity);
        String targetNormalized = AppHelpers.normalizeTheme(targetIdentity);
        SavedStateController result;
        if (currentNormalized.equals(targetNormalized)) {
            result = new SavedStateController(targetNormalized, false, null);
        } else {
            String fallbackIdentity = "landao".equals(targetNormalized) ? "classic" : "landao";
            try {
                // DONT_KILL_APP keeps the running process alive while components change. The
                // target is enabled before the other is disabled, so if the second call throws,
                // both launchers stay enabled rather than none.
                int disableFlags = PackageManager.DONT_KILL_APP;
                packageManager.setComponentEnabledSetting(
                        "landao".equals(targetNormalized) ? landaoComponent : classicComponent,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        disableFlags);
                packageManager.setComponentEnabledSetting(
                        "landao".equals(fallbackIdentity) ? landaoComponent : classicComponent,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        disableFlags);
                result = new SavedStateController(targetNormalized, true, null);
            } catch (RuntimeException error) {
                String message = error.getMessage();
                // A null or blank exception message is replaced by the exception's simple class
                // name, such as "SecurityException".
                String reason = message != null && !message.trim().isEmpty() ? message : error.getClass().getSimpleName();
                result = new SavedStateController(currentNormalized, false, reason);
            }
        }
        if (result.registry != null) {
            // Switching failed: restore the previously stored identity.
            appearancePreferences.edit().putString("brand_identity", previousIdentity).commit();
        } else if (result.restored) {
            AppNotifications.onBrandIdentityChanged(appContext);
        }
        return result;
    }

    /**
     * Returns normally only when every check passes; each rejection throws
     * IllegalArgumentException. The directory must be "/android/", "/android/beta/",
     * "/android/preview/", "/beta/android/", "/preview/android/" or "/android/channels/<name>/<12
     * hex>/"; the package literal in the first test may also use "/testing/unified/android/". The
     * beta, preview and channel directories under "/android/" also require the package literal
     * checked on the next line. The package must equal the installed one, versionCode must be 1 to
     * 2,147,483,647, size 1 to 104,857,600 bytes (100 MiB), and the hash 64 hex digits in either
     * case.
     */
    public static void validateUpdateRelease(Set trustedBaseOrigins, String directory, String currentPackageName, String packageName, long versionCode, long size, String sha256Hex, String apkUrl) {
        // && binds tighter than ||, so the package-and-directory pair and the regex are separate
        // alternatives. A channel directory such as "/android/channels/nightly/0123456789ab/"
        // needs a 2 to 40 character name starting with a letter or digit, then exactly 12
        // lowercase hex digits.
        if ("land.deepseek.app.pvetest".equals(packageName) && "/testing/unified/android/".equals(directory) || directory != null && directory.matches("/(?:(?:preview|beta)/android/|android/(?:beta/|preview/|channels/[a-z0-9][a-z0-9-]{1,39}/[a-f0-9]{12}/)?)")) {
            if (("/android/beta/".equals(directory) || "/android/preview/".equals(directory) || directory != null && directory.startsWith("/android/channels/")) && !"land.deepseek.app".equals(packageName)) {
                throw new IllegalArgumentException("Invalid update directory for package");
            } else if (packageName != null && packageName.equals(currentPackageName) && versionCode >= 1L && versionCode <= 2147483647L && size >= 1L && size <= 100L * 1024 * 1024 && sha256Hex != null && sha256Hex.matches("[a-fA-F0-9]{64}")) {
                Set allowedHosts = originHostSet(trustedBaseOrigins);
                // With no trusted base origins no host could match, so the call fails before the
                // URL is parsed.
                if (allowedHosts.isEmpty()) {
                    throw new IllegalArgumentException("Invalid release URL");
                } else {
                    URI uri = URI.create(apkUrl);
                    String host = normalizeHost(uri.getHost());
                    // The APK URL must be https on a trusted host, with port none or 443, no user
                    // info, query or fragment, and a path matchesApkPath accepts for this
                    // directory; when all of these hold, the empty branch lets the method return.
                    if ("https".equals(uri.getScheme()) && host != null && allowedHosts.contains(host) && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null && uri.getRawQuery() == null && uri.getRawFragment() == null && matchesApkPath(uri.getRawPath(), directory)) {
                    } else {
                        throw new IllegalArgumentException("Invalid release URL");
                    }
                }
            } else {
                throw new IllegalArgumentException("Invalid release");
            }
        } else {
            throw new IllegalArgumentException("Invalid update directory");
        }
    }

    /**
     * Accepts only the package literal tested first, which must also be the installed package. The
     * URL scheme must be exactly "https", with a valid host, port none or 443, and no user info or
     * fragment. The raw path may not contain "..", nor %2e, %2f or %5c in any case, so a dot,
     * slash or backslash cannot be slipped in through percent-encoding. Which paths pass then
     * depends on the trusted set that holds the host.
     */
    public static void validateManagedRelease(Set trustedBaseOrigins, Set trustedOrigins, String currentPackageName, String packageName, long versionCode, long size, String sha256Hex, String apkUrl) {
        if ("land.deepseek.app".equals(packageName) && packageName.equals(currentPackageName) && versionCode >= 1L && versionCode <= 2147483647L && size >= 1L && size <= 100L * 1024 * 1024 && sha256Hex != null && sha256Hex.matches("[a-fA-F0-9]{64}")) {
            URI url = URI.create(apkUrl);
            String host = normalizeHost(url.getHost());
            if (!"https".equals(url.getScheme()) || host == null || url.getPort() != -1 && url.getPort() != 443 || url.getUserInfo() != null || url.getRawFragment() != null) {
                throw new IllegalArgumentException("Invalid managed release URL");
            } else {
                String path = url.getRawPath();
                if (path != null && !path.contains("..")) {
                    String lowerPath = path.toLowerCase(Locale.ROOT);
                    if (!lowerPath.contains("%2e") && !lowerPath.contains("%2f") && !lowerPath.contains("%5c")) {
                        Set allowedHosts = originHostSet(trustedBaseOrigins);
                        if (allowedHosts.contains(host)) {
                            // Site proxy host: either the release API path or a plain APK path on a trusted host.
                            if (!path.matches(Pattern.quote("") + "/api/android/releases/[A-Za-z0-9_-]{1,120}/apk") && (url.getRawQuery() != null || !path.matches("/android/(?:(?:beta|preview)/|channels/[a-z0-9][a-z0-9-]{1,39}/[a-f0-9]{12}/)?[A-Za-z0-9][A-Za-z0-9._-]*\\.apk") || !originHostSet(trustedOrigins).contains(host))) {
                                throw new IllegalArgumentException("Unexpected site proxy APK path");
                            }
                        } else {
                            // Other hosts must be in trustedOrigins and may only fetch
                            // "/android/...apk" paths without a query; the API path is never
                            // accepted here.
                            Set trustedHosts = originHostSet(trustedOrigins);
                            if (!trustedHosts.contains(host) || url.getRawQuery() != null || !path.matches("/android/(?:(?:beta|preview)/|channels/[a-z0-9][a-z0-9-]{1,39}/[a-f0-9]{12}/)?[A-Za-z0-9][A-Za-z0-9._-]*\\.apk")) {
                                throw new IllegalArgumentException("Untrusted managed release host or path");
                            }
                        }
                    } else {
                        throw new IllegalArgumentException("Encoded path traversal rejected");
                    }
                } else {
                    throw new IllegalArgumentException("Invalid managed release path");
                }
            }
        } else {
            throw new IllegalArgumentException("Invalid managed release");
        }
    }

    /**
     * Negative codes clamp to 0, and the trimmed message is cut to its first 48 characters; a null
     * message counts as empty. Example: code -5 with "  timeout  " gives "0|timeout".
     */
    public static String buildEventKey(int code, String message) {
        String trimmed;
        if (message == null) {
            trimmed = "";
        } else {
            trimmed = message.trim();
        }
        String shortened = trimmed.length() > 48 ? trimmed.substring(0, 48) : trimmed;
        return Math.max(0, code) + "|" + shortened;
    }

    /**
     * Produces three newline-terminated lines: a header object with event_id, sent_at, dsn and the
     * sdk name and version; an item header declaring one JSON event; and eventJson as given, which
     * must therefore hold no raw newline.
     */
    public static String buildEnvelope(AppHelpers helpers, String eventId, String sentAt, String eventJson) {
        String quotedId = LogRedactor.quoteJson(eventId);
        String quotedSentAt = LogRedactor.quoteJson(sentAt);
        String header = "{\"event_id\":" + quotedId + ",\"sent_at\":" + quotedSentAt + ",\"dsn\":" + LogRedactor.quoteJson(null) + ",\"sdk\":{\"name\":"
                + LogRedactor.quoteJson("deepseek-land.android") + ",\"version\":" + LogRedactor.quoteJson("1.0.0") + "}}";
        return header + "\n{\"type\":\"event\",\"content_type\":\"application/json\"}\n" + eventJson + "\n";
    }

    /**
     * Builds one event object. hasField is a shared comma flag: a comma goes before a field only
     * after an earlier field has set the flag, the convention buildCrashEnvelope writes out by
     * hand for its stacktrace key. The String fields of report and each breadcrumb's level are
     * dereferenced directly, so they must be non-null, and an empty string leaves that part out.
     * extraTags must be non-null.
     */
    public static String buildEventJson(String eventId, String timestamp, DeviceReport report, String level, String exceptionJson, String message, String fingerprintJson, List breadcrumbs,
            LinkedHashMap extraTags) {
        StringBuilder builder = new StringBuilder(1024);
        builder.append('{');
        boolean[] hasField = {false};
        LogRedactor.appendStringIfPresent(builder, hasField, "event_id", eventId);
        LogRedactor.appendStringIfPresent(builder, hasField, "timestamp", timestamp);
        LogRedactor.appendStringIfPresent(builder, hasField, "platform", "java");
        LogRedactor.appendStringIfPresent(builder, hasField, "level", LogRedactor.sanitizeTag(16, level));
        String webBundle = report.webBundle;
        String webViewPackage = report.webViewPackage;
        String bridgeMode = report.bridgeMode;
        String channel = report.channel;
        String launchId = report.launchId;
        int versionCode = report.versionCode;
        int apiLevel = report.sdkLevel;
        String osVersion = report.osVersion;
        String proguardUuid = report.proguardUuid;
        String webViewVersion = report.webViewVersion;
        LogRedactor.appendStringIfPresent(builder, hasField, "release", report.appRelease);
        LogRedactor.appendStringIfPresent(builder, hasField, "dist", report.dist);
        LogRedactor.appendStringIfPresent(builder, hasField, "environment", report.environment);
        if (message != null && !message.isEmpty()) {
            // A null or empty message adds no message field; otherwise the message is wrapped as
            // {"formatted": ...}.
            LogRedactor.appendRawIfPresent(builder, hasField, "message", "{\"formatted\":" + LogRedactor.quoteJson(message) + "}");
        }
        LogRedactor.appendRawIfPresent(builder, hasField, "exception", exceptionJson);
        LogRedactor.appendRawIfPresent(builder, hasField, "fingerprint", fingerprintJson);
        LogRedactor.appendRawIfPresent(builder, hasField, "sdk", "{\"name\":" + LogRedactor.quoteJson("deepseek-land.android") + ",\"version\":" + LogRedactor.quoteJson("1.0.0") + "}");
        // The proguard debug image is added only when a uuid is known.
        if (!proguardUuid.isEmpty()) {
            LogRedactor.appendRawIfPresent(builder, hasField, "debug_meta", "{\"images\":[{\"type\":\"proguard\",\"uuid\":" + LogRedactor.quoteJson(proguardUuid) + "}]}");
        }
        // The os, device and app objects are always written, even when device or app end up as {};
        // browser appears only when a WebView version is known.
        StringBuilder contexts = new StringBuilder("{");
        contexts.append("\"os\":{\"name\":\"Android\"");
        if (!osVersion.isEmpty()) {
            contexts.append(",\"version\":");
            contexts.append(LogRedactor.quoteJson(osVersion));
        }
        if (apiLevel > 0) {
            contexts.append(",\"api_level\":");
            contexts.append(apiLevel);
        }
        contexts.append("},\"device\":{");
        boolean[] hasDeviceField = {false};
        LogRedactor.appendStringIfPresent(contexts, hasDeviceField, "brand", report.brand);
        LogRedactor.appendStringIfPresent(contexts, hasDeviceField, "model", report.model);
        contexts.append('}');
        contexts.append(",\"app\":{");
        boolean[] hasAppField = {false};
        LogRedactor.appendStringIfPresent(contexts, hasAppField, "app_version", report.appVersion);
        if (versionCode > 0) {
            LogRedactor.appendStringIfPresent(contexts, hasAppField, "app_build", String.valueOf(versionCode));
        }
        contexts.append('}');
        if (!webViewVersion.isEmpty()) {
            contexts.append(",\"browser\":{\"name\":\"AndroidWebView\",\"version\":");
            contexts.append(LogRedactor.quoteJson(webViewVersion));
            contexts.append('}');
        }
        LogRedactor.appendRawIfPresent(builder, hasField, "contexts", contexts.append('}').toString());
        // Tags keep insertion order, with "platform" first. Built-in tags go in before extraTags,
        // so an extra tag with the same key replaces the value but keeps the built-in's position;
        // for example, an extra "channel" of "qa" overwrites the report's channel.
        LinkedHashMap<String, String> tags = new LinkedHashMap<>();
        tags.put("platform", "android");
        if (!launchId.isEmpty()) {
            tags.put("launch_id", launchId);
        }
        if (versionCode > 0) {
            tags.put("app_version_code", String.valueOf(versionCode));
        }
        if (!channel.isEmpty()) {
            tags.put("channel", channel);
        }
        tags.put("software_render", report.softwareRender ? "1" : "0");
        if (!bridgeMode.isEmpty()) {
            tags.put("bridge_mode", bridgeMode);
        }
        if (!webViewPackage.isEmpty()) {
            tags.put("webview_package", webViewPackage);
        }
        if (!webViewVersion.isEmpty()) {
            tags.put("webview_version", webViewVersion);
        }
        Boolean multiprocess = report.webViewMultiprocess;
        if (multiprocess != null) {
            tags.put("webview_multiprocess", multiprocess.booleanValue() ? "1" : "0");
        }
        if (!webBundle.isEmpty()) {
            tags.put("web_bundle", webBundle);
        }
        for (Object item : extraTags.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            String key = LogRedactor.sanitizeTag(32, (String) entry.getKey());
            String value = LogRedactor.redactSensitive(64, (String) entry.getValue());
            // A pair whose key or value is empty after sanitizing or redacting is dropped rather
            // than written as an empty tag.
            if (!key.isEmpty() && !value.isEmpty()) {
                tags.put(key, value);
            }
        }
        StringBuilder tagsJson = new StringBuilder("{");
        boolean[] hasTag = {false};
        for (Map.Entry<String, String> entry : tags.entrySet()) {
            LogRedactor.appendStringIfPresent(tagsJson, hasTag, entry.getKey(), entry.getValue());
        }
        LogRedactor.appendRawIfPresent(builder, hasField, "tags", tagsJson.append('}').toString());
        if (breadcrumbs != null && !breadcrumbs.isEmpty()) {
            StringBuilder crumbsJson = new StringBuilder("{\"values\":[");
            for (int i = 0; i < breadcrumbs.size(); i++) {
                if (i > 0) {
                    crumbsJson.append(',');
                }
                Breadcrumb crumb = (Breadcrumb) breadcrumbs.get(i);
                crumbsJson.append('{');
                boolean[] hasCrumbField = {false};
                String crumbLevel = crumb.level;
                // Locale.ROOT keeps the decimal separator a dot; a timestamp of 12.5 seconds is
                // written as the raw number 12.500.
                LogRedactor.appendRawIfPresent(crumbsJson, hasCrumbField, "timestamp", String.format(Locale.ROOT, "%.3f", crumb.timestampSeconds));
                LogRedactor.appendStringIfPresent(crumbsJson, hasCrumbField, "category", crumb.category);
                LogRedactor.appendStringIfPresent(crumbsJson, hasCrumbField, "message", crumb.message);
                // Crumbs without a level are written as "info".
                if (crumbLevel.isEmpty()) {
                    crumbLevel = "info";
                }
                LogRedactor.appendStringIfPresent(crumbsJson, hasCrumbField, "level", crumbLevel);
                crumbsJson.append('}');
            }
            LogRedactor.appendRawIfPresent(builder, hasField, "breadcrumbs", crumbsJson.append("]}").toString());
        }
        return builder.append('}').toString();
    }

    /**
     * Builds a fatal crash envelope for error. The event id is 32 lowercase hex characters (a
     * random UUID without its four hyphens), and the timestamp is an ISO-8601 UTC string made from
     * timeMillis. The cause chain is cut at four throwables and stops early when a cause repeats,
     * so a cyclic chain still ends. Example: a RuntimeException caused by an IOException yields
     * two values, and only the RuntimeException carries the "uncaught", handled:false mechanism.
     */
    public static String buildCrashEnvelope(AppHelpers helpers, DeviceReport report, Throwable error, ArrayList breadcrumbs, LinkedHashMap tags, long timeMillis) {
        String eventId = UUID.randomUUID().toString().replace("-", "").toLowerCase(Locale.ROOT);
        String timestamp = DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(timeMillis));
        ArrayList<Throwable> chain = new ArrayList<>();
        // contains relies on equals, which Throwable inherits from Object, so the repeat test
        // compares identity.
        for (Throwable cause = error; cause != null && chain.size() < 4 && !chain.contains(cause); cause = cause.getCause()) {
            chain.add(cause);
        }
        // Innermost cause first, the thrown exception last.
        Collections.reverse(chain);
        StringBuilder builder = new StringBuilder("[");
        for (int i = 0; i < chain.size(); i++) {
            if (i > 0) {
                builder.append(',');
            }
            Throwable current = chain.get(i);
            boolean outermost = i == chain.size() - 1;
            builder.append('{');
            boolean[] hasField = {false};
            String name = current.getClass().getName();
            // 46 is the '.' character: "java.io.IOException" splits into type "IOException" and
            // module "java.io".
            int lastDot = name.lastIndexOf(46);
            String simpleName = lastDot >= 0 ? name.substring(lastDot + 1) : name;
            String module = lastDot >= 0 ? name.substring(0, lastDot) : "";
            LogRedactor.appendStringIfPresent(builder, hasField, "type", simpleName);
            LogRedactor.appendStringIfPresent(builder, hasField, "module", module);
            LogRedactor.appendStringIfPresent(builder, hasField, "value", LogRedactor.redactSensitive(240, current.getMessage()));
            // Only the outermost exception, last in the reversed list, is marked as the uncaught
            // one.
            if (outermost) {
                LogRedactor.appendRawIfPresent(builder, hasField, "mechanism", "{\"type\":" + LogRedactor.quoteJson(LogRedactor.sanitizeTag(32, "uncaught")) + ",\"handled\":false}");
            }
            StackTraceElement[] stackTrace = current.getStackTrace();
            if (stackTrace != null && stackTrace.length > 0) {
                // This key is written by hand, so the helpers' comma rule is repeated: a comma
                // only when a field came before, then the flag is set for the fields that follow.
                builder.append(hasField[0] ? ",\"stacktrace\":{\"frames\":[" : "\"stacktrace\":{\"frames\":[");
                hasField[0] = true;
                // At most the top 80 frames are kept, written from the deepest kept frame to the
                // throwing one; with 100 frames, indexes 79 down to 0 are written in that order.
                int first = Math.min(stackTrace.length, 80) - 1;
                for (int frame = first; frame >= 0; frame--) {
                    if (frame < first) {
                        builder.append(',');
                    }
                    StackTraceElement element = stackTrace[frame];
                    builder.append('{');
                    boolean[] hasFrameField = {false};
                    String className = element.getClassName();
                    LogRedactor.appendStringIfPresent(builder, hasFrameField, "module", className);
                    LogRedactor.appendStringIfPresent(builder, hasFrameField, "function", element.getMethodName());
                    if (element.getFileName() != null && !element.getFileName().isEmpty()) {
                        LogRedactor.appendStringIfPresent(builder, hasFrameField, "filename", element.getFileName());
                    }
                    if (element.getLineNumber() >= 0) {
                        LogRedactor.appendLong(builder, hasFrameField, "lineno", element.getLineNumber());
                    }
                    // in_app is true only for classes under the app's own package prefix; library
                    // and platform frames get false.
                    LogRedactor.appendBoolean(builder, hasFrameField, "in_app", className != null && className.startsWith("land.deepseek.app."));
                    builder.append('}');
                }
                builder.append("]}");
            }
            builder.append('}');
        }
        // The exception list is closed with ']' and wrapped as {"values":[...]}; the event has
        // level "fatal" and no message or fingerprint.
        return buildEnvelope(helpers, eventId, timestamp, buildEventJson(eventId, timestamp, report, "fatal", "{\"values\":" + builder.append(']') + "}", null, null, breadcrumbs, tags));
    }

    /**
     * A null handler gives null instead of a proxy. The proxy is defined in this class's loader
     * and implements type alone, so type must be an interface, or Proxy throws
     * IllegalArgumentException; type.cast only checks the result.
     */
    public static Object createProxy(Class type, InvocationHandler handler) {
        if (handler == null) {
            return null;
        }
        return type.cast(Proxy.newProxyInstance(WebAppSupport.class.getClassLoader(), new Class[]{type}, handler));
    }

    // Returns 1 to serve from cache, 2 to pass through, 3 for a retire POST, 4 for a reset GET, 5 for a reset POST.
    public static int classifyRequest(String method, String path, String rawPath, boolean forceReload, String cacheMode, boolean skipCache, String basePath, boolean mainFrame) {
        // Any raw path containing '%' (37) or '\' (92) passes through at once, so percent-encoded
        // or backslashed paths are never served from cache or treated as control paths; a null raw
        // path skips this test. Paths outside basePath also return 2.
        if (rawPath == null || rawPath.indexOf(37) < 0 && rawPath.indexOf(92) < 0) {
            String relative = relativePathUnder(path, basePath);
            if (relative != null) {
                // The retire path matches with or without a trailing slash, and only POST yields
                // 3; any other method on it passes through.
                if (!relative.equals("land-shell-retire") && !relative.equals("land-shell-retire/")) {
                    // The reset path must match exactly. A GET yields 4 only for a main-frame load
                    // without forced reload, POST yields 5, and other cases fall through to 2.
                    if (relative.equals("land-shell-reset")) {
                        if (method != null && method.equalsIgnoreCase("GET") && mainFrame && !forceReload) {
                            return 4;
                        }
                        if (method != null && method.equalsIgnoreCase("POST")) {
                            return 5;
                        }
                    } else if (!skipCache && !forceReload && (cacheMode == null || !cacheMode.trim().equalsIgnoreCase("network")) && method != null
                            && method.equalsIgnoreCase("GET") && !relative.equals("sw.js")
                            && (!relative.isEmpty() && !relative.equals("index.html") ? isStaticAssetPath(relative) : mainFrame)) {
                        return 1;
                    }
                } else if (method != null && method.equalsIgnoreCase("POST")) {
                    return 3;
                }
            }
        }
        return 2;
    }

    /**
     * A current value of 38 or less always gives 1, whatever the other values. Otherwise a
     * positive minimum above 38 gives 4, then a positive recommended above 38 gives 3, and
     * anything else gives 2. For example, current 40 with minimum 39 gives 4, and minimum 0 with
     * recommended 0 gives 2.
     */
    public static int checkSupportLevel(int current, int minimum, int recommended) {
        if (current <= 38) {
            return 1;
        }
        if (minimum > 0 && 38 < minimum) {
            return 4;
        }
        if (recommended > 0 && 38 < recommended) {
            return 3;
        }
        return 2;
    }

    /**
     * "dark" and "light" override the system. Any other normalized value, such as the default
     * "system", follows the night bits of the current configuration through
     * AppHelpers.isNightMode.
     */
    public static boolean isDarkTheme(Context context) {
        String themePreference = getThemePreference(context);
        int currentUiMode = context.getResources().getConfiguration().uiMode;
        String normalizedScheme = AppHelpers.normalizeColorScheme(themePreference);
        if ("dark".equals(normalizedScheme)) {
            return true;
        } else if ("light".equals(normalizedScheme)) {
            return false;
        } else {
            return AppHelpers.isNightMode(currentUiMode);
        }
    }

    /**
     * Sends the reader's text to pending's callback as JSON messages with id, index, chunk and
     * last, each chunk up to 32,768 characters. Chunks go out one at a time, each delivered before
     * the next is read. index counts from 0, and last is found by reading one character ahead. An
     * empty reader sends nothing. Example: 40,000 characters give chunk 0 with 32,768 characters
     * and last false, then chunk 1 with 7,232 and last true. The method blocks until done, which
     * is handed to each task, is counted down, so it must run on a thread other than the one
     * behind target.mainHandler.
     */
    public static void streamChunks(BufferedReader reader, PendingRequest pending) throws IOException, InterruptedException, JSONException {
        char[] buffer = new char[32768];
        // Reading the first character outside the loop is what lets empty input skip the loop;
        // every later chunk starts with the look-ahead character stored in buffer[0].
        int next = reader.read();
        for (int index = 0; next != -1; ) {
            buffer[0] = (char) next;
            int count = 1;

            do {
                // read may return fewer characters than asked, so the loop keeps filling until the
                // buffer is full or input ends.
                int read = reader.read(buffer, count, buffer.length - count);
                if (read == -1) {
                    break;
                }

                count += read;
            } while (count < buffer.length);

            // Keep a trailing high surrogate for the next chunk so pairs are not split.
            if (Character.isHighSurrogate(buffer[count - 1])) {
                count--;
                // Because next holds the carried character, last stays false and the next pass
                // starts its chunk with it.
                next = buffer[count];
            } else {
                next = reader.read();
            }

            String value = new String(buffer, 0, count);
            boolean last = next == -1;
            WebLoginBridge target = pending.target;
            int generation = pending.generation;
            Consumer callback = pending.callback;
            String id = pending.id;
            // Generations are compared before each chunk, so the stream stops as soon as target
            // has moved on, and the caller sees IOException("cancelled").
            if (generation != target.generation) {
                throw new IOException("cancelled");
            } else {
                String payload = (new JSONObject()).put("id", id).put("index", index).put("chunk", value).put("last", last).toString();
                CountDownLatch done = new CountDownLatch(1);
                AtomicBoolean delivered = new AtomicBoolean();
                Runnable callbackTask = new ChunkDeliveryTask(target, generation, last, callback, payload, delivered, done);
                // Handler.post returns false when its looper is quitting, which is reported as a
                // closed page.
                if (!target.mainHandler.post(callbackTask)) {
                    throw new IOException("page closed");
                } else {
                    try {
                        while (true) {
                            // Waiting in one-second slices lets a generation change end the wait
                            // within about a second instead of blocking until delivery;
                            // InterruptedException from await propagates to the caller.
                            if (done.await(1L, TimeUnit.SECONDS)) {
                                break;
                            }

                            if (generation != target.generation) {
                                throw new IOException("cancelled");
                            }
                        }
                    } finally {
                        // Removing the task in finally keeps a cancelled or interrupted wait from
                        // delivering this chunk later.
                        target.mainHandler.removeCallbacks(callbackTask);
                    }

                    // A released latch with delivered still false ends the stream as a closed
                    // page. index advances only after a delivered chunk.
                    if (!delivered.get()) {
                        throw new IOException("page closed");
                    }

                    ++index;
                }
            }
        }

    }

    /**
     * Returns path relative to basePath, or null. path must start with '/' and contain no
     * backslash (92) or NUL (0). A null or "/" base returns everything after the leading slash.
     * Any other base must be '/'-separated segments of letters, digits, '_' and '-' with no
     * trailing slash, or the result is null. Example with base "/app": "/app" gives "", "/app/x/y"
     * gives "x/y", and "/application" gives null because the prefix tested is "/app/".
     */
    public static String relativePathUnder(String path, String basePath) {
        if (path != null && path.startsWith("/") && path.indexOf(92) < 0 && path.indexOf(0) < 0) {
            String normalizedBase = basePath == null || basePath.equals("/") ? "" : basePath;
            if (normalizedBase.isEmpty()) {
                return path.substring(1);
            } else if (!normalizedBase.matches("/[A-Za-z0-9_-]+(?:/[A-Za-z0-9_-]+)*")) {
                return null;
            } else if (path.equals(normalizedBase)) {
                return "";
            } else {
                String prefix = normalizedBase + "/";
                return path.startsWith(prefix) ? path.substring(prefix.length()) : null;
            }
        } else {
            return null;
        }
    }

    public static boolean dispatchUnhandledKey(View view, KeyEvent event) {
        int keyTagMarker = i_2.a;
        // From API 28 on, this returns false at once. Below that, a per-view state object kept
        // under the tag_unhandled_key_event_manager tag is created on first use. A weak reference
        // to each new event is stored in its c field, so a second call with the same event returns
        // false. The captured view for the key code is looked up in the sparse array in b, and on
        // ACTION_UP that entry is removed, so capture ends when the key is released. Weak
        // references keep these lookups from holding events or views alive.
        if (Build.VERSION.SDK_INT < 28) {
            ArrayList viewsWithListeners = h_2.d;
            h_2 manager = (h_2) view.getTag(R.id.tag_unhandled_key_event_manager);
            Reference reference = null;
            if (manager == null) {
                manager = new h_2();
                manager.a = null;
                manager.b = null;
                manager.c = null;
                view.setTag(R.id.tag_unhandled_key_event_manager, manager);
            }
            Reference lastEvent = manager.c;
            if (lastEvent == null || lastEvent.get() != event) {
                manager.c = new WeakReference<>(event);
                if (manager.b == null) {
                    manager.b = new SparseArray<>();
                }
                SparseArray capturedKeys = manager.b;
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    int keyIndex = capturedKeys.indexOfKey(event.getKeyCode());
                    if (keyIndex >= 0) {
                        reference = (WeakReference) capturedKeys.valueAt(keyIndex);
                        capturedKeys.removeAt(keyIndex);
                    }
                }
                if (reference == null) {
                    reference = (WeakReference) capturedKeys.get(event.getKeyCode());
                }
                if (reference != null) {
                    View target = (View) reference.get();
                    if (target != null && target.isAttachedToWindow()) {
                        ArrayList listeners = (ArrayList) target.getTag(R.id.tag_unhandled_key_listeners);
                        if (listeners != null) {
                            int last = listeners.size() - 1;
                            if (last >= 0) {
                                listeners.get(last).getClass();
                                throw new ClassCastException();
                            }
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With forceDefault set, updateUrl is returned unchecked as the only entry. Otherwise candidates
     * come in this order: primaryOrigin, updateUrl's own origin, then secondaryOrigins. Duplicates
     * keep their first position, and one candidate failing resolveReleaseUrl fails the whole call.
     */
    public static List buildReleaseUrls(String updateUrl, String primaryOrigin, Collection secondaryOrigins, Collection allowedOrigins, String directory, boolean forceDefault) {
        // A null or blank updateUrl is rejected even when forceDefault is set, because this check
        // comes first.
        if (updateUrl == null || updateUrl.trim().isEmpty()) {
            throw new IllegalArgumentException("Invalid release URL");
        } else if (forceDefault) {
            return Collections.singletonList(updateUrl);
        } else {
            LinkedHashSet urls = new LinkedHashSet();
            String origin = normalizeOrigin(primaryOrigin);

            if (origin != null && isTrustedOrigin(origin, allowedOrigins)) {
                urls.add(resolveReleaseUrl(updateUrl, origin, allowedOrigins, directory));
            }

            origin = normalizeHttpsOrigin(updateUrl);
            if (origin != null && isTrustedOrigin(origin, allowedOrigins)) {
                urls.add(resolveReleaseUrl(updateUrl, origin, allowedOrigins, directory));
            }

            if (secondaryOrigins != null) {
                Iterator iterator = secondaryOrigins.iterator();

                while (iterator.hasNext()) {
                    // Each element is cast to String, so a non-String element throws
                    // ClassCastException; origins that fail normalization or trust are skipped,
                    // not rejected.
                    String candidate = (String) iterator.next();
                    String normalized = normalizeOrigin(candidate);
                    if (normalized != null && isTrustedOrigin(normalized, allowedOrigins)) {
                        urls.add(resolveReleaseUrl(updateUrl, normalized, allowedOrigins, directory));
                    }
                }
            }

            if (urls.isEmpty()) {
                throw new IllegalArgumentException("Invalid release URL");
            } else {
                return Collections.unmodifiableList(new ArrayList(urls));
            }
        }
    }

    public static String normalizeHttpsOrigin(String url) {
        if (url == null) {
            return null;
        } else if (url.trim().isEmpty()) {
            return null;
        } else {
            URI uri;
            try {
                uri = URI.create(url.trim());
            } catch (IllegalArgumentException iax) {
                return null;
            }

            String scheme = uri.getScheme();
            if ("https".equalsIgnoreCase(scheme) && uri.getRawUserInfo() == null) {
                int port = uri.getPort();
                if (port != -1 && port != 443) {
                    return null;
                } else {
                    String host = normalizeHost(uri.getHost());
                    return host == null ? null : "https://" + host;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Finds the WebView provider's class loader: from API 28 through the public
     * WebView.getWebViewClassLoader, below that from the object the hidden static
     * WebView.getFactory returns. It then calls the support-library glue class's static
     * createWebViewProviderFactory and returns the InvocationHandler it produces. Reflection
     * failures on the older path are wrapped in RuntimeException, while those in the glue lookup
     * propagate as the declared checked exceptions. Class.forName is asked not to initialize the
     * class, and invoke gets a null target because both methods are static.
     */
    public static InvocationHandler loadProviderFactory() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        ClassLoader loader;
        if (Build.VERSION.SDK_INT >= 28) {
            loader = WebView.getWebViewClassLoader();
        } else {
            Object wvProvider;
            try {
                Method localGetFactoryMethod = WebView.class.getDeclaredMethod("getFactory");
                localGetFactoryMethod.setAccessible(true);
                wvProvider = localGetFactoryMethod.invoke(null);
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException exc) {
                throw new RuntimeException(exc);
            }

            loader = wvProvider.getClass().getClassLoader();
        }

        Class<?> glueUtilClass = Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false, loader);
        Method createFactoryMethod = glueUtilClass.getDeclaredMethod("createWebViewProviderFactory");
        return (InvocationHandler) createFactoryMethod.invoke(null);
    }

    /**
     * Scans entries in the map's iteration order and returns the first key that matches ignoring
     * case, so with both "Content-Type" and "content-type" present, that order decides. A null
     * map, no match or a null name gives null, and null keys are skipped.
     */
    public static String getHeaderIgnoreCase(Map headers, String findHeaderName) {
        if (headers != null) {
            for (Object item : headers.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                if (entry.getKey() != null && ((String) entry.getKey()).equalsIgnoreCase(findHeaderName)) {
                    return (String) entry.getValue();
                }
            }
        }
        return null;
    }

    public static boolean isTrustedOrigin(String url, Collection origins) {
        if (origins == null) {
            return false;
        } else {
            String normalizedUrl = normalizeOrigin(url);
            String host = normalizedUrl != null ? normalizedUrl.substring(8) : null;
            return host != null && originHostSet(origins).contains(host);
        }
    }

    /**
     * Requires the "static/" prefix, no ".." or "//", no trailing slash, and a last segment whose
     * first dot is neither its first nor its last character; 47 is '/' and 46 is '.'. Examples:
     * "static/js/app.js" and "static/a.b.c" pass, while "static/.env", "static/LICENSE" and
     * "static/a." fail.
     */
    public static boolean isStaticAssetPath(String path) {
        if (path.startsWith("static/") && path.indexOf("..") < 0 && path.indexOf("//") < 0 && !path.endsWith("/")) {
            String fileName = path.substring(path.lastIndexOf(47) + 1);
            int dotIndex = fileName.indexOf(46);
            return dotIndex > 0 && dotIndex < fileName.length() - 1;
        } else {
            return false;
        }
    }

    /**
     * Picks the activity class to launch; a null context gives MainActivity. With "landao" stored,
     * LandaoActivity is used only when explicitly enabled, otherwise MainActivity. With any other
     * identity, MainActivity wins when enabled or in its default state, then an explicitly enabled
     * LandaoActivity, then MainActivity. If the package manager throws a RuntimeException, the
     * stored identity alone decides.
     */
    public static Class resolveLauncherActivity(Context currentContext) {
        if (currentContext != null) {
            try {
                PackageManager packageManager = currentContext.getPackageManager();
                int landaoState = packageManager.getComponentEnabledSetting(new ComponentName(currentContext, LandaoActivity.class));
                int classicState = packageManager.getComponentEnabledSetting(new ComponentName(currentContext, MainActivity.class));
                boolean landaoEnabled = landaoState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
                // The default state counts as enabled only for MainActivity; LandaoActivity needs
                // an explicit enable.
                boolean classicEnabled = classicState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED || classicState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
                return "landao".equals(getBrandIdentity(
                        currentContext)) ? (landaoEnabled ? LandaoActivity.class : MainActivity.class) : classicEnabled ? MainActivity.class : landaoEnabled ? LandaoActivity.class : MainActivity.class;
            } catch (RuntimeException reason) {
                return "landao".equals(getBrandIdentity(currentContext)) ? LandaoActivity.class : MainActivity.class;
            }
        } else {
            return MainActivity.class;
        }
    }

    public static List buildUpdateUrls(String updateUrl, String defaultUrl, List defaultOrigins, Set defaultAllowedOrigins, String fallbackUrl, List fallbackOrigins, Set fallbackAllowedOrigins, boolean forceDefault) {
        if (updateUrl == null || updateUrl.trim().isEmpty()) {
            throw new IllegalArgumentException("Invalid release URL");
        } else if (forceDefault) {
            return Collections.singletonList(updateUrl);
        } else {
            URI uri = URI.create(updateUrl);
            boolean releaseApiPath;
            String rawPath = uri.getRawPath();
            if (rawPath == null) {
                releaseApiPath = false;
            } else {
                releaseApiPath = rawPath.matches(Pattern.quote("") + "/api/android/releases/[A-Za-z0-9_-]{1,120}/apk");
            }

            if (releaseApiPath) {
                String querySuffix = (uri.getRawQuery() != null) ? "?" + uri.getRawQuery() : "";
                String apiPath = rawPath + querySuffix;
                LinkedHashSet urls = new LinkedHashSet();
                String origin = normalizeOrigin(defaultUrl);
                if (origin != null && isTrustedOrigin(origin, defaultAllowedOrigins)) {
                    urls.add(origin + apiPath);
                }

                origin = normalizeHttpsOrigin(updateUrl);
                if (origin != null && isTrustedOrigin(origin, defaultAllowedOrigins)) {
                    urls.add(origin + apiPath);
                }

                if (defaultOrigins != null) {
                    Iterator iterator = defaultOrigins.iterator();

                    while (iterator.hasNext()) {
                        String candidate = (String) iterator.next();
                        String normalizedCandidate = normalizeOrigin(candidate);
                        if (normalizedCandidate != null && isTrustedOrigin(normalizedCandidate, defaultAllowedOrigins)) {
                            urls.add(normalizedCandidate + apiPath);
                        }
                    }
                }

                if (urls.isEmpty()) {
                    throw new IllegalArgumentException("Invalid release URL");
                } else {
                    return Collections.unmodifiableList(new ArrayList(urls));
                }
            } else {
                // An empty path or one with no slash falls back to "/android/".
                int folderSlash = rawPath == null ? -1 : rawPath.lastIndexOf(47);
                String baseFolder;
                if (folderSlash >= 0) {
                    baseFolder = rawPath.substring(0, folderSlash + 1);
                } else {
                    baseFolder = "/android/";
                }

                return buildReleaseUrls(updateUrl, fallbackUrl, fallbackOrigins, fallbackAllowedOrigins, baseFolder, false);
            }
        }
    }

    public static List buildLatestJsonUrls(List primaryOrigins, String fallbackOrigin, String baseFolder, boolean preferFirst) {
        if (preferFirst) {
            if (primaryOrigins != null) {
                for (Object raw : primaryOrigins) {
                    String origin = normalizeOrigin((String) raw);
                    if (origin != null && baseFolder != null) {
                        return Collections.singletonList(origin + baseFolder + "latest.json");
                    }
                }
            }
            return Collections.emptyList();
        }
        LinkedHashSet candidates = new LinkedHashSet();
        if (baseFolder != null) {
            String fallback = normalizeOrigin(fallbackOrigin);
            if (fallback != null && isTrustedOrigin(fallback, primaryOrigins)) {
                candidates.add(fallback + baseFolder + "latest.json");
            }
            if (primaryOrigins != null) {
                for (Object raw : primaryOrigins) {
                    String origin = normalizeOrigin((String) raw);
                    if (origin != null) candidates.add(origin + baseFolder + "latest.json");
                }
            }
        }
        return Collections.unmodifiableList(new ArrayList<>(candidates));
    }

    /**
     * The only abstract members, supplied by subclasses; none of the static helpers here calls
     * them.
     */
    public abstract Intent buildLaunchIntent(Context context, Object message);
    public abstract void onVisibilityChanged(boolean visible);
    public abstract void onFlagChanged(boolean flag);
    public abstract Object handleActivityResult(Intent intent, int resultCode);


    // Maps a channel name to "beta" or "stable".
    public static String normalizeChannel(String channel) {
        // Only "beta" in any case, with or without surrounding spaces, maps to "beta"; null,
        // "preview" or anything else maps to "stable".
        return channel != null && "beta".equalsIgnoreCase(channel.trim()) ? "beta" : "stable";
    }

    // 把多个源字符串挑出有效的 HTTPS origin，收集为集合并返回它们的主机名（不带 scheme）。
    public static Set originHostSet(Collection urls) {
        if (urls != null && !(urls.isEmpty())) {
            LinkedHashSet hosts = new LinkedHashSet();
            for (Object url : urls) {
                String origin = normalizeOrigin((String) url);
                String host = origin != null ? origin.substring(8) : null;
                if (host != null) {
                    hosts.add(host);
                }
            }
            return hosts;
        } else {
            return Collections.emptySet();
        }
    }

    public static String normalizeOrigin(String url) {
        if (url == null) {
            return null;
        } else {
            String trimmed = url.trim();
            if (trimmed.isEmpty()) {
                return null;
            } else {
                URI uri;
                try {
                    uri = URI.create(trimmed);
                } catch (IllegalArgumentException exception) {
                    return null;
                }

                String scheme = uri.getScheme();
                if (!"https".equalsIgnoreCase(scheme)) {
                    return null;
                } else if (uri.getRawUserInfo() == null && uri.getRawQuery() == null && uri.getRawFragment() == null) {
                    String path = uri.getRawPath();
                    if (path == null || path.isEmpty() || "/".equals(path)) {
                        if (uri.getPort() == -1 || uri.getPort() == 443) {
                            String host = normalizeHost(uri.getHost());
                            if (host == null) {
                                return null;
                            } else {
                                return "https://" + host;
                            }
                        }
                        return null;
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            }
        }
    }

    public a_2 createHook(Context context, Object originalFunction) {
        return null;
    }

}
