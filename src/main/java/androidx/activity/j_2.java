package androidx.activity;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.concurrent.Executor;

import kotlin.jvm.internal.Intrinsics;

// Runs queued work on the next draw and detaches itself once done or after the deadline
public final class j_2 implements ViewTreeObserver.OnDrawListener, Runnable, Executor {
    public final p_2 d;
    /**
     * The deadline is fixed at construction. For example, with uptime at 5000 ms the listener
     * gives up after 15000 ms.
     */
    public final long a = SystemClock.uptimeMillis() + 10000;
    public Runnable b;
    public boolean c = false;

    public j_2(p_2 activity) {
        d = activity;
    }

    public final void a(View view) {
        // c keeps the draw listener from being registered twice.
        if (!c) {
            c = true;
            view.getViewTreeObserver().addOnDrawListener(this);
        }
    }

    @Override
    public final void execute(Runnable runnable) {
        Intrinsics.checkNotNullParameter(runnable, "runnable");
        // Only the latest runnable is held. A second call before a draw replaces the first.
        b = runnable;
        View decorView = d.getWindow().getDecorView();
        Intrinsics.checkNotNullExpressionValue(decorView, "window.decorView");
        // While the listener is attached, a redraw is forced so onDraw picks up the runnable.
        // invalidate is only valid on the main thread, so other threads use postInvalidate.
        // Without the listener, the work runs on the next animation frame instead.
        if (c) {
            if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
                decorView.invalidate();
                return;
            } else {
                decorView.postInvalidate();
                return;
            }
        }
        decorView.postOnAnimation(new i_2(0, this));
    }

    @Override
    public final void onDraw() {
        Runnable runnable = b;
        if (runnable != null) {
            runnable.run();
            b = null;
            q_2 reporter = (q_2) this.d.g.invoke();
            boolean reported;
            synchronized (reporter.a) {
                reported = reporter.b;
            }
            if (reported) {
                c = false;
                // Removal is posted instead of done here, because a draw listener cannot be
                // removed while onDraw is being dispatched.
                d.getWindow().getDecorView().post(this);
                return;
            }
        } else if (SystemClock.uptimeMillis() > a) {
            c = false;
            d.getWindow().getDecorView().post(this);
        }
    }

    @Override
    public final void run() {
        d.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(this);
    }
}
