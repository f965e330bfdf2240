/*
 * Click handler that copies the report's launchId to the clipboard under the label "diagnostic_id"
 * and confirms with a short toast.
 */
package app.update;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import land.deepseek.app.MainActivity;

// Copy-diagnostic button: puts the current diagnostic id on the clipboard.
public final class DiagnosticCopyListener implements View.OnClickListener {
    public final MainActivity activity;
    public final WebTelemetry report;

    public DiagnosticCopyListener(MainActivity activity, WebTelemetry report) {
        this.activity = activity;
        this.report = report;
    }

    @Override
    public final void onClick(View v) {
        Object o = activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipboardManager cm = (ClipboardManager) o;
        // If the clipboard service is unavailable, nothing is copied and no toast appears.
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText(
                    "diagnostic_id", report.launchId));
            Toast.makeText(activity, "已复制诊断码",
                    Toast.LENGTH_SHORT).show();
        }
    }
}
