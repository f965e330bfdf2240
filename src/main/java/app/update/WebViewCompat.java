/*
 * Static helpers that create, tune and tear down the app's WebViews and choose between hardware
 * and software rendering. Rendering state lives in the private "webview-compat" preferences: a
 * user override under user_render_mode, and per-mode software-fallback records whose keys come
 * from fallbackKey. recordSoftwareFallback writes a record tied to the SDK level and WebView
 * version. isSoftwareFallbackActive validates or purges it, clearSoftwareFallback counts crashes
 * against it, and decideRenderMode combines the user choice, the record and a device check into a
 * RenderModeDecision. Most helpers catch Throwable and return a neutral default such as "auto",
 * false or an empty result.
 */
package app.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.web.support.WebAppSupport;
import land.deepseek.app.MainActivity;
import webcompat.WebViewRenderProcessClient;
import webcompat.WebSettingsAdapter;
import webcompat.WebViewHooks;
import webinternal.WebViewFeatureInternal;

import org.json.JSONObject;

/**
 * WebView 兼容辅助的 static 函数：暗色模式、软件渲染层、创建/销毁 WebView、
 * 用户渲染模式与软件回退记录（存于 "webview-compat" 偏好）、渲染模式判定、
 * 特性字典、内存指标、UA 获取、用外部浏览器打开链接。
 */
public abstract class WebViewCompat {

