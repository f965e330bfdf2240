/*
 * Hands each WebView download to MainActivity.startDownload, with a file name guessed from the
 * URL, Content-Disposition header and MIME type.
 */
package app.update;

import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import land.deepseek.app.MainActivity;

public final class DownloadStartListener implements DownloadListener
{
    public final MainActivity       activity;

    public DownloadStartListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url,String userAgent,String contentDisposition,String mimeType,long contentLength)
    {
        // The user agent and content length are not forwarded.
        this.activity.startDownload(url,URLUtil.guessFileName(url,contentDisposition,mimeType));
    };
}
