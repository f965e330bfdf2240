package app.update;

import android.content.SharedPreferences;

import java.io.File;

/**
 * Finishes an update check. The result applies only if no newer check has changed owner.checkedAt
 * since this task was created.
 */
public final class UpdateCheckResultTask implements Runnable {

    public final UpdateManager owner;
    public final long value;
    public final SharedPreferences result;
    public final int notify;
    public final boolean info;
    public final UpdateInfo diagnostic;
    public final File activity;

    public UpdateCheckResultTask(UpdateManager owner, long value, SharedPreferences result, int notify, boolean info, UpdateInfo diagnostic, File activity) {
        this.owner = owner;
        this.value = value;
        this.result = result;
        this.notify = notify;
        this.info = info;
        this.diagnostic = diagnostic;
        this.activity = activity;
    }

    @Override
    public final void run() {
        UpdateManager owner = this.owner;
        long value = this.value;
        SharedPreferences result = this.result;
        int notify = this.notify;
        boolean info = this.info;
        UpdateInfo diagnostic = this.diagnostic;
        File activity = this.activity;
        // Cleared before the staleness test, so even a stale result ends the checking state.
        owner.checking = false;
        if (value == owner.checkedAt) {
            long now = System.currentTimeMillis();
            // The last-check time is stored even when nothing new is found.
            result.edit().putLong("checked", now).apply();
            // Level 1 means up to date. The earlier pending update is dropped and no dialog is
            // shown.
            if (notify == 1) {
                owner.pendingUpdate = null;
                owner.trackSetting = 1;
                owner.publishStatus("up_to_date", 1, null, 0, 0, 0, null);
                // The toast appears only when info is set, so quiet background checks stay silent.
                if (info) {
                    owner.showToast("\u5f53\u524d\u5df2\u662f\u6700\u65b0\u7248\u672c\uff081.0.27\uff09");
                }
            } else {
                owner.pendingUpdate = diagnostic;
                owner.trackSetting = notify;
                // A non-null file means the package is already downloaded. Both the downloaded and
                // total sizes are then reported as the full file size.
                boolean paxResult = activity != null;
                if (paxResult) {
                    owner.apkFile = activity;
                    owner.versionName = diagnostic.versionName;
                    long size = diagnostic.sizeBytes;
                    owner.publishStatus("ready", notify, diagnostic, 100, size, size, null);
                } else {
                    long size = diagnostic.sizeBytes;
                    owner.publishStatus("available", notify, diagnostic, 0, 0, size, null);
                    owner.scheduleAutoDownload();
                }
                int versionCode = diagnostic.latestVersionCode;
                int dismissedVersion = result.getInt("dismissed", 0);
                long dismissedAt = result.getLong("dismissed_at", 0);
                // Re-prompt for a dismissed version only after 12 h (level 3) or 48 h
                if (notify != 0 && notify != 1 && (info || notify == 4 || dismissedVersion != versionCode || dismissedAt <= 0 || now >= dismissedAt && now - dismissedAt >= (notify == 3 ? 43200000L : 172800000L))) {
                    owner.showUpdateDialog(diagnostic, notify, paxResult);
                }
            }
        }
    }
}
