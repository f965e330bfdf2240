/*
 * WebViewClient for the preview popup dialog. After a renderer crash it destroys the popup WebView
 * once, drops the activity's reference to the dialog and dismisses it. On navigation it keeps
 * allowed URLs inside the popup, loads app URLs in the main WebView, opens all others externally,
 * and then posts a task to the popup's WebView.
 */
package app.update;

import android.app.Dialog;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import land.deepseek.app.MainActivity;

public final class PreviewPopupClient extends WebViewClient {
    public final MainActivity activity;
    public final Dialog dialog;
    public final WebView webView;
    /**
     * One-element array shared by reference with the code that supplied it, so the WebView is
     * destroyed at most once whichever side marks it first.
     */
    public final boolean[] destroyed;

    public PreviewPopupClient(Dialog dialog, WebView webView, MainActivity activity, boolean[] destroyed) {
        super();
        this.activity = activity;
        this.webView = webView;
        this.dialog = dialog;
        this.destroyed = destroyed;
    }

    @Override
    public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
        final WebTelemetry telemetry = WebTelemetry.instance;
        if (telemetry != null) {
            telemetry.onRenderGone(
                    "popup",
                    detail != null && detail.didCrash(),
                    detail != null ? detail.rendererPriorityAtExit() : -1,
                    "dismiss"
            );
        }
        if (!this.destroyed[0]) {
            this.destroyed[0] = true;
            WebViewCompat.destroyWebView(view);
        }
        // The activity field is cleared only if it still points at this dialog, which leaves a
        // newer popup untouched.
        if (this.activity.previewDialog == this.dialog) this.activity.previewDialog = null;
        MainActivity.dismissDialog(this.dialog);
        this.activity.showToast("预览页面已关闭，请重新打开");
        // Returning true tells WebView the crash was handled, so the app process is not killed.
        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
        final String nextUrl = request.getUrl().toString();
        if (activity.shouldStayInPopup(nextUrl)) return false;
        if (MainActivity.isAppUrl(request.getUrl())) {
            if (activity.webView != null) activity.webView.loadUrl(nextUrl);
        } else {
            activity.openExternalUrl(request.getUrl());
        }
        webView.post(new androidx.activity.o_2(this, dialog, 8));
        return true;
    }
}
