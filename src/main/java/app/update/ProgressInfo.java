/*
 * Download progress value. The constructor truncates the label and clamps percent to 0–100 and
 * both byte counts to at least 0. formatProgress renders sizes in MB.
 */
package app.update;

import java.util.Locale;

/**
 * Immutable download progress snapshot.
 */
public final class ProgressInfo {
    public final String label;
    public final int percent;
    public final long downloadedBytes;
    public final long totalBytes;

    public ProgressInfo(String label, int percent, long downloadedBytes, long totalBytes) {
        this.label = AppHelpers.truncateSummary(40, label, "");
        this.percent = Math.max(0, Math.min(100, percent));
        this.downloadedBytes = Math.max(0, downloadedBytes);
        this.totalBytes = Math.max(0, totalBytes);
    }

    public String formatProgress() {
        // Uses 1048576 bytes per MB and Locale.US, so 5242880 of 10485760 bytes at 50 prints 5.0
        // MB / 10.0 MB (50%); a total of 0 shows a plain downloading text instead.
        if (totalBytes > 0) return String.format(Locale.US, "%.1f MB / %.1f MB (%d%%)",
                downloadedBytes / 1048576.0, totalBytes / 1048576.0, percent);
        return "正在下载…";
    }
}
