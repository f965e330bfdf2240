/*
 * WebView download callback that passes the URL and a guessed file name to the activity's
 * startDownload, then dismisses the dialog it was built with.
 */
package app.update;

import android.app.Dialog;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import land.deepseek.app.MainActivity;

/**
 * Starts a download requested inside a dialog and closes the dialog.
 */
public final class DownloadStarter implements DownloadListener {
    public final MainActivity activity;
    public final Dialog dialog;

    public DownloadStarter(MainActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimeType, long contentLength) {
        // guessFileName builds the name from the URL, the Content-Disposition header and the MIME
        // type.
        activity.startDownload(url, URLUtil.guessFileName(url, contentDisposition, mimeType));
        MainActivity.dismissDialog(dialog);
    }
}
