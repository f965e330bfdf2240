package app.update;

import android.webkit.WebView;

import land.deepseek.app.MainActivity;

/**
 * Error-panel retry, run once the proxy is ready: if seq is still the latest request, the origin is
 * resolved again off the UI thread (DeferredAction kind 1) and url is loaded on it.
 */
public final class RequestStartTask implements Runnable {
    public final MainActivity activity;
    public final int seq;
    public final String url;
    public final int kind;

    public RequestStartTask(MainActivity activity, int seq, String url, int kind) {
        this.activity = activity;
        this.seq = seq;
        this.url = url;
        this.kind = kind;
    }

    @Override
    public final void run() {
        activity.retrying = false;
        if (activity.isDestroyed() || activity.isFinishing() || seq != activity.requestSeq) return;
        activity.executor.execute(new DeferredAction(activity, seq, url, activity.currentOrigin()));
    }
}
