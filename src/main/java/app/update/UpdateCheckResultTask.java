package app.update;

import android.content.SharedPreferences;

import java.io.File;

/**
 * Finishes an update check. The result applies only if no newer check has changed owner.checkedAt
 * since this task was created.
 */
public final class UpdateCheckResultTask implements Runnable {

    public final UpdateManager owner;
    public final long requestId;
    public final SharedPreferences prefs;
    public final int level;
    public final boolean manual;
    public final UpdateInfo update;
    public final File apkFile;

    public UpdateCheckResultTask(UpdateManager owner, long requestId, SharedPreferences prefs, int level, boolean manual, UpdateInfo update, File apkFile) {
        this.owner = owner;
        this.requestId = requestId;
        this.prefs = prefs;
        this.level = level;
        this.manual = manual;
        this.update = update;
        this.apkFile = apkFile;
    }

    @Override
    public final void run() {
        UpdateManager owner = this.owner;
        long requestId = this.requestId;
        SharedPreferences prefs = this.prefs;
        int level = this.level;
        boolean manual = this.manual;
        UpdateInfo update = this.update;
        File apkFile = this.apkFile;
        // Cleared before the staleness test, so even a stale result ends the checking state.
        owner.checking = false;
        if (requestId == owner.checkedAt) {
            long now = System.currentTimeMillis();
            // The last-check time is stored even when nothing new is found.
            prefs.edit().putLong("checked", now).apply();
            // Level 1 means up to date. The earlier pending update is dropped and no dialog is
            // shown.
            if (level == 1) {
                owner.pendingUpdate = null;
                owner.updateLevel = 1;
                owner.publishStatus("up_to_date", 1, null, 0, 0, 0, null);
                // The toast appears only when manual is set, so quiet background checks stay silent.
                if (manual) {
                    owner.showToast("\u5f53\u524d\u5df2\u662f\u6700\u65b0\u7248\u672c\uff081.0.27\uff09");
                }
            } else {
                owner.pendingUpdate = update;
                owner.updateLevel = level;
                // A non-null file means the package is already downloaded. Both the downloaded and
                // total sizes are then reported as the full file size.
                boolean downloaded = apkFile != null;
                if (downloaded) {
                    owner.apkFile = apkFile;
                    owner.versionName = update.versionName;
                    long size = update.sizeBytes;
                    owner.publishStatus("ready", level, update, 100, size, size, null);
                } else {
                    long size = update.sizeBytes;
                    owner.publishStatus("available", level, update, 0, 0, size, null);
                    owner.scheduleAutoDownload();
                }
                int versionCode = update.latestVersionCode;
                int dismissedVersion = prefs.getInt("dismissed", 0);
                long dismissedAt = prefs.getLong("dismissed_at", 0);
                // Re-prompt for a dismissed version only after 12 h (level 3) or 48 h
                if (level != 0 && level != 1 && (manual || level == 4 || dismissedVersion != versionCode || dismissedAt <= 0 || now >= dismissedAt && now - dismissedAt >= (level == 3 ? 43200000L : 172800000L))) {
                    owner.showUpdateDialog(update, level, downloaded);
                }
            }
        }
    }
}
