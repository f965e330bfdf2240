package app.intent;

import android.content.Intent;

/**
 * Starts an activity for a result with the given intent; the result comes back through the
 * activity's result registry (the save-location picker of an export).
 */
public interface IntentHandler {
    void handle(Intent intent);
}
