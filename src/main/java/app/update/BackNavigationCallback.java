/*
 * Handles a page script's result: it casts the value to a String and, unless the web view is gone
 * or the result equals "true", sends the activity's task to the background.
 */
package app.update;

import android.webkit.ValueCallback;

import land.deepseek.app.MainActivity;

/** Moves the task to the back unless the page script answered "true". */
public final class BackNavigationCallback implements ValueCallback {
        public final MainActivity activity;

        public BackNavigationCallback(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onReceiveValue(Object rawValue) {
            String result = (String) rawValue;
            MainActivity safeActivity = activity;
            // A null result also reaches moveTaskToBack, because "true".equals(null) is false.
            if (safeActivity.webView == null || "true".equals(result)) {
                return;
            }
            safeActivity.moveTaskToBack(true);
        }
    }
