package app.update;

import android.content.DialogInterface;
import android.content.SharedPreferences;

public final class DismissUpdateClickListener implements DialogInterface.OnClickListener {
    public final UpdateManager updateManager;
    public final SharedPreferences prefs;
    public final UpdateInfo updateInfo;

    public DismissUpdateClickListener(UpdateManager updateManager, SharedPreferences sharedPreferences, UpdateInfo updateInfo) {
        this.updateManager = updateManager;
        this.prefs = sharedPreferences;
        this.updateInfo = updateInfo;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Clear the manager's dialog reference, then record which update id was dismissed and
        // when. apply() writes asynchronously, so the click handler does not block on storage.
        updateManager.dialog = null;
        prefs.edit().putInt("dismissed", updateInfo.latestVersionCode).putLong("dismissed_at", System.currentTimeMillis()).apply();
    }
}
