package land.deepseek.app;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.o_2;
import androidx.activity.p_2;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

import app.update.ActivityCallbacks;
import app.update.ActivityEventConsumer;
import app.update.AppHelpers;
import app.update.BridgeMessage;
import app.update.ConnectivityCallback;
import app.update.DeviceTrustManager;
import app.update.DownloadStartListener;
import app.update.ExitInfoTask;
import app.update.IconSpec;
import app.update.ImportProgress;
import app.update.NamedThreadFactory;
import app.update.NativeActionTask;
import app.update.AppNotifications;
import app.update.OriginProber;
import app.update.PendingState;
import app.update.ReplyStatusInfo;
import app.update.SiteOriginPolicy;
import app.update.StopCondition;
import app.update.TtsReadState;
import app.update.UpdateManager;
import app.update.UpdateRunnable;
import app.update.WebTelemetry;
import app.update.WebViewCompat;

/**
 * The app's one screen: a WebView shell on the site's chat app, with the native features the page
 * reaches through its message channels.
 */
public class MainActivity extends p_2 {
    public static final String TAG = "LandMain";

    /** Read by NativeActionTask; the site's primary origin. */
    public static final String MAIN_ORIGIN = "https://web.mainsite.example";
    /** Script text the page side runs; null until a page bridge supplies one. */
    public static String nativeScript;

