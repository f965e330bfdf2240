package androidx.activity;

import android.os.SystemClock;
import android.webkit.WebView;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.Intrinsics;

import app.update.ConnectivityCallback;
import app.update.UpdateManager;
import app.update.WebViewCompat;
import app.update.WebViewProxy;

import land.deepseek.app.BackgroundTaskService;

public final class i_2 implements Runnable {
    public final int a;
    public final Object b;

    public i_2(int kind, Object payload) {
        this.a = kind;
        this.b = payload;
    }

    @Override
    public final void run() {
        int kind = this.a;
        Object obj = this.b;
        // The kind selects the task. 0 runs j_2's pending work, 1 runs p_2.a, 2 checks for
        // updates, 3 shuts the service down, 4 destroys a WebView, and any other value handles the
        // proxy timeout.
        switch (kind) {
            case 0:
                j_2 executor = (j_2) obj;
                final Runnable runnable2 = executor.b;
                if (runnable2 != null) {
                    runnable2.run();
                    // The slot is cleared only after the run, so a runnable that throws stays
                    // queued.
                    executor.b = null;
                }
                return;
            case 1:
                p_2 activity = (p_2) obj;
                try {
                    p_2.a(activity);
                    return;
                } catch (final IllegalStateException illegalStateException) {
                    // Only these two exact messages are swallowed. Any other exception of either
                    // type is rethrown.
                    if (!Intrinsics.areEqual(illegalStateException.getMessage(), "Can not perform this action after onSaveInstanceState")) {
                        throw illegalStateException;
                    }
                    return;
                } catch (final NullPointerException nullPointerException) {
                    if (!Intrinsics.areEqual(nullPointerException.getMessage(), "Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference")) {
                        throw nullPointerException;
                    }
                    return;
                }
            case 2:
                UpdateManager manager = (UpdateManager) ((ConnectivityCallback) obj).target;
                manager.checkForUpdate(false);
                manager.scheduleAutoDownload();
                return;
            case 3:
                BackgroundTaskService service = (BackgroundTaskService) obj;
                service.shutdown();
                return;
            case 4:
                WebViewCompat.destroyWebView((WebView) obj);
                return;
            default:
                // compareAndSet lets the timeout path run at most once per flag, even if several
                // tasks share it. The elapsed time is clamped at zero.
                if (((AtomicBoolean) obj).compareAndSet(false, true)) {
                    WebViewProxy.logProxyState("timeout", "OVERRIDE_TIMEOUT", Math.max(0L, SystemClock.elapsedRealtime() - WebViewProxy.overrideRequestedAt));
                    WebViewProxy.flushPending();
                    return;
                }
                return;
        }
    }
}
