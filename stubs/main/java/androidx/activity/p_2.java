// Stand-in for androidx.activity.ComponentActivity (shrunk name p_2): an Activity with a lifecycle
// registry that follows onCreate..onDestroy, a saved-state registry, a back dispatcher and a
// result registry. It wires the first commit's observers c_2, f_2 and j_2 as the library does.
package androidx.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.l_2;
import androidx.lifecycle.x_2;

import app.update.ActivityCallbacks;
import app.update.SavedStateController;

public class p_2 extends Activity implements androidx.lifecycle.LifecycleOwner {
    public final l_2 a = new l_2(this);
    public final ContextAwareHelper b = new ContextAwareHelper();
    public final j_2 f;
    /** The fully-drawn reporter (q_2), made on first use. */
    public final kotlin.jvm.functions.Function0 g = this::fullyDrawnReporter;
    public final SavedStateController savedStateController;
    public final w onBackPressedDispatcher;
    public final m_2 activityResultRegistry;
    private final x_2 viewModelStore = new x_2();
    private q_2 fullyDrawnReporter;
    private int nextLocalRequestCode;

    public p_2() {
        a.a(new c_2(0, this));
        a.a(new c_2(1, this));
        f = new j_2(this);
        savedStateController = new SavedStateController(this);
        savedStateController.performRestore();
        onBackPressedDispatcher = new w(new i_2(1, this));
        if (Build.VERSION.SDK_INT >= 33) {
            new o_2(this, onBackPressedDispatcher, 0).run();
        }
        activityResultRegistry = new m_2(this);
    }

    /**
     * Registers a launcher whose result goes to callback.onResult: contract m_2.REQUEST_PERMISSION
     * (launch(String permission), result Boolean) or m_2.START_ACTIVITY_FOR_RESULT (launch(Intent),
     * result b.b_2). Call it before the activity starts.
     */
    public final m_2.Launcher registerForActivityResult(int contract, ActivityCallbacks callback) {
        return activityResultRegistry.register("activity_rq#" + nextLocalRequestCode++, contract, callback);
    }

    public final x_2 b() {
        return viewModelStore;
    }

    @Override
    public final Lifecycle getLifecycle() {
        return a;
    }

    /** Runs Activity's own back handling, bypassing the dispatcher. */
    public static void a(p_2 activity) {
        activity.superOnBackPressed();
    }

    private void superOnBackPressed() {
        super.onBackPressed();
    }

    private synchronized Object fullyDrawnReporter() {
        if (fullyDrawnReporter == null) {
            fullyDrawnReporter = new q_2();
        }
        return fullyDrawnReporter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        b.b = this;
        super.onCreate(savedInstanceState);
        a.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        a.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        a.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        a.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        a.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        a.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        // The fully-drawn executor starts watching draws once the content exists.
        f.a(getWindow().getDecorView());
    }

    @Override
    public void onBackPressed() {
        onBackPressedDispatcher.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!activityResultRegistry.a(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intent data = new Intent(m_2.ACTION_REQUEST_PERMISSIONS)
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", permissions)
                .putExtra(m_2.EXTRA_PERMISSION_GRANT_RESULTS, grantResults);
        if (!activityResultRegistry.a(requestCode, -1, data)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /** Stand-in for androidx.activity.contextaware.ContextAwareHelper: the context once available. */
    public static final class ContextAwareHelper {
        public Context b;
    }
}
