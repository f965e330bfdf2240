/*
 * Confirm handler for an update dialog. It installs the already downloaded file when reuse is
 * allowed, and otherwise downloads target.
 */
package app.update;

import android.content.DialogInterface;

import java.io.File;

// Dialog confirmed: install the downloaded file when allowed and present, else start the download.
public final class InstallClickListener implements DialogInterface.OnClickListener {
    public final UpdateManager owner;
    public final boolean reuseFile;
    public final UpdateInfo target;

    public InstallClickListener(UpdateManager owner, boolean reuseFile, UpdateInfo target) {
        this.owner = owner;
        this.reuseFile = reuseFile;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface d, int w) {
        // The dialog reference is cleared first, on both paths.
        owner.dialog = null;
        if (reuseFile) {
            File file = owner.apkFile;
            // An apkFile that is null or no longer a regular file falls through to a new download.
            if (file != null && file.isFile()) {
                owner.installDownloadedApk();
                return;
            }
        }
        owner.startDownload(target, false);
    }
}
