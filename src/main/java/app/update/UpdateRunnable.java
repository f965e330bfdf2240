/*
 * Runnable for UpdateManager whose step picks the action. Step 0 closes the dialog, clears
 * progress and republishes a pending update. Step 1 schedules an automatic download. Any other
 * step installs the downloaded APK. UpdaterClickListener posts step 0 after it has already cleared
 * the download state.
 */
package app.update;

import java.io.File;

import land.deepseek.app.MainActivity;

/**
 * Replaces anonymous UI callbacks in UpdateManager.
 */
public final class UpdateRunnable implements Runnable {
    public final int step;
    public final UpdateManager updater;

    public UpdateRunnable(UpdateManager updater, int step) {
        this.step = step;
        this.updater = updater;
    }

    @Override
    public void run() {
        switch (step) {
            case 0:
                updater.dismissDialog();
                ActivityEventConsumer progressListener = updater.progressListener;
                // A null event goes to the progress listener only when one is set.
                if (progressListener != null) progressListener.accept(null);
                // Republishes the pending update as available, unless updateLevel is 1.
                if (updater.pendingUpdate != null && updater.updateLevel != 1)
                    updater.publishStatus("available", updater.updateLevel, updater.pendingUpdate, 0, 0L, updater.pendingUpdate.sizeBytes, null);
                break;
            case 1:
                updater.scheduleAutoDownload();
                break;
            default:
                MainActivity activity = updater.activity;
                AppNotifications.cancelNotification(activity, "update:ready");
                File readyApk = updater.apkFile;
                // Prefers the APK already recorded on updater. If that file is missing, it falls
                // back to update.apk in the cache's updates folder and records it before
                // installing.
                if (readyApk != null && readyApk.isFile()) {
                    updater.installDownloadedApk();
                    break;
                }
                readyApk = new File(new File(activity.getCacheDir(), "updates"), "update.apk");
                if (readyApk.isFile()) {
                    updater.apkFile = readyApk;
                    updater.installDownloadedApk();
                } else {
                    // Neither file exists, so a toast says the update package was cleaned up and
                    // asks the user to check again.
                    updater.showToast("更新安装包已清理，请重新检查更新");
                }
                break;
        }
    }
}
