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
        if (activity.isDestroyed() || activity.isFinishing()) return;
        if (activity.bypassRetry && activity.webView != null) {
            activity.softwareRender = true;
            WebViewCompat.setSoftwareLayer(activity.webView, true);
        }
        activity.navigateTo(url);
    }
}
