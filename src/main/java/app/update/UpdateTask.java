package app.update;

import java.io.File;

/**
 * Update steps that carry the update record. Kinds 0 and 1 run on the worker: they re-verify the
 * cached APK and hand it (or null) to FileApplyTask on the main thread. Kind 2 runs on the main
 * thread after a silent download paused. Kind 3 is the delayed start of a silent download.
 */
public final class UpdateTask implements Runnable {
    public final int kind;
    public final UpdateManager updater;
    public final UpdateInfo info;

    public UpdateTask(UpdateManager updater, UpdateInfo info, int kind) {
        this.kind = kind;
        this.updater = updater;
        this.info = info;
    }

    @Override
    public void run() {
        UpdateManager updater = this.updater;
        switch (kind) {
            case 0:
                updater.postOnMain(new FileApplyTask(updater, updater.findCachedApk(info), 0));
                break;
            case 1:
                updater.postOnMain(new FileApplyTask(updater, updater.findCachedApk(info), 1));
                break;
            case 2:
                // The temp and meta files stay, so the next silent download resumes from them.
                updater.checking = false;
                updater.silentDownloading = false;
                updater.pendingInfo = null;
                if (!updater.destroyed && updater.pendingUpdate != null && updater.updateLevel != 1)
                    updater.publishStatus("available", updater.updateLevel, updater.pendingUpdate, 0, 0L,
                            updater.pendingUpdate.sizeBytes, null);
                break;
            default:
                if (updater.scheduledTask == this) updater.scheduledTask = null;
                // The conditions are checked again, since they may have changed during the delay.
                if (updater.destroyed || updater.checking || !updater.visible || updater.pendingUpdate != info) break;
                File apk = updater.apkFile;
                if (apk != null && apk.isFile()) break;
                if (!updater.shouldAutoDownload(info, updater.updateLevel)) break;
                updater.startDownload(info, true);
                break;
        }
    }
}