    public FrameLayout rootLayout;
    public WebView webView;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Start-page work off the UI thread (the origin probe). */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(3));
    /** The origin allow-list; static so the static URL checks share it. */
    public static SiteOriginPolicy originPolicy;
    public OriginProber originProber;
    /** The app origin the WebView is on (or is about to load); null until one is chosen. */
    public String activeOrigin;
    /** Generation of the latest navigation request; older results are dropped. */
    public int requestSeq;
    public final ArrayList<Object> pendingLoads = new ArrayList<>();
    public String lastLoadUrl;
    public boolean resumed;
    public long launchStartTime;
    public boolean launchReset;
    public String launchSource;

    /** An https URL on one of the app's allowed origins. */
    public static boolean isAppUrl(Uri uri) {
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        String origin = SiteOriginPolicy.normalizeHttpsOrigin(uri.toString());
        return origin != null && originPolicy != null && originPolicy.isAllowedOrigin(origin);
    }

    /** The active origin, else the primary one. */
    public String currentOrigin() {
        return activeOrigin != null ? activeOrigin : originPolicy.primaryOrigin;
    }

    /** Adopts the active origin (an allowed one) before a URL is built on it. */
    public void prepareNavigation() {
        if (activeOrigin == null || !originPolicy.isAllowedOrigin(activeOrigin)) {
            activeOrigin = originPolicy.primaryOrigin;
        }
    }

    /**
     * The start page on the current origin, or the shell reset page while this host has not
     * acknowledged the current reset version (launchReset tells which).
     */
    public String getStartUrl() {
        String base = currentOrigin();
        String host = SiteOriginPolicy.hostOf(base);
        launchReset = shellLoader != null && !String.valueOf(38)
                .equals(shellLoader.prefs.getString(host == null ? "reset-version" : "reset-version:" + host, ""));
        return launchReset ? resetUrl() : defaultUrlFor(base);
    }

    public String defaultUrlFor(String origin) {
        return origin + "/";
    }

    /** Reloads the restored page on the adopted origin. */
    public void loadPage() {
        prepareNavigation();
        webView.reload();
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public static void dismissDialog(Dialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (RuntimeException ignored) {
            // the window may already be gone
        }
    }
    // chrome: preview popups, microphone, file chooser, renderer loss and hangs
    /** The open preview popup (window.open); one at a time. */
    public Dialog previewDialog;
    /** The page's audio-capture request while RECORD_AUDIO is asked for (ActivityCallbacks mode 2). */
    public android.webkit.PermissionRequest pendingPermissionRequest;
    public final androidx.activity.m_2.Launcher permissionLauncher =
            registerForActivityResult(androidx.activity.m_2.REQUEST_PERMISSION, new ActivityCallbacks(this, 2));
    /** The page's file-chooser callback while the picker is open (ActivityCallbacks mode 1). */
    public android.webkit.ValueCallback<Uri[]> filePathCallback;
    public final androidx.activity.m_2.Launcher fileChooserLauncher =
            registerForActivityResult(androidx.activity.m_2.START_ACTIVITY_FOR_RESULT, new ActivityCallbacks(this, 1));
    /** The main renderer was reported unresponsive and has not answered since. */
    public boolean rendererUnresponsive;
    /** The renderer-hang check (RunnableTask kind 1) while it waits. */
    public Runnable pendingRendererTerminate;

    /** The renderer answers again, or is gone: the hang check is dropped. */
    public void cancelRendererWatchdog() {
        if (pendingRendererTerminate != null) mainHandler.removeCallbacks(pendingRendererTerminate);
        pendingRendererTerminate = null;
        rendererUnresponsive = false;
    }

    /**
     * The WebView version the main view's render mode is decided with (configureMainWebView leaves
     * it to decideRenderMode, which reads the same package info); it keys the software-fallback record.
     */
    public String currentWebViewVersion() {
        return (String) WebViewCompat.getWebViewPackageInfo(this).value;
    }

    /**
     * Called once per handled renderer loss: the lost renderer's hang check ends, the time is noted
     * (the 15 s reset of the loss counts reads it), and the page to come back to is given.
     */
    public String buildRestoreUrl() {
        cancelRendererWatchdog();
        lastRenderGoneTime = SystemClock.elapsedRealtime();
        return getLoadTarget();
    }

    /** Pages that are not links out (about:, blob:, data:) stay in the preview popup. */
    public boolean shouldStayInPopup(String url) {
        String scheme = url == null ? null : Uri.parse(url).getScheme();
        return !"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme);
    }
    /** Serves the bundled web shell from the APK and records its resets (ShellWebViewClient). */
    public app.update.BundledShellLoader shellLoader;
    /** The page bridge of the main WebView: one message port per page, six channels. */
    public app.update.WebBridge webBridge;
    /** The document-start script path (a WebView with DOCUMENT_START_SCRIPT); its script handle. */
    public boolean documentStartActive;
    public webcompat.ScriptHandlerImpl documentStartHandle;
    /** Per-page flags, cleared on each page start. */
    public boolean mainFrameError;
    public boolean pageShown;
    public boolean committed;
    public boolean restored;
    /** The page signalled ready (LandNative page-ready); the blank-screen watchdog stands down. */
    public boolean pageReady;
    /** The main document came from the bundled shell. */
    public boolean servedFromShell;
    /** The shell reset page was loaded in this run. */
    public boolean resetRan;
    /** Path of the current page (telemetry). */
    public String currentPath = "/";
    /** Script run at each app page start; null while there is none. */
    public String startupScript;
    public int scriptSeq;
    public int injectedScriptId;
    public boolean scriptAtDocumentStart;
    /** Loading cover with its spinner, hidden once a page starts or finishes. */
    public FrameLayout placeholderLayout;
    public android.widget.ProgressBar progressIndicator;
    /** The error panel and its views. */
    public android.widget.LinearLayout errorView;
    public android.widget.TextView errorTitle;
    public android.widget.TextView errorMessage;
    public android.widget.Button retryButton;
    public android.widget.Button updateWebViewButton;
    public android.widget.Button browserButton;
    /** Copies the diagnostic code (the telemetry launch id) for a support request. */
    public android.widget.Button diagnosticButton;
    public boolean retrying;
    public long lastClickTime = Long.MIN_VALUE / 2;
    /** Renderer losses within the last minute: crashes (crashTimes) and kills (killTimes). */
    public final app.update.RenderLossWindow renderLossWindow = new app.update.RenderLossWindow();
    public long lastRenderGoneTime;
    /** The view runs on the crash fallback (software) already: a further crash clears it. */
    public boolean renderBreakerArmed;
    /** A renderer lost in the background: the view is rebuilt at restoreUrl on return. */
    public boolean restartPending;
    public String restoreUrl;
    public boolean softwareRender;
    public int chromiumMajor;
    /** Blank-screen watchdog state (BlankScreenWatchdog): the posted check and its retry ladder. */
    public Runnable loadTimeoutTask;
    public boolean blankHandled;
    public boolean deferredBg;
    public boolean bypassRetry;
    public boolean panelShown;
    public int blankRetryCount;
    public boolean finishing;
    public boolean stopped;
    public boolean paused;
    /** A navigation (DeferredAction) is on its way. */
    public boolean loadPending;
    /** Window insets as ActivityCallbacks and LayoutListener read them. */
    public androidx.core.graphics.Insets systemBarInsets = androidx.core.graphics.Insets.NONE;
    public int imeBottomInset;
    public boolean insetsApplied;
    public int legacyKeyboardHeight;
    public app.update.ScreenCaptureListener screenCaptureListener;
    /** An invitation is waiting to be cleared once an app page has finished. */
    public boolean invitePending;

    /** The URL to (re)load: the last app page, else the start page. */
    public String getLoadTarget() {
        return lastLoadUrl != null && isAppUrl(Uri.parse(lastLoadUrl)) ? lastLoadUrl : getStartUrl();
    }

    /** Drops a second tap within half a second. */
    public boolean canHandleClick() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < 500L) return false;
        lastClickTime = now;
        return true;
    }

    /** Opens a link outside the app. */
    public void openExternalUrl(Uri uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (RuntimeException e) {
            showToast("未找到可打开此链接的应用");
        }
    }

    /** Shows the error panel; the flags show its retry, update-WebView and open-in-browser buttons. */
    public void showErrorPanel(String title, String message, boolean retry, boolean updateWebView, boolean openInBrowser) {
        retrying = false;
        panelShown = true;
        errorTitle.setText(title);
        errorMessage.setText(message);
        retryButton.setVisibility(retry ? View.VISIBLE : View.GONE);
        updateWebViewButton.setVisibility(updateWebView ? View.VISIBLE : View.GONE);
        browserButton.setVisibility(openInBrowser ? View.VISIBLE : View.GONE);
        progressIndicator.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    public void clearErrorState() {
        panelShown = false;
        errorView.setVisibility(View.GONE);
    }

    /** A new page (or a lost renderer) ends what the old page had signalled. */
    public void resetBridgeState() {
        pageReady = false;
        // The history work the old page asked for ends with it (the bound account stays).
        if (loginBridge != null) {
            loginBridge.cancelPending();
        }
    }

    /** A 4xx main frame: back to the start page, or the panel when that is what failed. */
    public void recoverFromHttpError() {
        String start = getStartUrl();
        if (webView != null && !start.equals(lastLoadUrl)) {
            navigateTo(start);
        } else {
            showErrorPanel("页面加载失败", "页面暂时无法打开，请点重新连接，或在系统浏览器打开。", true, false, true);
        }
    }

    /** Telemetry of a main-frame failure. */
    public static void logMainFrameError(String kind, String stage, int code, String errorType, String path, String description) {
        WebTelemetry telemetry = WebTelemetry.instance;
        if (telemetry == null) return;
        String message = kind + " " + stage + " path=" + app.update.LogRedactor.sanitizeRoutePath(path);
        telemetry.addLog("network", message, "error");
        telemetry.sendEvent("webview." + kind, null, kind, "error", stage, code, null, null, errorType, path,
                description == null || description.isEmpty() ? message : description);
    }

    /** A main-frame failure: telemetry, the error panel, and a failover to another origin. */
    public static void reportMainFrameError(MainActivity activity, String url, String kind, String stage, int code, String errorType, String path, String description) {
        logMainFrameError(kind, stage, code, errorType, path, description);
        if (activity.isFinishing() || activity.isDestroyed()) return;
        activity.showErrorPanel("页面加载失败", "网络连接异常，正在尝试其他线路；也可点重新连接，或在系统浏览器打开。", true, false, true);
        activity.startOriginFailover(url, "无法连接到服务", "所有线路暂时都无法访问，请检查网络后重试。", 1,
                "origin-failover", "在浏览器打开", url);
    }

    /** Arms the blank-screen watchdog for the page at uri; a page that signalled ready needs none. */
    public void scheduleLoadTimeout(Uri uri, long delayMs) {
        if (loadTimeoutTask != null) mainHandler.removeCallbacks(loadTimeoutTask);
        loadTimeoutTask = null;
        if (pageReady) return;
        blankHandled = false;
        String path = uri == null || uri.getPath() == null ? "" : uri.getPath();
        loadTimeoutTask = new app.update.BlankScreenWatchdog(this, SystemClock.elapsedRealtime(), path);
        mainHandler.postDelayed(loadTimeoutTask, delayMs);
    }

    /** The page is up: the watchdog stands down and its ladder starts over. */
    public void markPageReady() {
        pageReady = true;
        if (loadTimeoutTask != null) mainHandler.removeCallbacks(loadTimeoutTask);
        loadTimeoutTask = null;
        blankRetryCount = 0;
        bypassRetry = false;
        deferredBg = false;
        progressIndicator.setVisibility(View.GONE);
        deliverLaunchRoute();
    }

    /** Loads url in the main WebView (rebuilt if lost) on the current origin, honouring the shell reset version. */
    public void navigateTo(String url) {
        if (webView == null) {
            restartMainWebView(url, true);
            return;
        }
        loadPending = true;
        new app.update.DeferredAction(this, requestSeq,
                new app.update.ManifestResult(currentOrigin(), true, false, 0L, java.util.Collections.emptyList()), url, 2).run();
    }

    /** The shell reset page on the current origin (it comes back to the start page). */
    public String resetUrl() {
        resetRan = true;
        return currentOrigin() + shellLoader.basePath + "/land-shell-reset";
    }

    /** No origin answered: the start page on the current origin is tried anyway. */
    public void onManifestMissing() {
        if (webView != null) webView.loadUrl(getStartUrl());
    }

    /** Replaces a lost main WebView with a new one and, when load is set, loads url in it. */
    public void restartMainWebView(String url, boolean load) {
        if (isDestroyed() || isFinishing()) return;
        restartPending = false;
        if (webView != null) {
            rootLayout.removeView(webView);
            WebViewCompat.destroyWebView(webView);
        }
        webView = WebViewCompat.createWebView(this, "main");
        if (webView == null) {
            showErrorPanel("页面渲染异常", "系统 WebView 暂时不可用，请更新系统 WebView 或在系统浏览器打开。", true, true, true);
            return;
        }
        rootLayout.addView(webView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        placeholderLayout.setVisibility(View.VISIBLE);
        progressIndicator.setVisibility(View.VISIBLE);
        configureMainWebView();
        webView.setDownloadListener(new DownloadStartListener(this));
        if (load && url != null) navigateTo(url);
    }

    /** Render mode, settings, the shell client and a fresh page bridge for the main WebView. */
    public void configureMainWebView() {
        if (webView == null) return;
        app.update.RenderModeDecision mode = WebViewCompat.decideRenderMode(this, "main", "", "", WebViewCompat.getUserAgent(this, webView));
        softwareRender = mode.software;
        chromiumMajor = mode.chromiumMajor;
        renderBreakerArmed = "runtime_crash_fallback".equals(mode.reason);
        WebViewCompat.setSoftwareLayer(webView, softwareRender);
        android.webkit.WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        webView.setWebViewClient(new app.update.ShellWebViewClient(0, this));
        // chrome: popups, microphone, file chooser, console errors; renderer hangs
        webView.setWebChromeClient(new app.update.MainChromeClient(0, this));
        WebViewCompat.setRendererClient(webView, new app.update.RenderWatchdogClient(0, this));
        webBridge = new app.update.WebBridge(new app.update.MainActivityCallback(this, 1), new app.update.MainActivityCallback(this, 3),
                new app.update.MainActivityCallback(this, 4), null, new ActivityEventConsumer(this, 1),
                new app.update.MainActivityCallback(this, 0), new app.update.MainActivityCallback(this, 2));
    }

    /** Id of the next startup script run. */
    public int nextScriptId() {
        return ++scriptSeq;
    }

    /** Records which startup script run is current, and whether it ran at document start. */
    public void injectScriptId(int id, boolean atDocumentStart) {
        injectedScriptId = id;
        scriptAtDocumentStart = atDocumentStart;
    }

    /** The startup script, run at most once per page for the given id. */
    public String buildPageScript(int id) {
        return "(function(){if(window.__landScriptId===" + id + ")return;window.__landScriptId=" + id + ";"
                + startupScript + "\n})()";
    }

    /**
     * LandNative commands: page-ready, download-start/-chunk/-end/-cancel, update-*, and the settings
     * (handleSettingsRequest). Answers {"id",…} or {"id","error"}.
     */
    public void handleRequest(String data, Consumer reply) {
        Object id = null;
        try {
            JSONObject request = new JSONObject(data);
            id = request.opt("id");
            switch (request.optString("type")) {
                case "page-ready":
                    markPageReady();
                    reply.accept(new JSONObject().put("id", id).put("ok", true).toString());
                    return;
                case "download-start":
                case "download-chunk":
                case "download-end":
                case "download-cancel":
                    handleDownloadRequest(request, reply);
                    return;
                case "update-status":
                case "update-check":
                case "update-open":
                case "update-browser-download":
                case "update-wifi-auto-download":
                case "update-track":
                    handleUpdateRequest(request, reply);
                    return;
                case "set-theme":
                case "set-brand-identity":
                case "set-render-mode":
                case "set-status-bar-color":
                case "invite":
                case "open-in-browser":
                case "diagnostics":
                    handleSettingsRequest(request, reply);
                    return;
                default:
                    reply.accept(new JSONObject().put("id", id).put("error", "不支持的原生操作。").toString());
            }
        } catch (JSONException | RuntimeException e) {
            try {
                reply.accept(new JSONObject().put("id", id).put("error", "原生请求无效。").toString());
            } catch (JSONException ignored) {
            }
        }
    }

    /** LandApp: the page's title labels the activity and its recents entry. */
    public void handleTitle(String title) {
        if (title == null || title.trim().isEmpty()) return;
        setTitle(title.trim());
        setTaskDescription(new android.app.ActivityManager.TaskDescription(title.trim()));
    }

    /** System bars follow the page's UI mode (or an explicit dark/light theme): light icons at night, dark icons by day. */
    public void applyNightSystemBars(boolean night) {
        if (Build.VERSION.SDK_INT < 30) return;
        if (!"system".equals(app.web.support.WebAppSupport.getThemePreference(this))) night = app.web.support.WebAppSupport.isDarkTheme(this);
        android.view.WindowInsetsController controller = getWindow().getInsetsController();
        if (controller == null) return;
        if (night) {
            app.update.SystemBarsHelper.disableLightStatusBars(controller);
            app.update.SystemBarsHelper.disableLightNavigationBars(controller);
        } else {
            app.update.SystemBarsHelper.enableLightStatusBars(controller);
            app.update.SystemBarsHelper.enableLightNavigationBars(controller);
        }
    }

    /** Before API 30: the keyboard height, as the part of the window the visible frame leaves out. */
    public int measureLegacyKeyboardHeight() {
        View root = getWindow().getDecorView();
        android.graphics.Rect visible = new android.graphics.Rect();
        root.getWindowVisibleDisplayFrame(visible);
        int hidden = root.getHeight() - visible.bottom;
        // Less than an eighth of the window is a navigation bar, not a keyboard.
        return hidden > root.getHeight() / 8 ? hidden : 0;
    }

    /** Pads the content above the system bars and the keyboard. */
    public void applyContentPadding(int left, int top, int right, int bottom) {
        if (rootLayout.getPaddingLeft() != left || rootLayout.getPaddingTop() != top
                || rootLayout.getPaddingRight() != right || rootLayout.getPaddingBottom() != bottom) {
            rootLayout.setPadding(left, top, right, bottom);
        }
    }

    /** Hands a view's window insets to an androidx-style insets listener. */
    public static void setInsetsListener(View view, androidx.core.view.OnApplyWindowInsetsListener listener) {
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            listener.onApplyWindowInsets(v, androidx.core.view.WindowInsetsCompat.toWindowInsetsCompat(insets));
            return Build.VERSION.SDK_INT >= 30 ? android.view.WindowInsets.CONSUMED : insets.consumeSystemWindowInsets();
        });
    }

    /** Back asks the page first (a cancelable land-back event); unhandled, the task goes to the background. */
    public void askPageBack() {
        if (webView == null) {
            moveTaskToBack(true);
            return;
        }
        webView.evaluateJavascript("(function(){try{var e=new Event('land-back',{cancelable:true});"
                + "window.dispatchEvent(e);return e.defaultPrevented;}catch(x){return false;}})()",
                new app.update.BackNavigationCallback(this));
    }

    /** The loading cover and the error panel (a sibling of the content, so it gets its own insets). */
    public void buildShellViews() {
        placeholderLayout = new FrameLayout(this);
        placeholderLayout.setBackgroundColor(app.update.AppHelpers.isNightMode(getResources().getConfiguration().uiMode) ? 0xFF171717 : 0xFFFFFFFF);
        progressIndicator = new android.widget.ProgressBar(this);
        placeholderLayout.addView(progressIndicator, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        rootLayout.addView(placeholderLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        errorView = new android.widget.LinearLayout(this);
        errorView.setOrientation(android.widget.LinearLayout.VERTICAL);
        errorView.setGravity(android.view.Gravity.CENTER);
        errorView.setClickable(true);
        errorView.setBackgroundColor(app.update.AppHelpers.isNightMode(getResources().getConfiguration().uiMode) ? 0xFF171717 : 0xFFFFFFFF);
        errorTitle = new android.widget.TextView(this);
        errorTitle.setTextSize(18f);
        errorMessage = new android.widget.TextView(this);
        errorMessage.setGravity(android.view.Gravity.CENTER);
        retryButton = new android.widget.Button(this);
        retryButton.setText("重新连接");
        retryButton.setOnClickListener(new app.update.MainActivityClickListener(0, this));
        updateWebViewButton = new android.widget.Button(this);
        updateWebViewButton.setText("更新系统 WebView");
        updateWebViewButton.setOnClickListener(new app.update.MainActivityClickListener(1, this));
        browserButton = new android.widget.Button(this);
        browserButton.setText("在系统浏览器打开");
        browserButton.setOnClickListener(new app.update.MainActivityClickListener(2, this));
        errorView.addView(errorTitle);
        errorView.addView(errorMessage);
        errorView.addView(retryButton);
        errorView.addView(updateWebViewButton);
        errorView.addView(browserButton);
        diagnosticButton = new android.widget.Button(this);
        diagnosticButton.setText("复制诊断信息");
        diagnosticButton.setOnClickListener(new app.update.DiagnosticCopyListener(this, WebTelemetry.instance));
        errorView.addView(diagnosticButton);
        errorView.setVisibility(View.GONE);
        addContentView(errorView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }
    /** LandDevice: the device identity and its keystore signing key. */
    public DeviceTrustManager trustManager;
    /** Background work the ongoing notification shows: replies, history import, read-aloud, update download. */
    public PendingState taskState = PendingState.EMPTY;
    /** The LandNotify request waiting for the POST_NOTIFICATIONS answer; id -1 means none. */
    public Consumer notificationPermissionCallback;
    public long notificationPermissionRequestId = -1L;
    public final androidx.activity.m_2.Launcher notificationPermissionLauncher =
            registerForActivityResult(androidx.activity.m_2.REQUEST_PERMISSION, new ActivityCallbacks(this, 0));
    /** A notification tap's intent (route, pending action) kept until the page is ready (page-ready). */
    public Intent launchRoute;
    /** The WebView was paused in onStop (no background work); NativeActionTask resumes it for page actions. */
    public boolean webViewPaused;

    /** Sets the task state and hands it to the foreground service. */
    public void applyPendingState(PendingState state) {
        taskState = state == null ? PendingState.EMPTY : state;
        BackgroundTaskService.syncState(this, taskState);
    }

    public JSONObject buildNotificationPermissionResult(long id) {
        JSONObject result = new JSONObject();
        try {
            result.put("id", id)
                    .put("granted", AppNotifications.canPostNotifications(this))
                    .put("prompted", getSharedPreferences("app-notifications", MODE_PRIVATE).getBoolean("prompted", false));
        } catch (JSONException ignored) {
        }
        return result;
    }

    /**
     * LandNotify commands: task-state, show-alert, cancel-alert, remove-shortcut,
     * notification-permission, request-notification-permission.
     */
    public void handleNotifyRequest(String data, Consumer reply) {
        Object id = null;
        try {
            JSONObject request = new JSONObject(data);
            id = request.opt("id");
            String type = request.optString("type");
            switch (type) {
                case "task-state":
                    JSONObject replyJson = request.optJSONObject("reply");
                    JSONObject importJson = request.optJSONObject("import");
                    JSONObject ttsJson = request.optJSONObject("tts");
                    applyPendingState(new PendingState(taskState.active,
                            replyJson == null ? null : new ReplyStatusInfo(replyJson.optInt("count", 1), replyJson.optString("sessionId"),
                                    replyJson.optString("text"), replyJson.optString("title"), parseIcon(replyJson.optJSONObject("icon"))),
                            importJson == null ? null : new ImportProgress(importJson.optString("title"), importJson.optString("detail"),
                                    importJson.optInt("importedPages"), importJson.optInt("total"), importJson.optBoolean("indeterminate")),
                            ttsJson == null ? null : new TtsReadState(ttsJson.optString("title"), ttsJson.optString("text"),
                                    ttsJson.optBoolean("playing"), ttsJson.optBoolean("paused"), parseIcon(ttsJson.optJSONObject("icon"))),
                            taskState.progressState));
                    break;
                case "show-alert": {
                    String category = request.optString("category", "reply");
                    String sessionId = request.optString("sessionId");
                    String routeKind = "reply".equals(category) ? "session" : "ticket".equals(category) ? "tickets" : "billing".equals(category) ? "recharge" : category;
                    BridgeMessage route = BridgeMessage.parseRoute(request.optString("route", routeKind), request.optString("routeId", sessionId));
                    AppNotifications.showReplyNotification(this, category, category + ":" + request.optString("key", sessionId),
                            request.optString("title"), request.optString("body"), route, parseIcon(request.optJSONObject("icon")),
                            request.optString("copyText"), request.optString("reason"), request.optBoolean("readAloud"));
                    break;
                }
                case "cancel-alert":
                    AppNotifications.cancelNotification(this, request.optString("category", "reply") + ":" + request.optString("key", request.optString("sessionId")));
                    break;
                case "remove-shortcut":
                    AppNotifications.removeReplyShortcut(this, request.optString("sessionId"));
                    break;
                case "notification-permission":
                    reply.accept(buildNotificationPermissionResult(request.optLong("id", -1L)).toString());
                    return;
                case "request-notification-permission":
                    requestNotificationPermission(request.optLong("id", -1L), reply);
                    return;
                default:
                    reply.accept(new JSONObject().put("id", id).put("error", "不支持的通知操作。").toString());
                    return;
            }
            reply.accept(new JSONObject().put("id", id).put("ok", true).toString());
        } catch (JSONException | RuntimeException e) {
            try {
                reply.accept(new JSONObject().put("id", id).put("error", "通知请求无效。").toString());
            } catch (JSONException ignored) {
            }
        }
    }

    /** {"type":"image","data":"data:…"} or {"type":"preset","id":"spark","color":"#4D6BFE"}. */
    public static IconSpec parseIcon(JSONObject icon) {
        return icon == null ? null : new IconSpec(icon.optString("type"), icon.optString("id"), icon.optString("color"), icon.optString("data"));
    }

    /**
     * Answers at once when nothing is to be asked (before Android 13, or already granted);
     * otherwise the system dialog's answer comes through ActivityCallbacks.
     */
    public void requestNotificationPermission(long id, Consumer reply) {
        if (Build.VERSION.SDK_INT < 33
                || checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
            reply.accept(buildNotificationPermissionResult(id).toString());
            return;
        }
        // An earlier request still waiting is answered with the current state, so each is answered once.
        Consumer previous = notificationPermissionCallback;
        if (previous != null && notificationPermissionRequestId >= 0) {
            previous.accept(buildNotificationPermissionResult(notificationPermissionRequestId).toString());
        }
        notificationPermissionCallback = reply;
        notificationPermissionRequestId = id;
        notificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
    }

    /** Keeps a notification route (ROUTE_KIND/ROUTE_ID, PENDING_ACTION/PENDING_TEXT) for the page. */
    public void takeLaunchRoute(Intent intent) {
        if (intent != null && BridgeMessage.parseRoute(intent.getStringExtra("land.deepseek.extra.ROUTE_KIND"),
                intent.getStringExtra("land.deepseek.extra.ROUTE_ID")) != null) {
            launchRoute = intent;
        }
    }

    /**
     * Hands the kept route to the app page as {"type":"open-route","route":…,"id":…}, then its pending
     * session action through NativeActionTask. update-install is left to the updater.
     */
    public void deliverLaunchRoute() {
        Intent launch = launchRoute;
        String url = webView == null ? null : webView.getUrl();
        if (launch == null || !pageReady || url == null || !isAppUrl(Uri.parse(url))) {
            return;
        }
        launchRoute = null;
        BridgeMessage route = BridgeMessage.parseRoute(launch.getStringExtra("land.deepseek.extra.ROUTE_KIND"),
                launch.getStringExtra("land.deepseek.extra.ROUTE_ID"));
        if (route == null || "update-install".equals(route.type)) {
            return;
        }
        String json;
        try {
            json = new JSONObject().put("type", "open-route").put("route", route.type).put("id", route.value).toString();
        } catch (JSONException e) {
            return;
        }
        webView.evaluateJavascript("(function(){try{if(typeof window.__landNativeAction==='function')window.__landNativeAction("
                + json + ");else window.__landPendingAction=" + json + ";}catch(e){}})()", null);
        String action = launch.getStringExtra("land.deepseek.extra.PENDING_ACTION");
        if ("inline-reply".equals(action) || "retry-chat".equals(action) || "read-aloud".equals(action)) {
            String text = launch.getStringExtra("land.deepseek.extra.PENDING_TEXT");
            mainHandler.post(new NativeActionTask(new ActivityCallbacks(this, 0), action, (String) route.value, text == null ? "" : text));
        }
    }
    /** In-app updates: check, download, verify, install. */
    public UpdateManager updater;
    /** The default-network callback that drives automatic checks and pauses silent downloads. */
    public ConnectivityCallback updateNetworkCallback;

    /** A notification tap on "update ready" arrives as route kind update-install. */
    public void handleUpdateRoute(Intent intent) {
        if (intent != null && updater != null
                && "update-install".equals(intent.getStringExtra("land.deepseek.extra.ROUTE_KIND"))) {
            updater.postOnMain(new UpdateRunnable(updater, 2));
        }
    }

    /**
     * The updater's status listener (ActivityEventConsumer kind 2): pushes the status JSON to the app
     * page as {"type":"update-status","status":{…}} through window.__landNativeAction.
     */
    public void pushUpdateStatus(String statusJson) {
        String url = webView == null ? null : webView.getUrl();
        if (statusJson == null || statusJson.isEmpty() || url == null || !isAppUrl(Uri.parse(url))) {
            return;
        }
        String json;
        try {
            json = new JSONObject().put("type", "update-status").put("status", new JSONObject(statusJson)).toString();
        } catch (JSONException e) {
            return;
        }
        // Not parked for a page without a handler yet: the page asks with update-status instead.
        webView.evaluateJavascript("(function(){try{if(typeof window.__landNativeAction==='function')window.__landNativeAction("
                + json + ");}catch(e){}})()", null);
    }

    /**
     * LandNative update commands: update-status (answers {"id","status"}), update-check, update-open
     * (the config button), update-browser-download, update-wifi-auto-download {"enabled"}.
     */
    public void handleUpdateRequest(JSONObject request, Consumer reply) throws JSONException {
        Object id = request.opt("id");
        switch (request.optString("type")) {
            case "update-status":
                reply.accept(new JSONObject().put("id", id).put("status", new JSONObject(updater.status())).toString());
                return;
            case "update-check":
                updater.checkForUpdate(true);
                break;
            case "update-open":
                updater.openFromConfigButton();
                break;
            case "update-browser-download":
                updater.openBrowserDownload();
                break;
            case "update-wifi-auto-download":
                updater.setWifiAutoDownload(request.optBoolean("enabled", true));
                break;
            case "update-track": {
                // The track AppHelpers.getUpdateTrack reads (the status reports supportsTrackSwitch); the next check uses it.
                String track = request.optString("track");
                if (!AppHelpers.isAppPackage(this) || !track.equals(app.web.support.WebAppSupport.normalizeChannel(track))) {
                    reply.accept(new JSONObject().put("id", id).put("error", "更新通道无效。").toString());
                    return;
                }
                getSharedPreferences("update-track", MODE_PRIVATE).edit().putString("track", track).apply();
                break;
            }
            default:
                reply.accept(new JSONObject().put("id", id).put("error", "不支持的更新操作。").toString());
                return;
        }
        reply.accept(new JSONObject().put("id", id).put("ok", true).toString());
    }

    /** A file download the WebView hands over: the system download manager fetches it into Downloads. */
    public void startDownload(String url, String fileName) {
        Uri uri = url == null ? null : Uri.parse(url);
        if (uri == null || !("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme()))) {
            showToast("无法下载此文件");
            return;
        }
        try {
            DownloadManager.Request request = new DownloadManager.Request(uri).setTitle(fileName)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null && !cookie.isEmpty()) request.addRequestHeader("Cookie", cookie);
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
            showToast("开始下载 " + fileName);
        } catch (RuntimeException e) {
            showToast("无法下载此文件");
        }
    }
    /** Handle of the default network last seen; 0 until the first one. */
    public long lastNetworkHandle;
    /** The default-network callback that re-probes after a switch to another network. */
    public ConnectivityCallback networkCallback;
    /** Origins already given up in the current failover streak; a failover does not load them again. */
    public final java.util.LinkedHashSet<String> abandonedOrigins = new java.util.LinkedHashSet<>();
    /** The live activity, for the static notice. */
    public static java.lang.ref.WeakReference<MainActivity> noticeHost = new java.lang.ref.WeakReference<>(null);
    /** The notice on screen and its tag (a notice with the same tag replaces it). */
    public Dialog noticeDialog;
    public String noticeTag;

    /**
     * After a main-frame failure on an app origin: the other origins are probed off the UI thread
     * and a healthy one is loaded; when none is, the notice (title, body, optional action) shows.
     */
    public void startOriginFailover(String failedUrl, String title, String body, int level, String tag, String actionLabel, String actionUrl) {
        ArrayList<String> failed = new ArrayList<>();
        String origin = SiteOriginPolicy.normalizeHttpsOrigin(failedUrl);
        if (origin == null) origin = activeOrigin;
        if (origin != null) {
            failed.add(origin);
            abandonedOrigins.add(origin);
        }
        executor.execute(new app.update.ProbeFailoverTask(this, failed, requestSeq, title, body, level, tag, actionLabel, actionUrl));
    }

    /** Ends a failover streak that found no origin, so a later failure probes every origin again. */
    public void clearAbandonedOrigins() {
        abandonedOrigins.clear();
    }

    /**
     * Shows a notice on the live activity: level 0 informs, higher levels warn. With an action, its
     * button opens actionUrl (in the WebView for an app URL, outside otherwise).
     */
    public static void showNotice(String title, String body, int level, String tag, String actionLabel, String actionUrl) {
        MainActivity activity = noticeHost.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        if (tag != null && tag.equals(activity.noticeTag)) dismissDialog(activity.noticeDialog);
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(body)
                .setIcon(level > 0 ? android.R.drawable.ic_dialog_alert : android.R.drawable.ic_dialog_info)
                .setNegativeButton("关闭", null);
        if (actionLabel != null && actionUrl != null) {
            builder.setPositiveButton(actionLabel, (dialog, which) -> {
                Uri uri = Uri.parse(actionUrl);
                if (isAppUrl(uri) && activity.webView != null) activity.webView.loadUrl(actionUrl);
                else activity.openExternalUrl(uri);
            });
        }
        activity.noticeTag = tag;
        activity.noticeDialog = builder.show();
    }
    /** The official-site login dialog (LandPhone, and the history bridge's "open"). */
    public app.update.PhoneLoginController loginController;
    /** History import from the official site (LandHistory). */
    public app.update.WebLoginBridge loginBridge;
    /** Saves a file the page sends (LandNative download-*) where the user picks. */
    public app.update.ExportDownloader exportDownloader;
    /**
     * Opens the save-location picker (CREATE_DOCUMENT) for a finished export; the result registry
     * delivers the picked document to ActivityCallbacks(this, 3).
     */
    public app.intent.IntentHandler saveLocationPicker;

    /** LandNative download-start/-chunk/-end/-cancel: answered {"id"} or {"id","error"}. */
    public void handleDownloadRequest(JSONObject request, Consumer reply) {
        Object id = request.opt("id");
        try {
            exportDownloader.handleMessage(request);
            reply.accept(new JSONObject().put("id", id).toString());
        } catch (Exception e) {
            try {
                reply.accept(new JSONObject().put("id", id).put("error",
                        e instanceof java.io.IOException && e.getMessage() != null ? e.getMessage() : "文件传输失败，请重新导出").toString());
            } catch (JSONException ignored) {
            }
        }
    }

    /** The appearance preference on the window background and the system bars (dialogs read it themselves). */
    public void applyTheme() {
        getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(app.web.support.WebAppSupport.getSurfaceColor(this)));
        applyNightSystemBars(app.web.support.WebAppSupport.isDarkTheme(this));
    }

    /** First start: the installed APK's invite is kept for attribution and, when there is one, for the page. */
    public void readApkInvite() {
        synchronized (app.update.ApkInviteReader.class) {
            String invite;
            try {
                invite = app.update.ApkInviteReader.readInvite(new java.io.File(getApplicationInfo().sourceDir));
            } catch (java.io.IOException e) {
                invite = "";
            }
            app.update.AppHelpers.getSalesPrefs(this).edit().putString("invite", invite).commit();
            if (!invite.isEmpty()) getSharedPreferences("personal-invitation", MODE_PRIVATE).edit().putString("pending", invite).commit();
        }
    }

    /**
     * LandNative settings: set-theme {preference}, set-brand-identity {identity}, set-render-mode {mode},
     * set-status-bar-color {color}, invite, open-in-browser {url}, diagnostics.
     */
    public void handleSettingsRequest(JSONObject request, Consumer reply) throws JSONException {
        JSONObject result = new JSONObject().put("id", request.opt("id"));
        String error = null;
        switch (request.optString("type")) {
            case "set-theme": {
                String preference = request.optString("preference");
                if (!preference.equals(app.update.AppHelpers.normalizeColorScheme(preference))) {
                    error = "不支持的外观设置。";
                    break;
                }
                getSharedPreferences("appearance", MODE_PRIVATE).edit().putString("preference", preference).commit();
                applyTheme();
                result.put("preference", preference).put("dark", app.web.support.WebAppSupport.isDarkTheme(this));
                break;
            }
            case "set-brand-identity": {
                String identity = request.optString("identity");
                if (!identity.equals(app.update.AppHelpers.normalizeTheme(identity))) {
                    error = "不支持的应用标识。";
                    break;
                }
                app.update.SavedStateController switched = app.web.support.WebAppSupport.switchBrandIdentity(this, identity);
                if (switched.registry != null) error = (String) switched.registry;
                else result.put("identity", switched.owner).put("changed", switched.restored);
                break;
            }
            case "set-render-mode": {
                String mode = request.optString("mode");
                if (!mode.equals(app.update.AppHelpers.normalizeRenderMode(mode))) {
                    error = "不支持的渲染模式。";
                    break;
                }
                // Read by decideRenderMode when the WebView is next built.
                result.put("mode", WebViewCompat.setUserRenderMode(this, mode));
                break;
            }
            case "set-status-bar-color": {
                // Text on the page's top colour; a colour that is not rgb(r, g, b) follows the theme.
                boolean lightText = app.update.AppHelpers.shouldUseLightText(app.web.support.WebAppSupport.isDarkTheme(this), request.optString("color", null));
                android.view.WindowInsetsController controller = Build.VERSION.SDK_INT >= 30 ? getWindow().getInsetsController() : null;
                if (controller != null && lightText) app.update.SystemBarsHelper.disableLightStatusBars(controller);
                else if (controller != null) app.update.SystemBarsHelper.enableLightStatusBars(controller);
                result.put("lightText", lightText);
                break;
            }
            case "invite":
                synchronized (app.update.ApkInviteReader.class) {
                    String pending = getSharedPreferences("personal-invitation", MODE_PRIVATE).getString("pending", "");
                    // Handed to this page; the next page to finish loading clears it (ShellWebViewClient).
                    if (!pending.isEmpty()) invitePending = true;
                    result.put("invite", pending);
                }
                break;
            case "open-in-browser": {
                String url = request.optString("url");
                if (!"https".equalsIgnoreCase(Uri.parse(url).getScheme())) error = "只能在浏览器打开 https 链接。";
                else if (!WebViewCompat.openInBrowser(this, url, null)) error = "未找到可打开此链接的应用";
                break;
            }
            default: {
                app.update.BridgeMessage webViewPackage = WebViewCompat.getWebViewPackageInfo(this);
                result.put("features", WebViewCompat.buildFeatureFlags())
                        .put("memory", WebViewCompat.memoryStats())
                        .put("userAgent", WebViewCompat.getUserAgent(this, webView))
                        .put("webViewPackage", webViewPackage.type)
                        .put("webViewVersion", webViewPackage.value)
                        .put("launchId", WebTelemetry.instance == null ? null : WebTelemetry.instance.launchId);
            }
        }
        reply.accept((error == null ? result : new JSONObject().put("id", request.opt("id")).put("error", error)).toString());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // First start (nothing has seeded the sales prefs yet): the APK's invite is read.
        if (!getSharedPreferences("sales-distribution", MODE_PRIVATE).contains("invite")) executor.execute(this::readApkInvite);
        launchStartTime = SystemClock.elapsedRealtime();
        launchSource = getIntent() != null && getIntent().getAction() != null ? getIntent().getAction() : "launcher";
        originProber = new OriginProber(this);
        originPolicy = originProber.config;
        rootLayout = new FrameLayout(this);
        webView = WebViewCompat.createWebView(this, "main");
        if (webView != null) {
            rootLayout.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        setContentView(rootLayout);
        shellLoader = new app.update.BundledShellLoader(this);
        // Edge to edge: the content goes under the bars and the cutout; the insets listeners pad it back.
        app.update.AppHelpers.hideSystemBars(getWindow());
        if (Build.VERSION.SDK_INT >= 28) {
            android.view.WindowManager.LayoutParams attributes = getWindow().getAttributes();
            app.update.NotificationStyleHelper.enableShortEdgesCutout(attributes);
            getWindow().setAttributes(attributes);
        }
        buildShellViews();
        configureMainWebView();
        setInsetsListener(rootLayout, new ActivityCallbacks(this, 0));
        setInsetsListener(errorView, new app.update.DohTransport());
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new app.update.LayoutListener(this));
        onBackPressedDispatcher.addCallback(new androidx.activity.v_2(true) {
            @Override
            public void handleOnBackPressed() {
                askPageBack();
            }
        });
        trustManager = new DeviceTrustManager(this);
        if (WebTelemetry.instance != null) {
            // Uploads go to this activity's origin; what earlier runs left is delivered now.
            WebTelemetry.instance.attach(this);
        }
        // Notification actions reach this page while it lives; a notification's route waits for it.
        BackgroundTaskService.chatEngine = new ActivityCallbacks(this, 0);
        if (savedInstanceState == null) {
            takeLaunchRoute(getIntent());
        }
        // Progress goes to the task state (the ongoing notification); status JSON goes to the page.
        updater = new UpdateManager(this, new StopCondition(1, this),
                new ActivityEventConsumer(this, 0), new ActivityEventConsumer(this, 2));
        try {
            updateNetworkCallback = new ConnectivityCallback(0, updater);
            ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).registerDefaultNetworkCallback(updateNetworkCallback);
        } catch (RuntimeException e) {
            updateNetworkCallback = null;
        }
        if (savedInstanceState == null) handleUpdateRoute(getIntent());
        if (webView != null) webView.setDownloadListener(new DownloadStartListener(this));
        noticeHost = new java.lang.ref.WeakReference<>(this);
        try {
            networkCallback = new ConnectivityCallback(1, this);
            ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).registerDefaultNetworkCallback(networkCallback);
        } catch (RuntimeException e) {
            networkCallback = null;
        }
        // The local DNS proxy and the WebView proxy override start now; tasks given to
        // runWhenReady wait until the override is applied or timed out.
        app.update.WebViewProxy.runWhenReady(this, null);
        applyTheme();
        saveLocationPicker = registerForActivityResult(androidx.activity.m_2.START_ACTIVITY_FOR_RESULT, new ActivityCallbacks(this, 3))::launch;
        loginController = new app.update.PhoneLoginController(this);
        loginBridge = new app.update.WebLoginBridge(this, loginController, WebViewCompat.getUserAgent(this, webView));
        exportDownloader = new app.update.ExportDownloader(this, new app.update.ForwardingConsumer(0, saveLocationPicker));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        takeLaunchRoute(intent);
        deliverLaunchRoute();
        handleUpdateRoute(intent);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The start page: a saved page is restored, else the origin probe picks where to load.
        new o_2(this, savedInstanceState, 6).run();
    }

    @Override
    protected void onStart() {
        super.onStart();
        stopped = false;
        if (Build.VERSION.SDK_INT >= 34) {
            if (screenCaptureListener == null) {
                screenCaptureListener = new app.update.ScreenCaptureListener(new app.update.ScreenCaptureBreadcrumb());
            }
            try {
                registerScreenCaptureCallback(getMainExecutor(), screenCaptureListener);
            } catch (RuntimeException ignored) {
                // the platform refused it (no DETECT_SCREEN_CAPTURE)
            }
        }
        if (webView != null && webViewPaused) {
            webView.onResume();
            webViewPaused = false;
        }
        if (updater != null) updater.visible = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        if (restartPending) {
            // The renderer was lost in the background: the view is rebuilt now.
            restartMainWebView(restoreUrl, true);
        } else if (deferredBg) {
            // The blank-screen check was deferred in the background: the page gets a new window.
            deferredBg = false;
            scheduleLoadTimeout(Uri.parse(getLoadTarget()), 12000L);
        }
        // Back from the unknown-sources screen: continue the install, as the dialog promised.
        if (updater != null && updater.suppressed) {
            updater.suppressed = false;
            updater.installDownloadedApk();
        }
        resumed = true;
    }

    @Override
    protected void onPause() {
        paused = true;
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        stopped = true;
        if (Build.VERSION.SDK_INT >= 34 && screenCaptureListener != null) {
            try {
                unregisterScreenCaptureCallback(screenCaptureListener);
            } catch (RuntimeException ignored) {
            }
        }
        if (WebTelemetry.instance != null) {
            // Leaving the screen delivers what the throttle held back.
            WebTelemetry.instance.executor.execute(new ExitInfoTask(WebTelemetry.instance, 1));
        }
        if (webView != null && !webViewPaused && !taskState.hasAnyWork()) {
            webView.onPause();
            webViewPaused = true;
        }
        if (updater != null) updater.visible = false;
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The page's history, restored by the start (o_2 kind 6) instead of a fresh probe.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    protected void onDestroy() {
        // chrome: the hang check and the preview popup (its WebView goes with it) end with the screen
        cancelRendererWatchdog();
        dismissDialog(previewDialog);
        finishing = true;
        if (loadTimeoutTask != null) mainHandler.removeCallbacks(loadTimeoutTask);
        if (exportDownloader != null) exportDownloader.close();
        if (loginBridge != null) loginBridge.resetAll();
        if (loginController != null) loginController.cancel();
        if (trustManager != null) {
            trustManager.executor.shutdown();
        }
        if (networkCallback != null) {
            try {
                ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
            } catch (RuntimeException ignored) {
            }
            networkCallback = null;
        }
        if (noticeHost.get() == this) noticeHost = new java.lang.ref.WeakReference<>(null);
        dismissDialog(noticeDialog);
        ActivityCallbacks engine = BackgroundTaskService.chatEngine;
        if (engine != null && engine.activity == this) {
            BackgroundTaskService.chatEngine = null;
        }
        if (updater != null) {
            updater.destroyed = true;
            updater.cancelScheduledCheck();
            updater.dismissDialog();
            updater.executor.shutdown();
            if (updateNetworkCallback != null) {
                try {
                    ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(updateNetworkCallback);
                } catch (RuntimeException ignored) {
                }
            }
        }
        super.onDestroy();
    }
}