    /**
     * A single daemon thread, named by the factory's default branch, runs submitted tasks one at a
     * time in submission order.
     */
    public static final ExecutorService cookieFlushExecutor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory(5));

    /**
     * Algorithmic darkening is preferred when its feature check passes, and it is set to enable.
     * Otherwise, and only when disabling, force dark is turned off through the framework or the
     * WebView adapter. Enabling with only FORCE_DARK available does nothing. An
     * unsupported-operation exception thrown on a support mismatch is caught below, so the call
     * becomes a no-op.
     */
    public static void applyForceDark(WebSettings settings, boolean enable) {
        if (settings == null) {
            return;
        }
        try {
            if (u.b_2.isSupported("ALGORITHMIC_DARKENING")) {
                if (!WebViewFeatureInternal.ALGORITHMIC_DARKENING.isSupportedByWebView()) {
                    throw WebViewFeatureInternal.getUnsupportedOperationException();
                }
                WebSettingsAdapter.of(settings).setAlgorithmicDarkeningAllowed(enable);
                return;
            }
            if (!enable && u.b_2.isSupported("FORCE_DARK")) {
                if (WebViewFeatureInternal.FORCE_DARK.isSupportedByFramework()) {
                    androidx.lifecycle.o_2.k(settings);
                } else {
                    if (!WebViewFeatureInternal.FORCE_DARK.isSupportedByWebView()) {
                        throw WebViewFeatureInternal.getUnsupportedOperationException();
                    }
                    WebSettingsAdapter.of(settings).disableForceDark();
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Passing true forces a software layer. Passing false resets to no layer only when some layer
     * is set, so a view already at LAYER_TYPE_NONE is left untouched.
     */
    public static void setSoftwareLayer(WebView webView, boolean enabled) {
        if (webView == null) {
            return;
        }
        try {
            if (enabled) {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            } else if (webView.getLayerType() != View.LAYER_TYPE_NONE) {
                webView.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns null instead of throwing when construction fails, and reports the mode and error to
     * telemetry if its instance exists, so callers must handle null.
     */
    public static WebView createWebView(ContextThemeWrapper context, String mode) {
        try {
            return new WebView(context);
        } catch (Throwable t) {
            WebTelemetry telemetry = WebTelemetry.instance;
            if (telemetry != null) {
                telemetry.onWebViewInitError(mode, t);
            }
            return null;
        }
    }

    /**
     * Each step is guarded on its own, so one failure never skips the rest and destroy() still
     * runs. Loading is stopped and the view detached before destroy. Clients and listeners are
     * cleared first so no callbacks reach app objects during teardown. A BlankWebViewClient replaces
     * the app one, so a renderer lost during teardown does not take the app process with it.
     */
    public static void destroyWebView(WebView webView) {
        if (webView == null) {
            return;
        }
        try {
            webView.stopLoading();
        } catch (Throwable ignored) {
        }
        try {
            webView.onPause();
        } catch (Throwable ignored) {
        }
        try {
            ViewParent parent = webView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(webView);
            }
        } catch (Throwable ignored) {
        }
        // Unregisters the render-process client through the same feature-guarded path, so this
        // step is skipped where renderer clients are unsupported.
        setRendererClient(webView, null);
        try {
            webView.setWebChromeClient(null);
        } catch (Throwable ignored) {
        }
        try {
            webView.setDownloadListener(null);
        } catch (Throwable ignored) {
        }
        try {
            webView.setWebViewClient(new BlankWebViewClient());
        } catch (Throwable ignored) {
        }
        try {
            webView.removeAllViews();
        } catch (Throwable ignored) {
        }
        try {
            webView.destroy();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reads the stored override and normalizes it; a null context, a missing key or a read error
     * all yield "auto".
     */
    public static String getUserRenderMode(Context context) {
        if (context == null) {
            return "auto";
        }
        try {
            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences("webview-compat", Context.MODE_PRIVATE);
            return AppHelpers.normalizeRenderMode(prefs.getString("user_render_mode", "auto"));
        } catch (Throwable ignored) {
            return "auto";
        }
    }

    /**
     * Reads this mode's fallback record and, as a side effect, deletes it once it is invalid, so a
     * stale record is purged on first read. An empty stored version means there is no record, and
     * the method returns false without writing. Example: a record with fingerprint F and 1 crash,
     * read 3 days later with the same fingerprint, gives true. After a WebView update changes the
     * fingerprint, the same read removes the record and gives false.
     */
    public static boolean isSoftwareFallbackActive(Context context, String mode, String webViewVersion) {
        if (context == null) {
            return false;
        }
        try {
            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences("webview-compat", Context.MODE_PRIVATE);
            String fallbackVersionKey = fallbackKey(mode, "software_fallback_version_key");
            String fallbackTsKey = fallbackKey(mode, "software_fallback_ts");
            String fallbackCrashesKey = fallbackKey(mode, "software_fallback_sw_crashes");

            String fallbackVersion = prefs.getString(fallbackVersionKey, "");
            if (fallbackVersion.isEmpty()) {
                return false;
            }
            long ts = prefs.getLong(fallbackTsKey, 0L);
            int crashes = prefs.getInt(fallbackCrashesKey, 0);
            int sdk = Build.VERSION.SDK_INT;
            String currentFingerprint = WebAppSupport.buildEventKey(sdk, webViewVersion);
            long now = System.currentTimeMillis();
            boolean versionMatch = !fallbackVersion.isEmpty() && fallbackVersion.equals(currentFingerprint);
            // 回退记录仅在指纹相同、崩溃少于 2 次且记录未满 7 天时有效，否则清除
            boolean active = versionMatch
                    && crashes < 2
                    && ts > 0L
                    && now >= ts
                    && now - ts < 604800000L;
            // The removal also covers a missing timestamp (ts of 0) and a timestamp later than the
            // current clock, both of which fail the checks above.
            if (!active) {
                prefs.edit().remove(fallbackVersionKey).remove(fallbackTsKey).remove(fallbackCrashesKey).apply();
            }
            return active;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * An empty name short-circuits to false, and any exception from the support check is treated
     * as unsupported.
     */
    public static boolean isFeatureEnabled(String feature) {
        if (feature.isEmpty()) {
            return false;
        }
        try {
            return u.b_2.isSupported(feature);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Starts a fresh record for this mode: a fingerprint of the current SDK level and the given
     * WebView version, the current time, and a crash count of 0. Any earlier record is
     * overwritten, which restarts both its validity window and its crash count.
     */
    public static void recordSoftwareFallback(Context context, String mode, String webViewVersion) {
        if (context == null) {
            return;
        }
        try {
            String fallbackVersionKey = fallbackKey(mode, "software_fallback_version_key");
            String fallbackTsKey = fallbackKey(mode, "software_fallback_ts");
            String fallbackCrashesKey = fallbackKey(mode, "software_fallback_sw_crashes");

            int sdk = Build.VERSION.SDK_INT;
            String fallbackFingerprint = WebAppSupport.buildEventKey(sdk, webViewVersion);
            context.getApplicationContext()
                    .getSharedPreferences("webview-compat", Context.MODE_PRIVATE)
                    .edit()
                    .putString(fallbackVersionKey, fallbackFingerprint)
                    .putLong(fallbackTsKey, System.currentTimeMillis())
                    .putInt(fallbackCrashesKey, 0)
                    .apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Maps each listed feature name to a support boolean; a feature whose check fails appears as
     * false rather than being left out.
     */
    public static JSONObject buildFeatureFlags() {
        JSONObject flags = new JSONObject();
        putFeatureFlag(flags, "MULTI_PROCESS", "MULTI_PROCESS");
        putFeatureFlag(flags, "WEB_MESSAGE_LISTENER", "WEB_MESSAGE_LISTENER");
        putFeatureFlag(flags, "DOCUMENT_START_SCRIPT", "DOCUMENT_START_SCRIPT");
        putFeatureFlag(flags, "PROXY_OVERRIDE", "PROXY_OVERRIDE");
        putFeatureFlag(flags, "WEB_VIEW_RENDERER_CLIENT_BASIC_USAGE", "WEB_VIEW_RENDERER_CLIENT_BASIC_USAGE");
        putFeatureFlag(flags, "WEB_VIEW_RENDERER_TERMINATE", "WEB_VIEW_RENDERER_TERMINATE");
        putFeatureFlag(flags, "VISUAL_STATE_CALLBACK", "VISUAL_STATE_CALLBACK");
        putFeatureFlag(flags, "ALGORITHMIC_DARKENING", "ALGORITHMIC_DARKENING");
        putFeatureFlag(flags, "FORCE_DARK", "FORCE_DARK");
        putFeatureFlag(flags, "SAVE_STATE", "SAVE_STATE");
        return flags;
    }

    /**
     * The key and the feature are separate parameters so the JSON name can differ from the feature
     * queried; buildFeatureFlags passes the same string for both.
     */
    public static void putFeatureFlag(JSONObject flags, String key, String feature) {
        try {
            flags.put(key, isFeatureEnabled(feature));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Values are in KiB, from integer division by 1024, with clamping at zero. Used heap is total
     * minus free: 64 MiB total with 16 MiB free gives 49152. If a step throws, keys already added
     * are kept and the remaining ones are absent.
     */
    public static JSONObject memoryStats() {
        JSONObject stats = new JSONObject();
        try {
            Runtime runtime = Runtime.getRuntime();
            long javaHeapUsedKb = Math.max(0L, runtime.totalMemory() - runtime.freeMemory()) / 1024L;
            stats.put("javaHeapUsedKb", javaHeapUsedKb);
            stats.put("javaHeapMaxKb", runtime.maxMemory() / 1024L);
            long nativeHeapKb = Math.max(0L, Debug.getNativeHeapAllocatedSize()) / 1024L;
            stats.put("nativeHeapAllocatedKb", nativeHeapKb);
            Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
            Debug.getMemoryInfo(memoryInfo);
            stats.put("pssTotalKb", Math.max(0, memoryInfo.getTotalPss()));
        } catch (Throwable ignored) {
        }
        return stats;
    }

    /**
     * Asks the public API for the active WebView package first. Failing that, it reads the package
     * name from the non-public WebViewUpdateService by reflection and resolves it through
     * PackageManager, then tries the public API again. Name and version pass through
     * LogRedactor.sanitizeTag with limits 80 and 48 and come back as type and value of a kind-1
     * BridgeMessage; any failure yields empty strings.
     */
    public static BridgeMessage getWebViewPackageInfo(Context context) {
        try {
            PackageInfo packageInfo = null;
            if (context != null) {
                PackageInfo viaWebViewApi = WebView.getCurrentWebViewPackage();
                if (viaWebViewApi != null) {
                    packageInfo = viaWebViewApi;
                } else {
                    String currentPackageName = null;
                    try {
                        // The reflected method is static, hence the null receiver; each reflective
                        // failure leaves the name null and falls through.
                        Class<?> updateServiceClass = Class.forName("android.webkit.WebViewUpdateService");
                        Method method = updateServiceClass.getMethod("getCurrentWebViewPackageName");
                        currentPackageName = (String) method.invoke(null);
                    } catch (ClassNotFoundException ignored) {
                    } catch (IllegalAccessException ignored) {
                    } catch (InvocationTargetException ignored) {
                    } catch (NoSuchMethodException ignored) {
                    }
                    if (currentPackageName != null) {
                        PackageManager pm = context.getPackageManager();
                        try {
                            packageInfo = pm.getPackageInfo(currentPackageName, 0);
                        } catch (PackageManager.NameNotFoundException ignored) {
                        }
                    }
                }
            }
            if (packageInfo == null) {
                packageInfo = WebView.getCurrentWebViewPackage();
            }
            if (packageInfo != null) {
                String packageName = LogRedactor.sanitizeTag(80, packageInfo.packageName);
                String versionName = LogRedactor.sanitizeTag(48, packageInfo.versionName);
                return new BridgeMessage(1, packageName, versionName);
            }
        } catch (Throwable ignored) {
        }
        return new BridgeMessage(1, "", "");
    }

    /**
     * With force set, the record is removed and true is returned unconditionally. Otherwise a
     * crash is counted only against a record matching the current fingerprint. The first crash
     * stores a count of 1 and returns false; the second removes the record and returns true. A
     * missing or mismatched record returns false and stays untouched.
     */
    public static boolean clearSoftwareFallback(Context context, String mode, String webViewVersion, boolean force) {
        if (context == null) {
            return false;
        }
        try {
            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences("webview-compat", Context.MODE_PRIVATE);
            String fallbackVersionKey = fallbackKey(mode, "software_fallback_version_key");
            String fallbackTsKey = fallbackKey(mode, "software_fallback_ts");
            String fallbackCrashesKey = fallbackKey(mode, "software_fallback_sw_crashes");

            String fallbackVersion = prefs.getString(fallbackVersionKey, "");
            if (!force) {
                int sdk = Build.VERSION.SDK_INT;
                String currentFingerprint = WebAppSupport.buildEventKey(sdk, webViewVersion);
                boolean versionMismatch = fallbackVersion == null || fallbackVersion.isEmpty()
                        || !fallbackVersion.equals(currentFingerprint);
                if (versionMismatch) {
                    return false;
                }
                int crashCount = prefs.getInt(fallbackCrashesKey, 0) + 1;
                if (crashCount < 2) {
                    prefs.edit().putInt(fallbackCrashesKey, crashCount).apply();
                    return false;
                }
            }
            prefs.edit()
                    .remove(fallbackVersionKey)
                    .remove(fallbackTsKey)
                    .remove(fallbackCrashesKey)
                    .apply();
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * An empty package name or version is filled from the installed WebView when a context is
     * given. The mode is then decided in priority order: a user software or hardware override, an
     * active crash fallback, the device check below, and finally hardware.
     */
    public static RenderModeDecision decideRenderMode(Context context, String mode, String fallbackPackageName, String fallbackVersionName, String fallbackRawVersion) {
        String packageName = fallbackPackageName;
        String versionName = fallbackVersionName == null ? "" : fallbackVersionName;
        if ((packageName.isEmpty() || versionName.isEmpty()) && context != null) {
            BridgeMessage info = getWebViewPackageInfo(context);
            if (packageName.isEmpty()) {
                packageName = (String) info.type;
            }
            if (versionName.isEmpty()) {
                versionName = (String) info.value;
            }
        }
        boolean fallbackActive = isSoftwareFallbackActive(context, mode, versionName);
        String userMode = getUserRenderMode(context);
        String vendor = Build.MANUFACTURER;
        String device = Build.BRAND;
        int sdk = Build.VERSION.SDK_INT;
        int major = AppHelpers.parseChromeVersion(packageName, fallbackRawVersion, versionName);
        String normalizedMode = AppHelpers.normalizeRenderMode(userMode);
        if ("software".equals(normalizedMode)) {
            return new RenderModeDecision(major, "user_software", true);
        }
        if ("hardware".equals(normalizedMode)) {
            return new RenderModeDecision(major, "user_hardware", false);
        }
        if (fallbackActive) {
            return new RenderModeDecision(major, "runtime_crash_fallback", true);
        }
        int currentMajor = AppHelpers.parseChromeVersion(packageName, fallbackRawVersion, versionName);
        if (currentMajor < 100) {
            // Manufacturer and brand are joined and lowercased with Locale.ROOT, so the substring
            // checks ignore case regardless of device locale.
            String brandDevice = ((vendor == null ? "" : vendor) + " " + (device == null ? "" : device)).toLowerCase(Locale.ROOT);
            boolean suspect = brandDevice.contains("honor")
                    || brandDevice.contains("hihonor")
                    || brandDevice.contains("vivo")
                    || brandDevice.contains("iqoo");
            // With a parsed major of 0 or less, a matching device is flagged only up to SDK 32.
            // For example, major 0 on SDK 33 stays hardware, while major 90 on any SDK gives
            // legacy_oem.
            if (suspect && (currentMajor > 0 || sdk <= 32)) {
                return new RenderModeDecision(major, "legacy_oem", true);
            }
        }
        return new RenderModeDecision(major, "hardware", false);
    }

    /**
     * Tries the view's configured user agent, then the system default for the activity, then an
     * empty string; an error at any step falls through to the next.
     */
    public static String getUserAgent(MainActivity activity, WebView webView) {
        try {
            if (webView != null) {
                String userAgent = webView.getSettings().getUserAgentString();
                if (userAgent != null && !userAgent.isEmpty()) {
                    return userAgent;
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            if (activity != null) {
                String defaultUserAgent = WebSettings.getDefaultUserAgent(activity);
                if (defaultUserAgent != null) {
                    return defaultUserAgent;
                }
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    /**
     * An empty mode or "main" uses the bare suffix, so the main WebView's keys carry no prefix;
     * any other mode m gives keys like m_software_fallback_ts.
     */
    public static String fallbackKey(String mode, String suffix) {
        if (mode.isEmpty() || "main".equals(mode)) {
            return suffix;
        }
        return mode + "_" + suffix;
    }

    /**
     * Calls WebViewHooks only when the renderer-client feature check passes; a null client clears
     * it, as destroyWebView does.
     */
    public static void setRendererClient(WebView webView, WebViewRenderProcessClient client) {
        try {
            if (webView != null && u.b_2.isSupported("WEB_VIEW_RENDERER_CLIENT_BASIC_USAGE")) {
                WebViewHooks.setRenderProcessClient(webView, client);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the normalized mode even if saving fails. "auto" deletes the key rather than storing
     * it, so getUserRenderMode falls back to its own "auto" default.
     */
    public static String setUserRenderMode(Context context, String mode) {
        String normalized = AppHelpers.normalizeRenderMode(mode);
        try {
            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences("webview-compat", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            if ("auto".equals(normalized)) {
                editor.remove("user_render_mode");
            } else {
                editor.putString("user_render_mode", normalized);
            }
            editor.apply();
        } catch (Throwable ignored) {
        }
        return normalized;
    }

    /**
     * The BROWSABLE category limits matches to activities that accept links from browsers, and a
     * non-empty packageName pins the target app. The method returns false when no activity can
     * handle the intent, because ActivityNotFoundException is a RuntimeException.
     */
    public static boolean openInBrowser(Activity activity, String url, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        if (packageName != null && !packageName.isEmpty()) {
            intent.setPackage(packageName);
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
