/*
 * Runs one of several deferred tasks chosen by the integer case id given to the constructor,
 * casting the two captured objects to the types that case expects. Some cases run a callback,
 * dismiss a dialog or navigate only while the owning activity is still alive. Case 4 serves one
 * local CONNECT tunnel and submits another instance as case 5 to the proxy's executor so that both
 * relay calls run at once. Other cases show a toast, restore or reload the main WebView, or apply
 * a WebView proxy override before continuing. Pairing a case id with objects of the wrong types
 * fails with a ClassCastException when the task runs.
 */
package androidx.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import app.update.ContentData;
import app.update.ExportDownloader;
import app.update.LocalDnsProxy;
import app.update.PreviewPopupClient;
import app.update.ShellWebViewClient;
import app.update.SiteOriginPolicy;
import app.update.UpdateManager;
import app.update.WebViewProxy;

import land.deepseek.app.MainActivity;

/**
 * Runnable shared by several call sites; {@link #caseId} selects the task and
 * {@link #target} / {@link #argument} carry its two captured values.
 */
public final class o_2 implements Runnable {
    public final int caseId;
    public final Object target;
    public final Object argument;

    /**
     * The parameter order differs from the field order: the first object becomes target, the
     * second argument, and the int the case id. For example, new o_2(connectTo, socket, 5) makes a
     * case 5 task that relays with connectTo first.
     */
    public o_2(Object obj, Object obj2, int i) {
        this.caseId = i;
        this.target = obj;
        this.argument = obj2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Any id outside 0 to 8 falls through to the default case, so that case has no fixed id of
        // its own.
        switch (this.caseId) {
            case 0:
                p_2 taskHost = (p_2) this.target;
                w callback = (w) this.argument;
                taskHost.a.a(new f_2(callback, taskHost));
                return;
            case 1:
                UpdateManager updateManager = (UpdateManager) this.target;
                Runnable runnable = (Runnable) this.argument;
                // When the manager is destroyed or its activity is finishing, the runnable is
                // dropped without a signal to the caller.
                if (!updateManager.destroyed && !updateManager.activity.isFinishing()) {
                    runnable.run();
                    return;
                }
                return;
            case 2:
                try {
                    ((Consumer) this.target).accept((String) this.argument);
                } catch (Throwable unused) {
                    // failures of the consumer are ignored
                }
                return;
            case 3:
                ExportDownloader exportDownloader = (ExportDownloader) this.target;
                Toast.makeText(exportDownloader.activity, (String) this.argument, Toast.LENGTH_LONG).show();
                return;
            case 4:
                // Handles one HTTP CONNECT request and tunnels it to ports 80 or 443
                LocalDnsProxy localDnsProxy = (LocalDnsProxy) this.target;
                Socket socket = (Socket) this.argument;
                Socket connectTo = null;
                try {
                    socket.setTcpNoDelay(true);
                    // The 5000 ms read timeout bounds the wait for the request line, and it is
                    // reset to 0 (no timeout) once the tunnel is up, so an idle tunnel is not cut.
                    socket.setSoTimeout(5000);
                    String readRequestLine = LocalDnsProxy.readRequestLine(socket.getInputStream());
                    if (readRequestLine == null) {
                        LocalDnsProxy.sendErrorResponse(socket, "400 Bad Request");
                        return;
                    }
                    // For "CONNECT example.com:443 HTTP/1.1" this gives three tokens, with
                    // split[1] holding host and port; fewer than two tokens, or any other method,
                    // gets a 405.
                    String[] split = readRequestLine.trim().split("\\s+");
                    if (split.length < 2 || !"CONNECT".equalsIgnoreCase(split[0])) {
                        LocalDnsProxy.sendErrorResponse(socket, "405 Method Not Allowed");
                        return;
                    }
                    ContentData parseHostPort = LocalDnsProxy.parseHostPort(split[1]);
                    // kind holds the port and text the host, as the connectTo(kind, text) call
                    // shows; only ports 80 and 443 pass, and an unparsable target or any other
                    // port gets a 403.
                    if (parseHostPort == null || (parseHostPort.kind != 443 && parseHostPort.kind != 80)) {
                        LocalDnsProxy.sendErrorResponse(socket, "403 Forbidden");
                        return;
                    }
                    connectTo = localDnsProxy.connectTo(parseHostPort.kind, parseHostPort.text);
                    if (connectTo == null) {
                        LocalDnsProxy.sendErrorResponse(socket, "502 Bad Gateway");
                        return;
                    }
                    socket.setSoTimeout(0);
                    connectTo.setTcpNoDelay(true);
                    OutputStream outputStream = socket.getOutputStream();
                    // The success line is sent and flushed before any relaying, so the client
                    // knows the tunnel is open before its own bytes flow.
                    outputStream.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    outputStream.flush();
                    // This flag is true only while the proxy is running and its resolver knows the
                    // host; it and retryCount go only to the relay on this thread, while the
                    // executor relay gets false and 0.
                    boolean serviceHost = localDnsProxy.running && localDnsProxy.resolver.isKnownHost(parseHostPort.text);
                    // submit.get() makes this thread wait for the executor relay, so the finally
                    // block closes neither socket while that relay is still running.
                    Future<?> submit = localDnsProxy.executor.submit(new o_2(connectTo, socket, 5));
                    LocalDnsProxy.relay(socket, connectTo, serviceHost, localDnsProxy.retryCount);
                    submit.get();
                } catch (Exception unused) {
                    // a failed tunnel is simply closed
                } finally {
                    // connectTo is still null on the early error exits, and closeQuietly receives
                    // it as it is.
                    LocalDnsProxy.closeQuietly(connectTo);
                    LocalDnsProxy.closeQuietly(socket);
                }
                return;
            case 5:
                LocalDnsProxy.relay((Socket) this.target, (Socket) this.argument, false, 0);
                return;
            case 6:
                MainActivity mainActivity = (MainActivity) this.target;
                Bundle bundle = (Bundle) this.argument;
                if (!mainActivity.isDestroyed() && !mainActivity.isFinishing()) {
                    WebView webView = mainActivity.webView;
                    // The page is loaded or restored only when the WebView has neither a current
                    // nor an original URL.
                    if (webView != null && webView.getUrl() == null && mainActivity.webView.getOriginalUrl() == null) {
                        // With no bundle, or when restoreState returns null, the sequence number
                        // is bumped (for example 3 becomes 4), pending loads are cleared, and k_2
                        // receives the new number on the executor.
                        if (bundle == null || mainActivity.webView.restoreState(bundle) == null) {
                            int i2 = mainActivity.requestSeq + 1;
                            mainActivity.requestSeq = i2;
                            mainActivity.pendingLoads.clear();
                            mainActivity.executor.execute(new k_2(mainActivity, i2));
                            return;
                        }
                        // After a successful restore, the restored URL is used only if it
                        // normalizes to an allowed https origin; otherwise the task ends without
                        // loading.
                        String normalizeHttpsOrigin = SiteOriginPolicy.normalizeHttpsOrigin(mainActivity.webView.getUrl());
                        if (normalizeHttpsOrigin == null || !mainActivity.originPolicy.isAllowedOrigin(normalizeHttpsOrigin)) {
                            return;
                        }
                        mainActivity.activeOrigin = normalizeHttpsOrigin;
                        mainActivity.originProber.adoptOrigin(normalizeHttpsOrigin);
                        mainActivity.loadPage();
                        return;
                    }
                    return;
                }
                return;
            case 7:
                ShellWebViewClient shellWebViewClient = (ShellWebViewClient) this.target;
                String str2 = (String) this.argument;
                // owner must be a MainActivity, or this cast fails.
                MainActivity mainActivity2 = (MainActivity) shellWebViewClient.owner;
                mainActivity2.navigateTo(str2);
                return;
            case 8:
                PreviewPopupClient previewPopupClient = (PreviewPopupClient) this.target;
                Dialog dialog = (Dialog) this.argument;
                Activity activity = previewPopupClient.activity;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    MainActivity.dismissDialog(dialog);
                    return;
                }
                return;
            default:
                Context context = (Context) this.target;
                Runnable runnable2 = (Runnable) this.argument;
                // The override is set from the system proxy state of this context first, and only
                // after that call returns does the continuation run, on the same thread.
                WebViewProxy.applyProxyOverride(WebViewProxy.isSystemProxyEnabled(context, null));
                runnable2.run();
                return;
        }
    }
}
