package app.update;

import land.deepseek.app.MainActivity;

/**
 * Blank-screen retry, run once the proxy is ready: reloads the main page at url. A retry with
 * bypassRetry set goes around hardware acceleration: the view switches to a software layer first.
 */
public final class BlankScreenRetryTask implements Runnable {
    public final MainActivity activity;
    public final String url;
    public final int kind;

    public BlankScreenRetryTask(MainActivity activity, String url, int kind) {
        this.activity = activity;
        this.url = url;
        this.kind = kind;
    }

    @Override
    public final void run() {
        MainActivity a = activity;
        if (a.isDestroyed() || a.isFinishing()) return;
        if (a.bypassRetry && a.webView != null) {
            a.softwareRender = true;
            WebViewCompat.setSoftwareLayer(a.webView, true);
        }
        a.navigateTo(url);
    }
}
