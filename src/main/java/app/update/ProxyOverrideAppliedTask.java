/*
 * Runs once the WebView proxy override has been applied: it cancels the timeout task queued on the
 * main handler and, only if the shared done flag was still unset, logs success and flushes pending
 * work.
 */
package app.update;

import android.os.SystemClock;

import androidx.activity.i_2;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ProxyOverrideAppliedTask implements Runnable
{
    public final boolean              reverse;
    public final AtomicBoolean        done;
    public final i_2                  timeout;

    public ProxyOverrideAppliedTask(i_2 timeout,AtomicBoolean done,boolean reverse)
    {
        this.timeout=timeout;
        this.done=done;
        this.reverse=reverse;
    }

    public void run()
    {
        WebViewProxy.mainHandler.removeCallbacks(timeout);
        if (done.compareAndSet(false,true))
        {
            // The elapsed time is clamped at zero.
            WebViewProxy.logProxyState(reverse?"reverse_bypass":"legacy_proxy","OK",Math.max(0,SystemClock.elapsedRealtime()-WebViewProxy.overrideRequestedAt));
            WebViewProxy.flushPending();
        }
    };
}
