package app.update;

import android.os.SystemClock;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reads what a phone-login script returned. Kind 0 follows the probe install (owner is the
 * PhoneLoginController); kind 2 reads a probe snapshot (owner is the PollRunnable). Results from a
 * WebView that is no longer the controller's are ignored.
 */
public final class ScriptCallback implements ValueCallback<String> {
    public final Object owner;
    public final WebView view;
    public final int kind;

    public ScriptCallback(Object owner, WebView view, int kind) {
        this.owner = owner;
        this.view = view;
        this.kind = kind;
    }

    @Override
    public void onReceiveValue(String value) {
        if (kind == 0) {
            PhoneLoginController controller = (PhoneLoginController) owner;
            // An installed probe means the official page is up: the sign-in page is shown, unless
            // it waits behind the overlay for the signed-in user or shows an error.
            if (view == controller.webView && "true".equals(value)) {
                controller.ready = true;
                if (!controller.verified && !controller.hasError) controller.showWebView();
            }
            return;
        }
        PhoneLoginController controller = ((PollRunnable) owner).owner;
        controller.active = false;
        if (view != controller.webView) return;
        JSONObject snapshot;
        try {
            // The probe returns JSON.stringify(...), which arrives JSON-encoded once more.
            Object decoded = value == null ? null : new JSONTokener(value).nextValue();
            if (!(decoded instanceof String)) return;
            snapshot = new JSONObject((String) decoded);
        } catch (Exception e) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        controller.pollCount++;
        controller.lastProbeTime = now;
        String token = snapshot.optString("token");
        if (!snapshot.isNull("token") && !token.isEmpty()) {
            String userId = WebLoginBridge.extractSessionId(snapshot);
            if (userId != null) {
                try {
                    controller.finish(new JSONObject()
                            .put("token", token)
                            .put("cookie", PhoneLoginController.officialCookie())
                            .put("userId", userId), null);
                } catch (Exception ignored) {
                }
                return;
            }
            // A token without a user id yet: the page waits behind the overlay.
            if (controller.lastTimestamp < 0) controller.lastTimestamp = now;
            if (!controller.verified) {
                controller.verified = true;
                controller.stage = "verifying";
                controller.showingLoading = true;
                view.setVisibility(View.INVISIBLE);
                if (controller.loadingOverlay != null) controller.loadingOverlay.setVisibility(View.VISIBLE);
                controller.setStatus("正在确认登录…");
                controller.logEvent(null, "session", "found", "TOKEN_FOUND", null);
            }
        }
    }
}
