package app.update;

import android.content.DialogInterface;

// Closes the dialog and starts the download.
public final class RetryDownloadClickListener implements DialogInterface.OnClickListener {
    public final UpdateManager owner;
    public final UpdateInfo target;

    public RetryDownloadClickListener(UpdateManager owner, UpdateInfo target) {
        this.owner = owner;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface d, int w) {
        // Unlike InstallClickListener, this never reuses an existing file and always starts a new
        // download.
        owner.dialog = null;
        owner.startDownload(target, false);
    }
}
