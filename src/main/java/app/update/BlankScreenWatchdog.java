/*
 * Handles a main-page ready timeout by choosing one of four steps from the activity's state: defer
 * while in the background, retry, retry with compatibility rendering, or show an error panel. The
 * choice escalates with activity.blankRetryCount, which the retry branch increments, so repeated
 * timeouts move toward the panel. When WebTelemetry.instance is set, the choice and the elapsed
 * time are logged and reported before the step is applied. Without telemetry, recovery still
 * happens.
 */
package app.update;

import android.os.SystemClock;

import java.util.LinkedHashMap;

import land.deepseek.app.MainActivity;

// Runs when the main page has not signalled ready in time: pick a recovery action.
public final class BlankScreenWatchdog implements Runnable {
    public final MainActivity activity;
    public final long startedAt;
    public final String pagePath;

    public BlankScreenWatchdog(MainActivity activity, long startedAt, String pagePath) {
        this.activity = activity;
        this.startedAt = startedAt;
        this.pagePath = pagePath;
    }

    @Override
    public final void run() {
        // The watchdog does nothing if the activity is finishing, stopped or destroyed, or if a
        // timeout was already handled. Setting blankHandled right after makes any later run return
        // here.
        if (activity.finishing || activity.stopped || activity.blankHandled
                || activity.isDestroyed() || activity.isFinishing()) return;
        activity.blankHandled = true;
        RecoveryAction action;
        // A chromiumMajor of 0 or less counts as not old. For example, 79 is old and 80 is not.
        boolean isOldWebView = activity.chromiumMajor > 0 && activity.chromiumMajor < 80;
        String mode = WebViewCompat.getUserRenderMode(activity);
        boolean wasSoftware = activity.softwareRender;
        boolean wasResumed = activity.resumed;
        int retries = activity.blankRetryCount;

        if (!wasResumed) {
            action = new RecoveryAction(1,false, false);
        } else {
            // Negative retry counts are treated as 0. With retry count r: a render mode pinned to
            // hardware gives status 3 at r=0, then 4. Software rendering or an old WebView gives 2
            // at r=0, then 4. Any other case gives 2, then 3 at r=1, then 4 from r=2.
            int safeRetries = Math.max(0, retries);
            boolean pinnedHardware = "hardware".equals(AppHelpers.normalizeRenderMode(mode));
            if (pinnedHardware) {
                if (safeRetries == 0) {
                    action = new RecoveryAction(3, true, true);
                } else {
                    action = new RecoveryAction(4, false, false);
                }
            } else if (wasSoftware || isOldWebView) {
                if (safeRetries == 0) {
                    action = new RecoveryAction(2, false, false);
                } else {
                    action = new RecoveryAction(4, false, false);
                }
            } else if (safeRetries == 0) {
                action = new RecoveryAction(2, false, false);
            } else if (safeRetries == 1) {
                action = new RecoveryAction(3, false, true);
            } else {
                action = new RecoveryAction(4, false, false);
            }
        }

        WebTelemetry telemetry = WebTelemetry.instance;
        if (telemetry != null) {
            // The elapsed time is clamped at zero, so the reported duration is never negative.
            long ms = Math.max(0L, SystemClock.elapsedRealtime() - startedAt);
            StringBuilder sb = new StringBuilder("blank_timeout action=");
            int status = action.status;
            String label;
            // The enabled-with-status-3 case is tested first, so it takes precedence over the
            // plain status-3 label.
            if (action.enabled && status == 3) {
                label = "blank_revert_hw_sw";
            } else if (status == 1) {
                label = "blank_defer_bg";
            } else if (status == 2) {
                label = "blank_auto_retry";
            } else if (status == 3) {
                label = "blank_auto_retry_sw";
            } else if (status == 4) {
                label = "blank_recovery_panel";
            } else {
                throw new NullPointerException();
            }
            sb.append(label);
            sb.append(" attempt=");
            sb.append(activity.blankRetryCount);
            sb.append(" sw=");
            sb.append(activity.softwareRender);
            telemetry.addLog("webview", sb.toString(), "warning");
            boolean bundled = activity.servedFromShell;
            boolean resetRan = activity.resetRan;
            // This produces text such as "Main page did not signal ready within 8000ms
            // (bundled=true, reset=false)".
            String msg = "Main page did not signal ready within " + ms
                    + "ms (bundled=" + bundled + ", reset=" + resetRan + ")";
            telemetry.addLog("webview", msg, "error");
            telemetry.sendEvent("webview.blank_suspect", null, "watchdog", "timeout",
                    "BLANK_WATCHDOG", null, ms, null, "BlankScreenSuspect", pagePath,
                    msg);
            LinkedHashMap<String, String> extra = new LinkedHashMap<>();
            extra.put("bundled_web", bundled ? "1" : "0");
            extra.put("reset_ran", resetRan ? "1" : "0");
            // page_path is added only when non-empty and only after sanitizing. The raw path is
            // what goes into sendEvent above.
            if (!pagePath.isEmpty()) {
                extra.put("page_path", LogRedactor.sanitizeRoutePath(pagePath));
            }
            telemetry.reportEvent("WebViewBlankScreen", msg, "blank_screen", extra);
        }

        // Apply the chosen recovery action.
        switch (action.status) {
            case 1: // background: defer
                activity.deferredBg = true;
                break;
            case 2:
            case 3:
                // This increment is what makes the next timeout pick the next step in the
                // escalation.
                activity.blankRetryCount++;
                if (action.enabled) {
                    // The user render mode is reset to "auto", and the change is recorded only
                    // when telemetry exists.
                    WebViewCompat.setUserRenderMode(activity, "auto");
                    if (telemetry != null) telemetry.recordRenderMode("auto");
                }
                activity.bypassRetry = action.bypass;
                if (action.enabled) {
                    activity.showToast("硬件加速加载超时，已自动切回兼容渲染并重试");
                } else if (action.status == 3) {
                    activity.showToast("页面加载超时，正在切换兼容渲染重试…");
                } else {
                    activity.showToast("页面加载超时，正在自动重试…");
                }
                // Proxy caches are cleared before the retry task for the current load target is
                // queued through runWhenReady.
                WebViewProxy.clearProxyCaches();
                String url = activity.getLoadTarget();
                WebViewProxy.runWhenReady(activity, new BlankScreenRetryTask(activity, url, 0));
                break;
            default: // exhausted: show the explicit error panel
                // The panel clears bypassRetry and marks itself shown. Its wording switches to the
                // WebView-update text when the WebView is old.
                activity.bypassRetry = false;
                activity.panelShown = true;
                String title = isOldWebView ? "系统 WebView 版本过低" : "页面加载超时";
                String desc = isOldWebView
                        ? "当前系统 WebView 内核过旧导致页面未能启动，请更新系统 WebView，或直接在系统浏览器打开。"
                        : "页面长时间未响应，请点重新连接；若反复白屏，可更新系统 WebView 或在系统浏览器打开。";
                activity.showErrorPanel(title, desc, true, true, false);
                break;
        }
    }
}
