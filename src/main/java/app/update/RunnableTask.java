/*
 * Runs one of three jobs chosen by kind, with owner, target and payload cast to types that depend
 * on that kind. Kind 0 copies a cached file into a document URI, deletes the cache file and
 * reports the outcome on the UI thread. Kind 1 handles an unresponsive WebView renderer for the
 * host activity, trying to terminate it and falling back to an error panel. Any other kind runs
 * the BackgroundJob work and then clears its running flag.
 */
package app.update;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.webkit.WebView;
import android.webkit.WebViewRenderProcess;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import land.deepseek.app.MainActivity;

public final class RunnableTask implements Runnable {
    /**
     * The fields are untyped and each branch of run casts them, so a caller must pass the types
     * its kind expects or a ClassCastException follows.
     */
    public final Object owner;
    public final Object target;
    public final Object payload;
    public final int kind;

    public RunnableTask(Object owner, Object target, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        String str;
        switch (this.kind) {
            case 0:
                ExportDownloader downloader = (ExportDownloader) this.owner;
                File cacheFile = (File) this.target;
                Uri uri = (Uri) this.payload;
                MainActivity activity = downloader.activity;
                try {
                    FileInputStream input = new FileInputStream(cacheFile);
                    try {
                        // Mode wt opens the document for writing and truncates it, so a shorter
                        // copy leaves no old bytes at the end.
                        OutputStream output = activity.getContentResolver().openOutputStream(uri, "wt");
                        try {
                            // A null stream becomes an IOException so it takes the same failure
                            // path below, which deletes the document.
                            if (output == null) {
                                throw new IOException("无法写入所选位置");
                            }
                            // Copies in 64 KiB chunks until read returns -1.
                            byte[] buffer = new byte[65536];
                            while (true) {
                                int read = input.read(buffer);
                                if (read == -1) {
                                    break;
                                }
                                output.write(buffer, 0, read);
                            }
                        } catch (Throwable th) {
                            if (output != null) {
                                try {
                                    output.close();
                                } catch (Throwable th2) {
                                    th.addSuppressed(th2);
                                }
                            }
                            throw th;
                        }
                        output.close();
                    } catch (Throwable th3) {
                        try {
                            input.close();
                        } catch (Throwable th4) {
                            th3.addSuppressed(th4);
                        }
                        throw th3;
                    }
                    input.close();
                    str = "文件已保存";
                } catch (IOException | SecurityException unused) {
                    try {
                        DocumentsContract.deleteDocument(activity.getContentResolver(), uri);
                    } catch (Exception unused2) {
                    }
                    str = "保存失败，请重新导出并选择其他位置";
                } finally {
                    // The cache file is removed on success and failure alike; any other runtime
                    // exception passes through here and skips the UI report below.
                    cacheFile.delete();
                }
                // The result text and the downloader are handed to the UI thread through
                // runOnUiThread.
                activity.runOnUiThread(new androidx.activity.o_2(downloader, str, 3));
                return;
            case 1:
                final RenderWatchdogClient watchdogClient = (RenderWatchdogClient) this.owner;
                WebView webView = (WebView) this.target;
                u.b_2 detail = (u.b_2) this.payload;
                ((MainActivity) watchdogClient.host).pendingRendererTerminate = null;
                // Nothing happens unless this WebView is still the host's current one and still
                // flagged unresponsive, so a recovered renderer or a replaced view is left alone.
                if (webView == ((MainActivity) watchdogClient.host).webView) {
                    if (!((MainActivity) watchdogClient.host).rendererUnresponsive) {
                        return;
                    }
                    // A destroyed or finishing activity gets neither the log entry nor the panel.
                    if (!((MainActivity) watchdogClient.host).isDestroyed() && !((MainActivity) watchdogClient.host).isFinishing()) {
                        WebTelemetry telemetry = WebTelemetry.instance;
                        if (telemetry != null) {
                            telemetry.addLog("webview", "render_terminate_unresponsive", "error");
                        }
                        boolean terminatedRenderer = false;
                        // Termination is tried only when detail is present and the feature is
                        // reported supported; any Throwable there is swallowed and leaves
                        // terminatedRenderer false.
                        if (detail != null) {
                            try {
                                if (u.b_2.isSupported("WEB_VIEW_RENDERER_TERMINATE")) {
                                    v.s processImpl = (v.s) detail;
                                    v.b_2 feature = webinternal.WebViewFeatureInternal.WEB_VIEW_RENDERER_TERMINATE;
                                    // When the framework supports the feature,
                                    // WebViewRenderProcess.terminate() is called and a true return
                                    // counts as success; otherwise the WebView package must
                                    // support it, or the UnsupportedOperationException is
                                    // swallowed below.
                                    if (feature.isSupportedByFramework()) {
                                        WebViewRenderProcess process = (WebViewRenderProcess) processImpl.c.get();
                                        if (process != null && process.terminate()) {
                                            terminatedRenderer = true;
                                        }
                                    } else {
                                        if (!feature.isSupportedByWebView()) {
                                            throw webinternal.WebViewFeatureInternal.getUnsupportedOperationException();
                                        }
                                        terminatedRenderer = processImpl.b.terminate();
                                    }
                                }
                            } catch (Throwable unused3) {
                            }
                        }
                        // The error panel is the fallback whenever the renderer was not ended.
                        if (!terminatedRenderer) {
                            ((MainActivity) watchdogClient.host).showErrorPanel("页面渲染无响应", "页面渲染进程长时间无响应，请点下方重试；若反复出现，可更新系统 WebView 或在系统浏览器打开。", true, true, false);
                        }
                    }
                }
                return;
            default:
                Context context = (Context) this.owner;
                String key = (String) this.target;
                KeyMatcher matcher = (KeyMatcher) this.payload;
                // The flag is cleared after every attempt because the catch swallows any Throwable
                // from the work.
                AtomicBoolean running = BackgroundJob.running;
                try {
                    // Records the start time on the elapsed-since-boot clock, which wall-clock
                    // changes do not affect.
                    BackgroundJob.lastRunTime.set(SystemClock.elapsedRealtime());
                    BackgroundJob.runAll(context);
                    // A null key skips the matcher; otherwise the key-specific run follows the
                    // full run only when the matcher accepts the key.
                    if (key != null && matcher.matches(key)) {
                        BackgroundJob.runFor(context, key);
                    }
                } catch (Throwable unused4) {
                }
                running.set(false);
                return;
        }
    }
}
