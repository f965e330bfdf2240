/*
 * Dialog button handler for UpdateManager whose action number picks the effect. 0 stops the
 * download, and 1 to 5 clear the dialog reference and may show a toast or open a browser download.
 * Any other number opens the unknown-app-sources setting for this package.
 */
package app.update;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Replaces anonymous UI callbacks in UpdateManager.
 */
public final class UpdaterClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final UpdateManager updater;

    public UpdaterClickListener(UpdateManager updater, int action) {
        this.action = action;
        this.updater = updater;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                // Both flags and the two fields are set before step 0 is posted, so that step runs
                // on the main thread with the download state already cleared.
                updater.cancelFlag.set(true);
                updater.abortFlag.set(true);
                updater.silentDownloading = false;
                updater.pendingInfo = null;
                updater.postOnMain(new UpdateRunnable(updater, 0));
                break;
            case 1:
                updater.dialog = null;
                updater.showToast("已切至后台下载");
                break;
            case 2:
                updater.dialog = null;
                updater.openBrowserDownload();
                break;
            case 3:
                updater.dialog = null;
                break;
            case 4:
                updater.dialog = null;
                updater.openBrowserDownload();
                break;
            case 5:
                updater.dialog = null;
                break;
            default:
                updater.dialog = null;
                try {
                    // suppressed is set before startActivity and reset in the catch, so it stays
                    // true only when the settings screen was started.
                    updater.suppressed = true;
                    updater.activity.startActivity(new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + updater.activity.getPackageName())));
                } catch (Exception e) {
                    // On failure, the exception's simple class name is logged and sent as an
                    // updater.check event when a telemetry instance exists, before the toast.
                    String type = e.getClass().getSimpleName();
                    updater.suppressed = false;
                    WebTelemetry tracker = WebTelemetry.instance;
                    if (tracker != null) {
                        tracker.addLog("updater", "install_permission failed " + type, "error");
                        tracker.sendEvent("updater.check", null, "install_permission", "failed", "INSTALL_PERMISSION", null, null, null, type, null, null);
                    }
                    updater.showToast("无法打开安装权限设置");
                }
                break;
        }
    }
}
