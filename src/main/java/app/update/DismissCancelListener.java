package app.update;

import android.content.DialogInterface;
import android.content.SharedPreferences;

public final class DismissCancelListener implements DialogInterface.OnCancelListener {
    public final UpdateManager updateManager;
    public final SharedPreferences prefs;
    public final UpdateInfo updateInfo;

    public DismissCancelListener(UpdateManager updateManager, SharedPreferences sharedPreferences, UpdateInfo updateInfo) {
        this.updateManager = updateManager;
        this.prefs = sharedPreferences;
        this.updateInfo = updateInfo;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // Cancelling via back or an outside touch takes the same path as the dismiss button: the
        // dialog reference is cleared, then the update's version code and dismissal time are stored
        // asynchronously with apply().
        updateManager.dialog = null;
        prefs.edit().putInt("dismissed", updateInfo.latestVersionCode).putLong("dismissed_at", System.currentTimeMillis()).apply();
    }
}
