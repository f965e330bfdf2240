package app.update;

import land.deepseek.app.MainActivity;

/**
 * Activity work posted to the main thread, chosen by kind. Kind 3 follows a switch to another
 * default network: cached DNS answers and the adopted origin are dropped, and a page that failed
 * to load is retried on a freshly probed origin.
 */
public final class NetworkSwitchTask implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public NetworkSwitchTask(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 3: {
                if (activity.isDestroyed() || activity.isFinishing()) return;
                WebViewProxy.clearProxyCaches();
                OriginProber prober = activity.originProber;
                if (prober != null) {
                    synchronized (prober.lock) {
                        prober.stateVersion++;
                        prober.pendingFuture = null;
                        prober.resolved = false;
                    }
                }
                if (activity.mainFrameError && activity.webView != null) {
                    int seq = ++activity.requestSeq;
                    activity.executor.execute(new DeferredAction(activity, seq, activity.lastLoadUrl, activity.currentOrigin()));
                }
                return;
            }
            default:
                return;
        }
    }
}
