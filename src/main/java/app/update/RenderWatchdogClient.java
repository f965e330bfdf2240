/*
 * Handles WebView renderer hang and recovery callbacks for one of two hosts, chosen by kind: 0
 * casts host to MainActivity, and any other value casts it to PhoneLoginController. For the
 * activity, the first unresponsive callback of an episode sends telemetry. In the foreground, with
 * the terminate feature enabled, it also schedules one delayed task. The responsive callback calls
 * cancelRendererWatchdog and reports recovery only if a hang was recorded. For the login
 * controller, both callbacks only update status and log, and only for its own live view.
 */
package app.update;

import android.app.Activity;
import android.webkit.WebView;

import webcompat.WebViewRenderProcessClient;
import land.deepseek.app.MainActivity;

public final class RenderWatchdogClient extends WebViewRenderProcessClient {
    /**
     * kind decides how host is cast in both callbacks; a host of the other type throws
     * ClassCastException there.
     */
    public final int kind;
    public final Object host;

    public RenderWatchdogClient(int kind, Object host) { this.kind = kind; this.host = host; }

    @Override
    public final void onRenderProcessUnresponsive(WebView view, u.b_2 process) {
        switch (kind) {
            case 0:
                final MainActivity activity = (MainActivity) this.host;
                // Callbacks for another WebView, or for an activity that is finishing or
                // destroyed, are ignored.
                if (view != activity.webView || activity.isDestroyed() || activity.isFinishing()) {
                    return;
                }
                // rendererUnresponsive marks that this episode was already reported, so one hang logs
                // once. The responsive callback reads it to decide whether to report recovery.
                if (!activity.rendererUnresponsive) {
                    activity.rendererUnresponsive = true;
                    final WebTelemetry tracker = WebTelemetry.instance;
                    if (tracker != null) {
                        tracker.addLog("webview",
                                "render_unresponsive fg=" + activity.resumed,
                                "warning");
                        tracker.sendEvent("webview.render_unresponsive", null, "main",
                                activity.resumed ? "foreground" : "background",
                                "RENDER_UNRESPONSIVE", null, null, null,
                                "RenderUnresponsive", activity.currentPath, null);
                    }
                }
                // 只在前台且本轮无计时、且启用了开关时处置
                if (activity.resumed && activity.pendingRendererTerminate == null && process != null
                        && WebViewCompat.isFeatureEnabled("WEB_VIEW_RENDERER_TERMINATE")) {
                    // A null pendingRendererTerminate keeps this to one task per episode. The task
                    // is stored on the activity before being posted on its main handler with a
                    // 12000 ms delay.
                    final RunnableTask terminateTask = new RunnableTask(this, view,
                            process, 1);
                    activity.pendingRendererTerminate = terminateTask;
                    // 给系统一段宽限期
                    activity.mainHandler.postDelayed(terminateTask, 12000L);
                }
                return;
            default:
                // Any kind other than 0 reaches here; the controller shows a status message and
                // logs only for its own WebView while its activity is alive.
                final PhoneLoginController controller = (PhoneLoginController) this.host;
                final Activity host = controller.activity;
                if (view == controller.webView
                        && !host.isFinishing() && !host.isDestroyed()) {
                    controller.setStatus("官网页面响应较慢，请稍候或点“重新加载”");
                    controller.logEvent(null, "render", "unresponsive",
                            "RENDER_UNRESPONSIVE", null);
                }
        }
    }

    @Override
    public final void onRenderProcessResponsive(WebView view) {
        switch (kind) {
            case 0:
                final MainActivity activity = (MainActivity) this.host;
                // Unlike the unresponsive path, only the view is checked here, not whether the
                // activity is finishing.
                if (view != activity.webView) {
                    return;
                }
                // The flag is read before cancelRendererWatchdog runs, so the recovery decision
                // uses the value from before that call.
                final boolean hadIssue = activity.rendererUnresponsive;
                // 进程已恢复响应
                activity.cancelRendererWatchdog();
                // 仅当之前记录过无响应时，才记录"恢复"
                if (hadIssue) {
                    final WebTelemetry tracker = WebTelemetry.instance;
                    if (tracker != null) {
                        tracker.addLog("webview", "render_responsive", "info");
                        tracker.sendEvent("webview.render_unresponsive", null, "main",
                                "recovered", "RENDER_RESPONSIVE", null, null, null,
                                "RenderResponsive", activity.currentPath, null);
                    }
                }
                return;
            default:
                final PhoneLoginController controller = (PhoneLoginController) this.host;
                final Activity host = controller.activity;
                // The controller's recovery only logs an event; the status message set during the
                // hang is left as it is.
                if (view == controller.webView
                        && !host.isFinishing() && !host.isDestroyed()) {
                    controller.logEvent(null, "render", "responsive", "RENDER_RESPONSIVE", null);
                }
        }
    }
}
