/*
 * Delivers one native action to the page loaded in the host activity's WebView, or cancels a
 * running update instead. run wraps the action, request id and payload into a JSON message. Script
 * is evaluated only when the message was built, the view exists, the activity is neither destroyed
 * nor finishing, and the current URL passes MainActivity's app-URL check. In every other case the
 * action is dropped silently.
 */
package app.update;

import android.net.Uri;

import land.deepseek.app.MainActivity;

/**
 * 把原生动作转发给主页面的 JS（{@code window.__landNativeAction}，未就绪时存入
 * {@code window.__landPendingAction}）；cancel-update 动作则取消进行中的更新。
 */
public final class NativeActionTask implements Runnable {
    public final ActivityCallbacks host;
    public final String action;
    public final String requestId;
    public final String payload;

    public NativeActionTask(ActivityCallbacks host, String action, String requestId, String payload) {
        this.host = host;
        this.action = action;
        this.requestId = requestId;
        this.payload = payload;
    }

    @Override
    public void run() {
        // A null request id is sent as an empty string, so the message always carries one.
        String requestId = this.requestId;
        if (requestId == null) {
            requestId = "";
        }
        MainActivity activity = host.activity;
        // cancel-update never reaches the page. It sets both stop flags, clears the running state
        // and pending request, then posts UpdateRunnable step 0 to the updater.
        if ("cancel-update".equals(action)) {
            UpdateManager updater = activity.updater;
            if (updater != null) {
                updater.cancelFlag.set(true);
                updater.abortFlag.set(true);
                updater.silentDownloading = false;
                updater.pendingInfo = null;
                updater.postOnMain(new UpdateRunnable(updater, 0));
            }
            return;
        }
        String payloadJson = BridgeMessage.buildMessage(action, requestId, payload);
        if (payloadJson == null || activity.webView == null
                || activity.isDestroyed() || activity.isFinishing()) {
            return;
        }
        String currentUrl = activity.webView.getUrl();
        if (currentUrl == null || !MainActivity.isAppUrl(Uri.parse(currentUrl))) {
            return;
        }
        // These actions need page scripts to run, so a paused WebView is resumed first and the
        // activity's flag is reset to match.
        if ("inline-reply".equals(action)
                || "retry-chat".equals(action)
                || "read-aloud".equals(action)
                || "resume-tts".equals(action)) {
            if (activity.webViewPaused) {
                activity.webView.onResume();
                activity.webViewPaused = false;
            }
        }
        // If the page has not installed its handler yet, the message is parked on a global for the
        // page to pick up later; script errors inside the page are swallowed.
        String js = "(function(){try{if(typeof window.__landNativeAction==='function')window.__landNativeAction("
                + payloadJson + ");else window.__landPendingAction=" + payloadJson + ";}catch(e){}})()";
        activity.webView.evaluateJavascript(js, null);
    }
}
