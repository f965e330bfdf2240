/*
 * Runs one of two jobs on a WebTelemetry host, chosen by mode. Mode 0 reads the sales channel from
 * manifest metadata and records WebView package info. Under modeLock it stores the render mode
 * unless one is already resolved. On API 30 and later it then turns new abnormal process exits
 * into telemetry events added to the host's event store. Every mode ends with maybeFlush, so in
 * mode 0 the flush runs after exit events are queued.
 */
package app.update;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.List;

import telemetry.EnvelopeStore;

public final class ExitInfoTask implements Runnable {

    public final WebTelemetry host;
    public final int mode; // 0=初始化渠道与渲染模式并采集退出信息，其他=仅 flush

    public ExitInfoTask(WebTelemetry host, int mode) {
        this.host = host;
        this.mode = mode;
    }

    @Override
    public void run() {
        final WebTelemetry t = host;
        switch (mode) {
            case 0: {
                // 从 Manifest meta-data 加载渠道号
                String ch = "standard";
                try {
                    PackageManager pm = t.context.getPackageManager();
                    ApplicationInfo ai = pm.getApplicationInfo(t.context.getPackageName(), PackageManager.GET_META_DATA);
                    if (ai.metaData != null) {
                        String raw = ai.metaData.getString("land.deepseek.SALES_CHANNEL", "");
                        if (raw == null || raw.trim().isEmpty()) {
                            ch = "standard";
                        } else {
                            // A non-blank value is passed through sanitizeTag with 48 as its first
                            // argument. A blank or missing value, absent metaData, or a failed
                            // package lookup all leave "standard".
                            ch = LogRedactor.sanitizeTag(48, raw);
                        }
                    }
                } catch (Exception ignored) {}
                t.channel = ch;

                // 提取 WebView 版本
                BridgeMessage info = WebViewCompat.getWebViewPackageInfo(t.context);
                // info.type and info.value are cast to String and stored as the WebView package
                // info. The same pair then feeds decideRenderMode below.
                t.setWebInfo((String) info.type, (String) info.value);

                String renderMode = WebViewCompat.getUserRenderMode(t.context);
                boolean softwareRender = WebViewCompat.decideRenderMode(t.context, "main", (String) info.type, (String) info.value, null).software;
                synchronized (t.modeLock) {
                    // The values computed here are stored only while modeResolved is false, so a
                    // mode that has already been resolved is never overwritten.
                    if (!t.modeResolved) {
                        t.softwareRender = softwareRender;
                        t.renderMode = renderMode;
                    }
                }

                // ApplicationExitInfo 采集（API30+）。
                // 仅记录异常原因（CRASH / ANR / SIGNALED 等），过滤正常生命周期事件。
                // 使用 SharedPreferences 持久化最后已上传的 exit ts，防止重复。
                EnvelopeStore store = t.eventStore;
                if (Build.VERSION.SDK_INT >= 30) {
                    try {
                        ActivityManager am = (ActivityManager) t.context.getSystemService(Context.ACTIVITY_SERVICE);
                        if (am != null) {
                            List<ApplicationExitInfo> exits = SystemBarsHelper.getProcessExitReasons(am, t.context.getPackageName());
                            if (exits != null && !exits.isEmpty()) {
                                SharedPreferences sp = t.context.getSharedPreferences("telemetry-state", Context.MODE_PRIVATE);
                                // The watermark is 0 on the first run, so every returned exit
                                // counts as new. On later runs only exits strictly newer than the
                                // stored timestamp are processed.
                                long lastSeen = sp.getLong("last_exit_ts", 0);
                                long maxTs = lastSeen;
                                for (ApplicationExitInfo exit : exits) {
                                    long ts = exit.getTimestamp();
                                    if (ts <= lastSeen) continue;
                                    // maxTs advances for every new exit, including ones skipped
                                    // below for their reason or signal, so filtered exits are not
                                    // looked at again on the next run.
                                    if (ts > maxTs) maxTs = ts;
                                    int r = exit.getReason();
                                    String rn = null;
                                    if (Build.VERSION.SDK_INT >= 30) {
                                        if (r == ApplicationExitInfo.REASON_CRASH_NATIVE) rn = "CRASH_NATIVE";
                                        else if (r == ApplicationExitInfo.REASON_CRASH) rn = "CRASH_JAVA";
                                        else if (r == ApplicationExitInfo.REASON_ANR) rn = "ANR";
                                        else if (r == ApplicationExitInfo.REASON_LOW_MEMORY) rn = "LOW_MEMORY";
                                        else if (r == ApplicationExitInfo.REASON_SIGNALED) rn = "SIGNALED";
                                        else if (r == ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE) rn = "EXCESSIVE_RESOURCE";
                                    }
                                    // Reasons outside the six mapped ones are dropped here.
                                    if (rn == null) continue;
                                    int importance = exit.getImportance();
                                    // Foreground means importance in 1..IMPORTANCE_VISIBLE, so a
                                    // zero or negative importance counts as background.
                                    boolean fg = importance > 0 && importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
                                    int status = exit.getStatus();
                                    // 非前台的 REASON_SIGNALED 且 status 为 SIGKILL / SIGTERM / 0 时不上报。
                                    if (r == ApplicationExitInfo.REASON_SIGNALED && !fg
                                            && (status == 9 || status == 15 || status == 0)) continue;
                                    // PSS and RSS arrive in kilobytes and are divided into whole
                                    // megabytes. For example, 153600 KB becomes 150m, and anything
                                    // under 1 MB becomes 0 and is left out of the detail.
                                    long pssMb = exit.getPss() / 1024;
                                    if (pssMb < 0) pssMb = 0;
                                    long rssMb = exit.getRss() / 1024;
                                    if (rssMb < 0) rssMb = 0;
                                    String desc = LogRedactor.redactSensitive(110, exit.getDescription());
                                    // Example: a foreground native crash with pss 150 MB, rss 0,
                                    // status 6 and an empty description gives "fg=1 pss=150m
                                    // status=6".
                                    StringBuilder det = new StringBuilder(160);
                                    det.append("fg=").append(fg ? 1 : 0);
                                    if (pssMb > 0) det.append(" pss=").append(pssMb).append('m');
                                    if (rssMb > 0) det.append(" rss=").append(rssMb).append('m');
                                    if (status != 0) det.append(" status=").append(status);
                                    if (!desc.isEmpty()) det.append(' ').append(desc);
                                    // The exit's own timestamp, not the time this task runs, is
                                    // handed to buildEvent, and rn fills two argument positions.
                                    String envelope = WebTelemetry.buildEvent(
                                            "native.exit_info", ts, null,
                                            fg ? "foreground_exit" : "background_exit",
                                            "error", rn, status, null, null, rn, null,
                                            det.toString(), null, null);
                                    // A null envelope is skipped, but its timestamp has already
                                    // counted toward maxTs.
                                    if (envelope != null) store.add(envelope);
                                }
                                // 用 SharedPreferences 持久化 last_exit_ts
                                if (maxTs > lastSeen) {
                                    // This is written once after the loop, and only when a newer
                                    // exit was seen. apply() queues the write asynchronously.
                                    sp.edit().putLong("last_exit_ts", maxTs).apply();
                                }
                            }
                        }
                    } catch (Throwable ignored) { }
                }
                // Reached in mode 0 whatever happened above, including on SDK below 30 or when the
                // exit lookup threw.
                t.maybeFlush();
                break;
            }
            // Mode 1 and every other value behave the same way: only maybeFlush runs.
            case 1: {
                t.maybeFlush();
                break;
            }
            default:
                t.maybeFlush();
                break;
        }
    }

}
