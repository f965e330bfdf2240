package androidx.activity;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import app.update.ActivityCallbacks;
import app.update.ManifestResult;
import app.update.OriginProber;

import callbacks.CallbackAndContract;

import land.deepseek.app.MainActivity;

public final class k_2 implements Runnable {
    public final int a;
    public final Object c;
    public final int b;

    public k_2(m_2 registry, int requestCode, c.a_2 callback) {
        this.a = 0;
        this.c = registry;
        this.b = requestCode;
    }

    public k_2(MainActivity mainActivity, int requestId) {
        this.a = 1;
        this.c = mainActivity;
        this.b = requestId;
    }

    @Override
    public final void run() {
        // Kind 0 delivers a TRUE result for a request code. Kind 1 resolves the start origin off
        // the UI thread.
        switch (this.a) {
            case 0:
                m_2 resultRegistry = (m_2) this.c;
                Boolean bool = Boolean.TRUE;
                // A request code with no mapped key does nothing.
                String str = resultRegistry.a.get(this.b);
                if (str != null) {
                    CallbackAndContract entry = resultRegistry.e.get(str);
                    ActivityCallbacks callback;
                    if (entry != null) {
                        callback = entry.callback;
                    } else {
                        callback = null;
                    }
                    // When there is no callback, TRUE is stored in f under the key instead of
                    // being delivered.
                    if (callback == null) {
                        resultRegistry.g.remove(str);
                        resultRegistry.f.put(str, bool);
                        return;
                    }
                    // The callback fires only if the key was still present in d, so the result is
                    // delivered at most once.
                    if (resultRegistry.d.remove(str)) {
                        callback.onResult(bool);
                        return;
                    }
                    return;
                }
                return;
            default:
                MainActivity mainActivity = (MainActivity) this.c;
                int requestId = this.b;
                OriginProber prober = mainActivity.originProber;
                ManifestResult resolveOrigin;
                // Joins a probe that is still current or starts a new one, waiting outside the lock
                probe:
                {
                    CompletableFuture future;
                    boolean startProbe;
                    synchronized (prober.lock) {
                        // Once resolved, the current origin is answered without probing. The flag
                        // records whether it differs from the configured default.
                        if (prober.resolved) {
                            resolveOrigin = new ManifestResult(prober.currentOrigin, true, !prober.currentOrigin.equals(prober.config.primaryOrigin), 0, Collections.emptyList());
                            break probe;
                        }
                        future = prober.pendingFuture;
                        // A pending future is reused only while pendingProbeVersion still equals
                        // stateVersion. After the state changes, a fresh probe replaces it.
                        if (future == null || prober.pendingProbeVersion != prober.stateVersion) {
                            future = new CompletableFuture();
                            prober.pendingFuture = future;
                            prober.pendingProbeVersion = prober.stateVersion;
                            startProbe = true;
                        } else {
                            startProbe = false;
                        }
                    }
                    // Joining threads block on the future outside the lock, so the probing thread
                    // can still take the lock to publish its result.
                    if (!startProbe) {
                        try {
                            resolveOrigin = (ManifestResult) future.get();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            synchronized (prober.lock) {
                                resolveOrigin = new ManifestResult(prober.currentOrigin, prober.resolved, !prober.currentOrigin.equals(prober.config.primaryOrigin), 0, Collections.emptyList());
                            }
                        } catch (ExecutionException e2) {
                            // Runtime failures of the probe propagate unchanged. Checked ones are
                            // wrapped in IllegalStateException.
                            Throwable cause = e2.getCause();
                            if (cause instanceof RuntimeException) {
                                throw ((RuntimeException) cause);
                            }
                            throw new IllegalStateException(cause);
                        }
                    } else {
                        try {
                            resolveOrigin = prober.resolveOrigin(false);
                            future.complete(resolveOrigin);
                        } catch (Throwable e3) {
                            try {
                                // Waiters receive the same failure before it is rethrown, and the
                                // finally block clears the shared future so the next call starts a
                                // new probe.
                                future.completeExceptionally(e3);
                                throw e3;
                            } finally {
                                synchronized (prober.lock) {
                                    if (prober.pendingFuture == future) {
                                        prober.pendingFuture = null;
                                    }
                                }
                            }
                        }
                        synchronized (prober.lock) {
                            // The future is cleared only if no newer probe has replaced it in the
                            // meantime.
                            if (prober.pendingFuture == future) {
                                prober.pendingFuture = null;
                            }
                        }
                    }
                }
                // The result is applied on the UI thread. requestId travels with it so that a
                // superseded request is ignored there.
                mainActivity.runOnUiThread(new l_2(mainActivity, requestId, resolveOrigin, 2));
                return;
        }
    }
}
