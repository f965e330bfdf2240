package androidx.activity;

import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.SystemClock;
import android.webkit.WebView;

import app.update.UpdateInfo;
import app.update.ManifestResult;
import app.update.UpdateManager;
import app.update.WebTelemetry;

import dispatch.ResultForwarder;

import land.deepseek.app.MainActivity;

public final class l_2 implements Runnable {
    public final int a;
    public final Object c;
    public final int b;
    public final Object d;

    /**
     * The kind selects the task. 0 reports a send failure to the registry, 1 starts a download, 2
     * loads the start page, and any other value forwards a result.
     */
    public l_2(Object target, int code, Object payload, int kind) {
        this.a = kind;
        this.c = target;
        this.b = code;
        this.d = payload;
    }

    public l_2(UpdateManager manager, UpdateInfo record, int code) {
        this.a = 1;
        this.c = manager;
        this.d = record;
        this.b = code;
    }

    @Override
    public final void run() {
        switch (this.a) {
            case 0:
                m_2 registry = (m_2) this.c;
                // The send exception travels as result code 0 inside an intent, so the failure
                // reaches the normal result path.
                registry.a(this.b, 0, new Intent().setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST").putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", (IntentSender.SendIntentException) this.d));
                return;
            case 1:
                ((UpdateManager) this.c).downloadUpdate((UpdateInfo) this.d, this.b);
                return;
            case 2:
                MainActivity mainActivity = (MainActivity) this.c;
                int i = this.b;
                ManifestResult manifestResult = (ManifestResult) this.d;
                // Only the latest request loads the start page, and only into a still empty WebView
                if (!mainActivity.isDestroyed() && !mainActivity.isFinishing()) {
                    WebView webView = mainActivity.webView;
                    if (webView != null && i == mainActivity.requestSeq && webView.getUrl() == null && mainActivity.webView.getOriginalUrl() == null) {
                        // A missing result, or a URL rejected by originPolicy, keeps the previous
                        // activeOrigin. The start page loads either way.
                        if (manifestResult != null) {
                            String url = manifestResult.url;
                            if (url != null && mainActivity.originPolicy.isAllowedOrigin(url)) {
                                mainActivity.activeOrigin = manifestResult.url;
                            }
                        }
                        mainActivity.prepareNavigation();
                        String startUrl = mainActivity.getStartUrl();
                        // lastLoadUrl changes only for app URLs.
                        if (MainActivity.isAppUrl(Uri.parse(startUrl))) {
                            mainActivity.lastLoadUrl = startUrl;
                        }
                        mainActivity.webView.loadUrl(startUrl);
                        WebTelemetry telemetry = WebTelemetry.instance;
                        // Telemetry is optional. Without an instance, the page still loads.
                        if (telemetry != null) {
                            // The duration is clamped at zero. For example, a launch at 1000 ms
                            // and now at 1450 ms gives 450 ms.
                            long max = Math.max(0L, SystemClock.elapsedRealtime() - mainActivity.launchStartTime);
                            telemetry.addLog("lifecycle", "start_page reset=" + mainActivity.launchReset + " origin=" + mainActivity.currentOrigin(), "info");
                            telemetry.sendEvent("app.launch", null, mainActivity.launchReset ? "reset" : "normal", "started", null, null, max, null,
                                    null, mainActivity.launchSource, null);
                        }
                    }
                }
                return;
            default:
                ResultForwarder forwarder = (ResultForwarder) this.c;
                forwarder.receiver.send(this.b, this.d);
                return;
        }
    }
}
