/*
 * Hands an optional file to UpdateManager. With a file, it stores the file as owner.apkFile and
 * installs it. Without one, it requests a fresh update check.
 */
package app.update;

import java.io.File;

// Installs the given file, or falls back to a new check when there is none.
public final class FileApplyTask implements Runnable {
    public final int mode;
    public final UpdateManager owner;
    public final File file;

    public FileApplyTask(UpdateManager owner, File file, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.file = file;
    }
    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                if (file != null) {
                    owner.apkFile = file;
                    owner.installDownloadedApk();
                } else {
                    // Only mode 0 clears apkFile when no file is given. Any other mode leaves the
                    // previous apkFile in place before checking.
                    owner.apkFile = null;
                    owner.checkForUpdate(true);
                }
                return;
            }
            default:{
                if (file != null) {
                    owner.apkFile = file;
                    owner.installDownloadedApk();
                } else {
                    owner.checkForUpdate(true);
                }
                return;
            }
        }
    }
}
