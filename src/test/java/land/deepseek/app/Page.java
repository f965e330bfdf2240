package land.deepseek.app;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebMessage;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.Closeable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowWebView;

import app.update.DohResolver;
import app.update.PendingState;
import app.update.WebMessageSetup;
import app.update.WebTelemetry;
import app.update.WebViewProxy;
import standin.site.SiteServer;

/**
 * Test helper: the app started as Android starts it, with the site stand-in up, and the page side
 * of its bridge. finish() plays the loaded app page finishing: the WebView's client gets
 * onPageStarted and onPageFinished, the page runs the bridge script the app evaluates (its value is
 * undefined) and takes the port the app then posts with the script's nonce. post() sends a
 * {"channel","data"} message on the page's end of that port; replies() reads what came back.
 * close() stops the site and resets the static state a run leaves behind.
 */
public final class Page implements Closeable {
    public final SiteServer site;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    /** The page's end of the message channel; null until finish() installed the bridge. */
    public RoboWebMessagePort port;

    /** The site stand-in up, with the health probe answering 200 for upHosts; the app not started. */
    public Page(String... upHosts) throws Exception {
        site = SiteServer.start();
        site.upHosts.addAll(Arrays.asList(upHosts));
    }

    /** Starts the site and the app, and lets the start (the origin probe, the first load) finish. */
    public static Page start(String... upHosts) throws Exception {
        return new Page(upHosts).launch();
    }

    public Page launch() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.executor.submit(() -> { }).get();
        idle();
        return this;
    }

    public ShadowWebView web() {
        return shadowOf(activity.webView);
    }

    /** The page now in the WebView finishes loading; an app page gets its bridge port. */
    public Page finish() {
        WebView view = activity.webView;
        ShadowWebView shadow = shadowOf(view);
        String url = view.getUrl();
        WebViewClient client = shadow.getWebViewClient();
        client.onPageStarted(view, url, null);
        client.onPageFinished(view, url);
        ValueCallback<String> callback = shadow.getLastEvaluatedJavascriptCallback();
        if (callback instanceof WebMessageSetup) {
            String script = shadow.getLastEvaluatedJavascript();
            int before = shadow.getCreatedPorts().size();
            callback.onReceiveValue("null");
            List<RoboWebMessagePort[]> ports = shadow.getCreatedPorts();
            // The page adopts only a port posted together with the nonce its script names.
            if (ports.size() > before && script.contains(JSONObject.quote(((WebMessageSetup) callback).message))) {
                port = ports.get(ports.size() - 1)[1];
            }
        }
        idle();
        return this;
    }

    /**
     * The page navigates its main frame to url: the WebView asks the client and loads the URL unless
     * the client took the navigation. Returns whether the client took it.
     */
    public boolean open(String url) {
        WebView view = activity.webView;
        boolean taken = shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request("GET", url, true, Map.of()));
        if (!taken) view.loadUrl(url);
        idle();
        return taken;
    }

    /** The main frame's load fails with a network error (WebViewClient.ERROR_*). */
    public Page fail(int code, String description) {
        WebView view = activity.webView;
        shadowOf(view).getWebViewClient().onReceivedError(view, request("GET", view.getUrl(), true, Map.of()), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return code;
            }

            @Override
            public CharSequence getDescription() {
                return description;
            }
        });
        idle();
        return this;
    }

    /** A request as the WebView hands it to its client. */
    public static WebResourceRequest request(String method, String url, boolean mainFrame, Map<String, String> headers) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return mainFrame;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return true;
            }

            @Override
            public String getMethod() {
                return method;
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return headers;
            }
        };
    }

    /** The page's LandX.postMessage(data): {"channel","data"} on its port. */
    public Page post(String channel, String data) throws JSONException {
        return send(new JSONObject().put("channel", channel).put("data", data).toString());
    }

    /** A raw message on the page's port. */
    public Page send(String raw) {
        port.postMessage(new WebMessage(raw));
        idle();
        return this;
    }

    /** The data of every message the app posted on channel, parsed. */
    public List<JSONObject> replies(String channel) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (String raw : port.getReceivedMessages()) {
            JSONObject envelope = new JSONObject(raw);
            if (channel.equals(envelope.optString("channel"))) {
                out.add(new JSONObject(envelope.getString("data")));
            }
        }
        return out;
    }

    /** The last reply on channel, or null. */
    public JSONObject reply(String channel) throws JSONException {
        List<JSONObject> all = replies(channel);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** Lets queued work run out: the main looper, the app's start executor and the proxy's executor. */
    public Page settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            idle();
            activity.executor.submit(() -> { }).get();
            WebViewProxy.executor.submit(() -> { }).get();
        }
        idle();
        return this;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Idles the main looper until done completes (a minute at the most); a failure of done is thrown. */
    public static void idleUntil(Future<?> done) throws ExecutionException, InterruptedException, TimeoutException {
        for (int i = 0; ; i++) {
            idle();
            try {
                done.get(10, TimeUnit.MILLISECONDS);
                return;
            } catch (TimeoutException e) {
                if (i > 6000) throw e;
            }
        }
    }

    @Override
    public void close() {
        if (activity != null) activity.executor.shutdownNow();
        site.close();
        reset();
    }

    /** Static state one run leaves for the next. */
    public static void reset() {
        MainActivity.nativeScript = null;
        WebTelemetry telemetry = WebTelemetry.instance;
        if (telemetry != null) {
            telemetry.executor.shutdownNow();
            Thread.setDefaultUncaughtExceptionHandler(telemetry.previousExceptionHandler);
        }
        WebTelemetry.instance = null;
        BackgroundTaskService.taskState = PendingState.EMPTY;
        BackgroundTaskService.chatEngine = null;
        BackgroundTaskService.instance = null;
        DohResolver.eventSink = null;
        DohResolver.learnedHosts.clear();
        DohResolver.bootstrapHosts.clear();
        MainActivity.noticeHost = new java.lang.ref.WeakReference<>(null);
        u.b_2.a.override = null;
        synchronized (WebViewProxy.lock) {
            if (WebViewProxy.proxyServer != null) WebViewProxy.proxyServer.close();
            WebViewProxy.proxyServer = null;
            WebViewProxy.activeNetwork = null;
            WebViewProxy.appContext = null;
            WebViewProxy.originStore = null;
            WebViewProxy.initialized = false;
            WebViewProxy.lazyPending = false;
            WebViewProxy.systemProxyActive = false;
            WebViewProxy.overrideActive = false;
            WebViewProxy.ready = false;
            WebViewProxy.pendingTasks.clear();
        }
    }
}
