package androidx.activity;

import android.window.OnBackInvokedDispatcher;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public final class f_2 implements LifecycleEventObserver {
    public final w a;
    public final p_2 b;

    public f_2(w dispatcherOwner, p_2 activity) {
        this.a = dispatcherOwner;
        this.b = activity;
    }

    @Override
    public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_CREATE) {
            OnBackInvokedDispatcher dispatcher = g_2.a(this.b);
            w callback = this.a;
            // Only ON_CREATE binds the dispatcher. It is stored before d(g) runs so that call
            // already sees it.
            callback.e = dispatcher;
            callback.d(callback.g);
        }
    }
}
