// Stand-in for androidx.activity.result.ActivityResultRegistry as ComponentActivity sets it up
// (shrunk name m_2): launchers registered under a key start a permission request or an activity
// for a result, and the result that comes back for the request code goes to the key's callback.
package androidx.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.update.ActivityCallbacks;

import callbacks.CallbackAndContract;

public final class m_2 {
    /** Contract: launch(String permission), result Boolean (granted). */
    public static final int REQUEST_PERMISSION = 0;
    /** Contract: launch(Intent), result b.b_2 (result code and data). */
    public static final int START_ACTIVITY_FOR_RESULT = 1;

    static final String ACTION_REQUEST_PERMISSIONS = "androidx.activity.result.contract.action.REQUEST_PERMISSIONS";
    static final String EXTRA_PERMISSION_GRANT_RESULTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS";

    /** Request code to key. */
    public final Map<Integer, String> a = new HashMap<>();
    /** Keys launched and still waiting for their result. */
    public final ArrayList<String> d = new ArrayList<>();
    /** Key to callback and contract. */
    public final Map<String, CallbackAndContract> e = new HashMap<>();
    /** Results that came back for a key with no callback, kept under the key. */
    public final Map<String, Object> f = new HashMap<>();
    /** Raw results kept under their key. */
    public final Bundle g = new Bundle();
    private final p_2 activity;
    private int nextRequestCode = 0x10000;

    public m_2(p_2 activity) {
        this.activity = activity;
    }

    public Launcher register(String key, int contract, ActivityCallbacks callback) {
        int requestCode = nextRequestCode++;
        a.put(requestCode, key);
        e.put(key, new CallbackAndContract(callback, contract));
        return new Launcher(key, requestCode, contract);
    }

    /** Delivers a raw result for a request code; false when the code is not one of this registry's. */
    public boolean a(int requestCode, int resultCode, Intent data) {
        String key = a.get(requestCode);
        if (key == null) {
            return false;
        }
        CallbackAndContract entry = e.get(key);
        return send(requestCode, entry == null ? new b.b_2(resultCode, data) : parse(entry.contract, resultCode, data));
    }

    /** Delivers a parsed result for a request code, at most once per launch. */
    public boolean send(int requestCode, Object result) {
        String key = a.get(requestCode);
        if (key == null) {
            return false;
        }
        CallbackAndContract entry = e.get(key);
        if (entry == null) {
            g.remove(key);
            f.put(key, result);
        } else if (d.remove(key)) {
            entry.callback.onResult(result);
        }
        return true;
    }

    private static Object parse(int contract, int resultCode, Intent data) {
        if (contract == START_ACTIVITY_FOR_RESULT) {
            return new b.b_2(resultCode, data);
        }
        if (data == null || resultCode != -1) {
            return Boolean.FALSE;
        }
        int[] grantResults = data.getIntArrayExtra(EXTRA_PERMISSION_GRANT_RESULTS);
        return grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }

    /** Stand-in for ActivityResultLauncher: starts the request of one registered key. */
    public final class Launcher {
        private final String key;
        private final int requestCode;
        private final int contract;

        Launcher(String key, int requestCode, int contract) {
            this.key = key;
            this.requestCode = requestCode;
            this.contract = contract;
        }

        /**
         * Takes a permission name (REQUEST_PERMISSION) or an Intent (START_ACTIVITY_FOR_RESULT).
         * Throws what starting throws (ActivityNotFoundException), and the launch is then void.
         */
        public void launch(Object input) {
            d.add(key);
            try {
                if (contract == START_ACTIVITY_FOR_RESULT) {
                    activity.startActivityForResult((Intent) input, requestCode);
                    return;
                }
                String permission = (String) input;
                if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                    // Already granted: answered without asking, as the contract's synchronous result.
                    new Handler(Looper.getMainLooper()).post(new k_2(m_2.this, requestCode, new c.a_2(Boolean.TRUE)));
                    return;
                }
                activity.requestPermissions(new String[]{permission}, requestCode);
            } catch (RuntimeException ex) {
                d.remove(key);
                throw ex;
            }
        }
    }
}
