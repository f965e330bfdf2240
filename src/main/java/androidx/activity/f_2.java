package androidx.activity;

import android.window.OnBackInvokedDispatcher;

public final class f_2 implements androidx.lifecycle.i_2 {
    public final w a;
    public final p_2 b;

    public f_2(w dispatcherOwner, p_2 activity) {
        this.a = dispatcherOwner;
        this.b = activity;
    }

    @Override
    public final void a(androidx.lifecycle.j_2 source, androidx.lifecycle.g_2 event) {
        if (event == androidx.lifecycle.g_2.ON_CREATE) {
            OnBackInvokedDispatcher dispatcher = g_2.a(this.b);
            w callback = this.a;
            // Only ON_CREATE binds the dispatcher. It is stored before d(g) runs so that call
            // already sees it.
            callback.e = dispatcher;
            callback.d(callback.g);
        }
    }
}
