package androidx.activity;

import android.app.Activity;
import android.view.View;
import android.view.Window;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.x_2;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;

import kotlin.jvm.internal.Intrinsics;

public final class c_2 implements LifecycleEventObserver {
    public final int a;
    public final Object b;

    public c_2(int kind, Object target) {
        this.a = kind;
        this.b = target;
    }

    @Override
    public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        Activity activity;
        // The kind passed to the constructor selects the behaviour: 0 and 1 expect a p_2 target,
        // and any other value expects a q.d_2 (the saved-state registry).
        switch (this.a) {
            case 0:
                activity = (p_2) this.b;
                // Pending input events are cancelled only on ON_STOP. A missing window or decor
                // view is skipped rather than treated as an error.
                if (event == Lifecycle.Event.ON_STOP) {
                    Window window = activity.getWindow();
                    if (window != null) {
                        View peekDecorView = window.peekDecorView();
                        if (peekDecorView != null) {
                            peekDecorView.cancelPendingInputEvents();
                            return;
                        }
                    }
                    return;
                }
                return;
            case 1:
                p_2 componentActivity = (p_2) this.b;
                if (event == Lifecycle.Event.ON_DESTROY) {
                    componentActivity.b.b = null;
                    // View models survive configuration changes, so they are only cleared on a real destroy
                    if (!componentActivity.isChangingConfigurations()) {
                        x_2 viewModelStore = componentActivity.b();
                        Iterator it = viewModelStore.a.values().iterator();
                        while (it.hasNext()) {
                            androidx.lifecycle.u_2 viewModel = (androidx.lifecycle.u_2) it.next();
                            HashMap tags = viewModel.a;
                            if (tags != null) {
                                synchronized (tags) {
                                    // Each collection is walked while holding its own monitor. The
                                    // store is emptied only after every view model's tags and
                                    // closeables have been passed to u_2.a.
                                    for (Object tag : viewModel.a.values()) {
                                        androidx.lifecycle.u_2.a(tag);
                                    }
                                }
                            }
                            LinkedHashSet closeables = viewModel.b;
                            if (closeables != null) {
                                synchronized (closeables) {
                                    Iterator closeableIterator = viewModel.b.iterator();
                                    while (closeableIterator.hasNext()) {
                                        androidx.lifecycle.u_2.a((Closeable) closeableIterator.next());
                                    }
                                }
                            }
                        }
                        viewModelStore.a.clear();
                    }
                    j_2 drawExecutor = componentActivity.f;
                    Activity activity2 = drawExecutor.d;
                    // This removes both a posted run of j_2 and its draw listener, whichever stage
                    // it had reached, so queued work is not left attached to the destroyed window.
                    activity2.getWindow().getDecorView().removeCallbacks(drawExecutor);
                    activity2.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(drawExecutor);
                    return;
                }
                return;
            default:
                q.d_2 tracker = (q.d_2) this.b;
                Intrinsics.checkNotNullParameter(tracker, "this$0");
                // Any event other than ON_START or ON_STOP leaves the flag unchanged.
                if (event == Lifecycle.Event.ON_START) {
                    tracker.started = true;
                    return;
                } else if (event == Lifecycle.Event.ON_STOP) {
                    tracker.started = false;
                    return;
                } else {
                    return;
                }
        }
    }
}
