package app.update;

import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import land.deepseek.app.MainActivity;

/**
 * Releases the WebView tied to a dialog when that dialog closes, and clears the activity's
 * preview-dialog reference if it still points here.
 */
public final class DismissCleanup implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final Dialog dialog;
    public final boolean[] destroyed;
    public final WebView webView;

    public DismissCleanup(Dialog dialog, WebView webView, MainActivity activity, boolean[] destroyed) {
        this.activity = activity;
        this.dialog = dialog;
        this.destroyed = destroyed;
        this.webView = webView;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // Clears the reference only when it is still this dialog, so a newer preview dialog shown
        // meanwhile keeps its reference.
        if (this.activity.previewDialog == this.dialog) {
            this.activity.previewDialog = null;
        }
        // The WebView is released only once
        if (!this.destroyed[0]) {
            // The flag is set before the release, so a repeated dismiss skips it.
            this.destroyed[0] = true;
            WebViewCompat.destroyWebView(this.webView);
        }
    }
}
