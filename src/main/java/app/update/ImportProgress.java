package app.update;

/**
 * Immutable history-import part of PendingState. importedPages and total are in the same unit
 * (pages), so they serve as the progress bar's current value and maximum.
 */
public final class ImportProgress {
    public final String title;
    public final String detail;
    public final int importedPages;
    public final int total;
    public final boolean indeterminate;

    /**
     * Negative counts become 0. An unknown total (0) makes the import indeterminate.
     */
    public ImportProgress(String title, String detail, int importedPages, int total, boolean indeterminate) {
        this.title = AppHelpers.truncateSummary(80, title, "历史导入");
        this.detail = AppHelpers.truncateSummary(140, detail, "正在导入…");
        this.importedPages = Math.max(0, importedPages);
        this.total = Math.max(0, total);
        this.indeterminate = indeterminate || this.total == 0;
    }
}
