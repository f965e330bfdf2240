/*
 * Handles a finished APK download for UpdateManager. Both modes reset the manager's checking,
 * silent-download and pending-info state, and a foreground download also dismisses the dialog and
 * sends null to the progress listener. Each mode then stores the file in apkFile and publishes a
 * ready status at 100 percent. A silent download in either mode opens the update dialog only for
 * code 4 when nativeDialogEnabled allows, and otherwise does nothing more.
 */
package app.update;

import java.io.File;

/**
 * Runs when an APK download is ready. Mode 0 installs at once after a foreground download. Any
 * other mode installs only when nativeDialogEnabled returns true, and otherwise posts a notification.
 */
public final class UpdateReadyTask implements Runnable {
    public final File file;
    public final UpdateInfo info;
    /**
     * Status code published with the ready status; 4 is the only value that opens the dialog after
     * a silent download.
     */
    public final int code;
    public final UpdateManager updater;
    /**
     * Selects the branch in run; every nonzero value takes the default branch.
     */
    public final int mode;

    public UpdateReadyTask(UpdateManager updateManager, File file, int code, UpdateInfo appVersionInfo, int mode) {
        this.mode = mode;
        this.updater = updateManager;
        this.file = file;
        this.code = code;
        this.info = appVersionInfo;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                UpdateManager updateManager = this.updater;
                File file = this.file;
                int readyCode = this.code;
                UpdateInfo appVersionInfo = this.info;
                // Read before it is reset below, so the rest of run still knows whether this
                // download was silent.
                boolean isSilent = updateManager.silentDownloading;
                updateManager.checking = false;
                updateManager.silentDownloading = false;
                updateManager.pendingInfo = null;
                if (!isSilent) {
                    // Only a foreground download dismisses the dialog and signals the listener; a
                    // silent one leaves both untouched.
                    updateManager.dismissDialog();
                    ActivityEventConsumer consumer = updateManager.progressListener;
                    if (consumer != null) {
                        consumer.accept(null);
                    }
                }
                // Stored before publishing, so the file stays available when installation is
                // deferred.
                updateManager.apkFile = file;
                long sizeBytes = appVersionInfo.sizeBytes;
                // Progress is reported as 100, with the record's size given for both byte
                // counts.
                updateManager.publishStatus("ready", readyCode, appVersionInfo, 100, sizeBytes, sizeBytes, null);
                if (!isSilent) {
                    updateManager.installDownloadedApk();
                    return;
                } else {
                    // A silent download shows a dialog only for code 4 when nativeDialogEnabled allows.
                    // Otherwise the file just stays in apkFile.
                    if (readyCode == 4 && updateManager.nativeDialogEnabled.getAsBoolean()) {
                        updateManager.showUpdateDialog(appVersionInfo, 4, true);
                        return;
                    }
                    return;
                }
            default:
                UpdateManager updateManager2 = this.updater;
                File file2 = this.file;
                int readyCode2 = this.code;
                UpdateInfo appVersionInfo2 = this.info;
                boolean isSilent2 = updateManager2.silentDownloading;
                updateManager2.checking = false;
                updateManager2.silentDownloading = false;
                updateManager2.pendingInfo = null;
                if (!isSilent2) {
                    updateManager2.dismissDialog();
                    ActivityEventConsumer consumer2 = updateManager2.progressListener;
                    if (consumer2 != null) {
                        consumer2.accept(null);
                    }
                }
                updateManager2.apkFile = file2;
                long sizeBytes2 = appVersionInfo2.sizeBytes;
                updateManager2.publishStatus("ready", readyCode2, appVersionInfo2, 100, sizeBytes2, sizeBytes2, null);
                // Same silent-download rule as mode 0.
                if (isSilent2) {
                    if (readyCode2 == 4 && updateManager2.nativeDialogEnabled.getAsBoolean()) {
                        updateManager2.showUpdateDialog(appVersionInfo2, 4, true);
                        return;
                    }
                    return;
                }
                // Installs directly when nativeDialogEnabled allows.
                if (updateManager2.nativeDialogEnabled.getAsBoolean()) {
                    updateManager2.installDownloadedApk();
                    return;
                }
                // Otherwise post a notification that lets the user start the install
                String versionName = updateManager2.versionName;
                // Example: versionName 2.1 gives 2.1 followed by the ready text; a null or empty
                // versionName uses the generic title.
                String notificationTitle = (versionName != null && !versionName.isEmpty()) ? updateManager2.versionName + " 更新已就绪" : "新版本已就绪";
                // The notification carries an update-install BridgeMessage, with update and
                // update:ready as its first two string arguments.
                AppNotifications.showReplyNotification(updateManager2.activity, "update", "update:ready", notificationTitle, "点击安装更新", new BridgeMessage(0, "update-install", ""), null, null, null, false);
                return;
        }
    }
}
